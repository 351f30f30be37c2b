package app.codec.bits;

import app.tunnel.Engine;

public class CodecTables {
    public int mode, bandCount, channelCount, frameCount, pitchCount, orderCount, bandStride;
    public int[][] codebook;
    public int[] offsetsA, offsetsB, offsetsC, offsetsD;
    public int[][] weightsA, weightsB;
    public int[][][] stateA, stateB;

    /**
     * Only modes 20 and 30 are accepted. Any other mode goes to Engine.logFatal and no tables are
     * allocated here.
     */
    public CodecTables(int mde) {
        mode = mde;
        if ((mode == 20) || (mode == 30)) {
            // Every row is maxSize + 2 long. The 20 and 30 offset tables must be no longer than
            // that, or arraycopy throws IndexOutOfBoundsException.
            codebook = new int[6][ModeTables.maxSize + 2];
            offsetsA = new int[ModeTables.maxSize + 2];
            offsetsB = new int[ModeTables.maxSize + 2];
            offsetsC = new int[ModeTables.maxSize + 2];
            offsetsD = new int[ModeTables.maxSize + 2];
            weightsA = new int[ModeTables.rowCount][ModeTables.maxSize + 2];
            weightsB = new int[ModeTables.rowCount][ModeTables.maxSize + 2];
            stateA = new int[ModeTables.depthCount][ModeTables.rowCount][ModeTables.maxSize + 2];
            stateB = new int[ModeTables.depthCount][ModeTables.rowCount][ModeTables.maxSize + 2];
            if (mode == 20) {
                bandCount = ModeTables.bandCount20;
                channelCount = ModeTables.channelCount20;
                frameCount = ModeTables.frameCount20;
                pitchCount = ModeTables.pitchCount20;
                bandStride = ModeTables.bandStride20;
                int noFlag = ModeTables.flag20;
                orderCount = ModeTables.orderCount20;
                // This copies row references, not contents, so codebook shares its six rows with
                // ModeTables. Writing through codebook changes the shared table.
                System.arraycopy(ModeTables.codebook20, 0, codebook, 0, 6);
                System.arraycopy(ModeTables.offsetsA20, 0, offsetsA, 0, ModeTables.offsetsA20.length);
                System.arraycopy(ModeTables.offsetsB20, 0, offsetsB, 0, ModeTables.offsetsB20.length);
                System.arraycopy(ModeTables.offsetsC20, 0, offsetsC, 0, ModeTables.offsetsC20.length);
                System.arraycopy(ModeTables.offsetsD20, 0, offsetsD, 0, ModeTables.offsetsD20.length);
                // This is also a shallow copy of rowCount rows. weightsA and weightsB rows are the
                // ModeTables arrays themselves.
                System.arraycopy(ModeTables.weightsA20, 0, weightsA, 0, ModeTables.rowCount);
                System.arraycopy(ModeTables.weightsB20, 0, weightsB, 0, ModeTables.rowCount);
                // Copies channelCount20 references into an array of depthCount slots, so
                // channelCount20 must not exceed depthCount. Slots beyond it keep their own zeroed
                // arrays.
                System.arraycopy(ModeTables.stateA20, 0, stateA, 0, ModeTables.channelCount20);
                System.arraycopy(ModeTables.stateB20, 0, stateB, 0, ModeTables.channelCount20);
            } else if (mode == 30) {
                bandCount = ModeTables.bandCount30;
                channelCount = ModeTables.channelCount30;
                frameCount = ModeTables.frameCount30;
                pitchCount = ModeTables.pitchCount30;
                bandStride = ModeTables.bandStride30;
                int flag = ModeTables.flag30;
                orderCount = ModeTables.orderCount30;
                System.arraycopy(ModeTables.codebook30, 0, codebook, 0, 6);
                System.arraycopy(ModeTables.offsetsA30, 0, offsetsA, 0, ModeTables.offsetsA30.length);
                System.arraycopy(ModeTables.offsetsB30, 0, offsetsB, 0, ModeTables.offsetsB30.length);
                System.arraycopy(ModeTables.offsetsC30, 0, offsetsC, 0, ModeTables.offsetsC30.length);
                System.arraycopy(ModeTables.offsetsD30, 0, offsetsD, 0, ModeTables.offsetsD30.length);
                System.arraycopy(ModeTables.weightsA30, 0, weightsA, 0, ModeTables.rowCount);
                System.arraycopy(ModeTables.weightsB30, 0, weightsB, 0, ModeTables.rowCount);
                // Same shallow copy as mode 20, bounded by channelCount30.
                System.arraycopy(ModeTables.stateA30, 0, stateA, 0, ModeTables.channelCount30);
                System.arraycopy(ModeTables.stateB30, 0, stateB, 0, ModeTables.channelCount30);
            }
        } else
            Engine.logFatal("Unknown mode " + mode);
    }
}
