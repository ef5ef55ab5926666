/*
 * Builds and keeps current the detail screen for one proof, keyed by its hash, using the locally
 * stored record when there is one and a placeholder record otherwise. The constructor decides once
 * whether a local record exists. renderDetails then clears and refills every container (status,
 * timeline, actions, detail fields, local checks, versions, package contents) from the current
 * record and bundle. It must run only after the containers are assigned, since it returns early
 * while statusContainer is null. Export, save and share work from the same shared fields, and
 * certificate export and the remote refresh are handed to the activity's IO executor as task
 * objects that receive this panel.
 */
package app.proof;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The single-proof detail view: status, timeline, actions, details, checks,
 * version history and package contents.
 */
public final class ProofDetailPanel {

    /**
     * Owning activity; it supplies the store, strings, resources, card and field builders, and the
     * locale used for every date and number format.
     */
    public final MainActivity activity;
    /**
     * The activity's view factory, captured once at construction.
     */
    public final ViewFactory layouts;
    /**
     * Hash that keys every store lookup; it is also shown as the fingerprint and compared against
     * version entries and the manifest digest.
     */
    public final String proofKey;
    /**
     * Fixed at construction. Later renders refresh record and bundle from the store only when this
     * is true, so a proof that reaches the store after the panel was built is still treated as
     * having no record here.
     */
    public final boolean hasRecord;
    /**
     * Replaced by the store's copy at each render when hasRecord holds; otherwise it stays the
     * placeholder built in the constructor unless assigned from outside.
     */
    public SealRecord record;
    /**
     * May be null for a proof without a local record; export, the local checks, the platform field
     * and auto-export all wait on it.
     */
    public JsonObject proofBundle;

    /**
     * Assigned outside this code. renderDetails tests only statusContainer for null before using
     * all of them except versionsContainer, so they have to be assigned together.
     */
    public LinearLayout detailContainer, statusContainer, timelineContainer,
            checksContainer, packageContainer, actionContainer, versionsContainer;
    /**
     * Version entries with the oldest at index 0, since renderVersions labels index i as v(i+1);
     * its size is also passed to the certificate export.
     */
    public JsonArray versions;
    public ItemHolder screen;
    /**
     * Status seen at the previous render; it is null before the first render, so the first card
     * never animates.
     */
    public String previousStatus;
    public boolean loaded;
    /** Export the certificate once the bundle has arrived. */
    public boolean autoExport;
    /** Set once the proof is known not to exist. */
    public boolean timedOut;
    public ImageView icon;

    // -------------------- the panel itself --------------------

    public ProofDetailPanel(MainActivity activity, String proofKey) {
        this.activity = activity;
        this.layouts = activity.ui;
        this.proofKey = proofKey;
        // The single lookup that decides hasRecord for the life of the panel.
        SealRecord local = activity.store.findById(proofKey);
        this.hasRecord = local != null;
        if (local != null) {
            this.record = local;
            // The bundle is the "bundle" member of the stored proof data; renderDetails re-reads
            // it from the store on every render.
            this.proofBundle = activity.store.loadProofFile(proofKey).getObject("bundle");
        } else {
            // Placeholder until the proof is fetched.
            SealRecord v = new SealRecord();
            // The placeholder has only the hash and a "sealed" status, and its other fields keep
            // SealRecord's defaults. While there is no bundle its status is never drawn, because
            // renderDetails shows the loading or empty card first.
            v.hash = proofKey;
            v.status = "sealed";
            this.record = v;
        }
    }

    /** The .hcproof export: record + bundle + manifest + chunk list. */
    public static ProofDocument buildSummary(MainActivity a, String hash) {
        // Local record fields take precedence over bundle fields, and the bundle's size, MIME type
        // and chunk root are read only when no record exists. With no record and no "size" in the
        // bundle, size becomes -1, which later blocks the single-chunk fallback.
        SealRecord rec = a.store.findById(hash);
        JsonObject wrapper = a.store.loadProofFile(hash);
        JsonObject bundle = wrapper.getObject("bundle");
        ProofDocument s = new ProofDocument();
        s.hash = hash;
        s.verifyUrl = a.proofUrl(hash);
        s.proof = bundle;
        if (rec != null) {
            s.fileName = rec.name;
            s.size = rec.size;
            s.mimeType = rec.mime;
            s.chunkRoot = rec.chunkRoot;
        } else if (bundle != null) {
            s.size = bundle.getLong("size", -1);
            s.mimeType = bundle.getStringOrNull("mime");
            s.chunkRoot = bundle.getStringOrNull("chunkRoot");
        }
        // Carry the chunk list in the document.
        JsonArray chunkList = wrapper.getArray("chunks");
        // A stored chunk list is copied entry by entry, and a non-String entry would throw
        // ClassCastException. Without one, a known size from 0 to 1048576 that is not from a kind
        // 5 record gives the one-element list [hash]. For example, a 200000-byte file yields
        // [hash], while a 2000000-byte file or size -1 leaves chunkHashes unset.
        if (chunkList != null && !chunkList.isEmpty()) {
            s.chunkHashes = new ArrayList<>();
            for (Object o : chunkList) s.chunkHashes.add((String) o);
        } else if (s.size >= 0 && s.size <= 1048576L
                && (rec == null || rec.kind != 5)) {
            // A file of at most 1 MiB is its own single chunk.
            s.chunkHashes = new ArrayList<>();
            s.chunkHashes.add(hash);
        }
        // The manifest stored next to the bundle is preferred, and the bundle's own manifest is
        // only a fallback.
        s.manifest = wrapper.getObject("manifest");
        if (s.manifest == null && bundle != null) s.manifest = bundle.getObject("manifest");
        // Runs after both sources were tried, so the chunk root is never null in the result and
        // falls back to the whole-file hash.
        if (s.chunkRoot == null) s.chunkRoot = hash;
        return s;
    }

