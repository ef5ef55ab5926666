/*
 * Runs one of four panel actions chosen by kind, as a Runnable that FileActionRunnable posts to
 * the main handler. Kinds 0 and 1 redraw the ProofDetailPanel, kind 2 shows the saved toast, and
 * any other kind shows the storage-error toast.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class DelayedRefresh implements Runnable {
    public final ProofDetailPanel owner;
    public final int kind;

    public DelayedRefresh(ProofDetailPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> owner.fetchRemote();
            case 1 -> owner.renderDetails();
            case 2 -> {
                MainActivity activity = owner.activity;
                activity.toast(activity.getString(R.string.cert_saved));
            }
            default -> {
                MainActivity activity = owner.activity;
                activity.toast(activity.getString(R.string.err_storage));
            }
        }
    }
}
