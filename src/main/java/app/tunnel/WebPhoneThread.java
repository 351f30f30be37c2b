/*
 * Runs the PhoneApi's main loop on its own thread, named webphonemain.
 */
package app.tunnel;

public class WebPhoneThread extends Thread {

	public WebPhoneThread(PhoneApi engine)
	{
		this.engine=engine;
	}

	public PhoneApi engine=null;

	@Override
	public void run()
	{
		setName("webphonemain");
		engine.mainLoop();
	}

}
