/*
 * An LruCache of bitmaps keyed by string, whose capacity counts bitmap bytes rather than entries.
 */
package app.proof;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxBytes) { super(maxBytes); }

    @Override
    public final int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
