/*
 * Drives sealing of shared files or a shared folder. prepare pushes the screen, lists a folder on
 * the IO executor when needed, and builds a summary with mode choice, title input and a version
 * and package block. A mode toggle or a version pick rebuilds only the views that depend on it,
 * reaching the version block through the content layout's tag. startSealing copies the chosen
 * options into the shared batch and swaps the summary for progress views. It then hands this
 * controller to a WorkerTask on the anchor executor, which can reach the batch and the
 * progress fields through it.
 */
package app.proof;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The sealing flow for shared files or a shared folder: a summary screen with
 * filing mode, display title, version chain and manifest publish, then a
 * progress screen while the batch is sealed in the background.
 */
public final class SealController
{
    public final MainActivity activity;
    public final ViewFactory ui;
    /** Files to seal; for a shared folder filled by the listing. */
    public final RecordingInfo batch;
    /** Shared folder; null when sealing a list of files. */
    public final Uri uri;
    /** With several files: true = sealed as one package with manifest, false = each as own record. */
    public boolean isPackage;
    /** Version chain: predecessor hash; empty = none. */
    public String version = "";
    /** Display title input. */
    public EditText labelInput;
    /** Publish the manifest with the package. */
    public boolean publishEnabled;
    /** Content area below the header. */
    public LinearLayout contentLayout;
    /** This flow's screen on the activity's backstack. */
    public ItemHolder sealAction;
    /** True while the progress phase is shown; cancelling then asks first. */
    public boolean sealing;
    /** Views of the progress screen, updated while sealing. */
    public TextView phaseText;
    /**
     * The progress widgets are created in startSealing before the sealing task is queued, so the background
     * run finds them set. They stay null while the summary is shown.
     */
    public ProgressBar progressBar;
    public TextView percentText;
    public TextView currentFileText;
    public TextView detailText;
    public final AtomicBoolean started = new AtomicBoolean();

    /** Sealing flow for a shared folder. */
    public SealController(MainActivity activity, Uri uri)
    {
        this.activity = activity;
        ui = activity.ui;
        batch = new RecordingInfo();
        this.uri = uri;
        // A folder always starts in package mode. The file-list constructor leaves isPackage at
        // its default of false.
        isPackage = true;
    }

    /** Sealing flow for a list of files; takes over a version already set on the batch. */
    public SealController(MainActivity activity, RecordingInfo batch)
    {
        this.activity = activity;
        ui = activity.ui;
        this.batch = batch;
        uri = null;
        // A prevHash preset on the batch becomes the initial predecessor hash, so the version
        // row shows it before the user picks anything.
        if(batch.prevHash != null)
        {
            version = batch.prevHash;
        }
    }

    /**
     * Leaves the seal screen. While sealing is in progress, a confirm dialog
     * is shown first.
     */
    public final void onCancel()
    {
        // sealing is set only by startSealing, so on the summary screen cancel leaves at once.
        // Both paths end in popTo(sealAction); a confirmed dialog also raises the cancel flag, so
        // a running seal stops.
        if(sealing)
        {
            new AlertDialog.Builder(activity)
                .setMessage(R.string.seal_cancel_q)
                .setPositiveButton(R.string.seal_cancel, new DialogClickListener(this, 1))
                .setNegativeButton(R.string.seal_continue, null)
                .show();
        }
        else
        {
            activity.popTo(sealAction);
        }
    }

