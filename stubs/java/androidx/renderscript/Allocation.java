// Stand-in for the androidx.renderscript support library (not served by any registry): an
// allocation holds the bytes it is given in a Java array; copyFrom and copyTo really copy.
package androidx.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Allocation {
    private final Type type;
    private byte[] data;

    private Allocation(Type type) {
        this.type = type;
        this.data = new byte[type.getCount() * type.getElement().getBytesSize()];
    }

    public static Allocation createSized(RenderScript rs, Element e, int count, int usage) {
        return new Allocation(new Type(e, count));
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(new Type(e, count));
    }

    public Type getType() {
        return type;
    }

    public int getBytesSize() {
        return data.length;
    }

    /** One-dimensional data needs no padding here; the flag is accepted. */
    public void setAutoPadding(boolean useAutoPadding) {
    }

    /** Fills the allocation from the start of d; a longer array gives only the first bytes. */
    public void copyFrom(byte[] d) {
        System.arraycopy(d, 0, data, 0, data.length);
    }

    /** Reads the allocation as little-endian ints. */
    public void copyTo(int[] d) {
        // The element type isn't checked in this stub. The library throws when the allocation
        // isn't of 32-bit integers.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(d, 0, Math.min(d.length, data.length / 4));
    }

    public void destroy() {
        data = new byte[0];
    }

    /** Used by the script stand-in: kernels cannot run, so their outputs are left at zero. */
    void clear() {
        java.util.Arrays.fill(data, (byte) 0);
    }
}
