/*
 * Applies a server identity result to a DomainPanel. It stores the result in presenter.identity,
 * saves it through the store as JSON, and rebuilds the views that show it, with mode choosing
 * which views are rebuilt and which toast appears.
 */
package app.proof;

import ch.galmerio.hcproof.R;

public final class ResultApplyRunnable implements Runnable {
    public final int mode;
    public final DomainPanel presenter;
    public final JsonObject result;

    public ResultApplyRunnable(DomainPanel presenter, JsonObject result, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Mode 0 rebuilds only the badge and shows a toast with the domain taken from the
            // result's domain field.
            case 0:
                presenter.identity = result;
                presenter.activity.store.saveIdentity(ProofUtils.toJson(result, false));
                presenter.buildBadge();
                Object[] formatArgs = new Object[1];
                formatArgs[0] = result.getString("domain");
                presenter.activity.toast(presenter.activity.getString(R.string.id_verified_t, formatArgs));
                break;
            case 1:
                // Mode 1 ignores a null result, which leaves the previous identity in place, and
                // shows no toast.
                if (result != null) {
                    presenter.identity = result;
                    presenter.activity.store.saveIdentity(ProofUtils.toJson(result, false));
                    presenter.buildBadge();
                    presenter.buildWellKnown();
                }
                break;
            // Any other mode uses the result without a null check, rebuilds both views and
            // confirms with the saved toast.
            default:
                presenter.identity = result;
                presenter.activity.store.saveIdentity(ProofUtils.toJson(result, false));
                presenter.buildBadge();
                presenter.buildWellKnown();
                presenter.activity.toast(presenter.activity.getString(R.string.id_saved));
                break;
        }
    }
}