    /**
     * Version and package block: the version picker (for a single file or in
     * package mode), then the manifest publish switch (in package mode with
     * several files or a folder).
     */
    public final void buildVersionAndPackage(LinearLayout container)
    {
        // Cleared first because this runs again after every version pick and mode change; without
        // it the blocks would pile up in the container.
        container.removeAllViews();
        // The version row appears for one file or in package mode. With several individual files
        // and isPackage false (say 3 files), the row is skipped and version is reset in the else
        // branch.
        if (batch.entries.size() == 1 || isPackage)
        {
            container.addView(activity.buildSectionHeader(activity.getString(R.string.seal_version), null, null));
            LinearLayout versionCard = ui.card();
            versionCard.setPadding(ui.dp(6), ui.dp(2), ui.dp(6), ui.dp(2));
            // Row label: the "none" text when empty, title and date when the hash is a stored
            // record, otherwise the shortened hash, for example a preset prevHash that is not
            // in the store.
            SealRecord chosen = version.isEmpty() ? null : activity.store.findById(version);
            String value = version.isEmpty() ? activity.getString(R.string.seal_version_none)
                    : chosen != null ? activity.proofTitle(chosen) + "  ·  " + activity.formatDateTime(chosen.capturedAt)
                    : ProofUtils.shortenHash(version);
            versionCard.addView(activity.buildRow(Icon.LAYERS, activity.getString(R.string.seal_version_of),
                    value, v ->
                    {
                        // Version picker: sets prev to a stored record.
                        ArrayList<SealRecord> records = new ArrayList<>(activity.store.copyItems());
                        // An empty store gives a toast and no dialog, so version stays as it was.
                        if(records.isEmpty())
                        {
                            Toast.makeText(activity, R.string.seal_version_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The dialog's index 'which' points into this same list, so items and
                        // records must stay in the same order.
                        String[] items = new String[records.size()];
                        for(int i = 0; i < records.size(); i++)
                        {
                            SealRecord r = records.get(i);
                            items[i] = activity.proofTitle(r) + "\n" + activity.formatDateTime(r.capturedAt);
                        }
                        new AlertDialog.Builder(activity)
                            .setTitle(R.string.seal_version_pick)
                            .setItems(items, (d, which) ->
                            {
                                // The hash is stored and the block rebuilt, which redraws the row
                                // with the new record's title and date.
                                version = records.get(which).hash;
                                buildVersionAndPackage(container);
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    }));
            container.addView(versionCard);
            TextView note = ui.secondaryText(activity.getString(R.string.seal_version_note));
            note.setPadding(ui.dp(4), ui.dp(6), ui.dp(4), 0);
            container.addView(note);
        }
        else
        {
            version = ""; // single file or package only
        }
        // && binds tighter than ||, so this reads !isPackage || (size <= 1 && uri == null). A
        // folder therefore shows the publish block even when its listing holds a single file.
        if (!isPackage || batch.entries.size() <= 1 && uri == null)
        {
            return; // no package block to show
        }
        container.addView(activity.buildSectionHeader(activity.getString(R.string.seal_package), null, null));
        LinearLayout packageCard = ui.card();
        LinearLayout packageRow = ui.horizontalLayout();
        LinearLayout toggleTexts = ui.verticalLayout();
        toggleTexts.addView(ui.createText(activity.getString(R.string.seal_publish), 15, 0xFFF5F6F8,
                ViewFactory.boldTypeface));
        TextView toggleHint = ui.secondaryText(activity.getString(R.string.seal_publish_b));
        toggleHint.setPadding(0, ui.dp(2), ui.dp(8), 0);
        toggleTexts.addView(toggleHint);
        packageRow.addView(toggleTexts, ViewFactory.weightedParams());
        Switch publishSwitch = new Switch(activity);
        // The switch is seeded from publishEnabled so a rebuild keeps the user's choice; the
        // listener below writes every change back.
        publishSwitch.setChecked(publishEnabled);
        publishSwitch.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0xFFFF473E, 0xFFBBBFC9}));
        publishSwitch.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0x80FF473E, 0xFF252A35}));
        publishSwitch.setOnCheckedChangeListener((b, s) -> publishEnabled = s);
        publishSwitch.setContentDescription(activity.getString(R.string.seal_publish));
        packageRow.addView(publishSwitch);
        packageCard.addView(packageRow);
        container.addView(packageCard);
    }

    /** One of the two filing-mode segments; the selected one is tinted in accent. */
    public final LinearLayout buildModeOption(boolean packageMode, int title, int sub, Icon icon, LinearLayout stack)
    {
        // sel is true for the segment that matches the current mode; background, stroke and icon
        // tint all switch on it.
        boolean sel = isPackage == packageMode;
        LinearLayout seg = ui.horizontalLayout();
        seg.setGravity(Gravity.TOP);
        seg.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        seg.setBackground(ui.rippleWrap(ui.strokedBackground(
            sel ? 0x26FF473E : 0xFF14171F,
            sel ? 0xFFFF473E : 0x2BFFFFFF, 16), 16));
        seg.addView(ui.fileIcon(icon, sel ? 0xFFFF473E : 0xFFBBBFC9, 24));
        LinearLayout segText = ui.verticalLayout();
        segText.setPadding(ui.dp(12), 0, 0, 0);
        segText.addView(
            ui.createText(activity.getString(title), 15, 0xFFF5F6F8, ViewFactory.boldTypeface));
        TextView segSub = ui.secondaryText(activity.getString(sub));
        segSub.setPadding(0, ui.dp(2), 0, 0);
        segText.addView(segSub);
        seg.addView(segText, ViewFactory.weightedParams());
        // A click rebuilds both segments and the version and package block, since both depend on
        // isPackage. The block is found through contentLayout's tag, which buildContent sets
        // before any segment can be clicked.
        seg.setOnClickListener(v ->
        {
            isPackage = packageMode;
            buildModeChoices(stack);
            buildVersionAndPackage((LinearLayout) contentLayout.getTag());
        });
        return seg;
    }

    /** Pushes the seal screen with its header onto the activity's backstack. */
    public final void createScreen()
    {
        // buildScreenHeader hands back the content area through this one-element array, which is
        // read right after the call.
        LinearLayout[] contentRef = new LinearLayout[1];
        LinearLayout page = activity.buildScreen(activity.getString(R.string.seal_title),
            contentRef, v -> onCancel());
        contentLayout = contentRef[0];
        sealAction = activity.pushScreen(page, null);
        // Popping the screen raises the cancel flag unless sealing is under way.
        sealAction.onTap = new WorkerTask(this, 0);
    }

    /** Shows the seal screen; a shared folder is listed in the background first. */
    public final void prepare()
    {
        // createScreen must run first; everything below adds views to contentLayout.
        createScreen();
        if(uri == null)
        {
            // Several files: default package name and unique names per file.
            if (batch.entries.size() > 1)
            {
                // The default package name is formatted with the file count, e.g. 3 files pass
                // "3".
                batch.fileName = activity.getString(R.string.seal_pkg_default_name,
                    String.valueOf(batch.entries.size()));
                HashSet<String> taken = new HashSet<>();
                for (ExportTarget batchEntry : batch.entries)
                {
                    String base = batchEntry.name;
                    String name = base;
                    int n = 2;
                    // HashSet.add returns false for a name already taken, and the loop then tries
                    // numbered suffixes starting at 2 for each entry. Two "photo.jpg" entries give
                    // "photo.jpg" and "photo (2).jpg"; a third passes over "(2)" and gets "photo
                    // (3).jpg". "notes" becomes "notes (2)". The substring cuts one extra
                    // character, so the extension is taken without its dot.
                    while (!taken.add(name))
                    {
                        String ext = MimeTypes.extensionOf(base);
                        name = (ext.isEmpty() ? base : base.substring(0, base.length() - ext.length() - 1))
                            + " (" + n++ + ")" + (ext.isEmpty() ? "" : "." + ext);
                    }
                    // Only displayName gets the unique form; name keeps the original.
                    batchEntry.path = name;
                }
            }
            buildContent();
            return;
        }
        // This listing placeholder stays until buildContent clears the content area.
        contentLayout.addView(activity.buildStatusCard(null, activity.getString(R.string.seal_listing),
            null, 0xFFBBBFC9, 0xFF1C2029, true));
        // WorkerTask mode 1 lists the folder off the UI thread and posts the listing back, which
        // fills batch and runs buildContent.
        MainActivity.IO_EXECUTOR.execute(new WorkerTask(this, 1));
    }

    /**
     * (Re)builds the content area: file header (name, size, type), mode
     * choice, display title box, version and package block, note and CTA.
     */
    public final void buildContent()
    {
        // This clears the listing placeholder or an earlier build, so the method can run more than
        // once.
        contentLayout.removeAllViews();
        RecordingInfo s = batch;
        int count = s.entries.size();
        long totalBytes = 0;
        for (ExportTarget e : s.entries)
        {
            // Unknown sizes (negative) count as zero. If every size is unknown, totalBytes stays 0
            // and the size is left out of the detail line.
            totalBytes += Math.max(0, e.length);
        }
        LinearLayout card = ui.card();
        LinearLayout cardRow = ui.horizontalLayout();
        // kind is 10 for a folder, 11 for several files, otherwise the category of the single
        // file's MIME type and name. It picks the icon, the badge color and, for one file, the
        // category label.
        int kind = uri != null ? 10
            : count == 1 ? MimeTypes.categoryOf(s.entries.get(0).mimeType, s.entries.get(0).name) : 11;
        cardRow.addView(ui.fileIconBadge(uri != null ? Icon.FOLDER : count == 1 ? ViewFactory.kindOf(kind)
            : Icon.FILES, ViewFactory.kindColor(kind), ViewFactory.kindColor(kind) & 0x00FFFFFF | (0x24 << 24),
            Gravity.TOP));
        LinearLayout fileTexts = ui.verticalLayout();
        fileTexts.setPadding(ui.dp(12), 0, 0, 0);
        TextView card_name = ui.createText(
            uri != null ? s.fileName
            : count == 1 ? s.entries.get(0).name
                : activity.getResources().getQuantityString(R.plurals.n_files, count, count),
                16, 0xFFF5F6F8, ViewFactory.boldTypeface);
        card_name.setMaxLines(2);
        card_name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        fileTexts.addView(card_name);
        // A folder or several files give "count · size"; one file gives "size · category". Empty
        // parts drop out, so a single file of unknown size shows only its separator and category.
        String detailLine = (count > 1 || uri != null ? activity.getResources().getQuantityString(R.plurals.n_files, count, count) + "  ·  " : "")
            + (totalBytes > 0 ? ProofUtils.formatFileSize(totalBytes, activity.currentLocale()) : "")
            + (count == 1 ? "  ·  " + activity.categoryLabel(kind) : "");
        fileTexts.addView(ui.secondaryText(detailLine));
        cardRow.addView(fileTexts, ViewFactory.weightedParams());
        card.addView(cardRow);
        contentLayout.addView(card);
        // The mode choice appears only with several files; a folder with one listed entry shows
        // none but stays in package mode.
        if(count > 1)
        {
            // Choice: data package (files + manifest) vs. individual files as own records.
            contentLayout.addView(
                activity.buildSectionHeader(activity.getString(R.string.seal_mode), null, null));
            LinearLayout modeStack = ui.verticalLayout();
            contentLayout.addView(modeStack);
            buildModeChoices(modeStack);
        }
        contentLayout.addView(
            activity.buildSectionHeader(activity.getString(R.string.seal_label), null, null));
        labelInput = activity.createInput(s.title, activity.getString(R.string.seal_label_hint), InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The length filter caps the display title at 120 characters as the user types.
        labelInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        contentLayout.addView(labelInput, ViewFactory.fullWidthParams(-2, 0));
        TextView labelNote = ui.secondaryText(activity.getString(R.string.seal_label_note));
        labelNote.setPadding(ui.dp(4), ui.dp(6), ui.dp(4), 0);
        contentLayout.addView(labelNote);
        LinearLayout versionBlock = ui.verticalLayout();
        contentLayout.addView(versionBlock);
        buildVersionAndPackage(versionBlock);
        contentLayout.setTag(versionBlock); // kept for refreshing the version/package block

        TextView privacy = ui.secondaryText(activity.getString(R.string.seal_privacy));
        privacy.setPadding(ui.dp(4), ui.dp(18), ui.dp(4), 0);
        contentLayout.addView(privacy);
        LinearLayout sealButton = ui.actionRow(activity.getString(R.string.seal_now), Icon.SEAL, 0, new SealClickListener(this, 5));
        ViewUtils.addFullWidth(ui, 18, ui.dp(56), contentLayout, sealButton);
    }

    /**
     * Two segments: data package (files and manifest as one record) or each
     * file as its own record.
     */
    public final void buildModeChoices(LinearLayout stack)
    {
        // Both segments are rebuilt so the selected tint moves to the new mode; each receives this
        // stack so its click can repeat the rebuild.
        stack.removeAllViews();
        stack.addView(buildModeOption(true, R.string.seal_mode_pkg,
            R.string.seal_mode_pkg_b, Icon.FOLDER, stack));
        LinearLayout indivSegment = buildModeOption(false, R.string.seal_mode_each,
            R.string.seal_mode_each_b, Icon.FILES, stack);
        ViewUtils.addFullWidth(ui, 8, -2, stack, indivSegment);
    }

    /**
     * Applies the chosen options to the batch, shows the progress screen and
     * starts sealing in the background.
     */
    public final void startSealing()
    {
        RecordingInfo s = batch;
        // A package needs package mode plus several files or a folder. One file with isPackage
        // true still seals as a plain record.
        boolean packageSeal = this.isPackage && (s.entries.size() > 1 || uri != null);
        // isPackage and publishManifest carry the package flag and the manifest publish choice in the
        // batch; publish is dropped outside a package.
        s.isPackage = packageSeal;
        s.publishManifest = publishEnabled && packageSeal;
        // version is kept for one file or a package and cleared for individual files, matching
        // when the picker is shown.
        s.prevHash = s.entries.size() == 1 || s.isPackage ? version : "";
        // A folder's name from the listing is kept; only a missing name gets the default.
        if (s.isPackage && s.fileName == null)
            s.fileName = activity.getString(R.string.seal_pkg_default_name, String.valueOf(s.entries.size()));
        // Keep read access to the picked files beyond an app restart.
        if (uri == null && s.mode == 2 && s.entries.size() <= 64)
        {
            for (ExportTarget e : s.entries)
            {
                try
                {
                    activity.getContentResolver().takePersistableUriPermission(e.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                catch (Exception ignored)
                {
                }
            }
        }
        // From here on, onCancel asks for confirmation before leaving.
        sealing = true;
        contentLayout.removeAllViews();

        LinearLayout card = ui.card();
        card.setPadding(ui.dp(18), ui.dp(20), ui.dp(18), ui.dp(20));
        LinearLayout topRow = ui.horizontalLayout();
        ProgressBar spinner = ui.spinner(0xFFFF473E);
        topRow.addView(spinner, new LinearLayout.LayoutParams(ui.dp(30), ui.dp(30)));
        phaseText = ui.createText(activity.getString(R.string.seal_phase_hash),
            17, 0xFFF5F6F8, ViewFactory.boldTypeface);
        phaseText.setPadding(ui.dp(12), 0, 0, 0);
        topRow.addView(phaseText, ViewFactory.weightedParams());
        card.addView(topRow);

        currentFileText = ui.secondaryText("");
        currentFileText.setSingleLine(true);
        currentFileText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        currentFileText.setPadding(0, ui.dp(12), 0, 0);
        card.addView(currentFileText);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000); // tenths of a percent
        // The bar starts indeterminate and the texts start empty; this method sets no progress
        // values.
        progressBar.setIndeterminate(true);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFFFF473E));
        card.addView(progressBar, ViewFactory.fullWidthParams(ui.dp(10), ui.dp(10)));

        LinearLayout ratioRow = ui.horizontalLayout();
        percentText = ui.createText("", 22, 0xFFF5F6F8, ViewFactory.boldTypeface);
        ratioRow.addView(percentText, ViewFactory.weightedParams());
        detailText = ui.secondaryText("");
        detailText.setGravity(Gravity.END);
        ratioRow.addView(detailText);
        card.addView(ratioRow, ViewFactory.fullWidthParams(-2, ui.dp(8)));

        contentLayout.addView(card);
        TextView note = ui.secondaryText(activity.getString(R.string.seal_progress_note));
        note.setPadding(ui.dp(4), ui.dp(12), ui.dp(4), 0);
        contentLayout.addView(note);

        // Cancel stays possible during processing.
        LinearLayout cancelButton =
            ui.actionRow(activity.getString(R.string.seal_cancel), Icon.CLOSE, 2, v -> onCancel());
        ViewUtils.addFullWidth(ui, 16, ui.dp(48), contentLayout, cancelButton);

        // Sealing runs in the background and reports into the progress views.
        MainActivity.ANCHOR_EXECUTOR.execute(new WorkerTask(this, 2));
    }
}
