/*
 * Performs one of three actions on an exported file for a ProofDetailPanel. Kind 0 saves the file
 * to Downloads and posts the outcome toast to the main thread through DelayedRefresh. Kind 1
 * shares the file as a PNG with the panel's share text. Any other kind opens a chooser dialog
 * whose item clicks go to ShareOptionListener kind 0.
 */
package app.proof;

import android.app.AlertDialog;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.io.File;

public final class FileActionRunnable implements Runnable {
    public final ProofDetailPanel owner;
    public final File file;
    public final int kind;

    public FileActionRunnable(ProofDetailPanel owner, File file, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                MainActivity activity = owner.activity;
                // Any exception from saving becomes the storage-error toast (kind 3); success
                // posts kind 2.
                try {
                    activity.saveToDownloads(file);
                    activity.mainHandler.post(new DelayedRefresh(owner, 2));
                } catch (Exception e) {
                    activity.mainHandler.post(new DelayedRefresh(owner, 3));
                }
            }
            case 1 -> {
                owner.activity.shareFile(file, "image/png", owner.buildShareText());
            }
            default -> {
                // The label order must match the which indexes that ShareOptionListener kind 0
                // handles: 0 open, 1 share, 2 save to Downloads, 3 save as.
                var labels = new String[]{owner.activity.getString(R.string.cert_open), owner.activity.getString(R.string.share),
                        owner.activity.getString(R.string.cert_save_downloads),
                        owner.activity.getString(R.string.cert_save_as)};
                // Android requires an AlertDialog to be built and shown on the main thread, so
                // this kind must run there.
                new AlertDialog.Builder(owner.activity).setTitle(file.getName())
                        .setItems(labels, new ShareOptionListener(owner, file, 0)).show();
            }
        }
    }
}
