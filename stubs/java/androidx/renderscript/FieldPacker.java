// Stand-in for the androidx.renderscript support library (not served by any registry): packs
// script globals into a byte array.
package androidx.renderscript;

public class FieldPacker {
    private final byte[] data;
    private int pos;

    public FieldPacker(int len) {
        data = new byte[len];
    }

    /**
     * A value outside 0 to 255 keeps only its low byte in this stub. The library throws
     * IllegalArgumentException instead.
     */
    public void addU8(short v) {
        data[pos++] = (byte) v;
    }

    public void reset() {
        pos = 0;
    }

    byte[] getData() {
        return data.clone();
    }
}
