/*
 * Shows the generic error toast for a ProofDetailPanel, with the stored exception's message filled
 * into the err_generic string. Both kinds behave the same way.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class ErrorMessageRunnable implements Runnable {
    public final ProofDetailPanel owner;
    public final Exception error;
    public final int kind;

    public ErrorMessageRunnable(ProofDetailPanel owner, Exception error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // String.valueOf turns a null message into the text null, but error itself must
                // not be null.
                MainActivity activity = owner.activity;
                activity.toast(activity.getString(R.string.err_generic, String.valueOf(error.getMessage())));
            }
            default -> {
                MainActivity activity = owner.activity;
                activity.toast(activity.getString(R.string.err_generic, String.valueOf(error.getMessage())));
            }
        }
    }
}
