/*
 * Pads the root layout by the system bar insets, so the edge-to-edge content stays clear of the
 * status and navigation bars.
 */
package app.proof;

import android.view.View;
import android.view.WindowInsets;

import ch.galmerio.hcproof.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(MainActivity.insetFor(insets, 2), MainActivity.insetFor(insets, 0),
                MainActivity.insetFor(insets, 3), MainActivity.insetFor(insets, 1));
        return insets;
    }
}
