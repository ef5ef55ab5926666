/*
 * Switches the session between package and non-package mode: it stores the flag, rebuilds the mode
 * choices in the given layout, and refreshes the version and package section.
 */
package app.proof;

import android.view.View;
import android.widget.LinearLayout;

public final class ToggleClickListener implements View.OnClickListener {

    public final boolean flag;
    public final SealController session;
    public final LinearLayout layout;

    public ToggleClickListener(SealController session, boolean flag, LinearLayout layout) {
        this.session = session;
        this.flag = flag;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        this.session.isPackage = this.flag;
        this.session.buildModeChoices(this.layout);

        // The content layout's tag holds that section's layout; when the tag is not a
        // LinearLayout, nothing is refreshed.
        Object tag = this.session.contentLayout.getTag();
        if (tag instanceof LinearLayout) {
            this.session.buildVersionAndPackage((LinearLayout) tag);
        }
    }
}
