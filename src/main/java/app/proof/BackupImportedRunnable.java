/*
 * Reports a finished backup import. It shows a toast with the imported count formatted as text,
 * then refreshes both the recent list and the proof list so the imported records appear.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class BackupImportedRunnable implements Runnable {
    public final MainActivity activity;
    public final int count;

    public BackupImportedRunnable(MainActivity activity, int count) {
        this.activity = activity;
        this.count = count;
    }


    @Override
    public final void run() {
        activity.toast(activity.getString(R.string.backup_imported, String.valueOf(count)));
        activity.refreshRecent();
        activity.refreshProofList();
    }
}
