// Stand-in for the androidx.renderscript support library (not served by any registry): an element
// is a data kind and a vector size, which give its size in bytes.
package androidx.renderscript;

public class Element {
    private final String kind;
    private final int vectorSize;
    private final int bytesPerComponent;

    private Element(String kind, int vectorSize, int bytesPerComponent) {
        this.kind = kind;
        this.vectorSize = vectorSize;
        this.bytesPerComponent = bytesPerComponent;
    }

    public static Element U8(RenderScript rs) {
        return new Element("U8", 1, 1);
    }

    public static Element I32(RenderScript rs) {
        return new Element("I32", 1, 4);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element("U8", 4, 1);
    }

    public boolean isCompatible(Element e) {
        return kind.equals(e.kind) && vectorSize == e.vectorSize;
    }

    int getBytesSize() {
        return vectorSize * bytesPerComponent;
    }
}
