/*
 * Click handler whose mode picks both the action and the types that target and argument are cast
 * to, so a mismatched pair fails with ClassCastException on click. Modes 0, 1, 3 and the default
 * copy text or open a proof's detail view. Mode 2 opens a dialog listing existing seals plus a
 * none choice.
 */
package app.proof;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.ArrayList;

public final class ActionClickListener implements View.OnClickListener {

    public final int mode;

    public final Object target;
    public final Object argument;

    public ActionClickListener(Object a, Object b, int mode) {
        this.mode = mode;
        target = a;
        argument = b;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            // Copies the string argument to the clipboard under the label hcproof.txt.
            case 0 -> ((DomainPanel) target).activity.copyToClipboard(
                    "hcproof.txt", (String) argument);
            case 1 -> {
                final MainActivity activity = (MainActivity) target;
                final SealRecord proof = (SealRecord) argument;
                activity.showProofDetail(proof.hash, false);
            }
            case 2 -> {
                SealController controller = (SealController) target;
                LinearLayout version = (LinearLayout) argument;
                ArrayList<SealRecord> vsel = new ArrayList<>();
                MainActivity activity = controller.activity;
                // Candidates are synced, not foreign and not revoked, taken in store order. The
                // break stops the scan once 400 have been collected.
                for (SealRecord p : (ArrayList<SealRecord>) activity.store.copyItems()) {
                    if (p.isSynced() && !p.foreign && !"revoked".equals(p.status)) {
                        vsel.add(p);
                        if (vsel.size() >= 400) break;
                    }
                }
                // With no candidates, only a toast is shown and the dialog never opens.
                if (vsel.isEmpty()) {
                    activity.toast(activity.getString(R.string.seal_version_empty));
                } else {
                    // Slot 0 holds the none label, so the label at index i + 1 describes vsel
                    // entry i.
                    String[] vlabels = new String[vsel.size() + 1];
                    vlabels[0] = activity.getString(R.string.seal_version_none);
                    for (int i = 0; i < vsel.size(); i++)
                        vlabels[i + 1] = activity.proofTitle(vsel.get(i))
                                + "  ·  " + activity.formatDateTime(vsel.get(i).capturedAt);
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.seal_version_of)
                            .setItems(vlabels, new ChoiceClickListener(controller, vsel, version))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
            case 3 -> {
                ProofVerifier verifier = (ProofVerifier) target;
                JsonArray route = (JsonArray) argument;
                // The route's last element is the hash that gets opened.
                String root = route.stringAt(route.size() - 1);
                MainActivity activity = verifier.activity;
                activity.showProofDetail(root, false);
            }
            default -> {
                ProofVerifier verifier = (ProofVerifier) target;
                ProofDocument proof = (ProofDocument) argument;
                // Opens the proof by its own hash rather than through a route.
                String root = proof.hash;
                MainActivity activity = verifier.activity;
                activity.showProofDetail(root, false);
            }
        }
    }
}
