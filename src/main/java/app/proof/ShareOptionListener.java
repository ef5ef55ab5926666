/*
 * Handles a click in one of several dialogs, picking the branch by the kind fixed at construction.
 * Target and payload are cast to the types that kind expects, so a wrong pairing fails with a
 * ClassCastException. Kind 0 acts on an exported file for a ProofDetailPanel. Kind 1 copies a
 * string to the clipboard. Any other kind saves a server address typed into an EditText and shows
 * tab 3.
 */
package app.proof;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import ch.galmerio.hcproof.MainActivity;

import java.io.File;

public final class ShareOptionListener implements DialogInterface.OnClickListener {

    public final Object target;
    public final Object payload;
    public final int kind;

    public ShareOptionListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> {
                ProofDetailPanel panel = (ProofDetailPanel) target;
                MainActivity activity = panel.activity;
                File png = (File) payload;
                // The which indexes follow the label order built in FileActionRunnable: 0 open, 1
                // share, 2 save to Downloads, anything else save as.
                if (which == 0) {
                    // Only the file name goes into the content URI path, not its directory.
                    Uri shareUri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_CONTENT)
                            .authority("ch.galmerio.hcproof.share")
                            .appendPath(png.getName())
                            .build();
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    view.setDataAndType(shareUri, "application/pdf");
                    view.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivity(view);
                    } catch (Exception e) {
                        activity.shareFile(png, "application/pdf", (String) null);
                    }
                } else if (which == 1) {
                    activity.shareFile(png, "application/pdf", panel.buildShareText());
                } else if (which == 2) {
                    // Saving runs on the IO executor, and FileActionRunnable kind 0 posts the
                    // result toast back through the main handler.
                    MainActivity.IO_EXECUTOR.execute(new FileActionRunnable(panel, png, 0));
                } else {
                    activity.pendingExportFile = png;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_TITLE, png.getName());
                    activity.startPicker(intent, 13);
                }
            }
            case 1 -> ((ProofDetailPanel) target).activity.copyToClipboard("HC Proof", (String) payload);
            default -> {
                MainActivity mainActivity = (MainActivity) target;
                ProofStore proofStore = mainActivity.store;
                String text = ((EditText) payload).getText().toString();
                String trimmed = text.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("http")) {
                    trimmed = "https://" + trimmed;
                }
                proofStore.prefs.edit().putString("server", trimmed.isEmpty() ? "https://app.example" : trimmed).apply();
                // Clear cached stats
                mainActivity.store.prefs.edit().putString("stats", null).apply();
                mainActivity.showTab(3);
            }
        }
    }
}
