/*
 * Background thread that loads the native speex library and records the outcome, so callers can
 * decide whether native audio processing is usable. After loading it idles until it is asked to
 * stop. State values are 0 none, 1 loading or stopping, 2 failed and 3 loaded. loadState belongs
 * to each instance, while the static maxState keeps the highest value any instance has reached,
 * and canUseNative reads that. speexInit and speexProcess call into native code only while this
 * instance is at state 3.
 */
package com.lanmelio.mizudroid.sipstack;

import app.tunnel.Engine;


public class Mediaench extends Thread {

	public Engine logger=null;
	public static int maxState=0;
	public static long startTime=0,stopTime=0,loadTime=0;
	public volatile boolean stopRequested=false;
	public int loadState=0;
	public int index=0;
	public int successCount = 0;
	public static boolean libraryLoaded=false;
	/** Kind of native engine behind the AEC (logged by AEC); 0 none. */
	public static int engineType=0;

	public Mediaench(Engine logger,int index,boolean startnow) {
		try
		{
			this.logger=logger;

			this.index=index;
			if(this.index<0)this.index=0;

			// The thread starts only if startnow is set and no instance has begun loading yet.
			if( maxState<1 && startnow )
			{
				start();
			}
		}
        catch(Throwable ex)
        {
        	this.logger.logException(3,"mediaench.ctor",ex);
        }
	}

    public final void log(int lev,String msg)
    {
        // Levels 0 and 1 always pass. Higher levels pass only up to the logger's logLevel.
        if(logger!=null && (lev<=1 || lev<=logger.logLevel))
    	{
    	  // Low levels are logged without the suffix while logLevel is 5 or less. Every other
    	  // message gets the instance index appended.
    	  if(lev<2 && logger.logLevel<=5)
          {		
    	      logger.log(lev,msg,false); 
    	  }
          else
          {   
    	        msg+=" [mediaench "+Engine.intToString(index)+"]";
                logger.log(lev,msg,false);
          }    
    	}
    }

    // Native audio is usable unless loading failed or has been pending for more than 10 seconds
    public static boolean canUseNative(){
        // Example: with maxState 1 and loadTime 12000 ms ago the result is false, while 3000 ms
        // ago it is true.
        if(maxState>=3)return true;
        if(maxState==2)return false;
        if(maxState==1){
        	if(loadTime==0) return true;
        	else if(Engine.nowMillis()-loadTime>10000) return false;
        	else return true;
        }
        return true;
    }
    
    public synchronized int loadNativeLibrary() {
        try
        {
            // Returns 1 if the library is already loaded. Returns -1 if loading is in progress or
            // has failed, so each instance tries to load only once.
            if (loadState >= 3) return 1;
            if (loadState >= 1) return -1;

            // loadTime is set before moving to state 1, so the timeout in canUseNative counts from
            // this point.
            loadTime=Engine.nowMillis();
            setState(1);

			System.loadLibrary("speex_jni");

            setState(3);
            

        } catch (Throwable ex) {
        	logger.logException(3,"mediaench.loadlib "+Engine.intToString(1),ex);
            setState(2);

            // The turn-off value is stored and persisted only the first time. Native audio is
            // switched off on every failure.
            if(logger.useNativeAudioTurnedOffAt==0)
            {
        	    logger.useNativeAudioTurnedOffAt=7;
        	    logger.putIntSetting("usenativeaudioturnedoffat",logger.useNativeAudioTurnedOffAt);
            }
            logger.useNativeAudio=0;
            
            return -3;
        }

        return 1;
    }

    public native static int GDestroy(int code);
    public native static int GDisableCommDevice(int code);
    public native static int GGetIfIdle(int code,int clientindex);
    public native static int GAudioCheckVolume(int code);

    public native static int GMizuSpeexInit(  int clientindex,int tpars, int mode, int id, int freq, int frame_size, float wb_rate, int flags, int license);
    public native static int GMizuSpeexDestroy(  int clientindex );
    public native static int GMizuSpeexProcess(  int clientindex,byte[] ddin, int normal_in, byte[] ddout, int slen);


    public int speexInit(int clientindex, int tpars, int mode, int id, int freq, int frame_size, float wb_rate, int flags, int license){
    	try{
	  	    if(loadState<3)
	  	        return 0;

	  	    if(loadState<3)
	  		    return 0;
	  		
	  	    return GMizuSpeexInit(clientindex, tpars,  mode,  id, freq, frame_size,  wb_rate,  flags, license);
	  	}
	  	catch(Throwable ex){ 
	  		logger.logException(3,"mediaench.SpeexInit",ex); 
	  		return 0; 
	  	}

    }

    /**
     * Unlike speexInit, this method has no catch, so native errors reach the caller.
     */
    public int speexProcess(int clientindex, byte[] ddin, int normal_in, byte[] ddout, int slen){
       	if(loadState<3)
       	    return 0;

		if(loadState<3)
		    return 0;

		int rt=0;
  		rt=GMizuSpeexProcess(clientindex, ddin,normal_in,ddout,slen);
  		
    	return rt;
    }


    /**
     * maxState is only ever raised, so once the library has loaded, canUseNative stays true.
     */
    public void setState(int state)
    {
        loadState=state;
        if(loadState>maxState)maxState=loadState;
    }

    synchronized public void requestStop() {
        try
        {
    	  stopRequested=true;
          setState(1);
          
          // Native destroy runs only if some instance loaded the library. Errors thrown here are
          // swallowed.
          if(maxState>=3)GDestroy(0);
        }
        catch(Throwable e)
        {
        	
        }
    }

    @Override
    public void run() {
        try {
            logger.registerThread("mediaench");
            logger.checkpoint("mediaench1");

            if (logger.logLevel >= 5) log(5, "EVENT,mediaench thread start");

            // A positive result means the library is loaded. -1 or -3 mean it is busy or has
            // failed, and in both cases the thread still idles below.
            int res = loadNativeLibrary();

            if (res > 0) {
                if (logger.logLevel >= 5) {
                    String msg = "EVENT,mediaench thread stop with succ " + Engine.intToString(successCount);
                    log(5, msg);
                }
            } else {
                if (logger.logLevel >= 5) {
                    String msg = "EVENT,mediaench thread stop with fail " + Engine.intToString(res);
                    log(5, msg);
                }
            }

        } catch (Throwable ratx) {
            try {
                logger.logException(3, "mediaench.run", ratx);
            } catch (Throwable ex) {
                Engine.logFatal("FATALCATCH: gf45t44");
                return;
            }
        }

        try {
            logger.checkpoint("mediaench122");

            // stopRequested is volatile, so a requestStop from another thread is seen within about
            // 100 ms. An interrupt ends the loop through the catch.
            while (!stopRequested)
            {
                Thread.sleep(100);
            }
        } catch (Throwable e) {

        }

    }


}
