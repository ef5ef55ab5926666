/*
 * Copies every checked-state change into session.publishEnabled, so the session holds the current
 * choice without reading the view.
 */
package app.proof;

import android.widget.CompoundButton;

public final class FlagCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final SealController session;

    public FlagCheckListener(SealController session) {
        this.session = session;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean checked) {
        this.session.publishEnabled = checked;
    }
}
