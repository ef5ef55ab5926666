/*
 * Shows a fixed error message through showError. Mode 0 gives the bad-proof-file message
 * ProofLoader uses when parsing fails, and any other mode gives the empty-folder message.
 */
package app.proof;

import ch.galmerio.hcproof.R;

public final class ErrorToastRunnable implements Runnable {
    public final int mode;
    public final ProofVerifier helper;

    public ErrorToastRunnable(ProofVerifier helper, int mode) {
        this.mode = mode;
        this.helper = helper;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                helper.showError(helper.activity.getString(R.string.err_bad_proof_file));
                break;
            default:
                helper.showError(helper.activity.getString(R.string.err_empty_folder));
                break;
        }
    }
}
