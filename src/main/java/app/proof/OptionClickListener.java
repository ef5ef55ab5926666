/*
 * Handles taps whose meaning depends on mode, with value as the argument. Mode 0 stores value as
 * the category filter and shows tab 1. Mode 1 steps through onboarding pages. Any other mode
 * clears the screen stack and shows tab number value.
 */
package app.proof;

import android.view.View;

import ch.galmerio.hcproof.MainActivity;

public final class OptionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int value;

    public OptionClickListener(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }


    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.filterCategory = value;
                activity.showTab(1);
                return;
            case 1: {
                // Pages 0 and 1 advance to the next page; any value of 2 or more finishes
                // onboarding. For example, value 1 shows page 2, while value 2 writes the
                // onboarded flag and rebuilds the root on tab 0.
                if (value < 2) {
                    activity.showOnboarding(value + 1);
                    return;
                }
                activity.store.prefs.edit().putBoolean("onboarded", true).apply();
                activity.rootLayout.removeAllViews();
                activity.tabBar = null;
                activity.showTab(0);
                return;
            }
            default: {
                // popAllScreens runs first, so the tab switch happens with the screen stack
                // already emptied.
                activity.popAllScreens();
                activity.showTab(value);
                return;
            }
        }
    }
}
