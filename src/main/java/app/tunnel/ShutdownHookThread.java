package app.tunnel;

/**
 * Thread to process shutdown hooks
 */
public class ShutdownHookThread extends Thread {

	/**
	 * Constructor for ShutdownHookThread
	 */
	public ShutdownHookThread(PhoneApi s) {
		this.service = s;
	}
	
	/**
	 * Thread to process shutdown
	 */
	@Override 
    public void run() {

		try {
			Engine.getInstance().registerThread("ShutDownHook");
			setName("ShutDownHook");
			
			if (this.service.initStage < 8) {
				this.service.initStage = 8;
			}

			PhoneApi.apiLevel = 2;
			
			this.service.doStop(1);

		} catch (Throwable throwable) {
		}
	}
	
	public PhoneApi service = null;
}
