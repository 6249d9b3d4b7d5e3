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
 * Wrapper for the "motiondetector" script; it runs a reduction over three RGBA frames and yields
 * one int count.
 */
public class MotionDetectorScript extends ScriptC {
    private FieldPacker paramPacker;

    private Element i32Element;
    private RenderScript renderScript;
    private Element rgbaElement;
    private Element u8Element;
    private short threshold;


    public MotionDetectorScript(RenderScript rs) {
        super(rs, "motiondetector", MotionDetectorBytecode.getBytecode(), MotionDetectorBytecode.getChecksum());
        // -1 marks that no threshold has been set yet.
        this.threshold = (short) -1;
        this.u8Element = Element.U8(rs);
        this.renderScript = rs;
        this.i32Element = Element.I32(rs);
        this.rgbaElement = Element.U8_4(rs);
    }

    /**
     * Lazy handle to the reduction output; the first getCount waits for the result and frees the
     * allocations.
     */
    public static class MotionResult {
        private int count;
        private boolean finished;
        private Allocation output;
        private Allocation[] temporaries;

        public int getCount() {
            // Later calls return the cached count, since the output allocation is already
            // destroyed.
            if (!this.finished) {
                int tempCount[] = new int[1];
                this.output.copyTo(tempCount);
                this.count = tempCount[0];
                this.output.destroy();
                this.output = null;
                if (this.temporaries != null) {
                    for (Allocation temporary : this.temporaries) {
                        temporary.destroy();
                    }
                    this.temporaries = null;
                }
                this.finished = true;
            }
            return this.count;
        }

        private MotionResult(Allocation output) {
            this.temporaries = null;
            this.output = output;
            this.finished = false;
        }
    }

    /**
     * All three inputs must be U8_4 with dimensions matching ain1, otherwise RSRuntimeException is
     * thrown before launch.
     */
    public MotionResult processWithOptions(Allocation ain1, Allocation ain2, Allocation ain3, LaunchOptions sc) {
        if (ain1.getType().getElement().isCompatible(this.rgbaElement)) {
            if (ain2.getType().getElement().isCompatible(this.rgbaElement)) {
                Type t0 = ain1.getType();
                Type t1 = ain2.getType();
                if (t0.getCount() != t1.getCount() || t0.getX() != t1.getX() || t0.getY() != t1.getY() || t0.getZ() != t1.getZ() || t0.hasFaces() != t1.hasFaces() || t0.hasMipmaps() != t1.hasMipmaps()) {
                    throw new RSRuntimeException("Dimension mismatch between parameters ain1 and ain2!");
                } else if (ain3.getType().getElement().isCompatible(this.rgbaElement)) {
                    Type t02 = ain1.getType();
                    Type t12 = ain3.getType();
                    if (t02.getCount() != t12.getCount() || t02.getX() != t12.getX() || t02.getY() != t12.getY() || t02.getZ() != t12.getZ() || t02.hasFaces() != t12.hasFaces() || t02.hasMipmaps() != t12.hasMipmaps()) {
                        throw new RSRuntimeException("Dimension mismatch between parameters ain1 and ain3!");
                    }
                    // A single int32 cell receives the reduction result.
                    Allocation aout = Allocation.createSized(this.renderScript, this.i32Element, 1);
                    aout.setAutoPadding(true);
                    // Reduction slot 0 runs asynchronously; the result is read only in
                    // MotionResult.getCount.
                    reduce(0, new Allocation[]{ain1, ain2, ain3}, aout, sc);
                    return new MotionResult(aout);
                } else {
                    throw new RSRuntimeException("Type mismatch with U8_4!");
                }
            }
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        throw new RSRuntimeException("Type mismatch with U8_4!");
    }

    /**
     * Synchronized so concurrent callers do not share the packer while it is reset and refilled.
     */
    public synchronized void setThreshold(short v) {
        if (this.paramPacker != null) {
            this.paramPacker.reset();
        } else {
            this.paramPacker = new FieldPacker(1);
        }
        // Packed as an unsigned byte, so only the low 8 bits reach the script.
        this.paramPacker.addU8(v);
        setVar(0, this.paramPacker);
        this.threshold = v;
    }

    public MotionResult process(Allocation ain1, Allocation ain2, Allocation ain3) {
        return processWithOptions(ain1, ain2, ain3, null);
    }

}
