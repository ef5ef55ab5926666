/*
 * Calls DeviceKey.getInstance once ahead of real use and discards any exception, so a failed
 * warm-up never surfaces from this task.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;

public final class WarmupRunnable implements Runnable {
    @Override
    public final void run() {
        try {
            DeviceKey.getInstance();
        } catch (Exception ignored) {
        }
    }
}
