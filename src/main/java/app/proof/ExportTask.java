/*
 * Builds a proof certificate PDF for a ProofDetailPanel and hands the result back through the
 * activity's mainHandler, so follow-up UI work runs on the main looper. Success posts
 * FileActionRunnable with code 2 and the file. Any exception posts ErrorMessageRunnable with code
 * 1 instead.
 */
package app.proof;

import android.graphics.Bitmap;
import android.net.Uri;

import ch.galmerio.hcproof.MainActivity;

import java.io.File;

public final class ExportTask implements Runnable {

    public final ProofDetailPanel host;
    public final JsonObject entry;
    public final String path;
    public final int kind;
    public final boolean isLocal;

    public ExportTask(ProofDetailPanel host, JsonObject entry, String path, int kind, boolean isLocal) {
        this.host = host;
        this.entry = entry;
        this.path = path;
        this.kind = kind;
        this.isLocal = isLocal;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean isLocal = this.isLocal;
        MainActivity activity = host.activity;
        try {
            Bitmap thumb = null;
            // A thumbnail is sought only when there is a local record: first decoded from its URI
            // at size 900, then from the store's cached copy for the key. Without a record the PDF
            // gets no thumbnail and a null file name.
            if (host.hasRecord) {
            	SealRecord myRecord = host.record;
            	if (myRecord.uri != null)
            		thumb = ProofUtils.loadThumbnail(activity, Uri.parse(myRecord.uri), myRecord.mime, myRecord.name, 900);
            }
            String proofKey = host.proofKey;
            if (thumb == null && host.hasRecord)
            	thumb = ProofUtils.loadCachedThumbnail(activity.store, proofKey);
            MainActivity main = host.activity;
            File file = ProofUtils.buildCertificatePdf(main, entry, host.hasRecord ? host.record.name : null,
            	path, main.proofUrl(proofKey), kind, isLocal, thumb, activity.currentLocale());
            activity.mainHandler.post(new FileActionRunnable(host, file, 2));
        } catch (Exception e) {
            activity.mainHandler.post(new ErrorMessageRunnable(host, e, 1));
        }
    }
}
