/*
 * Click handler shared by the buttons of a ProofDetailPanel, where the action code fixed at
 * construction picks what a tap does. Each branch reads its state from the panel and reaches the
 * app through the panel's MainActivity. From there it runs background tasks, saves bundles,
 * switches tabs, launches pickers and share or view intents, and shows dialogs. Branches depend on
 * hasRecord, the record's kind, uri and mime, the proof bundle and the version history. Codes 8
 * and 11 behave the same, and any code above 14 falls to the default branch, which re-seals the
 * record's file.
 */
package app.proof;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.AbstractCollection;

public final class DetailClickListener implements View.OnClickListener {

    public final int action;
    public final ProofDetailPanel item;

    public DetailClickListener(ProofDetailPanel item, int action) {
        this.action = action;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                MainActivity activity = item.activity;
                String url = activity.proofUrl(item.proofKey);
                // A stored record takes its title from proofTitle; otherwise the label comes from
                // the record's kind and icon. The work itself runs on IO_EXECUTOR, off the click
                // thread, as BackgroundTask mode 1.
                String title = item.hasRecord
                	? activity.proofTitle(item.record)
                	: activity.kindLabel(item.record.kind, item.record.getIconType());
                MainActivity.IO_EXECUTOR.execute(new BackgroundTask(item, title, url, 1));
                return;
            }
            case 1: {
                String proofKey = item.proofKey;
                MainActivity activity = item.activity;
                // Without a local record, the in-memory bundle is saved under its key before the
                // summary is built from the store.
                if (!item.hasRecord) {
                    JsonObject bundle = item.proofBundle;
                    if (bundle != null) {
                        activity.store.saveBundle(bundle, proofKey);
                    }
                }
                ProofDocument summary = ProofDetailPanel.buildSummary(activity, proofKey);
                activity.importedProof = summary;
                // The same bundle is also attached to the summary directly, with size -1 when
                // there is no bundle.
                if (!item.hasRecord) {
                    JsonObject data = item.proofBundle;
                    summary.proof = data;
                    summary.size = data != null ? data.getLong("size", -1L) : -1L;
                }
                // Screens are cleared and tab 2 is shown before the picker opens, so the picker
                // launches with the imported proof already in place.
                activity.popAllScreens();
                activity.showTab(2);
                ProofVerifier verifier = activity.verifyController;
                if (verifier != null) {
                    verifier.showProofContext();
                }
                // Kind 5 asks for a whole folder through the tree picker with request code 12.
                // Every other kind picks a single document with code 11.
                if (item.record.kind == 5) {
                    activity.startPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 12);
                } else {
                    activity.pickDocument(11, false);
                }
                return;
            }
            case 2: {
                item.activity.openProofFile(item.record);
                return;
            }
            case 3: {
                MainActivity activity = item.activity;
                Intent intent = new Intent(Intent.ACTION_SEND);
                Uri uri = Uri.parse(item.record.uri);
                String mime = item.record.mime;
                if (mime == null) {
                    mime = "*/*";
                }
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, item.buildShareText());
                // The URI goes into ClipData as well as the extra, so that
                // FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read access to it.
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A failure to start the chooser is reported with a missing-file toast instead of
                // escaping the click.
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
                    return;
                } catch (Exception e) {
                    activity.toast(activity.getString(R.string.err_file_gone));
                    return;
                }
            }
            case 4: {
                // Removal needs confirmation. The message differs for synced records, the positive
                // button hands off to ProofDialogListener code 0, and Cancel only dismisses.
                new AlertDialog.Builder(item.activity).setTitle(R.string.act_remove)
                    .setMessage(item.record.isSynced() ? R.string.remove_msg_server : R.string.remove_msg_local)
                    .setPositiveButton(R.string.act_remove, new ProofDialogListener(item, 0))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
                return;
            }
            case 5:
                this.item.shareProof();
                return;
            case 6:
                this.item.exportCertificate();
                return;
            case 7: {
                MainActivity activity = item.activity;
                String url = activity.proofUrl(item.proofKey);
                ViewFactory ui = item.layouts;
                LinearLayout column = ui.verticalLayout();
                column.setGravity(Gravity.CENTER_HORIZONTAL);
                column.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(8));
                ImageView imageView = new ImageView(activity);
                int size = ui.dp(240);
                boolean[][] modules = QrCode.encode(url);
                // Four blank modules of quiet zone are added on each side. For example, a
                // 21-module code on a 580-pixel bitmap gives 29 cells of 20 pixels, so the code
                // starts at 80 and spans 420 pixels.
                int totalModules = modules.length + 8;
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The white fill also forms the white quiet zone around the drawn modules.
                canvas.drawColor(-1);
                // Dividing as float keeps fractional cell sizes instead of truncating them.
                float cell = size / (float) totalModules;
                ProofUtils.drawQrCode(canvas, url, 4.0f * cell, 4.0f * cell, cell * modules.length);
                imageView.setImageBitmap(bitmap);
                imageView.setBackground(ViewFactory.roundedBackground(-1, ui.dp(16)));
                imageView.setClipToOutline(true);
                column.addView(imageView, new LinearLayout.LayoutParams(ui.dp(240), ui.dp(240)));
                TextView label = ui.secondaryText(url);
                label.setGravity(Gravity.CENTER);
                label.setTextIsSelectable(true);
                label.setPadding(0, ui.dp(12), 0, 0);
                column.addView(label);
                // Share reuses ProofDialogListener code 1. Copy link goes through
                // ShareOptionListener code 1 with the same URL the label shows.
                new AlertDialog.Builder(activity).setTitle(R.string.scan_to_verify)
                    .setView(column)
                    .setPositiveButton(R.string.share, new ProofDialogListener(item, 1))
                    .setNeutralButton(R.string.copy_link, new ShareOptionListener(item, url, 1))
                    .setNegativeButton(R.string.close, null).show();
                return;
            }
            case 8:
                this.item.startSave();
                return;
            case 9: {
                String proofKey = item.proofKey;
                MainActivity activity = item.activity;
                activity.openExternalUrl(activity.proofUrl(proofKey));
                return;
            }
            case 10: {
                MainActivity activity = this.item.activity;
                Handler handler = activity.mainHandler;
                ToastTask task = activity.refreshTask;
                // A pending refreshTask is removed before it is posted again with a 600 ms delay,
                // so repeated taps within that window run it once. The toast still shows on each
                // tap.
                handler.removeCallbacks(task);
                handler.postDelayed(task, 600L);
                activity.toast(activity.getString(R.string.sending));
                return;
            }
            case 11:
                this.item.startSave();
                return;
            case 12: {
                MainActivity activity = item.activity;
                // The key is kept under "pPrev" before the document picker with request code 10
                // opens. apply() writes it without blocking the click.
                activity.store.prefs.edit().putString("pPrev", item.proofKey).apply();
                activity.pickDocument(10, false);
                return;
            }
            case 13: {
                // The file opens only when there is a local record with a URI; otherwise the tap
                // does nothing.
                if (item.hasRecord) {
                    SealRecord record = item.record;
                    if (record.uri != null) {
                        item.activity.openProofFile(record);
                    }
                }
                return;
            }
            case 14: {
                AbstractCollection versions = item.versions;
                MainActivity activity = item.activity;
                // The last entry of the version history comes first, and it is followed only when
                // its hash differs from the current key. Otherwise the first hash in the bundle's
                // "next" array is shown, and with neither nothing happens.
                if (versions != null && versions.size() > 0) {
                    JsonArray history = item.versions;
                    String hash = history.objectAt(history.size() - 1).getString("hash");
                    if (!hash.equals(item.proofKey)) {
                        activity.showProofDetail(hash, false);
                        return;
                    }
                }
                JsonObject data = item.proofBundle;
                JsonArray next = data == null ? null : data.getArray("next");
                if (next != null && !next.isEmpty()) {
                    activity.showProofDetail(next.stringAt(0), false);
                    return;
                }
                return;
            }
            default: {
                SealRecord record = item.record;
                // Re-seals the record's file, and a record without a URI is ignored. A
                // RecordingInfo is built with one file entry, the record's kind as mode and its
                // label or an empty title. The old key is then forgotten and the stack popped back
                // to pending before a new SealController creates its screen and starts sealing.
                if (record.uri != null) {
                    RecordingInfo info = new RecordingInfo();
                    Uri uri = Uri.parse(record.uri);
                    MainActivity activity = item.activity;
                    ExportTarget entry = ProofUtils.queryFileInfo(activity, uri);
                    info.entries.add(entry);
                    info.mode = record.kind;
                    info.title = record.label == null ? "" : record.label;
                    activity.store.removeItem(item.proofKey);
                    activity.popTo(item.screen);
                    SealController controller = new SealController(activity, info);
                    controller.createScreen();
                    controller.startSealing();
                }
                return;
            }
        }
    }
}
