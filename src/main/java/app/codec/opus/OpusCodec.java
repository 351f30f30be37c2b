/*
 * Wraps either an OpusEncoder or an OpusDecoder and configures it from settings read off an
 * Engine, which also receives the log lines. initCodec must run first. It derives sample rate,
 * bitrate, bandwidth, complexity and expected loss, then builds encoderState or decoderState
 * according to isEncoder. encodeFrame and decodeFrame check that the codec is initialized and in
 * the matching role, convert between byte counts and 16-bit sample counts, and return 0 on
 * failure. lastFrameLength carries the last good frame size between decodeFrame calls.
 */
package app.codec.opus;

import app.tunnel.Engine;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusBandwidth;
import io.github.jaredmdobson.concentus.OpusSignal;

public class OpusCodec extends Thread 
{

    /**
     * Set by initCodec. encodeFrame and decodeFrame each return 0 when this flag names the other
     * role.
     */
    public boolean encoder=true;
    public boolean initialized=false;
    /**
     * Null until initCodec stores one, yet release and the error paths log through it.
     */
    public Engine logger=null;
    public OpusEncoder encoderState=null;
    public OpusDecoder decoderState=null;
    public int channels=1;
    public int sampleRate=16000;
    public int complexity=9;
    public OpusBandwidth bandwidth=OpusBandwidth.OPUS_BANDWIDTH_AUTO;
    /**
     * Kilobits per second; the encoder gets it times 1000. A value of 0 leaves the encoder's
     * bitrate as built.
     */
    public int bitrate=20;
    public int expectedLoss =1; // low
    /**
     * Sample count of the last normal decode that gave at least 160 samples. While it is 0,
     * decodeFrame skips the lost-frame pass.
     */
    public int lastFrameLength=0;


    public OpusCodec()
    {
        initialized=false;
    }

