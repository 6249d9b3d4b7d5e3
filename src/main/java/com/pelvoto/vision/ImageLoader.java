/*
 * Decodes image files named by id from the app's external files directory, or from internal files
 * when external storage is not mounted, and keeps decoded bitmaps in a memory LRU cache sized in
 * bytes. display and isPortrait follow the same path, cache first and then disk, and only
 * successfully decoded bitmaps are cached. getLastModified, evict and isCached look at the cache
 * alone, so getLastModified reports 0 until display or isPortrait has loaded the id.
 */
package com.pelvoto.vision;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class ImageLoader {

    private final LruCache<String, CacheEntry> cache;
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;

        // Initialize memory cache
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The budget is one sixteenth of the app's memory class in bytes; a memory class of 128
        // gives 1024*1024*128/16 = 8,388,608 bytes.
        final int cacheSize = 1024 * 1024 * memClass / 16;
        this.cache = new LruCache<String, CacheEntry>(cacheSize) {
            // Entries are weighed by their bitmap's byte count so the limit above is counted in
            // bytes; an entry without a bitmap weighs nothing.
            @Override
            protected int sizeOf(String key, ImageLoader.CacheEntry value) {
                if (value.bitmap != null) {
                    return value.bitmap.getByteCount();
                }
                return 0;
            }
        };
    }

    /**
     * Pairs a decoded bitmap with the modification time of the file it came from.
     */
    private class CacheEntry {
        Bitmap bitmap;
        long lastModified;
    }


    // Get image content from disk as a bitmap
    private void loadFromDisk(String id) {

        CacheEntry entry = cache.get(id);

        // A cached id is not reread, so a file changed on disk after caching keeps its old bitmap
        // and timestamp.
        if (entry != null) {
            return; // Already cached in memory
        }

        File img;

        // Same directory choice as display, so both read the same file for an id.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            img = new File(context.getExternalFilesDir(null), id);
        } else {
            img = new File(context.getFilesDir(), id);
        }

        if (img.exists()) {

            try (FileInputStream in = new FileInputStream(img)) {
                entry = new CacheEntry();
                entry.bitmap = BitmapFactory.decodeStream(in);
                entry.lastModified = img.lastModified();
                // A file that exists but does not decode is logged and left uncached, so
                // isPortrait then reports false.
                if (entry.bitmap == null) {
                    Log.d("ImageLoader", "unable to decode " + id);
                    return;
                }
                cache.put(id, entry);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Display the cached or stored image in the view
    public void display(String id, ImageView view) {

        CacheEntry entry = cache.get(id);

        // A cache hit skips the disk entirely.
        if (entry != null) {
            view.setImageBitmap(entry.bitmap);
            return;
        }

        File img;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            img = new File(context.getExternalFilesDir(null), id);
        } else {
            img = new File(context.getFilesDir(), id);
        }

        // Requires a regular file, where loadFromDisk only checks existence; a missing or
        // undecodable image clears the view.
        if (img.exists() && img.isFile()) {
            try (FileInputStream in = new FileInputStream(img)) {
                entry = new CacheEntry();
                entry.bitmap = BitmapFactory.decodeStream(in);
                entry.lastModified = img.lastModified();
                if (entry.bitmap == null) {
                    Log.d("ImageLoader", "unable to decode " + id);
                    view.setImageDrawable(null);
                    return;
                }
                cache.put(id, entry);
                view.setImageBitmap(entry.bitmap);
            } catch (IOException e) {
                // When reading fails the view keeps whatever it showed before.
                e.printStackTrace();
            }
        } else {
            Log.d("ImageLoader", "image does not exist");
            view.setImageDrawable(null);
        }
    }

    public long getLastModified(String id) {
        CacheEntry entry = cache.get(id);

        if (entry == null) {
            // 0 means not loaded: ids never shown or since evicted report it.
            return 0;
        }

        return entry.lastModified;
    }

    public boolean isPortrait(String id) {
        // Loads the image into the cache first, so the answer reflects the file even if display
        // was never called for this id.
        loadFromDisk(id);
        CacheEntry entry = cache.get(id);

        if (entry == null) {
            return false;
        }

        // A square image counts as not portrait.
        return entry.bitmap.getHeight() > entry.bitmap.getWidth();
    }

    public void evict(String id) {
        CacheEntry entry = cache.get(id);

        if (entry != null) {
            cache.remove(id);
        }

    }

    /**
     * LruCache.get also marks the id as recently used, so this check delays its eviction.
     */
    public boolean isCached(String id) {
        CacheEntry entry = cache.get(id);
        return entry != null;
    }

}
