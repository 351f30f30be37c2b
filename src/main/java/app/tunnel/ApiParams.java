/*
 * Two constructors take a key with a string or an int value; the int form first converts the value
 * with Integer.toString.
 */
package app.tunnel;

public class ApiParams {

	public ApiParams(String key,String value)
	{
		super();
	}
	public ApiParams(String key,int value) {
		super();
		String s=Integer.toString(value);
	}
	
}
