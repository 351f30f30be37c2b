package app.tunnel;

public class NameValuePair {
	public String		key;
	public String		value;
	public int			count;
	
	/**
	 * Fields start empty or zero, never null.
	 */
	public NameValuePair() {super();key="";value="";count=0;}
}
