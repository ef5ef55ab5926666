/*
 * Runs an endless pulse on one view. Mode 0 fades the view to full opacity over 900 ms and sets
 * mode 1 as its end action. Mode 1 fades back to 0.35 and sets mode 0 again, so the two alternate.
 */
package app.proof;

import android.view.View;

import ch.galmerio.hcproof.MainActivity;

public final class FadeRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final View view;

    public FadeRunnable(MainActivity activity, View view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                view.animate().alpha(1.0F).setDuration(900L).withEndAction(new FadeRunnable(activity, view, 1)).start();
                return;
            }
            default: {
                // The loop ends once the view has left its window. This is checked only before the
                // fade-out, so a detached view stops after at most one more fade-in.
                if (view.isAttachedToWindow()) {
                    view.animate().alpha(0.35F).setDuration(900L).withEndAction(new FadeRunnable(activity, view, 0)).start();
                    return;
                }
                return;
            }
        }
    }
}
