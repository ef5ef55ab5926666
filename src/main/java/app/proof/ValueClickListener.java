/*
 * Click handler pairing a string with an action code: 0 opens the proof detail for the string, and
 * any other code opens it as an external URL.
 */
package app.proof;

import android.view.View;

public final class ValueClickListener implements View.OnClickListener {
    public final int action;
    public final String value;
    public final ProofVerifier screen;

    /**
     * Click handler that acts on a string value.
     *
     * @param screen the verifier screen
     * @param value the value to act on
     * @param actionType 0 shows the proof detail, anything else opens the value as a URL
     */
    public ValueClickListener(ProofVerifier screen, String value, int actionType) {
        this.action = actionType;
        this.screen = screen;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        // Only 0 is special; every other value, negative ones included, takes the URL path.
        switch(action) {
            case 0: {
                screen.activity.showProofDetail(value, false);
                break;
            }
            default: {
                screen.activity.openExternalUrl(value);
                break;
            }
        }
    }
}
