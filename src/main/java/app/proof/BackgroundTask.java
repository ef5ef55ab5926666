/*
 * Runs one of five jobs chosen by kind, with three untyped slots whose meaning depends on that
 * kind. The jobs are: exporting a proof summary as JSON to a chosen Uri, rendering a proof card to
 * PNG, copying a file to a Uri, and two SealController steps that rebuild its content area. The
 * I/O cases report back by posting ToastTask, ErrorToast or panel runnables to the activity's main
 * handler, so they can run off the UI thread. The last two cases touch views directly, so they
 * need the main thread.
 */
package app.proof;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.LinearLayout;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(). Any value above 3 falls through to the default batch-listing
     * branch, so that branch's casts apply to it.
     */
    public final int kind;
    /**
     * The slots are cast in run() according to kind. Wrong types throw ClassCastException when the
     * task runs, not when it is built.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    // Variant that takes the second and third values in swapped order.
    public BackgroundTask(Object first, Object second, Object third, int kind, boolean reversed) {
        this.kind = kind;
        this.first = first;
        // Here second receives the third argument and third the second, so callers can pass the
        // values in the other order while run() reads the same slots.
        this.second = third;
        this.third = second;
    }

    @Override
    public void run() {
        switch (kind) {
            // Exports the proof summary for key as UTF-8 JSON. A locally stored, synced record is
            // fetched again first, so buildSummary sees its latest state. Unknown or unsynced keys
            // go straight to the summary.
            case 0: {
                MainActivity owner = (MainActivity) first;
                String key = (String) second;
                Uri destination = (Uri) third;
                try {
                    SealRecord found = owner.store.findById(key);
                    if (found != null && found.isSynced()) {
                        owner.uploader.refreshStatus(found);
                    }
                    ProofDocument summary = ProofDetailPanel.buildSummary(owner, key);
                    // Mode "wt" truncates an existing document, so a shorter export leaves no
                    // stale tail. A null stream from the resolver becomes an IOException, so it
                    // ends in the same error toast as any other failure.
                    try (OutputStream stream = owner.getContentResolver().openOutputStream(destination, "wt")) {
                        if (stream == null) throw new IOException("storage");
                        stream.write(summary.toJson().getBytes(StandardCharsets.UTF_8));
                    }
                    // Reached only when building and writing the summary succeeded. Any exception
                    // instead posts the generic error toast.
                    owner.mainHandler.post(new ToastTask(owner, 0));
                } catch (Exception error) {
                    owner.mainHandler.post(new ErrorToast(owner, error, 0));
                }
                return;
            }
            // Renders a shareable card image for the open proof panel and writes it as a PNG named
            // by the proof key.
            case 1: {
                String description = (String) second;
                String title = (String) third;
                ProofDetailPanel owner = (ProofDetailPanel) first;
                MainActivity activity = owner.activity;
                try {
                    Bitmap source = null;
                    if (owner.hasRecord && owner.record.uri != null) {
                        source = ProofUtils.loadThumbnail(activity, Uri.parse(owner.record.uri),
                                owner.record.mime, owner.record.name, 1400);
                    }
                    String hash = owner.proofKey;
                    // When there is no stored record with a Uri, or loading the 1400 px image
                    // yields null, the cached thumbnail for the key is used. source can still be
                    // null when it reaches drawCard.
                    if (source == null) source = ProofUtils.loadCachedThumbnail(activity.store, hash);
                    File written = ProofUtils.saveCardPng(activity,
                            ProofUtils.drawCard(owner.activity, owner.record, source, description, title,
                                    owner.activity.currentLocale()), hash);
                    // The written PNG file is handed back to the panel on the main thread.
                    activity.mainHandler.post(new FileActionRunnable(owner, written, 1));
                } catch (Exception error) {
                    activity.mainHandler.post(new ErrorMessageRunnable(owner, error, 0));
                }
                return;
            }
            // Copies a local file into the document at destination, truncating it first, in 64 KiB
            // chunks.
            case 2: {
                MainActivity owner = (MainActivity) first;
                File source = (File) second;
                Uri destination = (Uri) third;
                Handler handler = owner.mainHandler;
                try {
                    try (OutputStream output = owner.getContentResolver().openOutputStream(destination, "wt");
                         InputStream input = new FileInputStream(source)) {
                        if (output == null) throw new IOException("storage");
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                        handler.post(new ToastTask(owner, 4));
                    }
                } catch (Exception error) {
                    handler.post(new ErrorToast(owner, error, 2));
                }
                return;
            }
            // Runs when a seal submission finishes: third holds the exception on failure,
            // otherwise second holds the SubmitResult. sealing is cleared in every outcome,
            // including when the seal screen is no longer shown.
            case 3: {
                SealController owner = (SealController) first;
                owner.sealing = false;
                MainActivity activity = owner.activity;
                // If the seal screen has left the stack, only the lists are refreshed and no
                // result view is built.
                if (!activity.screenStack.contains(owner.sealAction)) {
                    activity.refreshRecent();
                    activity.refreshProofList();
                    return;
                }
                activity.refreshRecent();
                activity.refreshProofList();
                owner.contentLayout.removeAllViews();
                Icon icon;
                String heading;
                String body;
                int headingColor;
                int bodyColor;
                boolean hideIcon;
                SubmitResult result = null;
                // A non-null exception takes precedence and produces an error card followed only
                // by a retry action.
                if (third != null) {
                    icon = Icon.ALERT;
                    heading = activity.getString(R.string.st_error);
                    body = activity.errorMessage((Exception) third);
                    headingColor = 0xFFFF8F7A;
                    bodyColor = 0x1FFF8F7A;
                    hideIcon = false;
                } else {
                    result = (SubmitResult) second;
                    // A cancelled submission shows nothing and just returns to the seal screen.
                    if (result.cancelled) {
                        activity.popTo(owner.sealAction);
                        return;
                    }
                    Handler handler = activity.mainHandler;
                    // Removing before re-posting keeps a single refresh chain, now rescheduled 600
                    // ms out so the new items are polled soon.
                    handler.removeCallbacks(activity.refreshTask);
                    handler.postDelayed(activity.refreshTask, 600L);
                    java.util.ArrayList<String> hashes = result.skippedHashes;
                    // Exactly one hash and no rejections skips the summary and opens that proof
                    // directly. For example, resealing one already-known file with duplicates 1
                    // also shows the already-sealed toast.
                    if (hashes.size() == 1 && result.rejected == 0) {
                        activity.popTo(owner.sealAction);
                        activity.showProofDetail(hashes.get(0), false);
                        if (result.duplicates > 0) activity.toast(activity.getString(R.string.seal_already));
                        return;
                    }
                    // Only a complete failure counts as an error. For example, submitted 0, queued
                    // 0 and rejected 2 shows the API error text. Submitted 3 with rejected 1 still
                    // shows the done card, whose count comes from skippedHashes, not from
                    // submitted.
                    boolean hasErrors = result.rejected > 0 && result.submitted == 0 && result.failed == 0;
                    icon = hasErrors ? Icon.ALERT : Icon.CHECK;
                    heading = activity.getString(hasErrors ? R.string.st_error : R.string.seal_done_t);
                    if (hasErrors) body = activity.apiErrorMessage(result.errorCode, result.errorMessage);
                    else body = activity.getString(R.string.seal_done_b, String.valueOf(hashes.size()));
                    headingColor = hasErrors ? 0xFFFF8F7A : 0xFF3DD68C;
                    bodyColor = hasErrors ? 0x1FFF8F7A : 0x1F3DD68C;
                    hideIcon = false;
                }
                owner.contentLayout.addView(activity.buildStatusCard(icon, heading, body, headingColor, bodyColor, hideIcon));
                // result is null only in the exception branch.
                if (result == null) {
                    // Failed before any result: offer a retry.
                    ViewUtils.addFullWidth(owner.ui, 14.0f, owner.ui.dp(54.0f), owner.contentLayout,
                            owner.ui.actionRow(activity.getString(R.string.act_retry), Icon.REFRESH, 0,
                                    new SealClickListener(owner, 1)));
                    return;
                }
                ViewFactory factory = owner.ui;
                android.widget.LinearLayout summary = factory.card();
                // The sent count is always listed; queued, duplicate, rejected and unreadable rows
                // appear only when non-zero.
                summary.addView(activity.statusRowLabel(activity.getString(R.string.seal_sum_sent), String.valueOf(result.submitted), 0xFFF5F6F8));
                if (result.failed > 0)
                    summary.addView(activity.statusRowLabel(activity.getString(R.string.seal_sum_queued), String.valueOf(result.failed), 0xFFF6B94A));
                if (result.duplicates > 0)
                    summary.addView(activity.statusRowLabel(activity.getString(R.string.seal_sum_dup), String.valueOf(result.duplicates), 0xFFF5F6F8));
                if (result.rejected > 0)
                    summary.addView(activity.statusRowLabel(activity.getString(R.string.seal_sum_rejected), String.valueOf(result.rejected), 0xFFFF8F7A));
                if (result.unreadable > 0)
                    summary.addView(activity.statusRowLabel(activity.getString(R.string.seal_sum_unreadable), String.valueOf(result.unreadable), 0xFFFF8F7A));
                // The API error text is added only when something was rejected and an error code
                // is present.
                if (result.rejected > 0 && result.errorCode != null)
                    summary.addView(factory.secondaryText(activity.apiErrorMessage(result.errorCode, result.errorMessage)));
                ViewUtils.addFullWidth(factory, 12.0f, -2, owner.contentLayout, summary);
                ViewUtils.addFullWidth(owner.ui, 16.0f, owner.ui.dp(54.0f), owner.contentLayout,
                        owner.ui.actionRow(activity.getString(R.string.seal_show_proofs), Icon.PROOFS, 0,
                                new SealClickListener(owner, 2)));
                ViewUtils.addFullWidth(owner.ui, 6.0f, owner.ui.dp(48.0f), owner.contentLayout,
                        owner.ui.actionRow(activity.getString(R.string.done), null, 2,
                                new SealClickListener(owner, 3)));
                return;
            }
            // Fills the controller's batch from a folder listing. The entries in third are
            // appended, second becomes fileName, and the controller's Uri string is stored in
            // mimeType. An empty listing shows an empty-folder error card instead of the normal
            // content.
            default: {
                SealController owner = (SealController) first;
                RecordingInfo batch = owner.batch;
                ArrayList selected = (ArrayList) third;
                batch.entries.addAll(selected);
                batch.fileName = (String) second;
                batch.uri = owner.uri.toString();
                if (selected.isEmpty()) {
                    owner.contentLayout.removeAllViews();
                    owner.contentLayout.addView(owner.activity.buildStatusCard(Icon.ALERT,
                            owner.activity.getString(R.string.err_empty_folder), null, 0xFFFF8F7A, 0x1FFF8F7A, false));
                } else owner.buildContent();
            }
        }
    }
}
