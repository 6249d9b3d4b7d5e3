// Stand-in for org.webrtc.RendererCommon (old Google WebRTC Android API, not served here): scaling
// types, the renderer events type and texture matrix rotation (4x4 column-major, as in OpenGL).
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    /**
     * There is no SCALE_ASPECT_BALANCED here, unlike the library.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
    }

    /** Returns textureMatrix followed by a rotation of rotationDegree about the texture centre. */
    public static float[] rotateTextureMatrix(float[] textureMatrix, float rotationDegree) {
        double radians = Math.toRadians(rotationDegree);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // Rotation about z, moved so that it turns about (0.5, 0.5).
        float[] rotation = {
                cos, sin, 0, 0,
                -sin, cos, 0, 0,
                0, 0, 1, 0,
                0.5f - 0.5f * (cos - sin), 0.5f - 0.5f * (sin + cos), 0, 1};
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += textureMatrix[k * 4 + row] * rotation[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return result;
    }
}
