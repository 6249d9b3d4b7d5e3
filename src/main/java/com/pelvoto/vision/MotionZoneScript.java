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
public class MotionZoneScript extends ScriptC {
    /**
     * Reused by every setThreshold call, so it is reset rather than reallocated.
     */
    private FieldPacker paramPacker;

    private Element i32Element;
    private RenderScript renderScript;
    private Element rgbaElement;

    public MotionZoneScript(RenderScript rs) {
        super(rs, "motiondetector2", MotionDetectorBytecode.getBytecode(), MotionDetectorBytecode.getChecksum());
        this.renderScript = rs;
        this.i32Element = Element.I32(rs);
        this.rgbaElement = Element.U8_4(rs);
    }

    /**
     * Handle to the reduction output; the first get reads the result and frees the allocation.
     */
    public static class ZoneResult {
        /**
         * Caches the score once the output allocation has been read and freed. A null output marks
         * the result as already read.
         */
        private int count;
        private Allocation output;

        private ZoneResult(Allocation output) {
            this.output = output;
        }

        /**
         * copyTo waits for the pending reduction, so the first call may block. Later calls return
         * the cached count.
         */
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
     * All four inputs must be U8_4 with dimensions matching reference, otherwise RSRuntimeException is
     * thrown before launch.
     */
    public ZoneResult detectMotion(Allocation reference, Allocation current, Allocation previous, Allocation zone) {
        Allocation[] inputs = new Allocation[]{reference, current, previous, zone};
        Type referenceType = reference.getType();
        // The reference is checked against itself as well, so its element type is validated too.
        for (Allocation input : inputs) {
            Type type = input.getType();
            if (!type.getElement().isCompatible(this.rgbaElement)) {
                throw new RSRuntimeException("Type mismatch with U8_4!");
            }
            // Count, X, Y, Z, faces and mipmaps must all match. Equal pixel totals with different
            // shapes still fail.
            if (referenceType.getCount() != type.getCount() || referenceType.getX() != type.getX() || referenceType.getY() != type.getY() || referenceType.getZ() != type.getZ() || referenceType.hasFaces() != type.hasFaces() || referenceType.hasMipmaps() != type.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters!");
            }
        }
        // A single I32 cell receives the reduction's result.
        Allocation output = Allocation.createSized(this.renderScript, this.i32Element, 1);
        output.setAutoPadding(true);
        // Null launch options run the reduction over the whole of each input.
        reduce(0, inputs, output, null);
        return new ZoneResult(output);
    }

    /**
     * Synchronized because the shared packer's reset and add must not interleave across threads.
     */
    public synchronized void setThreshold(short threshold) {
        if (this.paramPacker != null) {
            this.paramPacker.reset();
        } else {
            // Sized for exactly one byte, so each call must reset before adding again.
            this.paramPacker = new FieldPacker(1);
        }
        // addU8 takes only 0 to 255, although the parameter is a short.
        this.paramPacker.addU8(threshold);
        setVar(0, this.paramPacker);
    }
}
