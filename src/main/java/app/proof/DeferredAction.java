/*
 * Runs one of two delayed actions, chosen by mode, on a target whose type must match: mode 0
 * expects a DomainPanel and any other mode a RecordingSession, and a mismatch fails the cast in
 * run.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;

public final class DeferredAction implements Runnable {
    public final int mode;
    public final Object target;

    public DeferredAction(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity activity = ((DomainPanel) target).activity;
                // Redraws tab 3 only if it is still the current tab when this runs.
                if (activity.currentTab == 3) activity.showTab(3);
                break;
            default:
                RecordingSession session = (RecordingSession) target;
                if (session.recording) {
                    session.finishRecording();
                }
                // The controller reference is cleared whether or not a recording was still
                // running.
                session.activity.recorderController = null;
                break;
        }
    }
}
