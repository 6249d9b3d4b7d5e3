/*
 * Detects motion between camera frames with two RenderScript kernels that share one RenderScript
 * context. processFrame sizes and fills four byte allocations from the frames, runs the
 * whole-frame change kernel and compares a scaled count of changed pixels against a threshold
 * derived from sensitivity. processFrameWithAlpha reuses the allocations left by the last
 * processFrame, adds a zone mask and runs the zone kernel instead. logMotionPixels reports the
 * numbers kept from the most recent processFrame.
 */
package com.pelvoto.vision;

import android.content.Context;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;

import java.nio.ByteBuffer;

import app.core.FrameCodec;

public class MotionDetectorEngine implements FrameCodec {
    private final MotionDetectorScript changeDetector;
    private final MotionZoneScript zoneDetector;
    private final RenderScript renderScript;
    /**
     * Starts at -1 so the first updateAllocations always creates the allocations.
     */
    private int frameSize = -1;
    private Allocation currentAllocation;
    private Allocation previousAllocation;
    private Allocation referenceAllocation;
    private Allocation zoneAllocation;
    /**
     * Changed-pixel count scaled per frame size; kept for logMotionPixels.
     */
    private int motionPixels;
    private int changedPixels;

    /**
     * Both scripts are built on the same RenderScript context as the allocations, which they need
     * in order to operate on them.
     */
    MotionDetectorEngine(Context context) {
        this.renderScript = RenderScript.create(context);
        this.changeDetector = new MotionDetectorScript(this.renderScript);
        this.zoneDetector = new MotionZoneScript(this.renderScript);
    }

    /**
     * Recreates the allocations only when the derived size changes, then copies the three frames
     * in. The zone allocation is created here but not filled; processFrameWithAlpha fills it.
     */
    private void updateAllocations(ByteBuffer currentFrame, ByteBuffer referenceFrame, ByteBuffer previousFrame) {
        if (this.frameSize != referenceFrame.array().length * 2 / 3) {
            // The allocations of the previous length are destroyed before they are replaced.
            if (this.currentAllocation != null) {
                this.currentAllocation.destroy();
                this.previousAllocation.destroy();
                this.referenceAllocation.destroy();
                this.zoneAllocation.destroy();
            }
            // The size is two thirds of the reference array length: a 900-byte reference gives
            // 600, and 600/4 = 150 U8_4 elements, which is 600 bytes per allocation.
            this.frameSize = referenceFrame.array().length * 2 / 3;
            this.currentAllocation = Allocation.createSized(this.renderScript, Element.U8_4(this.renderScript), this.frameSize / 4, 1);
            this.previousAllocation = Allocation.createSized(this.renderScript, Element.U8_4(this.renderScript), this.frameSize / 4, 1);
            this.referenceAllocation = Allocation.createSized(this.renderScript, Element.U8_4(this.renderScript), this.frameSize / 4, 1);
            this.zoneAllocation = Allocation.createSized(this.renderScript, Element.U8_4(this.renderScript), this.frameSize / 4, 1);
        }

        this.currentAllocation.copyFrom(currentFrame.array());
        this.previousAllocation.copyFrom(previousFrame.array());
        this.referenceAllocation.copyFrom(referenceFrame.array());
    }

    @Override
    public boolean processFrame(int motionSensitivity, ByteBuffer currentFrame, ByteBuffer referenceFrame, ByteBuffer previousFrame) {
        // A sensitivity of 0 short-circuits before any allocation work and reports no motion.
        if (motionSensitivity == 0) {
            return false;
        } else {
            this.updateAllocations(currentFrame, referenceFrame, previousFrame);

            // Values above 100 are capped so the threshold 100 - sensitivity never drops below 0.
            if(motionSensitivity > 100) motionSensitivity = 100;

            this.changeDetector.setThreshold((short)motionSensitivity);
            //motionPixels is the number of changed pixels scaled to the size of the frame
            this.changedPixels = this.changeDetector.process(this.referenceAllocation, this.currentAllocation, this.previousAllocation).getCount();
            // Integer math: 30 changed pixels in a 600-sized frame give 30 * 2000 / 600 = 100;
            // with sensitivity 10 the threshold is 90, so motion is reported.
            this.motionPixels = changedPixels * 2000 / this.frameSize;
            // Negative sensitivities still update the allocations but always return false because
            // of the > 0 test.
            return motionSensitivity > 0 && this.motionPixels >= 100 - motionSensitivity;
        }
    }

    @Override
    public boolean processFrameWithAlpha(int motionSensitivity, ByteBuffer currentFrame, ByteBuffer referenceFrame, ByteBuffer previousFrame, ByteBuffer zoneFrame) {
        if (motionSensitivity == 0) {
            return false;
        } else {

            Log.d("MotionDetectorEngine", "zonelength " + this.zoneAllocation.getBytesSize() + " zoneFrameLength " + zoneFrame.array().length);
            this.zoneAllocation.copyFrom(zoneFrame.array());

            if(motionSensitivity > 100) motionSensitivity = 100;

            this.zoneDetector.setThreshold((short)motionSensitivity);
            int changeInZone = this.zoneDetector.detectMotion(this.referenceAllocation, this.currentAllocation, this.previousAllocation, this.zoneAllocation).get();

            Log.d("MotionDetectorEngine", "changeInZone " + changeInZone + " sensitivity " + motionSensitivity);

            // Unlike processFrame, the zone count is compared with 100 - sensitivity directly,
            // without scaling by frame size.
            return motionSensitivity > 0 && changeInZone >= 100 - motionSensitivity;
        }
    }

    @Override
    public void logMotionPixels() {
        // Prints the values left by the most recent processFrame; processFrameWithAlpha does not
        // change them.
        Log.d("MotionDetectorEngine", "Motionpixels: " + this.motionPixels + "  " + this.changedPixels + "/" + this.frameSize);
    }
}
