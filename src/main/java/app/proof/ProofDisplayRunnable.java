/*
 * Shows an imported proof after ProofLoader has looked it up. The server answer is kept only if
 * its hash matches the proof. The proof is then published as activity.importedProof, which
 * later file and folder checks in ProofLoader read to bind their results to it.
 */
package app.proof;

import android.view.ViewGroup;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class ProofDisplayRunnable implements Runnable {
    public final ProofVerifier presenter;
    public final ProofDocument proof;
    public final JsonObject result;
    public final boolean retry;

    public ProofDisplayRunnable(ProofVerifier presenter, ProofDocument proof, JsonObject result, boolean retry) {
        this.presenter = presenter;
        this.proof = proof;
        this.result = result;
        this.retry = retry;
    }

    @Override
    public final void run() {
        ProofDocument importedProof = this.proof;
        JsonObject result = this.result;
        // A server record for a different hash is treated as absent, so the network-status branch
        // runs instead.
        if (!ProofVerifier.hashMatches(importedProof, result)) {
            result = null;
        }
        importedProof.proof = result;
        MainActivity activity = presenter.activity;
        activity.importedProof = importedProof;
        presenter.showProofContext();
        presenter.resultContainer.removeAllViews();
        if (result != null) {
            // revoked overrides any status, and a missing status reads as sealed; statusStyle then
            // turns the status into the card's icon, accent and text.
            String status = !result.getBoolean("revoked") ? result.getStringOr("status", "sealed") : "revoked";
            Object[] formatArgs = new Object[2];
            Settings style = MainActivity.statusStyle(status);
            ViewGroup container = presenter.resultContainer;
            String title = activity.getString(R.string.pf_loaded_t);
            // A missing capturedAt is formatted as 0.
            formatArgs[0] = activity.formatDateTime(result.getLong("capturedAt", 0L));
            formatArgs[1] = activity.getString(style.titleRes);
            String body = activity.getString(R.string.pf_loaded_b, formatArgs);
            container.addView(activity.buildStatusCard(style.icon, title, body, style.color, style.background, false));
            presenter.showDetails(result);
            presenter.showChecks(result);
        } else {
            // retry receives ProofLoader's offline flag, so it is false when the server answered
            // but no matching proof came back.
            presenter.showNetworkStatus(this.retry);
        }
    }
}
