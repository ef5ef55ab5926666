/*
 * Static layout helpers: one adds a child with full-width params, one turns one-based indexes into
 * zero-based ones.
 */
package app.proof;

import android.widget.LinearLayout;

public abstract class ViewUtils {
    public static void addFullWidth(final ViewFactory factory, final float topMarginDp, final int height,
                                final LinearLayout parent, final LinearLayout child) {
        parent.addView(child, ViewFactory.fullWidthParams(height, factory.dp(topMarginDp)));
    }

    public static int toZeroBased(final int oneBased) {
        return switch (oneBased) {
            // An input of 0 raises NullPointerException through throw null. Any other value, even
            // a negative one, is reduced by one; for example, 3 gives 2.
            case 0 -> throw null;
            default -> oneBased - 1;
        };
    }
}
