/*
 * Java binding for a RenderScript script loaded from embedded bytecode. It checks three U8_4 frame
 * allocations, launches the script's reduction kernel 0 over them into a one-element 32-bit
 * integer allocation, and wraps that allocation in a MotionResult. The launch returns at once;
 * MotionResult.getCount copies the integer back, which waits for the kernel, and then frees the
 * output. setThreshold packs a value into the script's global variable 0, which later launches
 * see.
 */
package com.pelvoto.vision;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;
import androidx.renderscript.Type;

import core.MotionDetectorBytecode;

public class MotionDetectorScript extends ScriptC {
    /**
     * Reused across setThreshold calls; reset rewinds it instead of allocating a new packer.
     */
    private FieldPacker paramPacker;

    private Element i32Element;
    private RenderScript renderScript;
    private Element rgbaElement;
    private Element u8Element;
    /**
     * Last value passed to setThreshold; -1 until the first call.
     */
    private short threshold;


    public MotionDetectorScript(RenderScript rs) {
        super(rs, "motiondetector", MotionDetectorBytecode.getBytecode(), MotionDetectorBytecode.getChecksum());
        this.threshold = (short) -1;
        this.u8Element = Element.U8(rs);
        this.renderScript = rs;
        this.i32Element = Element.I32(rs);
        this.rgbaElement = Element.U8_4(rs);
    }

    public static class MotionResult {
        private int count;
        private boolean finished;
        private Allocation output;
        private Allocation[] temporaries;

        /**
         * The first call reads the single int from output, destroys output and any temporaries,
         * and caches the count; later calls return the cached count without touching RenderScript.
         */
        public int getCount() {
            if (!this.finished) {
                int tempCount[] = new int[1];
                // copyTo waits until the reduction writing output has finished.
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
     * All three inputs must be U8_4 with dimensions matching reference, otherwise RSRuntimeException is
     * thrown before launch.
     */
    public MotionResult processWithOptions(Allocation reference, Allocation current, Allocation previous, LaunchOptions options) {
        // Checks run in this order: reference element, current element, reference-versus-current
        // shape, previous element, reference-versus-previous shape. The first failure throws
        // before any output is allocated.
        if (reference.getType().getElement().isCompatible(this.rgbaElement)) {
            if (current.getType().getElement().isCompatible(this.rgbaElement)) {
                Type referenceType = reference.getType();
                Type currentType = current.getType();
                // Shape means element count, X, Y and Z sizes, and whether cube faces and mipmaps
                // are present; all must match.
                if (referenceType.getCount() != currentType.getCount() || referenceType.getX() != currentType.getX() || referenceType.getY() != currentType.getY() || referenceType.getZ() != currentType.getZ() || referenceType.hasFaces() != currentType.hasFaces() || referenceType.hasMipmaps() != currentType.hasMipmaps()) {
                    // In these messages, ain1, ain2 and ain3 are reference, current and previous.
                    throw new RSRuntimeException("Dimension mismatch between parameters ain1 and ain2!");
                } else if (previous.getType().getElement().isCompatible(this.rgbaElement)) {
                    Type previousType = previous.getType();
                    if (referenceType.getCount() != previousType.getCount() || referenceType.getX() != previousType.getX() || referenceType.getY() != previousType.getY() || referenceType.getZ() != previousType.getZ() || referenceType.hasFaces() != previousType.hasFaces() || referenceType.hasMipmaps() != previousType.hasMipmaps()) {
                        throw new RSRuntimeException("Dimension mismatch between parameters ain1 and ain3!");
                    }
                    Allocation output = Allocation.createSized(this.renderScript, this.i32Element, 1);
                    output.setAutoPadding(true);
                    // Asynchronous launch of reduction 0 over the three inputs; options may be
                    // null to cover the whole allocations.
                    reduce(0, new Allocation[]{reference, current, previous}, output, options);
                    return new MotionResult(output);
                } else {
                    throw new RSRuntimeException("Type mismatch with U8_4!");
                }
            }
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        throw new RSRuntimeException("Type mismatch with U8_4!");
    }

    /**
     * synchronized so concurrent calls cannot interleave reset, addU8 and setVar on the shared
     * packer.
     */
    public synchronized void setThreshold(short threshold) {
        if (this.paramPacker != null) {
            this.paramPacker.reset();
        } else {
            this.paramPacker = new FieldPacker(1);
        }
        // Packs the short as one unsigned byte into the one-byte packer, so setThreshold(30)
        // writes the byte 30 to variable 0.
        this.paramPacker.addU8(threshold);
        setVar(0, this.paramPacker);
        this.threshold = threshold;
    }

    public MotionResult process(Allocation reference, Allocation current, Allocation previous) {
        // Same as processWithOptions with null options.
        return processWithOptions(reference, current, previous, null);
    }

}