    /** Build the certificate on the background executor. */
    public final void exportCertificate() {
        JsonObject bundle = proofBundle;
        // Without a bundle nothing is queued; the user only gets a "not yet" toast.
        if (bundle == null) {
            activity.toast(activity.getString(R.string.cert_not_yet));
            return;
        }
        activity.toast(activity.getString(R.string.cert_creating));
        // Version count, newer flag and label are read here on the calling thread, so the task
        // gets the values as of this call rather than reading panel fields later.
        JsonObject b = bundle;
        int versionCount = versions == null ? 0 : versions.size();
        boolean hasNewer = record.hasNewer;
        // Kind label plus, for a kind 5 record with a positive file count, a parenthesised plural
        // count from resources; fileCount is cast to int for the plural lookup.
        String label = activity.kindLabel(record.kind, record.getIconType())
                + (record.kind == 5 && record.fileCount > 0
                ? " (" + activity.getResources().getQuantityString(R.plurals.n_files,
                (int) record.fileCount, (int) record.fileCount) + ")" : "");
        MainActivity.IO_EXECUTOR.execute(new ExportTask(this, b, label, versionCount, hasNewer));
    }

    /** Queue the remote refresh, except for a local record that has not synced. */
    public final void fetchRemote() {
        // A stored record that has not synced is never refreshed remotely. A panel without a local
        // record always queues the fetch.
        if (hasRecord && !record.isSynced()) {
            return;
        }
        ApiClient api = activity.store.newApiClient();
        MainActivity.IO_EXECUTOR.execute(new UiUpdate(this, api, 4));
    }

    // -------------------- details --------------------

