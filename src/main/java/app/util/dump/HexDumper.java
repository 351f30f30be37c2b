package app.util.dump;

public class HexDumper {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Pretty print a hex dump of a byte array. Length and tag are printed at
     * the top, followed by the byte values in hex, wrapped to fit 80 columns.
     */
    public static String hexDump(final String tag, final byte[] data) {
        // data must not be null; tag may be null and is then left out of the header.
        final int length = data.length;
        int dx;
        final StringBuffer retval = new StringBuffer();

        retval.append(length + "b");
        if (tag != null) {
            retval.append(" (" + tag + ")");
        }
        retval.append(':');
        // indent of the first line, rounded up to the next tab stop
        dx = retval.toString().length();
        // Adding 8 before masking means a length already on a tab stop still moves to the next
        // one: 4 gives 8, 8 gives 16.
        dx = (dx + 8) & ~7;
        retval.append('\t');

        // Each byte takes three columns ("AB "), so with dx = 8 a line holds (80 - 8) / 3 = 24
        // bytes.
        final int bytes_at_this_indent = (80 - dx) / 3;

        for (int ix = 0; ix < length; ix++) {
            if ((ix != 0) && ((ix % bytes_at_this_indent) == 0)) {
                retval.append('\n');
                // Continuation lines use dx / 8 tabs so their bytes line up under the first line.
                for (int i = 0; i < (dx / 8); i++)
                    retval.append('\t');
            }
            final int value = data[ix + 0] & 0xff;
            retval.append(HEX_DIGITS[(value >> 4)]);
            retval.append(HEX_DIGITS[(value & 0xf)]);
            retval.append(' ');

        }
        retval.append('\n');
        return retval.toString();
    }
}
