/*
 * Applies one progress snapshot to the throttle's bar and label; report posts it to the main
 * handler, so it runs on the UI thread.
 */
package app.proof;

// runs on ui-thread
public final class ProgressUpdater implements Runnable {
    public final ProgressThrottle throttle;
    public final long total, done, now;

    /**
     * Updates the progress bar and label.
     *
     * @param throttle the progress reporter
     * @param total total length
     * @param done processed length
     * @param now timestamp
     */
    public ProgressUpdater(ProgressThrottle throttle, long total, long done, long now) {
        this.throttle = throttle;
        this.total = total;
        this.done = done;
        this.now = now;
    }

    @Override
    public void run() {
        if (total > 0) {
            throttle.bar.setIndeterminate(false);
            // Bar position is in thousandths: done 250 of total 1000 gives 250; a zero or negative
            // total leaves the bar unchanged.
            throttle.bar.setProgress((int) (1000 * done / Math.max(1, total)));
        }
        // The percent is capped at 100 and omitted without a total; speed is measured from the
        // throttle's start time, giving text like 25 %, then size, then speed.
        final String text = (total > 0 ? Math.min(100, done * 100 / total) + " %  ·  " : "")
            + ProofUtils.formatFileSize(done, throttle.screen.activity.currentLocale()) + "  ·  "
            + ProofUtils.formatSpeed(done, now - throttle.startTime, throttle.screen.activity.currentLocale());
        throttle.label.setText(text);
    }
}
