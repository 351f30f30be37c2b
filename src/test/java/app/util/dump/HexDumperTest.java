package app.util.dump;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexDumperTest {
    @Test
    public void dumpsBytesWithLengthAndTagAndWrapsAt80Columns() {
        assertEquals("2b (x):\t0A FF \n", HexDumper.hexDump("x", new byte[] {10, -1}));
        String wrapped = HexDumper.hexDump(null, new byte[25]);
        assertEquals(2, wrapped.split("\n").length);
        assertEquals("\t00 \n", wrapped.substring(wrapped.indexOf('\n') + 1));
    }
}
