/*
 * Dispatches a seal-screen click by the action code fixed at construction: 0 and 4 cancel, and 1
 * retries sealing. 2 clears the screen stack and opens tab 1, 3 pops back to the session's seal
 * action, and any other code saves the label and starts sealing.
 */
package app.proof;

import android.view.View;

import ch.galmerio.hcproof.MainActivity;

/** Click handler for the seal screen's buttons, chosen by action. */
public final class SealClickListener implements View.OnClickListener {

    public final int action;
    public final SealController session;

    public SealClickListener(SealController session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.session.onCancel();
                return;
            case 1:
                // The started flag is cleared first, so the session is marked not started before
                // startSealing runs again.
                this.session.started.set(false);
                this.session.startSealing();
                return;
            case 2:
                MainActivity activity = this.session.activity;
                activity.popAllScreens();
                activity.showTab(1);
                return;
            case 3:
                this.session.activity.popTo(this.session.sealAction);
                return;
            case 4:
                this.session.onCancel();
                return;
            default:
                String input = session.labelInput.getText().toString();
                String text = "";
                if (input != null) {
                    // control characters become spaces, then trim and cap at 120 code points
                    StringBuilder builder = new StringBuilder();
                    for (int j = 0; j < input.length(); j++) {
                        char ch = input.charAt(j);
                        if (ch < ' ' || ch == '\u007F') {
                            ch = ' ';
                        }
                        builder.append(ch);
                    }
                    String trimmed = builder.toString().trim();
                    if (trimmed.codePointCount(0, trimmed.length()) > 120) {
                        trimmed = trimmed.substring(0, trimmed.offsetByCodePoints(0, 120));
                    }
                    text = trimmed;
                }
                session.batch.title = text;
                this.session.startSealing();
        }
    }
}
