/*
 * Rate-limits progress reports from running work, posting a ProgressUpdater to the main handler
 * for the screen's label and bar.
 */
package app.proof;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressThrottle {
    /**
     * Captured at construction; the speed shown is measured from here.
     */
    public final long startTime;
    public final ProofVerifier screen;
    public final TextView label;
    public final ProgressBar bar;
    /**
     * Time of the last posted update; its starting value of 0 lets the first report through.
     */
    public long lastReport;

    /**
     * Posts progress updates to the UI at most once every 120 ms.
     *
     * @param screen the verifier screen
     * @param label the progress text
     * @param bar the progress bar
     */
    public ProgressThrottle(final ProofVerifier screen, final TextView label, final ProgressBar bar) {
        this.screen = screen;
        this.startTime = System.currentTimeMillis();
        this.label = label;
        this.bar = bar;
    }

    /** post the current progress metric */
    public void report(final long done, final long total) {
        final long now = System.currentTimeMillis();
        // Calls within 120 ms of the last posted one are dropped: after a post at t, calls at t+50
        // and t+119 are skipped and one at t+120 posts.
        if (now - lastReport < 120) return;
        lastReport = now;
        screen.activity.mainHandler.post(new ProgressUpdater(this, total, done, now));
    }
}
