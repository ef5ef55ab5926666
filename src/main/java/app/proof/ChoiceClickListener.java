/*
 * Handles a pick in a version dialog: it stores the chosen version on the SealController, then
 * rebuilds the version and package views inside the given layout.
 */
package app.proof;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final SealController owner;

    public final ArrayList choices;

    public final LinearLayout container;

    public ChoiceClickListener(SealController owner, ArrayList choices, LinearLayout container) {
        this.owner = owner;
        this.choices = choices;
        this.container = container;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Item 0 clears the version to an empty string; the other items are offset by one into
        // choices, so which = 2 takes choices.get(1).hash.
        this.owner.version = (which == 0) ? "" : ((SealRecord) this.choices.get(which - 1)).hash;
        this.owner.buildVersionAndPackage(this.container);
    }
}
