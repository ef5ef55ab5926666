/*
 * Click handler that opens url outside the app, or for action 1 treats it as a proof key and opens
 * the in-app detail screen. Action 0 and every code other than 1 open it externally.
 */
package app.proof;

import android.view.View;

public final class UrlClickListener implements View.OnClickListener {

    public final int action;
    public final ProofDetailPanel item;
    public final String url;

    public UrlClickListener(ProofDetailPanel item, String url, int action) {
        this.action = action;
        this.item = item;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.item.activity.openExternalUrl(this.url);
                return;
            case 1:
                this.item.activity.showProofDetail(this.url, false);
                return;
            default:
                this.item.activity.openExternalUrl(this.url);
                return;
        }
    }
}