    /** Re-render the whole detail: status, timeline, actions, details, checks,
     *  versions and package. */
    public final void renderDetails() {
        // Returns until the containers exist, so an early call is a no-op rather than a
        // NullPointerException.
        if (statusContainer == null) return;   // shell not built yet
        MainActivity a = activity;
        String hash = proofKey;
        boolean hasRecord = this.hasRecord;
        if (hasRecord) {
            // Refresh the record and bundle from the store.
            SealRecord live = a.store.findById(hash);
            // A missing store entry or missing bundle leaves the previous record and bundle in
            // place instead of clearing them.
            if (live != null) {
                record = live;
            }
            JsonObject freshBundle = a.store.loadProofFile(hash).getObject("bundle");
            if (freshBundle != null) proofBundle = freshBundle;
        }

        // With neither a record nor a bundle, the placeholder record's fields would be
        // meaningless, so only the loading or empty card is drawn and every other container keeps
        // its contents.
        if (!hasRecord && proofBundle == null) {
            // Nothing to show yet: a loading card while the lookup runs, an
            // empty state once the proof is known not to exist.
            statusContainer.removeAllViews();
            // timedOut switches from the shimmering "verifying" card to the non-shimmering "none
            // found" card with the alert icon.
            if (timedOut) {
                statusContainer.addView(a.buildStatusCard(Icon.ALERT, a.getString(R.string.v_none_t), a.getString(R.string.v_none_link),
                        0xFFBBBFC9, 0xFF1C2029, false));
            } else {
                statusContainer.addView(a.buildStatusCard(null, a.getString(R.string.verifying), null,
                        0xFFBBBFC9, 0xFF1C2029, true));
            }
            return;
        }
        statusContainer.removeAllViews();
        // statusStyle maps the status string to the icon, title and subtitle resources and the
        // colours of the status card.
        Settings vis = MainActivity.statusStyle(record.status);
        String subtitle = a.getString(vis.subtitleRes);
        // Rejections show the message mapped from their error code.
        if ("rejected".equals(record.status)) {
            // For rejections the style's subtitle is replaced by apiErrorMessage, built from the
            // stored error code and message.
            subtitle = a.apiErrorMessage(record.error, record.errorMsg);
        }
        String title = a.getString(vis.titleRes);
        // Shimmer marks waiting on the remote side, so it is off for pending records that are
        // still local.
        boolean shimmer = record.isPending() && !record.isLocal();
        View status = a.buildStatusCard(vis.icon, title, subtitle, vis.color, vis.background, shimmer);
        statusContainer.addView(status);
        // Scale the card in when the status changes.
        if (previousStatus != null && !previousStatus.equals(record.status)) {
            status.setScaleX(0.96f);
            status.setScaleY(0.96f);
            status.animate().scaleX(1f).scaleY(1f).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        // Stored after the comparison above so the next render can detect a change.
        previousStatus = record.status;
        // The duplicate hint appears for any duplicate, but for foreign records only when they are
        // stored locally.
        if (record.duplicate || (hasRecord && record.foreign)) {
            TextView dupHint = layouts.secondaryText(a.getString(R.string.d_duplicate));
            dupHint.setPadding(layouts.dp(14), layouts.dp(10), layouts.dp(14), layouts.dp(10));
            dupHint.setBackground(ViewFactory.roundedBackground(0xFF1C2029, layouts.dp(14)));
            statusContainer.addView(dupHint, ViewFactory.fullWidthParams(-2, layouts.dp(8)));
        }

        // The newer-version card is tappable and dispatches action code 14, like every
        // DetailClickListener here, which receives the panel and a code for the action.
        if (record.hasNewer) {
            LinearLayout newer = a.buildStatusCard(Icon.LAYERS, a.getString(R.string.ver_newer_t),
                    a.getString(R.string.ver_newer_b), 0xFFF6B94A, 0x1FF6B94A, false);
            newer.setOnClickListener(new DetailClickListener(this, 14));
            ViewUtils.addFullWidth(layouts, 8, -2, statusContainer, newer);
        }

        timelineContainer.removeAllViews();
        // A rejected proof has no timeline.
        if (!"rejected".equals(record.status)) {
        LinearLayout tl = layouts.card();
        tl.setPadding(layouts.dp(16), layouts.dp(8), layouts.dp(16), layouts.dp(8));
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM, a.currentLocale());
        // The steps are cumulative: signed is always done, received is done once the record is not
        // local, and submitted also counts anchored. For status "submitted" on a non-local record
        // the rows are signed done, received done, sent done, and the block row active with a
        // spinner.
        boolean signed = true, received = !record.isLocal();
        boolean submitted = "submitted".equals(record.status) || "anchored".equals(record.status);
        boolean anchored = "anchored".equals(record.status);
        tl.addView(buildRow(a.getString(R.string.tl_signed), record.capturedAt > 0 ? df.format(new Date(record.capturedAt)) : null, signed, false));
        // Received is active exactly when it is not done, so a local record shows a spinner here.
        tl.addView(buildRow(a.getString(R.string.tl_received), record.receivedAt > 0 ? df.format(new Date(record.receivedAt)) : null, received, !received));
        // A "test" status replaces the sent and block rows with a single completed test row.
        if ("test".equals(record.status)) {
            tl.addView(buildRow(a.getString(R.string.st_test), a.getString(R.string.sd_test), true, false));
        } else {
            // Without a transaction hash the detail is null, so the row shows "waiting" only while
            // it is active. With one, it is the shortened hash plus the submit time when
            // submittedAt is positive.
            String sentDetail = record.txHash != null ? ProofUtils.shortenHash(record.txHash) + (record.submittedAt > 0 ? " · " + df.format(new Date(record.submittedAt)) : "") : null;
            tl.addView(buildRow(a.getString(R.string.tl_sent), sentDetail, submitted, received && !submitted));
            // The block row's title carries the block state: the waiting text until the proof is
            // anchored with a positive height, otherwise the height with locale grouping, for
            // example 1234567 as "1,234,567" in an English locale.
            String blockDetail = !anchored || record.blockHeight <= 0 ? a.getString(R.string.tl_block_wait)
                : a.getString(R.string.tl_block, String.format(a.currentLocale(), "%,d", record.blockHeight));
            String sealedDetail = anchored && record.anchoredAt > 0 ? df.format(new Date(record.anchoredAt))
                : null;
            // Seal latency, rounded to 0.1 s, when under an hour.
            if (anchored && record.anchoredAt > 0 && record.capturedAt > 0 && hasRecord && !record.foreign
                    && record.anchoredAt - record.capturedAt < 3_600_000L) {
                sealedDetail += "  ·  +" + a.getString(R.string.seconds,
                        String.format(a.currentLocale(), "%.1f",
                                (record.anchoredAt - record.capturedAt) / 1000.0));
            }
            // The block row is active only between submission and anchoring.
            tl.addView(buildRow(blockDetail, sealedDetail, anchored, submitted && !anchored));
        }
        timelineContainer.addView(tl);
        }

        actionContainer.removeAllViews();
        // A rejected proof only offers retry and remove.
        if ("rejected".equals(record.status)) {
            LinearLayout rejectActions = layouts.horizontalLayout();
            // Retry needs a stored record with a file URI and is withheld for the "bad_prev"
            // error. Remove is always offered, with a left margin only when retry is present.
            if (hasRecord && record.uri != null && !"bad_prev".equals(record.error)) {
                rejectActions.addView(layouts.actionRow(a.getString(R.string.act_retry), Icon.REFRESH, 0, new DetailClickListener(this, 15)), layouts.weightedParamsWithMargin(52, 0));
            }
            rejectActions.addView(layouts.actionRow(a.getString(R.string.act_remove), Icon.TRASH, 1, new DetailClickListener(this, 4)),
                    layouts.weightedParamsWithMargin(52, rejectActions.getChildCount() > 0 ? 10 : 0));
            actionContainer.addView(rejectActions);
        } else {
        LinearLayout actions;
        // A local record that has not synced gets no sharing actions.
        boolean canAct = record.isSynced() || !hasRecord;
        // A revoked proof loses the link, certificate, QR, save and web actions even when canAct
        // holds.
        if (canAct && !"revoked".equals(record.status)) {
            actions = layouts.actionRow(a.getString(R.string.act_share_link), Icon.SHARE, 0, new DetailClickListener(this, 5));
            actionContainer.addView(actions, ViewFactory.fullWidthParams(layouts.dp(54), 0));
            actions = layouts.horizontalLayout();
            actions.addView(layouts.actionRow(a.getString(R.string.act_certificate), Icon.CERT, 1, new DetailClickListener(this, 6)),
                    layouts.weightedParamsWithMargin(50, 0));
            actions.addView(layouts.actionRow(a.getString(R.string.act_qr), Icon.QR, 1, new DetailClickListener(this, 7)),
                    layouts.weightedParamsWithMargin(50, 10));
            actionContainer.addView(actions, ViewFactory.fullWidthParams(-2, layouts.dp(10)));
            actions = layouts.horizontalLayout();
            // Keep a copy of the .hcproof and/or the public proof page.
            actions.addView(layouts.actionRow(a.getString(R.string.act_save_proof), Icon.DOWNLOAD, 1, new DetailClickListener(this, 8)),
                    layouts.weightedParamsWithMargin(50, 0));
            actions.addView(layouts.actionRow(a.getString(R.string.act_open_web), Icon.GLOBE, 1, new DetailClickListener(this, 9)),
                    layouts.weightedParamsWithMargin(50, 10));
            ViewUtils.addFullWidth(layouts, 10, -2, actionContainer, actions);
        } else if (hasRecord && record.isLocal()) {
            // Not sent yet: send it now, or save the proof.
            actions = layouts.actionRow(a.getString(R.string.act_send_now), Icon.REFRESH, 0, new DetailClickListener(this, 10));
            actionContainer.addView(actions, ViewFactory.fullWidthParams(layouts.dp(52), 0));
            actions = layouts.actionRow(a.getString(R.string.act_save_proof), Icon.DOWNLOAD, 1, new DetailClickListener(this, 11));
            ViewUtils.addFullWidth(layouts, 10, layouts.dp(50), actionContainer, actions);
        }

        actions = layouts.horizontalLayout();
        int iconType = record.getIconType();
        // New version is offered only for own stored records that can act, and the transaction
        // link only when sanitizeHttpsUrl accepts txUrl. The row is added only if at least one of
        // them appears.
        if (hasRecord && canAct && !record.foreign) {
            actions.addView(layouts.actionRow(a.getString(R.string.act_new_version), Icon.LAYERS, 2, new DetailClickListener(this, 12)),
                    layouts.weightedParamsWithMargin(48, 0));
        }
        String txLink = MainActivity.sanitizeHttpsUrl(record.txUrl);
        if (txLink != null) {
            actions.addView(layouts.actionRow(a.getString(R.string.act_open_tx), Icon.EXTERNAL, 2, new UrlClickListener(this, txLink, 2)),
                    layouts.weightedParamsWithMargin(48, actions.getChildCount() > 0 ? 6 : 0));
        }
        if (actions.getChildCount() > 0) ViewUtils.addFullWidth(layouts, 6, -2, actionContainer, actions);

        actions = layouts.horizontalLayout();
        // The card action is limited to file types 1 to 4 and to kind 5 records.
        if (canAct && (iconType == 1 || iconType == 2
                || iconType == 4 || iconType == 3
                || record.kind == 5)) {
            actions.addView(layouts.actionRow(a.getString(R.string.act_card), Icon.CARD, 2, new DetailClickListener(this, 0)),
                    layouts.weightedParamsWithMargin(48, 0));
        }
        if (canAct) {
            // Kind 5 records get the folder-check label, other kinds the copy-check label; both
            // dispatch code 1.
            int verifyLabel = record.kind == 5 ? R.string.act_check_folder : R.string.act_check_copy;
            actions.addView(layouts.actionRow(a.getString(verifyLabel), Icon.SHIELD, 2, new DetailClickListener(this, 1)),
                    layouts.weightedParamsWithMargin(48, actions.getChildCount() > 0 ? 6 : 0));
        }
        if (actions.getChildCount() > 0) ViewUtils.addFullWidth(layouts, 2, -2, actionContainer, actions);

        // Opening or sharing the original file needs a stored record with a URI and is never
        // offered for kind 5. Sharing the file additionally needs canAct.
        if (hasRecord && record.uri != null && record.kind != 5) {
            actions = layouts.horizontalLayout();
            actions.addView(layouts.actionRow(a.getString(R.string.act_open_file), Icon.EXTERNAL, 2, new DetailClickListener(this, 2)),
                    layouts.weightedParamsWithMargin(48, 0));
            if (canAct) {
                actions.addView(layouts.actionRow(a.getString(R.string.act_share_file), Icon.SHARE, 2, new DetailClickListener(this, 3)),
                        layouts.weightedParamsWithMargin(48, 6));
            }
            ViewUtils.addFullWidth(layouts, 2, -2, actionContainer, actions);
        }
        }   // end of !rejected -> full action column

        detailContainer.removeAllViews();
        LinearLayout detailCard = layouts.card();
        detailCard.setPadding(layouts.dp(16), layouts.dp(6), layouts.dp(16), layouts.dp(6));
        // own received device shows local label, remote shows declared.
        boolean ownSend = hasRecord && !record.foreign;
        // Kinds 0, 1 and 4 add the "live" marker, and the "declared" suffix is appended for proofs
        // that are not own.
        detailCard.addView(activity.buildField(a.getString(R.string.d_kind),
                a.kindLabel(record.kind, record.getIconType())
                        + (record.kind == 0 || record.kind == 1 || record.kind == 4
                        ? "  ·  " + a.getString(R.string.d_live) : "")
                        + (ownSend ? "" : "  ·  " + a.getString(R.string.d_declared)), false, null));
        // The bundle's platform string passes through sanitizeText with limit 24 and is shown only
        // for proofs that are not own.
        String platform = proofBundle == null ? null : ProofUtils.sanitizeText(proofBundle.getStringOrNull("platform"), 24);
        if (platform != null && !ownSend) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_platform), platform + "  ·  " + a.getString(R.string.d_declared), false, null));
        }
        // The file name is shown only from a stored record, so a placeholder never shows one.
        if (hasRecord && record.name != null) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_name), record.name, false, null));
        }
        if (record.label != null && !record.label.isEmpty()) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_label), record.label, false, null));
        }
        // Kind 5 shows a file count plus total size. Other kinds show a formatted size plus the
        // exact byte count, for example 1536 as the formatted size with "(1,536 B)" in an English
        // locale. A negative size, meaning unknown, shows neither.
        if (record.kind == 5 && record.fileCount > 0) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_contents),
                    a.getResources().getQuantityString(R.plurals.n_files, (int) record.fileCount, (int) record.fileCount)
                            + (record.size >= 0 ? "  ·  " + ProofUtils.formatFileSize(record.size, a.currentLocale()) : ""), false, null));
        } else if (record.size >= 0) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_size), ProofUtils.formatFileSize(record.size, a.currentLocale())
                    + "  (" + String.format(a.currentLocale(), "%,d", record.size) + " B)", false, null));
        }
        if (record.durationMs > 0) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_duration), ProofUtils.formatDuration(record.durationMs), false, null));
        }
        if (record.mime != null) {
            detailCard.addView(activity.buildField("MIME", record.mime, false, null));
        }
        if (record.capturedAt > 0) {
            // Kinds 0, 1 and 4 label the timestamp as captured, and all other kinds as the seal
            // time.
            String capturedLabel = a.getString(record.kind == 0
                    || record.kind == 1
                    || record.kind == 4 ? R.string.d_captured : R.string.d_sealed_at);
            detailCard.addView(activity.buildField(capturedLabel,
                    DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, a.currentLocale()).format(new Date(record.capturedAt)), false, null));
        }
        detailCard.addView(activity.buildField(a.getString(R.string.d_fingerprint), proofKey, true, null));
        // The chunk root is listed only when it differs from the fingerprint; a single-chunk file
        // whose root equals the hash shows just one line.
        if (record.chunkRoot != null && !record.chunkRoot.equals(proofKey)) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_chunk_root), record.chunkRoot, true, null));
        }
        if (record.signerName != null) {
            // The checked domain is appended only for a verified signer, and a second line states
            // verified or self-declared.
            String signerValue = record.signerName
                    + (record.signerVerified && record.signerDomain != null ? "  ·  ✓ " + record.signerDomain : "")
                    + "\n" + a.getString(record.signerVerified ? R.string.signer_verified : R.string.signer_self);
            detailCard.addView(activity.buildField(a.getString(R.string.d_signer), signerValue, false, null));
        }
        if (record.deviceId != null) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_device),
                    record.deviceId + (hasRecord && !record.foreign ? "  (" + a.getString(R.string.d_this_device) + ")" : ""),
                    true, null));
        }
        // Key storage for own proofs, declared attestation for others.
        if (ownSend && record.hardwareBacked) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_key), a.getString(R.string.d_key_hw), false, null));
        } else if (!ownSend && proofBundle != null && proofBundle.getBoolean("attestationClaimed")) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_attestation), a.getString(R.string.d_attestation_claimed), false, null));
        }
        if (record.network != null) {
            // Only the exact value "casper" maps to the mainnet label, and every other non-null
            // network shows as testnet.
            detailCard.addView(activity.buildField(a.getString(R.string.d_network),
                    a.getString("casper".equals(record.network) ? R.string.net_mainnet : R.string.net_testnet), false, null));
        }
        if (record.batchId > 0) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_batch),
                    a.getString(R.string.d_batch_v, String.valueOf(record.batchId),
                            String.valueOf(record.leafCount)), false, null));
        }
        if (record.blockHeight > 0) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_block),
                    String.format(a.currentLocale(), "%,d", record.blockHeight), false, null));
        }
        String validTxUrl = MainActivity.sanitizeHttpsUrl(record.txUrl);
        // The transaction hash is listed only when it is 64 hex characters, and it is tappable
        // only when txUrl passes sanitizeHttpsUrl.
        if (Crypto.isHexOfLength(record.txHash, 64)) detailCard.addView(activity.buildField(a.getString(R.string.d_tx), record.txHash, true, validTxUrl == null ? null : new UrlClickListener(this, validTxUrl, 0)));
        if (proofBundle != null && Crypto.isHexOfLength(proofBundle.getStringOrNull("root"), 64)) {
            detailCard.addView(activity.buildField(a.getString(R.string.d_root), proofBundle.getStringOrNull("root"), true, null));
        }
        detailContainer.addView(detailCard);

        // Local checks of the bundle.
        checksContainer.removeAllViews();
        // Checks are computed from the bundle alone by ProofCheck.evaluate, so the section is
        // absent until a bundle exists.
        if (proofBundle != null) {
            final ProofCheck check = ProofCheck.evaluate(proofBundle);
            checksContainer.addView(activity.buildSectionHeader(a.getString(R.string.chk_title), null, null));
            LinearLayout crypto = layouts.card();
            crypto.setPadding(layouts.dp(16), layouts.dp(8), layouts.dp(16), layouts.dp(8));
            // API submissions replace the signature, message and device rows with one row naming
            // the bundle's "api" org, or "API" when that object is missing.
            if (check.apiSubmitted) {
                // Submitted through the API: one row naming the organization.
                crypto.addView(activity.buildCheckRow(Boolean.TRUE, a.getString(R.string.chk_api,
                        proofBundle.getObject("api") != null ? proofBundle.getObject("api").getStringOr("org", "API") : "API")));
            } else {
                // Nullable results: null means the check does not apply.
                Boolean signature = check.signatureOk;
                crypto.addView(activity.buildCheckRow(signature, a.getString(signature == null ? R.string.chk_sig_na : signature ? R.string.chk_sig_ok : R.string.chk_sig_bad)));
                Boolean message = check.messageOk;
                crypto.addView(activity.buildCheckRow(message, a.getString(message == null ? R.string.chk_msg_na : message ? R.string.chk_msg_ok : R.string.chk_msg_bad)));
                Boolean deviceMatch = check.keyMatchesDevice;
                // Unlike signature and message, which show a not-applicable row for null, a null
                // device match is left out entirely.
                if (deviceMatch != null) {
                    crypto.addView(activity.buildCheckRow(deviceMatch, a.getString(deviceMatch ? R.string.chk_dev_ok : R.string.chk_dev_bad)));
                }
            }
            Boolean leaf = check.leafOk;
            crypto.addView(activity.buildCheckRow(leaf, a.getString(leaf == null ? R.string.chk_leaf_na : leaf ? R.string.chk_leaf_ok : R.string.chk_leaf_bad)));
            Boolean rootMerkle = check.rootOk;
            crypto.addView(activity.buildCheckRow(rootMerkle, a.getString(rootMerkle == null ? R.string.chk_merkle_na : rootMerkle ? R.string.chk_merkle_ok : R.string.chk_merkle_bad)));
            Boolean manifestStatus = check.manifestOk;
            if (manifestStatus != null) {
                crypto.addView(activity.buildCheckRow(manifestStatus, a.getString(manifestStatus ? R.string.chk_manifest_ok : R.string.chk_manifest_bad)));
            }
            // The chain hint appears only when the Merkle root check passed and a transaction hash
            // exists, and it is drawn with a null status.
            Boolean rootAnchored = check.rootOk;
            if (rootAnchored != null && rootAnchored && record.txHash != null) {
                crypto.addView(activity.buildCheckRow(null, a.getString(R.string.chk_chain_hint)));
            }
            checksContainer.addView(crypto);
        }

        renderVersions();

        packageContainer.removeAllViews();
        if (record.kind == 5) {
            // For kind 5 the manifest kept with the stored data is preferred, with the bundle's
            // manifest as fallback; a proof without a local record only has the bundle's.
            JsonObject manifestJson = hasRecord ? a.store.loadProofFile(hash).getObject("manifest") : null;
            if (manifestJson == null && proofBundle != null) manifestJson = proofBundle.getObject("manifest");
            Manifest manifest = Manifest.parse(manifestJson);
            packageContainer.addView(activity.buildSectionHeader(a.getString(R.string.pkg_title), null, null));
            LinearLayout pkg = layouts.card();
            pkg.setPadding(layouts.dp(16), layouts.dp(8), layouts.dp(16), layouts.dp(8));
            // Without a manifest the contents are unknown, so only the private-package text is
            // shown.
            if (manifest == null) {
                pkg.addView(layouts.secondaryText(a.getString(R.string.pkg_private)));
                packageContainer.addView(pkg);
            } else {
                // The manifest is trusted as matching only when its digest equals this proof's
                // hash.
                boolean digestOk = manifest.digest.equals(hash);
                pkg.addView(activity.buildCheckRow(digestOk,
                        a.getString(digestOk ? R.string.chk_manifest_ok : R.string.chk_manifest_bad)));
                if (hasRecord) {
                    pkg.addView(layouts.secondaryText(a.getString(
                            record.publishManifest ? R.string.pkg_published : R.string.pkg_local_only)));
                }
                ArrayList<FileEntry> files = manifest.files;
                // At most 150 files are listed. For example, 200 files give 150 rows plus a "more"
                // line with 50.
                int shown = Math.min(files.size(), 150);
                for (int i = 0; i < shown; i++) {
                    FileEntry f = files.get(i);
                    LinearLayout row = layouts.horizontalLayout();
                    row.setPadding(0, layouts.dp(7), 0, layouts.dp(7));
                    String extension = MimeTypes.extensionOf(f.path);
                    // The extension is lowercased with Locale.ROOT before the MIME lookup, and a
                    // path without one looks up the empty string.
                    String mime = MimeTypes.byExtension.get(extension == null ? "" : extension.toLowerCase(Locale.ROOT));
                    int type = MimeTypes.categoryOf(mime, f.path);
                    row.addView(layouts.fileIcon(ViewFactory.kindOf(type), ViewFactory.kindColor(type), 18));
                    TextView fileName = layouts.createText(f.path, 13.5f, 0xFFBBBFC9, ViewFactory.regularTypeface);
                    fileName.setPadding(layouts.dp(10), 0, layouts.dp(8), 0);
                    fileName.setSingleLine(true);
                    // Ellipsizing at the start keeps the end of long paths, where the file name
                    // is, visible.
                    fileName.setEllipsize(TextUtils.TruncateAt.START);
                    row.addView(fileName, ViewFactory.weightedParams());
                    row.addView(layouts.createText(ProofUtils.formatFileSize(f.size, a.currentLocale()),
                            12.5f, 0xFF858A98, ViewFactory.regularTypeface));
                    pkg.addView(row);
                }
                if (files.size() > shown) {
                    pkg.addView(layouts.secondaryText(a.getString(R.string.pkg_more, String.valueOf(files.size() - shown))));
                }
                packageContainer.addView(pkg);
            }
        }
        // Auto-export fires only once a bundle exists and the record is no longer pending. The
        // flag is cleared first so that later renders do not export again.
        if (autoExport && proofBundle != null && !record.isPending()) {
            autoExport = false;
            exportCertificate();
        }
    }

    /** Render the version history, newest first; hidden for a single version. */
    public final void renderVersions() {
        // Returns when the versions container has not been assigned yet.
        if (versionsContainer == null) return;
        versionsContainer.removeAllViews();
        // Fewer than two entries clears the section and shows nothing, because a single version
        // has no history.
        if (versions == null || versions.size() < 2) return;   // one version = no history to show
        MainActivity a = activity;
        versionsContainer.addView(activity.buildSectionHeader(
                a.getString(R.string.ver_title, String.valueOf(versions.size())), null, null));
        LinearLayout versionCard = layouts.card();
        versionCard.setPadding(layouts.dp(8), layouts.dp(4), layouts.dp(8), layouts.dp(4));
        // Walks the array backwards so the newest is on top. Numbering follows array position, so
        // three entries show v3, v2, v1 from the top.
        for (int i = versions.size() - 1; i >= 0; i--) {
            JsonObject item = versions.objectAt(i);
            if (item == null) continue;
            String hash = item.getString("hash");
            // The entry matching this panel's key is highlighted, marked as this version, and left
            // without a click handler.
            boolean current = hash.equals(proofKey);
            LinearLayout row = layouts.horizontalLayout();
            row.setPadding(layouts.dp(10), layouts.dp(10), layouts.dp(10), layouts.dp(10));
            row.setMinimumHeight(layouts.dp(52));
            TextView number = layouts.createText("v" + (i + 1), 13, current ? 0xFF0B0D12 : 0xFFBBBFC9, ViewFactory.boldTypeface);
            number.setGravity(Gravity.CENTER);
            number.setBackground(ViewFactory.roundedBackground(current ? 0xFFFF473E : 0xFF252A35, layouts.dp(10)));
            row.addView(number, new LinearLayout.LayoutParams(layouts.dp(36), layouts.dp(28)));
            LinearLayout info = layouts.verticalLayout();
            info.setPadding(layouts.dp(12), 0, 0, 0);
            // The entry's label is used when present, otherwise the shortened hash.
            String title = item.getStringOrNull("label") != null
                    ? item.getStringOrNull("label") : ProofUtils.shortenHash(hash);
            TextView name = layouts.createText(title + (current ? "  ·  " + a.getString(R.string.ver_this) : ""),
                    14.5f, 0xFFF5F6F8, current ? ViewFactory.boldTypeface : ViewFactory.mediumTypeface);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(name);
            // A missing capturedAt is formatted as 0, and the size part appears only when "size"
            // is a JSON number.
            info.addView(layouts.secondaryText(a.formatDateTime(item.getLong("capturedAt", 0))
                    + (item.get("size") instanceof Number ? "  ·  " + ProofUtils.formatFileSize(item.getLong("size", 0), a.currentLocale()) : "")));
            row.addView(info, ViewFactory.weightedParams());
            // Entries without a status are styled as "sealed".
            Settings vis = MainActivity.statusStyle(item.getStringOr("status", "sealed"));
            row.addView(layouts.pill(a.getString(vis.pillText), vis.color, vis.background));
            if (!current) {
                row.setBackground(layouts.rippleWrap(ViewFactory.roundedBackground(Color.TRANSPARENT, layouts.dp(12)), 12));
                // Other versions open by hash through UrlClickListener with mode 1, unlike the
                // transaction links, which use modes 0 and 2.
                row.setOnClickListener(new UrlClickListener(this, hash, 1));
            }
            versionCard.addView(row);
        }
        versionsContainer.addView(versionCard);
    }

    /** Save the .hcproof through the document picker. */
    public final void startSave() {
        MainActivity a = activity;
        String hash = proofKey;
        // The hash is recorded on the activity before the picker starts, because the panel is not
        // passed along with the picker request.
        a.pendingSaveHash = hash;
        if (!hasRecord) {
            // Without a local record the fetched bundle is written to the store under this hash
            // first; store-based readers such as buildSummary look up record and proof data by
            // hash.
            a.store.saveBundle(proofBundle, hash);
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        String fallback = record.name;
        if (fallback == null) {
            // The fallback name uses the first 12 characters of the hash, for example "proof_"
            // plus those characters, or "package_" for kind 5; a hash shorter than 12 would throw
            // here.
            fallback = (record.kind == 5 ? "package" : "proof") + "_" + hash.substring(0, 12);
        }
        intent.putExtra(Intent.EXTRA_TITLE, fallback + ".hcproof");
        // Request code 7 identifies this save when the picker result comes back to the activity.
        a.startPicker(intent, 7);
    }

    /** Share the public verification page. */
    public final void shareProof() {
        String shareText = buildShareText();
        MainActivity a = activity;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // Any failure to start the chooser is reduced to a generic error toast mentioning "share".
        try {
            a.startActivity(Intent.createChooser(shareIntent, a.getString(R.string.share)));
        } catch (Exception e) {
            a.toast(a.getString(R.string.err_generic, "share"));
        }
    }

    /** Share text for the proof's file type, with its verification URL. */
    public final String buildShareText() {
        // Indices 0, 1, 2 and 9 pick the photo, video, audio and package texts, and every other
        // index falls back to the generic file text; each text receives the public proof URL.
        int idx = ViewUtils.toZeroBased(record.getIconType());
        int text = idx == 0 ? R.string.share_text_photo
                : idx == 1 ? R.string.share_text_video
                : idx == 2 ? R.string.share_text_audio
                : idx == 9 ? R.string.share_text_package : R.string.share_text_file;
        return activity.getString(text, activity.proofUrl(proofKey));
    }

    /** A timeline row: check mark when done, spinner when active, else an empty circle. */
    public final LinearLayout buildRow(String text, String detail, boolean done, boolean active) {
        LinearLayout row = layouts.horizontalLayout();
        row.setGravity(Gravity.TOP);
        row.setPadding(0, layouts.dp(8), 0, layouts.dp(8));
        FrameLayout glyph = new FrameLayout(activity);
        // Done takes precedence over active, so a row passed both is drawn as completed with a
        // check mark.
        if (done) {
            glyph.setBackground(ViewFactory.roundedBackground(0xFF3DD68C, layouts.dp(12)));
            ImageView mark = new ImageView(activity);
            mark.setImageDrawable(new FileIconDrawable(Icon.CHECK, 0xFF0B0D12, layouts.dp(2.6f)));
            mark.setPadding(layouts.dp(5), layouts.dp(5), layouts.dp(5), layouts.dp(5));
            glyph.addView(mark, new FrameLayout.LayoutParams(-1, -1));
        } else if (active) {
            glyph.setBackground(layouts.strokedBackground(0, 0xFFFF473E, 12));
            View spinner = layouts.spinner(0xFFFF473E);
            spinner.setPadding(layouts.dp(3), layouts.dp(3), layouts.dp(3), layouts.dp(3));
            glyph.addView(spinner, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // Pending rows get only a stroked empty circle.
            glyph.setBackground(layouts.strokedBackground(0, 0x2BFFFFFF, 12));
        }
        row.addView(glyph, new LinearLayout.LayoutParams(layouts.dp(24), layouts.dp(24)));
        LinearLayout textColumn = layouts.verticalLayout();
        textColumn.setPadding(layouts.dp(14), layouts.dp(1), 0, 0);
        // Done or active rows get the brighter text colour, and only done rows are bold.
        textColumn.addView(layouts.createText(text, 15, done || active ? 0xFFF5F6F8 : 0xFF858A98, done ? ViewFactory.boldTypeface : ViewFactory.mediumTypeface));
        // A null detail becomes the waiting text only for an active row. A row with no detail that
        // is not active shows a title alone, because an empty string adds no second line.
        String statusText = detail == null ? (active ? activity.getString(R.string.tl_waiting) : "") : detail;
        if (!statusText.isEmpty()) {
            textColumn.addView(layouts.secondaryText(statusText));
        }
        row.addView(textColumn, ViewFactory.weightedParams());
        return row;
    }
}