    public void release()
    {
        try
        {
              logger.log(5,"EVENT,opus destroy",false);
              initialized=false;
              encoderState=null;
              decoderState=null;
        }
        catch(Exception e)
        {
             logger.logException(5,"opus.Destroy",e);
        }
    }
    /**
     * Later steps override earlier ones, in this order: bandwidth code, packet-loss mode, latency,
     * autoMode, then each override that is 0 or more. Anything thrown, including the range checks
     * below, is caught, leaves initialized false and returns false.
     */
    public boolean initCodec(Engine logger_,boolean isEncoder,int Encoderbandwidth)
    {
        try
        {
            encoder=isEncoder;
            logger=logger_;
            initialized=true;

            // -109, -1012 and -1013 pick narrow, super-wide and full band. Any other code gets
            // wideband at 16000 Hz and 20 kbit/s.
            switch(Encoderbandwidth)
            {
                case -109:
                    sampleRate=8000;
                    bitrate=12;
                    bandwidth=OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND;
                    break;
                case -1013:
                    sampleRate=48000;
                    bitrate=32;
                    bandwidth=OpusBandwidth.OPUS_BANDWIDTH_FULLBAND;
                    break;
                case -1012:
                    sampleRate=24000;
                    bitrate=24;
                    bandwidth=OpusBandwidth.OPUS_BANDWIDTH_SUPERWIDEBAND;
                    break;
                default:
                    sampleRate=16000;
                    bitrate=20;
                    bandwidth=OpusBandwidth.OPUS_BANDWIDTH_WIDEBAND;

            }
            // Mode 0 trims 4 kbit/s and sets expected loss 3, and mode 1 trims 2 and sets loss 2.
            // Other modes keep the defaults, so wideband in mode 0 ends at 16 kbit/s.
            int packetLossMode=logger.getPacketLossMode();
            if(packetLossMode==0)
            { 
                  bitrate=bitrate-4;
                  expectedLoss=3;     
            } else if(packetLossMode==1)
            {
                  bitrate=bitrate-2;
                  expectedLoss=2;     
            }
            // Higher latency allows higher complexity. For example, 1000 ms falls under 1100 and
            // gives 3, while 3200 ms or more gives 10.
            int Latency=logger.getLatencyMs();
            if(Latency<500)
              complexity=0; 
            else if(Latency<700)
              complexity=1; 
            else if(Latency<900)
              complexity=2; 
            else if(Latency<1100)
              complexity=3; 
            else if(Latency<1300)
              complexity=4; 
            else if(Latency<1600)
              complexity=5; 
            else if(Latency<1900)
              complexity=6; 
            else if(Latency<2200)
              complexity=7; 
            else if(Latency<2600)
              complexity=8; 
            else if(Latency<3200)
              complexity=9; 
            else
              complexity=10;
            // autoMode 1 hands the bandwidth choice to the encoder. A value of 2 or more also
            // zeroes bitrate, so no bitrate is set unless bitrateOverride supplies one.
            if(logger.autoMode>=1)
              bandwidth=OpusBandwidth.OPUS_BANDWIDTH_AUTO;   
            if(logger.autoMode>=2)
              bitrate=0;
            if(logger.sampleRateOverride>=0)
            {
              sampleRate=logger.sampleRateOverride;
            }
            if(logger.bitrateOverride>=0)
            {
              bitrate=logger.bitrateOverride;
            }
            if(logger.expectedLossOverride>=0)
            {
              expectedLoss=logger.expectedLossOverride;
            }
            if(logger.complexityOverride>=0)
            {
              complexity=logger.complexityOverride;
            }
            String debug="";
            if(encoder)
            {
                // The encoder runs at sampleRate, but its core rate follows bandwidth alone: 8000
                // for narrowband, 12000 for mediumband and 16000 otherwise, auto included.
                encoderState=new OpusEncoder(sampleRate,channels,OpusApplication.OPUS_APPLICATION_VOIP);
                encoderState.bandwidth = bandwidth;
                if (bandwidth==OpusBandwidth.OPUS_BANDWIDTH_NARROWBAND)
                  encoderState.core.sampleRate=8000;
                else if (bandwidth==OpusBandwidth.OPUS_BANDWIDTH_MEDIUMBAND)
                  encoderState.core.sampleRate=12000;
                else
                  encoderState.core.sampleRate=16000;
                if(bitrate>0)
                {
                  // Example: 20 becomes 20000 bit/s. With one channel, anything above 300000 is
                  // cut to 300000.
                  int bitsPerSecond=bitrate*1000;
                  // -1000 and -1 are passed on unchanged, anything else is clamped to 500..300000 per channel
                  if(bitsPerSecond!=-1000 && bitsPerSecond!=-1)
                  {
                    if(bitsPerSecond<=0)
                      throw new IllegalArgumentException("Bitrate must be positive");
                    if(bitsPerSecond<=500)
                      bitsPerSecond=500;
                    else if(bitsPerSecond>encoderState.channels*300000)
                      bitsPerSecond=encoderState.channels*300000;
                  }
                  encoderState.bitrate=bitsPerSecond;
                }
                encoderState.signalType=OpusSignal.OPUS_SIGNAL_VOICE;
                // Each check runs before both the core and control copies are set. A failure
                // throws into the catch, so initCodec returns false.
                if(complexity<0 || complexity>10)
                  throw new IllegalArgumentException("Complexity must be between 0 and 10");
                encoderState.core.complexity=complexity;
                if(complexity<0 || complexity>10)
                  throw new IllegalArgumentException("Complexity must be between 0 and 10 inclusive");
                encoderState.control.complexity=complexity;
                if(expectedLoss<0 || expectedLoss>100)
                  throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                encoderState.core.packetLoss = expectedLoss;
                if(expectedLoss<0 || expectedLoss>100)
                  throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                encoderState.control.packetLoss=expectedLoss;
                // For fecMode and dtxMode, 1 or more turns the feature on and 0 turns it off. A
                // negative fecMode leaves FEC as built, while a negative dtxMode enables DTX only
                // when dtxHint is positive. debug collects the enabled features for the log line.
                if(logger.fecMode >= 1)
                {
                  encoderState.core.useInbandFec=1;
                  debug=debug+" FEC";
                }
                else if(logger.fecMode == 0)
                   encoderState.core.useInbandFec=0;

                if(logger.dtxMode >= 1)
                {
                  encoderState.core.useDtx=1;
                  debug=debug+" DTX";
                }
                else if(logger.dtxMode == 0)
                  encoderState.core.useDtx=0;
                else
                {
                  if(logger.dtxHint>0)
                  {
                     encoderState.core.useDtx=1;
                     debug=debug+" DTX";
                  }
                }
                // Only vbrMode 0 turns VBR off; any other value, negative included, turns it on.
                if(logger.vbrMode>=1)
                {
                  debug=debug+" VBR";
                  encoderState.setVbr(true);
                }
                else if(logger.vbrMode==0)
                  encoderState.setVbr(false);
                else
                {
                  debug=debug+" VBR";
                  encoderState.setVbr(true);
                }
                logger.log(5,"EVENT, opus encoder init with module: new type: "+bandwidthName(Encoderbandwidth)+" samplerate: "+Integer.toString(sampleRate)+" kbits: "+Integer.toString(bitrate)+" complexity: "+Integer.toString(complexity)+" channels: "+Integer.toString(channels)+" expectedloss: "+Integer.toString(expectedLoss)+debug,false);
            } else
            {
                // Only sampleRate and channels reach the decoder.
                decoderState=new OpusDecoder(sampleRate,channels);
                logger.log(5,"EVENT, opus decoder init with module: new type: "+bandwidthName(Encoderbandwidth)+" samplerate: "+Integer.toString(sampleRate)+" channels: "+Integer.toString(channels),false);
            }

              initialized=true;
              return(true);

        }
        catch(Throwable e)
        {
            initialized=false;
            logger.logException(3,"opusinit",e);
            return(false);
        }
    }

