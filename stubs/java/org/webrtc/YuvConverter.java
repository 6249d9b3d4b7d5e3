// Stand-in for org.webrtc.YuvConverter (old Google WebRTC Android API, not served here): copies a
// stand-in texture's pixels, sampled through the texture matrix, into buf in the old layout:
// Y rows of `stride` bytes (height rows), then height/2 rows holding U (stride/2) and V (stride/2).
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvConverter {
    private boolean released;

    public YuvConverter() {
    }

    public void convert(ByteBuffer buf, int width, int height, int stride, int textureId,
                        float[] transformMatrix) {
        if (released) {
            throw new IllegalStateException("YuvConverter.convert called on released object");
        }
        if (stride % 8 != 0) {
            throw new IllegalArgumentException("Invalid stride, must be a multiple of 8");
        }
        if (stride < width) {
            throw new IllegalArgumentException("Invalid stride, must be >= width");
        }
        int size = stride * height * 3 / 2;
        if (buf.capacity() < size) {
            throw new IllegalArgumentException("YuvConverter.convert called with too small buffer");
        }
        // Unlike the library, which draws the GL texture through a shader, this picks the nearest
        // TextureStore pixel and throws for an unknown texture id.
        TextureStore.Texture texture = TextureStore.get(textureId);
        if (texture == null) {
            throw new IllegalArgumentException("No texture " + textureId);
        }
        int srcW = texture.width;
        int srcH = texture.height;
        int uOffset = srcW * srcH;
        int vOffset = uOffset + (srcW / 2) * (srcH / 2);
        int chromaOffset = stride * height;
        copyPlane(texture.i420, 0, srcW, srcH, buf, 0, stride, width, height, transformMatrix);
        copyPlane(texture.i420, uOffset, srcW / 2, srcH / 2, buf, chromaOffset, stride, width / 2,
                height / 2, transformMatrix);
        copyPlane(texture.i420, vOffset, srcW / 2, srcH / 2, buf, chromaOffset + stride / 2, stride,
                width / 2, height / 2, transformMatrix);
    }

    /**
     * Fills dstW x dstH pixels (rows dstStride apart) with the nearest source pixel at each pixel
     * centre's texture coordinates mapped through the matrix m.
     */
    private static void copyPlane(byte[] src, int srcOffset, int srcW, int srcH, ByteBuffer buf,
                                  int dstOffset, int dstStride, int dstW, int dstH, float[] m) {
        byte[] out = buf.hasArray() ? buf.array() : null;
        int outBase = buf.hasArray() ? buf.arrayOffset() : 0;
        for (int y = 0; y < dstH; y++) {
            float t = (y + 0.5f) / dstH;
            float rowU = m[4] * t + m[12];
            float rowV = m[5] * t + m[13];
            int rowStart = dstOffset + y * dstStride;
            for (int x = 0; x < dstW; x++) {
                float s = (x + 0.5f) / dstW;
                int px = Math.min(srcW - 1, Math.max(0, (int) ((m[0] * s + rowU) * srcW)));
                int py = Math.min(srcH - 1, Math.max(0, (int) ((m[1] * s + rowV) * srcH)));
                byte value = src[srcOffset + py * srcW + px];
                if (out != null) {
                    out[outBase + rowStart + x] = value;
                } else {
                    buf.put(rowStart + x, value);
                }
            }
        }
    }

    public void release() {
        released = true;
    }
}
