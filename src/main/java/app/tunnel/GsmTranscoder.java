/*
 * Converts between GSM frames and 16-bit PCM through the Tritonus codec, one 33-byte frame per 160
 * samples (320 bytes). The decoder, the encoder and the encode buffers are created on first use
 * and kept in fields, so later calls on the same instance reuse them. Both methods return the
 * number of bytes written to dstBuf, which the caller must size for every frame.
 */
package app.tunnel;

import org.tritonus.lowlevel.gsm.Encoder;
import org.tritonus.lowlevel.gsm.GSMDecoder;

/**
 Gsm packet transcoder
 */
public class GsmTranscoder {

	/*************************************************************
	 Transcode GSM to PCM
	 */
	public int gsmToPcm(byte[] buf, int gsmLength, byte[] dstBuf) {

		// i records the stage reached, and n and bs the loop position; the exception log is the
		// only place that reads i.
		int i = 1;
		int bs = 0;
		int n = 0;
		int toprocessLength = 0;
		int gsmBlockSize = 33;
		try {

			int detectedBlockSize = 0;
			// Block size choice: 66 divides by 33, giving two 33-byte frames; 64 divides only by
			// 32, giving two 32-byte frames; 70 divides by neither, so it is cut to 66 below and
			// decoded as 33-byte frames.
			if (gsmLength % 33 == 0) {
				//Correct gsm packet
				detectedBlockSize = 33;

			} else if (gsmLength % 32 == 0) {
				detectedBlockSize = 32;
			}

			if (gsmLength < 32) {
				// Invalid packet
				if (service.logLevel >= 5) {
					service.log(5, "ERROR,invalid gsm to pcm packet length " + Integer.toString(gsmLength), false);
				}
				return 0;
			}

			if (detectedBlockSize < 32) {

				if (service.logLevel >= 5) {
					service.log(5, "EVENT, (warn) invalid gsm to pcm packet length " + Integer.toString(gsmLength), false);
				}
				//Cut to whole 33 byte blocks
				gsmLength = (gsmLength / 33) * 33;
			} else {
				gsmBlockSize = detectedBlockSize;
			}

			toprocessLength = gsmLength;
			if (decoder == null) {
				i = 2;
				decoder = new GSMDecoder();
				if (decoder == null) {
					if (service.logLevel >= 3) {
						service.log(3, "ERROR,failed to init gsm codec " + Integer.toString(gsmLength), false);
					}
					return 0;
				}
			}

			bs = 0;
			// Each frame decodes to 320 PCM bytes, so 66 input bytes give 640.
			for (n = 0; n < toprocessLength; n = n + gsmBlockSize) {
				i = 4;
				decoder.decode(buf, n, dstBuf, bs, false);
				bs = bs + 320;
			}
			return bs;

		} catch (Throwable throwable) {
			// On failure the count of bytes decoded so far is returned, not 0.
			service.logException(3, "gsmdecode " + Engine.intToString(gsmLength) + " " + Integer.toString(gsmBlockSize) + " " + Integer.toString(i) + " " + Integer.toString(n) + " " + Integer.toString(bs), throwable);
		}

		return bs;
	}

	/*************************************************************
	 Transcode PCM to GSM
	 */
	public int pcmToGsm(byte[] buf, int length, byte[] dstBuf) {

		try {
			if (length < 320) {
				if (service.logLevel >= 3) {
					service.log(3, "ERROR,invalid pcm to gsm packet length " + Integer.toString(length), false);
				}
				return 0;
			}
			if (length % 320 != 0) {
				if (service.logLevel >= 3) {
					service.log(3, "WARNING,invalid pcm to gsm packet length " + Integer.toString(length), false);
				}
				// Partial frames are dropped: 700 bytes become 640, encoded as two frames into 66
				// bytes.
				length = (length / 320) * 320;
			}

			int blockSize = 160;
			if (encoder == null) {
				encoder = new Encoder();
				// shortMem holds one frame of 160 samples and gsmMem one encoded 33-byte frame;
				// both are overwritten for every frame.
				shortMem = new short[blockSize];
				gsmMem = new byte[33];
			}

			int bs = 0;
			for (int n = 0; n < length; n = n + 320) {
				for (int j = 0; j < blockSize; j++) {
					shortMem[j] = PcmUtil.readShort(buf, n + (j * 2), false);
				}
				encoder.encode(shortMem, gsmMem);
				System.arraycopy(gsmMem, 0, dstBuf, bs, 33);
				bs = bs + 33;
			}

			return bs;

		} catch (Throwable throwable) {

			service.logException(3, "gsmencode" , throwable);
		}

		return 0;
	}

	public GsmTranscoder(Engine s) {
		service = s;
	}

	public Encoder encoder = null;
	public GSMDecoder decoder = null;
	public short[] shortMem = null;
	public byte[] gsmMem = null;
	public Engine service = null;
}
