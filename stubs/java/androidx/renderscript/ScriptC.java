// Stand-in for the androidx.renderscript support library (not served by any registry): a script
// built from its resource name and bitcode, which cannot be run here (see Script).
package androidx.renderscript;

public class ScriptC extends Script {
    protected ScriptC(RenderScript rs, String resName, byte[] bitcode32, byte[] bitcode64) {
    }
}
