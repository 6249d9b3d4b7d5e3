package com.pelvoto.vision;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;
import androidx.renderscript.Type;

import core.MotionDetectorBytecode;

/**
 * Wrapper for the zone script; it runs a reduction over three RGBA frames and a zone mask and
 * yields one int score. The script name is a guess, and its bitcode is missing like that of
 * MotionDetectorScript, so the empty stand-in bitcode is loaded.
 */
public class MotionDetectorScript2 extends ScriptC {
    private FieldPacker paramPacker;

    private Element i32Element;
    private RenderScript renderScript;
    private Element rgbaElement;

    public MotionDetectorScript2(RenderScript rs) {
        super(rs, "motiondetector2", MotionDetectorBytecode.getBytecode(), MotionDetectorBytecode.getChecksum());
        this.renderScript = rs;
        this.i32Element = Element.I32(rs);
        this.rgbaElement = Element.U8_4(rs);
    }

    /**
     * Handle to the reduction output; the first get reads the result and frees the allocation.
     */
    public static class ZoneResult {
        private int count;
        private Allocation output;

        private ZoneResult(Allocation output) {
            this.output = output;
        }

        public int get() {
            if (this.output != null) {
                int tempCount[] = new int[1];
                this.output.copyTo(tempCount);
                this.count = tempCount[0];
                this.output.destroy();
                this.output = null;
            }
            return this.count;
        }
    }

    /**
     * All four inputs must be U8_4 with dimensions matching ain1, otherwise RSRuntimeException is
     * thrown before launch.
     */
    public ZoneResult detectMotion(Allocation ain1, Allocation ain2, Allocation ain3, Allocation ain4) {
        Allocation[] ains = new Allocation[]{ain1, ain2, ain3, ain4};
        Type t0 = ain1.getType();
        for (Allocation ain : ains) {
            Type t1 = ain.getType();
            if (!t1.getElement().isCompatible(this.rgbaElement)) {
                throw new RSRuntimeException("Type mismatch with U8_4!");
            }
            if (t0.getCount() != t1.getCount() || t0.getX() != t1.getX() || t0.getY() != t1.getY() || t0.getZ() != t1.getZ() || t0.hasFaces() != t1.hasFaces() || t0.hasMipmaps() != t1.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters!");
            }
        }
        Allocation aout = Allocation.createSized(this.renderScript, this.i32Element, 1);
        aout.setAutoPadding(true);
        reduce(0, ains, aout, null);
        return new ZoneResult(aout);
    }

    public synchronized void setThreshold(short v) {
        if (this.paramPacker != null) {
            this.paramPacker.reset();
        } else {
            this.paramPacker = new FieldPacker(1);
        }
        this.paramPacker.addU8(v);
        setVar(0, this.paramPacker);
    }
}
