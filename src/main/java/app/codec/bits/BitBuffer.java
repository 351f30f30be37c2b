/*
 * Packs and unpacks values of any bit width into a char array used as bytes, most significant bit
 * first. readBits and writeBits share one cursor, bytePos plus bitPos, where bitPos 8 means the
 * next byte is due. writeBits also adds to bitCount, and split separately cuts a value into high
 * and low bit fields.
 */
package app.codec.bits;

public class BitBuffer {    // char array based bit buffer
    public char[] buffer;   // data buffer
    public int bitPos, bytePos, bitCount;

    /**
     * k is the width of the low part. Example: val 45 (101101), n 2, nparts 6 gives k 4, high 2
     * and low 13.
     */
    public SplitResult split(int val, int n, int nparts) {
        int k = (nparts - n);
        SplitResult out = new SplitResult();

        out.high = (val >>> k);
        out.low = val - (out.high << k);
        return out;
    }

    public BitBuffer(int size) {     // allocate data buffer
        buffer = new char[size];
        bitPos = 0;
        bytePos = 0;
        bitCount = 0;
    }

    public int readBits(int nbits) {
        int value = 0, readBits;

        while (nbits > 0) {
            if (bitPos == 8) {
                bitPos = 0;
                bytePos++;
            }
            readBits = 8 - bitPos;
            if (readBits >= nbits) {
                value += ((buffer[bytePos] << bitPos) & 255) >>> (8 - nbits);
                bitPos += nbits;
                nbits = 0;
            } else {
                // When the byte runs out first, its remaining bits go to the top of the result.
                // They are right-shifted for widths under 8 and left-shifted by nbits - 8
                // otherwise. Example: bitPos 6, nbits 4 puts two bits at positions 3 and 2, then
                // the next byte's top two at 1 and 0.
                int nbitshift = 8 - nbits;
                int negnbitshift = nbitshift > 0 ? nbitshift : (nbits - 8);
                value += nbitshift > 0 ? ((buffer[bytePos] << bitPos) & 255) >>> nbitshift : (((buffer[bytePos] << bitPos) & 255) << negnbitshift);
                bitPos = 8;
                nbits -= readBits;
            }
        }
        return value;
    }

    public void writeBits(int value, int nbits) {
        int writeBits;

        bitCount += nbits;                              // total number of written bits
        if (bitPos == 0) buffer[bytePos] = 0;           // clear first written byte before writing into it 
        while (nbits > 0) {
            if (bitPos == 8) {
                bitPos = 0;
                buffer[++bytePos] = 0;              // clear write byte before writing into it
            }
            writeBits = 8 - bitPos;
            if (nbits <= writeBits) {
                buffer[bytePos] |= (char) (value << (writeBits - nbits));
                bitPos += nbits;
                nbits = 0;
            } else {
                // write remaining bit part to 8 bit boundary
                int shift = nbits - writeBits;
                // Example: bitPos 5, value 11 (1011), nbits 4. The top three bits 101 fill this
                // byte, value drops to 1, and that bit lands at the top of the next byte.
                int newVal = (value >>> shift);
                buffer[bytePos] |= (char) newVal;
                value -= (newVal << shift);
                bitPos = 8;
                nbits -= writeBits;
            }
        }
    }
}
