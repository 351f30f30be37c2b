package app.codec.bits;

import app.tunnel.Engine;

public class CodecTables {
    public int mode, blockLength, subframeCount, analysisSubframeCount, lpcSetCount, stateShortLength, byteCount;
    public int[][] lsfBits;
    public int[] startBits, startFirstBits, scaleBits, sampleBits;
    public int[][] extraIndexBits, extraGainBits;
    public int[][][] indexBits, gainBits;

    /**
     * Only modes 20 and 30 are accepted. Any other mode goes to Engine.logFatal and no tables are
     * allocated here.
     */
    public CodecTables(int mde) {
        mode = mde;
        if ((mode == 20) || (mode == 30)) {
            // Every row is ulpClassCount + 2 long. The 20 and 30 start-state tables must be no longer
            // than that, or arraycopy throws IndexOutOfBoundsException.
            lsfBits = new int[6][ModeTables.ulpClassCount + 2];
            startBits = new int[ModeTables.ulpClassCount + 2];
            startFirstBits = new int[ModeTables.ulpClassCount + 2];
            scaleBits = new int[ModeTables.ulpClassCount + 2];
            sampleBits = new int[ModeTables.ulpClassCount + 2];
            extraIndexBits = new int[ModeTables.stageCount][ModeTables.ulpClassCount + 2];
            extraGainBits = new int[ModeTables.stageCount][ModeTables.ulpClassCount + 2];
            indexBits = new int[ModeTables.maxSubframeCount][ModeTables.stageCount][ModeTables.ulpClassCount + 2];
            gainBits = new int[ModeTables.maxSubframeCount][ModeTables.stageCount][ModeTables.ulpClassCount + 2];
            if (mode == 20) {
                blockLength = ModeTables.blockLength20;
                subframeCount = ModeTables.subframeCount20;
                analysisSubframeCount = ModeTables.analysisSubframeCount20;
                lpcSetCount = ModeTables.lpcSetCount20;
                byteCount = ModeTables.byteCount20;
                stateShortLength = ModeTables.stateShortLength20;
                // This copies row references, not contents, so lsfBits shares its six rows with
                // ModeTables. Writing through lsfBits changes the shared table.
                System.arraycopy(ModeTables.lsfBits20, 0, lsfBits, 0, 6);
                System.arraycopy(ModeTables.startBits20, 0, startBits, 0, ModeTables.startBits20.length);
                System.arraycopy(ModeTables.startFirstBits20, 0, startFirstBits, 0, ModeTables.startFirstBits20.length);
                System.arraycopy(ModeTables.scaleBits20, 0, scaleBits, 0, ModeTables.scaleBits20.length);
                System.arraycopy(ModeTables.sampleBits20, 0, sampleBits, 0, ModeTables.sampleBits20.length);
                // This is also a shallow copy of stageCount rows. extraIndexBits and extraGainBits
                // rows are the ModeTables arrays themselves.
                System.arraycopy(ModeTables.extraIndexBits20, 0, extraIndexBits, 0, ModeTables.stageCount);
                System.arraycopy(ModeTables.extraGainBits20, 0, extraGainBits, 0, ModeTables.stageCount);
                // Copies subframeCount20 references into an array of maxSubframeCount slots, so
                // subframeCount20 must not exceed maxSubframeCount. Slots beyond it keep their own
                // zeroed arrays.
                System.arraycopy(ModeTables.indexBits20, 0, indexBits, 0, ModeTables.subframeCount20);
                System.arraycopy(ModeTables.gainBits20, 0, gainBits, 0, ModeTables.subframeCount20);
            } else if (mode == 30) {
                blockLength = ModeTables.blockLength30;
                subframeCount = ModeTables.subframeCount30;
                analysisSubframeCount = ModeTables.analysisSubframeCount30;
                lpcSetCount = ModeTables.lpcSetCount30;
                byteCount = ModeTables.byteCount30;
                stateShortLength = ModeTables.stateShortLength30;
                System.arraycopy(ModeTables.lsfBits30, 0, lsfBits, 0, 6);
                System.arraycopy(ModeTables.startBits30, 0, startBits, 0, ModeTables.startBits30.length);
                System.arraycopy(ModeTables.startFirstBits30, 0, startFirstBits, 0, ModeTables.startFirstBits30.length);
                System.arraycopy(ModeTables.scaleBits30, 0, scaleBits, 0, ModeTables.scaleBits30.length);
                System.arraycopy(ModeTables.sampleBits30, 0, sampleBits, 0, ModeTables.sampleBits30.length);
                System.arraycopy(ModeTables.extraIndexBits30, 0, extraIndexBits, 0, ModeTables.stageCount);
                System.arraycopy(ModeTables.extraGainBits30, 0, extraGainBits, 0, ModeTables.stageCount);
                // Same shallow copy as mode 20, bounded by subframeCount30.
                System.arraycopy(ModeTables.indexBits30, 0, indexBits, 0, ModeTables.subframeCount30);
                System.arraycopy(ModeTables.gainBits30, 0, gainBits, 0, ModeTables.subframeCount30);
            }
        } else
            Engine.logFatal("Unknown mode " + mode);
    }
}
