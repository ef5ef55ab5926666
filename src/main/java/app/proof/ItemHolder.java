/*
 * Plain mutable holder that groups a row's container, status runnable, label and tap action.
 */
package app.proof;

import android.widget.FrameLayout;

public final class ItemHolder {
    public FrameLayout container;
    public DelayedRefresh row;

    public String label;
    public Runnable onTap;
}
