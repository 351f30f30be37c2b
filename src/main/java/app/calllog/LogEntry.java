/*
 * A queued log line with its level, consumed by the writer thread.
 */
package app.calllog;

public class LogEntry
	{
		public int	    level;
		public String	message;
	}
