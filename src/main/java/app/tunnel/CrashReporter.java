package app.tunnel;

public class CrashReporter implements java.lang.Thread.UncaughtExceptionHandler {

    /**
     * Each step is guarded separately, so a failure reading the message or the stack still reports
     * whatever was collected. Nothing thrown here escapes the handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String msg="";
        try {
            if (e!=null)
                msg=e.getMessage();
        } catch (Throwable ee) {}
        String stack="";
        try {
            if (e!=null)
                stack=Engine.stackTraceToString(e);
        } catch (Throwable ee) {}
        try {
            msg="gexcept "+(msg==null?"null":msg)+" "+stack;
            Engine.reportException(msg);
            Engine.logFatal(msg);
          } catch (Throwable er) {}
    }

    /**
     * Installs only when uncaughtHandlerMode is nonzero. Any failure is swallowed, leaving the
     * previous default handler in place.
     */
    public static void installHandler() {
        try {
            if (Engine.uncaughtHandlerMode==0)
            	return;
    		
    		int m=Engine.uncaughtHandlerMode;
    		
          Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

          Engine.setSystemProperty("sun.awt.exception.handler",CrashReporter.class.getName());
        } catch (Throwable t) {
        }
    }
}
