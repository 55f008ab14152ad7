/*
 * Shows a cached bitmap at once when there is one. Otherwise it downloads the image on a pool
 * thread, caches it and posts it to the main thread. A weak map from each view to the url it last
 * asked for lets a reused list row ignore an older download that finishes late.
 */
package melrovio.yemoney.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import melrovio.yemoney.util.BitmapUtils;

// Loads images from their url on a small thread pool into the shared BitmapCache and shows them.
public class ImageLoader {

    public BitmapCache memoryCache = BitmapCache.getInstance();
    /**
     * Static, so at most three downloads run at a time across every ImageLoader instance.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Weak keys let views that are gone drop out of the map. It is wrapped as synchronized because
     * it is written by the caller and read in posted main-thread tasks.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, 0);
    }

    public void displayImage(final String url, final ImageView imageView, final int radius) {
        // Recorded before the cache check, so any pending download for this view's previous url
        // fails the check further down.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // Corners are rounded only at display time and the cache keeps the plain bitmap, so
            // one url can be shown with different radii.
            imageView.setImageBitmap(radius > 0 ? BitmapUtils.roundCorners(bitmap, radius) : bitmap);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = download(url);
                // A failed download caches nothing and leaves the view as it is, so the next call
                // tries again.
                if (bmp == null) return;
                memoryCache.put(url, bmp);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, a row reused for url B while A is downloading has B in the
                        // map, so A's bitmap is cached but not shown there.
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(radius > 0 ? BitmapUtils.roundCorners(bmp, radius) : bmp);
                    }
                });
            }
        });
    }

    private Bitmap download(String url) {
        // Any exception, such as a bad url or a network error, gives null. decodeStream also
        // returns null for data that is not an image.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
