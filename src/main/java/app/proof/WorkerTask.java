/*
 * Runs one step of a seal flow for a SealController, chosen by mode, and reports back through the
 * activity's main handler.
 */
package app.proof;

import android.net.Uri;

import ch.galmerio.hcproof.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WorkerTask implements Runnable {
    public final int mode;
    public final SealController controller;

    @Override
    public final void run() {
        // Mode 0 sets the started flag unless sealing is under way; the other modes pass that same
        // flag as the cancellation signal to listFiles and importFiles.
        switch (this.mode) {
            case 0: {
                if (!controller.sealing)
                    controller.started.set(true);
                break;
            }
            case 1: {
                MainActivity act = controller.activity;
                Uri uri = controller.uri;
                String name = ProofUtils.getDisplayName(act, uri);
                // Lists the files under the chosen location and posts them, together with the
                // display name, to the main thread as BackgroundTask code 4.
                ArrayList files = ProofUtils.listFiles(act, uri, controller.started);
                act.mainHandler.post(new BackgroundTask(controller, files, name, 4, false));
                break;
            }
            default: {
                MainActivity activity = controller.activity;
                RecordingInfo batch = controller.batch;
                SubmitResult result = null;
                ProofUploader manager = activity.uploader;
                Exception failure = null;
                try {
                    LabelResolver resolver = new LabelResolver(controller);
                    AtomicBoolean started = controller.started;
                    // Raised around the import so that syncPending skips submitting in the
                    // meantime; the finally block clears it even when importFiles throws.
                    ProofUploader.running.set(true);
                    try {
                        result = manager.importFiles(batch, resolver, started);
                    } finally {
                        ProofUploader.running.set(false);
                    }
                } catch (Exception error) {
                    failure = error;
                }
                // Exactly one of result and failure is set when this is posted as code 3.
                activity.mainHandler.post(new BackgroundTask(controller, result, failure, 3));
            }
        }
    }

    public WorkerTask(SealController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }
}
