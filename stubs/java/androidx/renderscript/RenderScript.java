// Stand-in for the androidx.renderscript support library (not served by any registry): a context
// object only. Kernels cannot run here because their compiled bitcode is missing from the tree.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }
}
