package app.tunnel;

public class MuLawCodec {
	public static final short SEGMENT_ENDS[] = { 255, 511, 1023, 2047, 4095,
			8191, 16383, 32767 };

	/**
	 * Packs a signed 16-bit sample into one byte: segment number in bits 4-6, four mantissa bits
	 * below, all XORed with the sign mask. Example: 100 is in segment 0, mantissa (100>>4)&0xf =
	 * 6, so 0x06 ^ 0xd5 = 0xd3.
	 */
	public static byte encodeSample(short sample) {
		byte signMask = (byte) 0xd5;
		short sampleSegment;

		// For a negative sample use the other sign mask and encode its
		// magnitude, offset by 8.
		if (sample < 0) {
			signMask = (byte) 0x55;
			// Computed in int, so -32768 becomes 32760 and fits a short.
			sample = (short) (-sample - 8);
			// -1..-7 would go negative here and come out as a loud sample: they are the smallest.
			if (sample < 0)
				sample = 0;
		}

		// Search (linear search) for the 'sampleSegment' value, to
		// find the position of the most significant bit, between bits
		// 7 and 14 (counting the lsb as bit 0)
		for (sampleSegment = 0; sampleSegment < 8; ++sampleSegment)
			if (sample <= SEGMENT_ENDS[sampleSegment])
				break;

		byte resultByte;
		if (sampleSegment >= 8) {
			// The input sample was too big. The best we can do is
			// encode it as the maximum possible value with the proper sign
			// bit set correctly.
			resultByte = (byte) (0x7f ^ signMask);
		} else {
			resultByte = (byte) (sampleSegment << 4);

			// Shift down the correct offset into the sample so we can place it
			// into the low bits of byte.
			if (sampleSegment < 2)
				resultByte |= (byte) ((sample >> 4) & 0xf);
			else
				resultByte |= (byte) ((sample >> (sampleSegment + 3)) & 0xf);

			// Finally, convert the byte result by XORing out the inversion
			// mask.
			resultByte = (byte) (resultByte ^ signMask);
		}

		return (byte) (resultByte & 0xFF);
	}

	/**
	 * length counts samples: reads 2*length bytes from src and writes length bytes to dest.
	 */
	public static void encodeBlock(byte[] src, int offset, byte[] dest,
			int destOffset, int length, boolean bigEndian) {

		if (bigEndian) {
			while (length > 0) {
				// The signed high byte carries the sign; the low byte is masked so it cannot
				// sign-extend over it.
				short sample = src[offset]; // high
				sample <<= 8;
				offset++;
				sample |= (src[offset] & 0xFF); // low 
				dest[destOffset] = encodeSample(sample);
				offset++;
				destOffset++;
				length--;
			}
		} else {
			while (length > 0) {
				short sample = src[offset + 1]; // high
				sample <<= 8;
				sample |= (src[offset] & 0xFF); // low
				dest[destOffset] = encodeSample(sample);
				offset += 2;
				destOffset++;
				length--;
			}
		}
	}

	// The other halves of G.711: the A-law decoder of encodeSample above, and the mu-law (PCMU)
	// encoder and decoder, both on 16-bit samples.

	/**
	 * Expands an A-law byte to a 16-bit sample: the middle of the range encodeSample maps to it.
	 * Example: 0xd3 is segment 0, mantissa 6, positive: (6 << 4) + 8 = 104.
	 */
	public static short decodeSample(byte alaw) {
		int value = (alaw ^ 0x55) & 0xff;
		int t = (value & 0x0f) << 4;
		int segment = (value & 0x70) >> 4;
		if (segment == 0)
			t += 8;
		else if (segment == 1)
			t += 0x108;
		else
			t = (t + 0x108) << (segment - 1);
		return (short) ((value & 0x80) != 0 ? t : -t);
	}

	public static final int ULAW_BIAS = 0x84;
	public static final int ULAW_CLIP = 32635;

	/**
	 * Packs a 16-bit sample into a mu-law byte: the biased magnitude's segment (position of its
	 * highest bit) and the four bits below it, inverted.
	 */
	public static byte encodeUlawSample(short sample) {
		int value = sample;
		int mask = 0xff;
		if (value < 0) {
			value = -value;
			mask = 0x7f;
		}
		if (value > ULAW_CLIP)
			value = ULAW_CLIP;
		value += ULAW_BIAS;
		int segment = 0;
		while (segment < 7 && value > SEGMENT_ENDS[segment])
			segment++;
		int result = (segment << 4) | ((value >> (segment + 3)) & 0x0f);
		return (byte) (result ^ mask);
	}

	public static short decodeUlawSample(byte ulaw) {
		int value = ~ulaw & 0xff;
		int t = (((value & 0x0f) << 3) + ULAW_BIAS) << ((value & 0x70) >> 4);
		return (short) ((value & 0x80) != 0 ? ULAW_BIAS - t : t - ULAW_BIAS);
	}

	/**
	 * length counts samples: reads length bytes from src and writes 2*length bytes of 16-bit PCM
	 * to dest, A-law (ulaw false) or mu-law.
	 */
	public static void decodeBlock(byte[] src, int offset, byte[] dest, int destOffset, int length, boolean ulaw, boolean bigEndian) {
		for (int i = 0; i < length; i++) {
			short sample = ulaw ? decodeUlawSample(src[offset + i]) : decodeSample(src[offset + i]);
			PcmUtil.writeShort(sample, dest, destOffset + 2 * i, bigEndian);
		}
	}

	/**
	 * As encodeBlock, in mu-law.
	 */
	public static void encodeUlawBlock(byte[] src, int offset, byte[] dest, int destOffset, int length, boolean bigEndian) {
		for (int i = 0; i < length; i++)
			dest[destOffset + i] = encodeUlawSample(PcmUtil.readShort(src, offset + 2 * i, bigEndian));
	}

}
