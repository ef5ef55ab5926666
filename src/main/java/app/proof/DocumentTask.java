/*
 * Moves backup data between the store and a document URI. Mode 0 writes the store's exportBackup
 * JSON to the URI; any other mode reads the URI, imports it and reports the count. Results go back
 * through mainHandler as toasts or a BackupImportedRunnable.
 */
package app.proof;

import android.net.Uri;
import android.os.Handler;

import ch.galmerio.hcproof.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class DocumentTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Uri uri;

    public DocumentTask(MainActivity activity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Handler handler = activity.mainHandler;
                // Mode "wt" truncates the target, so a shorter export leaves no old bytes at the
                // end. try-with-resources closes the stream on success and on failure.
                try (OutputStream os = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    // openOutputStream may return null. Throwing here sends that case to the same
                    // error toast as other write failures.
                    if (os == null) throw new IOException("storage");
                    os.write(activity.store.exportBackup().getBytes(StandardCharsets.UTF_8));
                    handler.post(new ToastTask(activity, 3));
                } catch (Exception storageErr) {
                    handler.post(new ErrorToast(activity, storageErr, 1));
                }
                return;
            }
            default: {
                Handler handler = activity.mainHandler;
                try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
                    if (is == null) throw new IOException("unreadable");
                    // The cap given to readLimited is 256 × 1024 × 1024 = 268,435,456 bytes. The
                    // bytes are decoded as UTF-8 before being imported.
                    String json = new String(MainActivity.readLimited(is, 256L * 1024 * 1024), StandardCharsets.UTF_8);
                    int importedCount = activity.store.importBackup(json);
                    handler.post(new BackupImportedRunnable(activity, importedCount));
                } catch (Exception | OutOfMemoryError storageErr) {
                    // Every failure (null stream, read, decode, running out of memory for a large
                    // file, or import) ends in the same ToastTask mode 2, and the exception itself
                    // is dropped.
                    handler.post(new ToastTask(activity, 2));
                }
                return;
            }
        }
    }
}
