/*
 * Wraps a native GSM codec in which each instance works as either an encoder or a decoder, chosen
 * at init. init loads gsm_jni and calls initex with 1 to encode or 0 to decode, and only a
 * positive result marks the codec initialized. encode and decode check that the codec is
 * initialized and in the matching mode, and check the input and output lengths against fixed
 * bounds. On any rejection or exception they log and return 0, otherwise they return the native
 * output length.
 */
package com.lanmelio.mizudroid.sipstack;

import app.tunnel.Engine;

public class gsmnative {

	public final native int initex(int encoder);
	public final native int encodeex(byte[] ddin, int slen, byte[] ddout);
	public final native int decodeex(byte[] ddin, int slen, byte[] ddout);

    public boolean encoder=true,initialized=false;
    public Engine logger=null;

    public gsmnative(Engine logger){
    	this.logger=logger;
    }
    
    public boolean init(boolean encoder){
  		try {
  			this.encoder=encoder;

  			// If the library is already loaded in this class loader, loading it again does
  			// nothing.
  			System.loadLibrary("gsm_jni");

            int res=0;
          	if(encoder)
          		res=initex(1);
          	else
          		res=initex(0);

            if(res>0){
            	initialized=true;
                logger.log(3,"EVENT,gsm init ok",false);
            }
            else
            {
            	logger.log(2,"ERROR,gsm init failed",false);
            }

  		}
        catch(Throwable e)
        {
        	logger.logException(3,"gsm",e);
        }
  	    // Returns false when the library failed to load, since initialized is set only after
  	    // initex returns a positive result.
  	    return initialized;
    }

    
    public int encode(byte[] data,int datalen,byte[] encdata){
    	int encdatalen=0;

        try
        {
    		if(initialized==false){
    			logger.log(3,"ERROR,gsm using unitialized codec  on encode",false);
    			return 0;
    	    }

    		if(encoder==false){
    			logger.log(3,"ERROR,gsm using encoder on decoder codec",false);
    			return 0;
    	    }
                    
    		// PCM input must be 320 to 9000 bytes. A length outside that range is rejected before
    		// any native call.
    		if(datalen<320 || datalen>9000) {
    			logger.log(3,"ERROR,invalid pcm to gsm packet length "+Engine.intToString(datalen),false);
    			return 0;
    	    }

    		encdatalen=encodeex(data,datalen,encdata);

    		// Encoded output outside 32 to 9000 bytes counts as a failure. The buffer length is
    		// logged next to it to help spot an undersized buffer.
    		if(encdatalen<32 || encdatalen>9000) {
                if(encdata!=null)
                {
                    logger.log(3,"ERROR,invalid pcm to gsm packet length2 "+Engine.intToString(encdatalen)+" "+Integer.toString(encdata.length),false);
                }
    		    else
                {
                    logger.log(3,"ERROR,invalid pcm to gsm packet length2 "+Engine.intToString(encdatalen),false);
                }
    			return 0;
    	    }

    		if(encdatalen<0)encdatalen=0;
        }
        catch(Exception e)
        {
        	logger.logException(3,"gsmencode",e);
        	return 0;
        }
        
        return encdatalen;
    }

    
    public int decode(byte[] data,int datalen,byte[] decdata){
    	int decdatalen=0;
        try
        {
    		if(initialized==false){
    			logger.log(3,"ERROR,gsm using unitialized codec on decode",false);
    			return 0;
    	    }

    		if(encoder==true){
    			logger.log(3,"ERROR,gsm using decoder on encoder codec",false);
    			return 0;
    	    }

    		// GSM input must be 32 to 3000 bytes, a tighter upper bound than the one applied to
    		// PCM.
    		if(datalen<32 || datalen>3000) {
    			logger.log(3,"ERROR,invalid gsm to pcm packet length "+Engine.intToString(datalen),false);
    			return 0;
    	    }

    		decdatalen=decodeex(data,datalen,decdata);

    		// Decoded PCM outside 320 to 9000 bytes is rejected, the same range encode accepts as
    		// input.
    		if(decdatalen<320 || decdatalen>9000) {
                if(decdata!=null)
                {
                    logger.log(3,"ERROR,invalid gsm to pcm packet length 2 "+Engine.intToString(decdatalen)+" "+Integer.toString(decdata.length),false);
                }
    		    else
                {
                    logger.log(3,"ERROR,invalid gsm to pcm packet length 2 "+Engine.intToString(decdatalen),false);
                }
    			return 0;
    	    }

        	if(decdatalen<0)decdatalen=0;
        }
        catch(Exception e)
        {
        	logger.logException(3,"gsmdecode",e);
        	return 0;
        }
        
        return decdatalen;
    }

}
