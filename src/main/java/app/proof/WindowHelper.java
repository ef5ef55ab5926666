/*
 * Lets a window draw edge to edge, behind the status and navigation bars.
 */
package app.proof;

import android.view.Window;

public abstract class WindowHelper {

    /**
      * Opt in to draw behind system bars.
      *
      * @param w The window
      */
    public static void disableFitsSystemWindows(Window w) {
        w.setDecorFitsSystemWindows(false);
    }
}
