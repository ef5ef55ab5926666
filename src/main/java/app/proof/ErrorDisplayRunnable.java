/*
 * Shows an exception to the user as a toast whose text comes from activity.errorMessage, reading
 * the activity from the DomainPanel; every mode value produces the same toast.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;

public final class ErrorDisplayRunnable implements Runnable {
    public final int mode;
    public final DomainPanel presenter;
    public final Exception error;

    public ErrorDisplayRunnable(DomainPanel presenter, Exception error, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                presenter.activity.toast(presenter.activity.errorMessage(error));
                break;
            default:
                MainActivity activity = presenter.activity;
                activity.toast(activity.errorMessage(error));
                break;
        }
    }
}
