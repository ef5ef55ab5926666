/*
 * Routes clicks on the verifier screen's buttons to an activity action chosen by the integer code
 * given at construction.
 */
package app.proof;

import android.content.Intent;
import android.view.View;

public final class VerifierClickListener implements View.OnClickListener {
    public final int action;
    public final ProofVerifier screen;

    /**
     * Click handler for the verifier screen's buttons.
     *
     * @param screen the verifier screen
     * @param action selects what the click does
     */
    public VerifierClickListener(ProofVerifier screen, int action) {
        this.action = action;
        this.screen = screen;
    }

    @Override
    public void onClick(View view) {
        // Codes 1 and 6 open a folder-tree picker with request codes 6 and 12, and 1 also clears
        // importedProof; 0 and 2 pick a document with code 5; 3 opens the store base URL plus
        // /verify; 4 clears importedProof and shows the proof context; 5 and any unknown code
        // take default and pick with code 11.
        switch (this.action) {
            case 1: {
                screen.activity.importedProof = null;
                screen.activity.startPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 6);
                break;
            }
            case 5:
            default: {
                screen.activity.pickDocument(11, false);
                break;
            }
            case 3: {
                screen.activity.openExternalUrl(screen.activity.store.getServerUrl().concat("/verify"));
                break;
            }
            case 6: {
                screen.activity.startPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 12);
                break;
            }
            case 0:
            case 2: {
                screen.activity.pickDocument(5, false);
                break;
            }
            case 4: {
                screen.activity.importedProof = null;
                screen.showProofContext();
                break;
            }
        }
    }
}
