// Stand-in for the androidx.renderscript support library (not served by any registry): the
// exception the generated script wrappers throw on a type or dimension mismatch.
package androidx.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String string) {
        super(string);
    }
}
