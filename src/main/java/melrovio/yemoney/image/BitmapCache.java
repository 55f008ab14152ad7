/*
 * Keeps one lazily created LRU cache of bitmaps for the whole process, with both its limit and its
 * entry sizes counted in kilobytes.
 */
package melrovio.yemoney.image;

import android.graphics.Bitmap;
import android.util.LruCache;

// The process-wide bitmap cache, keyed by the image url (1/8 of the heap).
public class BitmapCache extends LruCache<String, Bitmap> {

    private static BitmapCache instance;

    private BitmapCache(int maxKb) {
        super(maxKb);
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        return instance;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Must use the same unit as the constructor's limit. A bitmap under 1 KB counts as 0 here.
        return bitmap.getByteCount() / 1024;
    }
}
