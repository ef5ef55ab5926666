/*
 * Shows the generic error toast with the exception's message on the main thread; every kind
 * produces the same text.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class ErrorToast implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception error;

    public ErrorToast(MainActivity activity, Exception error, int which) {
        this.kind = which;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // String.valueOf turns a null message into the text "null" rather than throwing.
                activity.toast(activity.getString(R.string.err_generic, String.valueOf(error.getMessage())));
                return;
            case 1:
                activity.toast(activity.getString(R.string.err_generic, String.valueOf(error.getMessage())));
                return;
            default:
                activity.toast(activity.getString(R.string.err_generic, String.valueOf(error.getMessage())));
        }
    }
}
