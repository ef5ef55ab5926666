/*
 * Ends a busy period by clearing the activity's busy flag. When reload is set, it also refreshes
 * the recent and proof lists and reruns each stacked screen's row task.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;

import java.util.ArrayList;

public final class RefreshRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean reload;

    public RefreshRunnable(MainActivity activity, boolean reload) {
        this.activity = activity;
        this.reload = reload;
    }


    @Override
    public final void run() {
        activity.busy = false;
        if (reload) {
            activity.refreshRecent();
            activity.refreshProofList();
            // Iterates a copy of screenStack, so a row task that changes the stack does not
            // disturb this loop.
            for (ItemHolder holder : new ArrayList<ItemHolder>(activity.screenStack)) {
                DelayedRefresh reloadTask = holder.row;
                if (reloadTask != null) reloadTask.run();
            }
        }
    }
}
