/*
 * Shows short confirmation toasts on the main thread. Kind 1 instead drives the activity's
 * periodic refresh by rescheduling its refreshTask.
 */
package app.proof;

import android.os.Handler;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class ToastTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ToastTask(MainActivity activity, int which) {
        this.kind = which;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.toast(activity.getString(R.string.proof_saved));
                return;
            case 1: {
                MainActivity owner = activity;
                // While the activity is not resumed nothing is polled or rescheduled, so the loop
                // stops until refreshTask is posted again.
                if (!owner.resumed) return;
                boolean pending = false;
                for (Object item : owner.store.copyItems()) {
                    if (((SealRecord) item).isPending()) {
                        pending = true;
                        break;
                    }
                }
                ItemHolder screen = owner.topScreen();
                String status = screen == null ? null : screen.label;
                // busy limits status polls to one in flight; it is set here, and the poll runs on
                // FETCH_EXECUTOR.
                if ((pending || status != null) && !owner.busy) {
                    owner.busy = true;
                    MainActivity.FETCH_EXECUTOR.execute(new UiUpdate(owner, status, 9));
                }
                // A full proof sync runs only when more than 30 s have passed since the last
                // reload.
                if (System.currentTimeMillis() - owner.lastReloadTime > 30000L) owner.syncProofs(true);
                Handler handler = owner.mainHandler;
                // Removing first avoids stacking callbacks. Pending items with a labelled top
                // screen repeat every 2.5 s, pending items alone every 4 s, and otherwise every 15
                // s.
                handler.removeCallbacks(owner.refreshTask);
                // Poll faster while items are pending.
                handler.postDelayed(owner.refreshTask, pending ? (status != null ? 2500 : 4000) : 15000L);
                return;
            }
            case 2:
                activity.toast(activity.getString(R.string.err_backup));
                return;
            case 3: {
                int size;
                // The item count is read while holding the store's monitor, the same lock other
                // code can take on the store.
                synchronized (activity.store) {
                    size = activity.store.items.size();
                }
                activity.toast(activity.getString(R.string.backup_saved, String.valueOf(size)));
                return;
            }
            default:
                activity.toast(activity.getString(R.string.saved));
        }
    }
}
