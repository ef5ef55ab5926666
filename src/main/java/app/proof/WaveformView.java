/*
 * Draws the 64 values in levels as a row of rounded bars, one per equal-width column, each centred
 * vertically with a height that is a fraction of the view height. The last dimmedCount bars are
 * fully opaque and the rest faint.
 */
package app.proof;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import ch.galmerio.hcproof.MainActivity;

/** Custom view to draw a live audio waveform of the recent microphone levels. */
public final class WaveformView extends View {

    public final float[] levels = new float[64];
    public int dimmedCount = 0;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformView(MainActivity activity) {
        super(activity);
        this.paint.setColor(0xFFFF473E);
    }

    @Override public final void onDraw(Canvas canvas) {
        float is = getWidth();
        float xs = getHeight();
        float cols = levels.length;
        // With a 640 px wide view, each column is 10 px, each bar 5.5 px wide and inset 2.25 px
        // from its column's left edge.
        float n = is / cols;
        float fill = n * 0.55F;
        float min = 0.04F;
        for (int index = 0; index < levels.length; index++) {
            float v = levels[index];
            // Levels are clamped to 0.04..1, so silent or negative values still show a short bar
            // and values above 1 never exceed the view height.
            v = Math.max(min, Math.min(1, v));
            float h = v * xs;
            float strokeWidth = ((float) index) * n;
            float x = strokeWidth + ((n - fill) / 2.0F);
            paint.setAlpha((index < (levels.length - dimmedCount)) ? 60 : 0xFF);
            RectF rectF = new RectF(x, (xs - h) / 2.0F, x + fill, (xs + h) / 2.0F);
            float radius = fill / 2.0F;
            canvas.drawRoundRect(rectF, radius, radius, paint);
        }
    }
}
