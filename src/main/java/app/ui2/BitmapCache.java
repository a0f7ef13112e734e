/*
 * Keeps static bitmap caches keyed by integer: one pair holds views rendered to bitmaps, split by
 * screen orientation, and one holds decoded drawable resources. All bitmaps are RGB_565 and are
 * reused until recycled, and a recycled entry is replaced on the next request for its key.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class BitmapCache {

    public static final HashMap<Integer, Bitmap> landscapeCache = new HashMap<Integer, Bitmap>();
    public static final HashMap<Integer, Bitmap> portraitCache = new HashMap<Integer, Bitmap>();
    public static final HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    /**
     * Measures the view unconstrained, then draws it into the cached bitmap for this key and
     * orientation, or into a new width-by-height bitmap when there is none or it was recycled. A
     * reused bitmap keeps its first size, so width and height only matter when it is created.
     */
    public static Bitmap renderViewToBitmap(Activity activity, int key, View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        HashMap<Integer, Bitmap> cache = portrait ? portraitCache : landscapeCache;
        Bitmap reuse = cache.get(key);
        Bitmap bitmap = (reuse != null && !reuse.isRecycled()) ? reuse : Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        view.draw(canvas);
        // Only a newly created bitmap is stored, since a reused one is already in the map.
        if (reuse != bitmap) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns null when decoding fails, and such failures are not cached, so a later call tries
     * again.
     */
    public static Bitmap loadBitmapResource(Context context, int resId) {
        Bitmap bitmap = bitmapCache.get(resId);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (bitmap != null) {
            bitmapCache.put(resId, bitmap);
        }
        return bitmap;
    }

    /**
     * Recycles each bitmap in the given map, then empties it so no recycled bitmap can be handed
     * out from it again.
     */
    public static void recycleAll(HashMap<Integer, Bitmap> cache) {
        for (Bitmap bitmap : cache.values()) {
            bitmap.recycle();
        }
        cache.clear();
    }

    public static void recycleBitmap(int resId) {
        Bitmap bitmap = bitmapCache.remove(resId);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