    /**
     * decoded receives 16-bit samples, and the return is the byte count written (samples times 2),
     * or 0 on failure. With lostflag above 0, a first decode with the final flag true (logged as
     * fec) fills lastFrameLength samples. The packet is then decoded normally after it.
     */
    public int decodeFrame(byte data[],int length,byte decoded[],int maxdecoded,int lostflag)
    {
        int retValue=0,tmpLength;
        try
        {
          if (initialized && decoderState!=null)
          {

                if(encoder)
                {
                    logger.log(3,"ERROR,opus using decoder on encoder codec",false);
                    return(0);
                }

                if(decoded==null)
                {
                    logger.log(3,"ERROR,opus using decoder with no out buffer",false);
                    return(0);
                }
                // The lost-frame pass needs both a packet and a known previous frame length.
                // Without them the call decodes normally.
                if(lostflag>0)
                {
                  if(data==null || lastFrameLength<=0)  
                      lostflag=0;                  
                }
                // maxdecoded arrives in bytes and becomes a sample capacity; below 1 it defaults
                // to 16000 samples.
                if (maxdecoded<1)
                    maxdecoded=16000;
                else
                    maxdecoded=maxdecoded/2;

                if(lostflag>0)
                {
                    // First pass recovers the lost frame, sized from the last good frame (in
                    // samples, as retValue is until the byte conversion at the end).
                    tmpLength=decoderState.decode(data, 0,length,decoded,0,lastFrameLength,true);
                    // A first-pass result under 160 samples is dropped. retValue stays 0, so the
                    // normal decode overwrites it from the start of decoded.
                    if (tmpLength<160)
                    {
                        if (logger.logLevel>6) logger.log(7,"WARNING,opus decoded fec lenth is "+Integer.toString(tmpLength),false);
                        retValue=0;
                    } else
                    {
                        retValue=tmpLength;
                    }
                    // Writes after the first-pass samples, at byte offset retValue*2, with the
                    // remaining capacity. Example: lastFrameLength 320 and both decodes returning
                    // 320 give 640 samples, returned as 1280 bytes.
                    tmpLength=decoderState.decode(data, 0,length,decoded,retValue*2,maxdecoded-retValue,false);
                    if (tmpLength>0)
                    {
                        retValue=retValue+tmpLength;
                    }
                }
                else
                  retValue=decoderState.decode(data, 0,length,decoded,0,maxdecoded,false);

                // A call with lostflag set or length below 1 only counts decodedPackets. A normal
                // decode yielding 160 or more samples becomes the new lastFrameLength.
                if (retValue>0 )
                {
                          if((lostflag>0 || length<1) )
                          {
                            logger.decodedPackets=logger.decodedPackets+1;
                          } else if(lostflag<1 && retValue>=160)
                          {
                              lastFrameLength=retValue;
                          }
                          retValue=retValue*2;

                } else
                {
                  if (logger.logLevel>6) logger.log(6,"WARNING,opus decoded lenth is "+Integer.toString(retValue),false);
                }
            } else
            {
                logger.log(3,"ERROR,opus using unitialized codec on decode",false);
                return(0);
            }

        } catch (Throwable e)
        {
            logger.logException(3,"opusdecode",e);
            return(0);

        }
        return(retValue);
    }

    /**
     * pcmData holds numBytes bytes of 16-bit samples. The return is the packet length written to
     * encoded, or 0 when nothing usable was produced.
     */
    public int encodeFrame(byte pcmData[],int numBytes,byte encoded[])
    {

        int encodedNbBytes=0;

        try
        {
          if (initialized && encoderState!=null)
          {

                if(!encoder)
                {
                    logger.log(3,"ERROR,opus using encoder on decoder codec",false);
                    return(0);
                }
                if(pcmData==null || numBytes<1)
                {
                  logger.log(3,"ERROR,opus using encoder with no in buffer",false);
                  return(0);
                }
                if(encoded==null)
                {
                   logger.log(3,"ERROR,opus using encoder with no out buffer",false);
                   return(0);
                }

               // numBytes/2 is the sample count, and 1276 is passed as encoded's capacity, so
               // encoded needs room for that many bytes.
               encodedNbBytes=encoderState.encode(pcmData,0,numBytes/2,encoded,0,1276);


               // Packets under 3 bytes are returned as 0. With DTX or VBR on, they are logged as
               // events instead of warnings.
               if (encodedNbBytes<3)
               {
                   if (logger.logLevel>6)
                   {
                       if (logger.dtxMode<1 && logger.vbrMode<1)
                         logger.log(6,"WARNING,opus encoded lenth is "+Integer.toString(encodedNbBytes),false);
                       else
                         logger.log(6,"EVENT,opus encoded lenth is "+Integer.toString(encodedNbBytes),false);
                   }
                   encodedNbBytes=0;

                }
          } else
          {
                // There is no early return here, so the 0 in encodedNbBytes is returned.
                logger.log(3,"ERROR,opus using unitialized codec  on encode",false);
          } 
        } catch (Throwable e)
        {
                logger.logException(3,"opusencode",e);
                return(0);
        }
        return(encodedNbBytes);
    }
/**
 * Maps the bandwidth codes that initCodec handles to names for log lines; any other code reads as
 * wideband.
 */
public String bandwidthName(int bandwidth)
{
   switch(bandwidth)
   {
       case -1013:
         return("ultra_wb");
       case -1012:
         return("super_wb");
       case -109:
         return("narrowband");
   }
   return("wideband");
}

}
