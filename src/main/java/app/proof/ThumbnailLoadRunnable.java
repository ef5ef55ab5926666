/*
 * Loads a record's cached thumbnail by its hash. On success it stores the bitmap in the activity's
 * bitmapCache under that hash, then posts a SignAndSendTask to the main handler to place it in the
 * given image views. A missing thumbnail leaves everything untouched.
 */
package app.proof;

import android.graphics.Bitmap;
import android.widget.ImageView;

import ch.galmerio.hcproof.MainActivity;

public final class ThumbnailLoadRunnable implements Runnable {
    public final MainActivity activity;
    public final ImageView image;
    public final SealRecord item;
    public final ImageView placeholder;
    public final ImageView thumb;

    public ThumbnailLoadRunnable(MainActivity activity, SealRecord item, ImageView image, ImageView placeholder, ImageView thumb) {
        this.activity = activity;
        this.item = item;
        this.image = image;
        this.thumb = thumb;
        this.placeholder = placeholder;
    }

    @Override
    public final void run() {
        Bitmap decoded = ProofUtils.loadCachedThumbnail(activity.store, item.hash);
        if (decoded != null) {
            activity.thumbnailCache.put(item.hash, decoded);
            activity.mainHandler.post(new SignAndSendTask(image, decoded, placeholder, thumb, 1));
        }
    }
}
