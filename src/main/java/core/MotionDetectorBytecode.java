// Stand-in for the compiled "motiondetector" RenderScript kernel: the 32-bit and 64-bit bitcode
// the script wrappers load is missing from the tree and cannot be rebuilt without the kernel
// source, so both arrays are empty and no kernel runs (motion scores stay 0).
package core;

public class MotionDetectorBytecode {
    public static byte[] getBytecode() {
        // Returns a new zero-length array on every call, so callers get no bytes to load.
        return new byte[0];
    }

    public static byte[] getChecksum() {
        return new byte[0];
    }
}
