// Stand-in for the androidx.renderscript support library (not served by any registry): the shape
// of a one-dimensional allocation (no Y, Z, faces or mipmaps).
package androidx.renderscript;

public class Type {
    private final Element element;
    private final int x;

    Type(Element element, int x) {
        this.element = element;
        this.x = x;
    }

    public Element getElement() {
        return element;
    }

    public int getCount() {
        return x;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return 0;
    }

    public int getZ() {
        return 0;
    }

    public boolean hasFaces() {
        return false;
    }

    public boolean hasMipmaps() {
        return false;
    }
}
