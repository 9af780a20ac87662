/*
 * Renders byte arrays as lowercase hex, either as a bare char array with two digits per byte or as
 * an 80-column dump printed to a stream. Each dump line covers up to 16 bytes and holds an 8-digit
 * hex offset, the hex bytes, and a bracketed column of printable ASCII with '.' for other bytes.
 * With the persistent offset on, printed offsets add currentOffset and each dump advances it, so
 * consecutive dumps number as one stream.
 */
package com.bravelin.util.license;

import java.io.PrintStream;

public class HexDumper {

    private PrintStream os;
    private boolean keepOffset = false;
    private int currentOffset = 0;
    
    public static final char[] hexcodes = {
        '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
    };

    private static final int BYTES_PER_LINE = 16;
    private static final int LINE_LENGTH = 80;

    public HexDumper() {
        os = System.out;
    }

    public HexDumper(PrintStream stream) {
        os = stream;
    }

    public static char[] formatBytes(byte[] data) {
        return formatBytes(data, 0, data.length);
    }

    public static char[] formatBytes(byte[] data, int offset, int len) {
        
    	char[] output = new char[2 * len];
        int top = 0;

        for (int i = offset; i < offset + len; i++) {
            // Bytes are sign-extended, so the mask is needed: 0xAB (-85) >> 4 is -6, and -6 & 0xf
            // gives 0xa.
            output[top++] = hexcodes[(data[i] >> 4) & 0xf];
            output[top++] = hexcodes[data[i] & 0xf];
        }
        return output;
    }

    public void dumpBytes(byte[] data) {
        dumpBytes(data, 0, data.length);
    }

    public void dumpBytes(byte[] data, int offset, int len) {

        char[] line = new char[LINE_LENGTH];
        int bytes;

        for (int location = offset; location < offset + len; location += bytes) {
            // The last line takes the remainder, so len 20 prints a line of 16 bytes and then a
            // line of 4.
            if (offset + len - location < BYTES_PER_LINE) {
                bytes = offset + len - location;
            }
            else {
                bytes = BYTES_PER_LINE;
            }
            // The printed offset is the array index, including the offset argument, plus
            // currentOffset when persistence is on.
            String off = Integer.toHexString(location + (keepOffset ? currentOffset : 0));
            int i;
            for (i = 0; i < 8 - off.length(); i++) {
                line[i] = '0';
            }
            for (i = 0; i < off.length(); i++) {
                line[i + 8 - off.length()] = off.charAt(i);
            }
            line[9] = ' ';
            line[8] = ' ';
            int top = 10;

            for (i = location; i < location + bytes; i++) {
                line[top++] = hexcodes[(data[i] >> 4) & 0xf];
                line[top++] = hexcodes[data[i] & 0xf];
                line[top++] = ' ';
            }

            // Sixteen bytes fill columns 10 to 57, so shorter lines are padded to column 60 to
            // keep the bracket aligned.
            for (i = top; i < 60; i++) {
                line[i] = ' ';
            }

            line[60] = '[';
            line[61] = ' ';

            for (i = 0; i < BYTES_PER_LINE; i++) {
                int cur = 62 + i;

                if (i < bytes) {
                    // Signed bytes make values 128 to 255 negative, so they print as '.'.
                    if ((data[location + i] >= 32) &&
                                (data[location + i] <= 126)) {
                        line[cur] = (char) data[location + i];
                    }
                    else {
                        line[cur] = '.';
                    }
                }
                else {
                    line[cur] = ' ';
                }
            }

            line[78] = ' ';
            line[79] = ']';

            os.println(line);

        }
        if (keepOffset) {
            // This advances by len alone, so the next dump continues where this one ended.
            currentOffset += len;
        }
    }

    public void usePersistentOffset(boolean val) {
        keepOffset = val;
    }

    public void setCurrentOffset(int offset) {
        currentOffset = offset;
    }

    public int getCurrentOffset() {
        return currentOffset;
    }
}
