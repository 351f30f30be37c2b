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

}
