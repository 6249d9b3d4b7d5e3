// Stand-in for the androidx.renderscript support library (not served by any registry): a script
// keeps the globals set on it; its kernels are compiled bitcode this tree lacks, so a reduction
// accepts its inputs and leaves its output at zero.
package androidx.renderscript;

import java.util.HashMap;
import java.util.Map;

public class Script {
    private final Map<Integer, byte[]> vars = new HashMap<>();

    public static final class LaunchOptions {
    }

    protected void setVar(int index, FieldPacker v) {
        vars.put(index, v.getData());
    }

    protected void reduce(int slot, Allocation[] ains, Allocation aout, LaunchOptions sc) {
        aout.clear();
    }
}
