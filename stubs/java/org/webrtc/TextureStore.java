// Part of the org.webrtc stand-in (old Google WebRTC Android API, not served here): the stand-in's
// "GL textures", pixel buffers in I420 layout keyed by texture id, written by the camera stand-in
// and read by YuvConverter.
package org.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class TextureStore {
    static final class Texture {
        final int width;
        final int height;
        /** Y plane (width x height), then U and V planes of (width/2) x (height/2) each. */
        final byte[] i420;

        Texture(int width, int height, byte[] i420) {
            this.width = width;
            this.height = height;
            this.i420 = i420;
        }
    }

    private static final Map<Integer, Texture> TEXTURES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private TextureStore() {
    }

    static int create(int width, int height, byte[] i420) {
        int id = NEXT_ID.getAndIncrement();
        TEXTURES.put(id, new Texture(width, height, i420));
        return id;
    }

    static Texture get(int id) {
        return TEXTURES.get(id);
    }

    static void delete(int id) {
        TEXTURES.remove(id);
    }
}
