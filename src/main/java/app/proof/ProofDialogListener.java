/*
 * Handles a confirmation dialog for a ProofDetailPanel. The action is chosen by the which value
 * given to the constructor, not by the clicked button index. Kind 0 deletes the stored item under
 * the panel's proofKey and pops back to panel.screen; any other kind calls shareProof.
 */
package app.proof;

import android.content.DialogInterface;

import ch.galmerio.hcproof.MainActivity;

public final class ProofDialogListener implements DialogInterface.OnClickListener {
    public final int which;
    public final ProofDetailPanel owner;

    public ProofDialogListener(ProofDetailPanel owner, int which) {
        this.which = which;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.which) {
            case 0 -> {
                MainActivity activity = owner.activity;
                activity.store.removeItem(owner.proofKey);
                activity.popTo(owner.screen);
            }
            default -> owner.shareProof();
        }
    }
}
