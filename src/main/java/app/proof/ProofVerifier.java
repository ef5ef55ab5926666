/*
 * Builds the verification screen and starts background loads that fill it. Each verify call
 * increments requestCounter and swaps in a fresh cancel flag, then hands both to a ProofLoader on
 * MainActivity.IO_EXECUTOR. runOnUi wraps main-thread work with the same generation number.
 * showProgress clears resultContainer and puts up the progress card. The check, hash, details,
 * path and network cards are appended to resultContainer, and showError clears it again.
 * resultContainer and checkContainer are public fields set from outside. Only showProofContext
 * allows a null container; the other methods write into resultContainer without checking it.
 */
package app.proof;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.text.DateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the proof-verification screen: the progress card, the result, check and
 * details cards, and the context card for the imported proof.
 */
public final class ProofVerifier {

    public final MainActivity activity;
    public final ViewFactory viewBuilder;
    /**
     * Incremented on every verify call. The value it holds at launch is the generation given to
     * that request's loader.
     */
    public int requestCounter;
    /** Set when a newer request supersedes the running one. */
    public AtomicBoolean cancel = new AtomicBoolean();
    /**
     * Assigned from outside this class and used as the parent of every card added here.
     */
    public LinearLayout resultContainer, checkContainer;

    /**
     * Reads activity.ui once, so viewBuilder keeps whatever factory the activity held at
     * construction.
     */
    public ProofVerifier(MainActivity activity) {
        this.activity = activity;
        this.viewBuilder = activity.ui;
    }

    /** True when the document's 64-hex hash equals the proof's "hash" entry. */
    public static boolean hashMatches(ProofDocument y, JsonObject memberProof) {
        // Returns false when either argument is null or when the document hash is not 64 hex
        // characters. The comparison ignores case, so an upper-case and a lower-case hex digest of
        // the same bytes match.
        return y != null && memberProof != null
                && Crypto.isHexOfLength(y.hash, 64)
                && y.hash.equalsIgnoreCase(memberProof.getString("hash"));
    }

    /** Starts verifying the given uri in the background, superseding any running request. */
    public void verifyContentUri(Uri uri) {
        // The order matters. The old flag is raised first so the loader still holding it sees the
        // cancellation. A new flag that only this request holds is then installed. Example:
        // counter 3 becomes generation 4, and request 3's flag now reads true.
        final int generation = ++requestCounter;
        cancel.set(true);
        final AtomicBoolean mine = cancel = new AtomicBoolean();
        // File info is queried on the calling thread before the task starts, and its name labels
        // the progress card.
        ExportTarget f = ProofUtils.queryFileInfo(activity, uri);
        ProgressThrottle pu = showProgress(f.name);
        // The loader gets the uri, the file info, the generation, the progress handle and its own
        // cancel flag.
        MainActivity.IO_EXECUTOR.execute(new ProofLoader(this, uri, f, generation, pu, mine));
    }

    /** Starts verifying the given uri by its display name, superseding any running request. */
    public void verifyFileUri(Uri uri) {
        // Same supersede order as verifyContentUri: raise the old flag, then install a new one for
        // this generation.
        final int generation = ++requestCounter;
        cancel.set(true);
        final AtomicBoolean mine = cancel = new AtomicBoolean();
        // Only the display name is looked up here, and it is also passed to the loader.
        String name = ProofUtils.getDisplayName(activity, uri);
        ProgressThrottle pu = showProgress(name);
        MainActivity.IO_EXECUTOR.execute(new ProofLoader(this, uri, mine, pu, generation, name));
    }

    /**
     * Each check is tri-state. Null picks the "_na" string, true the "_ok" string and false the
     * "_bad" string, and the same value is passed on to buildStatusRow.
     */
    public void showChecks(JsonObject record) {
        ProofCheck ch = ProofCheck.evaluate(record);
        ViewFactory builder = this.viewBuilder;
        LinearLayout card = builder.card();
        card.setPadding(builder.dp(16), builder.dp(8), builder.dp(16), builder.dp(8));
        final MainActivity act = activity;
        card.addView(builder.captionText(act.getString(R.string.chk_title)));
        // The signature and message rows are left out when the proof was submitted through the
        // API.
        if (!ch.apiSubmitted) card.addView(act.buildCheckRow(
                ch.signatureOk, act.getString(ch.signatureOk == null ? R.string.chk_sig_na
                        : ch.signatureOk ? R.string.chk_sig_ok : R.string.chk_sig_bad)));
        if (!ch.apiSubmitted) card.addView(act.buildCheckRow(
                ch.messageOk, act.getString(ch.messageOk == null ? R.string.chk_msg_na
                        : ch.messageOk ? R.string.chk_msg_ok : R.string.chk_msg_bad)));
        card.addView(act.buildCheckRow(
                ch.leafOk, act.getString(ch.leafOk == null ? R.string.chk_leaf_na
                        : ch.leafOk ? R.string.chk_leaf_ok : R.string.chk_leaf_bad)));
        card.addView(act.buildCheckRow(
                ch.rootOk, act.getString(ch.rootOk == null ? R.string.chk_merkle_na
                        : ch.rootOk ? R.string.chk_merkle_ok : R.string.chk_merkle_bad)));
        // The manifest row appears only when manifestOk is non-null, because it has no "not
        // applicable" text.
        if (ch.manifestOk != null) card.addView(act.buildCheckRow(
                ch.manifestOk, act.getString(ch.manifestOk ? R.string.chk_manifest_ok
                        : R.string.chk_manifest_bad)));
        // The card is appended, so it stacks after whatever resultContainer already holds.
        ViewUtils.addFullWidth(builder, 10, ViewGroup.LayoutParams.WRAP_CONTENT, resultContainer, card);
    }

    public void showError(String msg) {
        // Clearing first makes the error replace the progress card and any earlier result cards.
        resultContainer.removeAllViews();
        // Uses the same icon and colour values as the unknown-result card in showNetworkStatus.
        resultContainer.addView(activity.buildStatusCard(Icon.ALERT,
                activity.getString(R.string.v_error_t), msg,
                0xFFFF8F7A, 0x1FFF8F7A, false));
    }

    /** Card listing the computed hash, the chunk root when it differs, and the size. */
    public void showHash(HashedFile e) {
        ViewFactory builder = this.viewBuilder;
        LinearLayout card = builder.card();
        card.setPadding(builder.dp(16), builder.dp(6), builder.dp(16), builder.dp(6));
        final MainActivity act = activity;
        card.addView(act.buildField(act.getString(R.string.v_your_hash),
                e.hash, true, null));
        // The hash is shown as the computed hash and chunkRoot as the chunk root. The root
        // row is added only when the two strings differ.
        if (!e.chunkRoot.equals(e.hash)) {
            card.addView(act.buildField(act.getString(R.string.d_chunk_root),
                    e.chunkRoot, true, null));
        }
        card.addView(act.buildField(act.getString(R.string.d_size),
                ProofUtils.formatFileSize(e.size, act.currentLocale()), false, null));
        ViewUtils.addFullWidth(builder, 10, ViewGroup.LayoutParams.WRAP_CONTENT, resultContainer, card);
    }

    /** A titled list of rows; shows at most 30 and notes how many more there are. */
    public void addListSection(LinearLayout card, int headerRes, ArrayList rows, int color) {
        // An empty list adds nothing, not even the header.
        if (rows.isEmpty()) return;
        final MainActivity m = activity;
        String header = m.getString(headerRes);
        ViewFactory builder = this.viewBuilder;
        TextView h = builder.captionText(header);
        h.setPadding(0, builder.dp(12), 0, builder.dp(4));
        card.addView(h);
        // Example: with 45 rows, cap is 30, so 30 rows are drawn and "15" is passed to pkg_more.
        int cap = Math.min(30, rows.size());
        for (int i = 0; i < cap; i++) {
            // Each element must be a CharSequence because of this cast.
            TextView row = builder.createText((CharSequence) rows.get(i), 13f, color, ViewFactory.regularTypeface);
            row.setSingleLine(true);
            // Truncating at the start keeps the end of a long row visible.
            row.setEllipsize(TextUtils.TruncateAt.START);
            row.setPadding(0, builder.dp(2), 0, builder.dp(2));
            card.addView(row);
        }
        if (rows.size() > cap)
            card.addView(builder.secondaryText(
                    m.getString(R.string.pkg_more, String.valueOf(rows.size() - cap))));
    }

    /** Show an offline or an unknown result card. */
    public void showNetworkStatus(boolean offline) {
        final MainActivity act = activity;
        // Appends without clearing, so this card follows whatever is already shown.
        if (offline) resultContainer.addView(act.buildStatusCard(Icon.WIFI_OFF,
                act.getString(R.string.pf_offline_t), act.getString(R.string.pf_offline_b),
                0xFFF6B94A, 0x1FF6B94A, false));
        else resultContainer.addView(act.buildStatusCard(Icon.ALERT,
                act.getString(R.string.pf_unknown_t), act.getString(R.string.pf_unknown_b),
                0xFFFF8F7A, 0x1FFF8F7A, false));
    }

    public void runOnUi(int gen, final Runnable r) {
        // Posts to the main handler inside a GuardedRunnable built with this verifier and the
        // request generation.
        activity.mainHandler.post(new GuardedRunnable(this, gen, r));
    }

    /** Shows the "verifying" card with a spinner, the name, a progress bar and a status line;
     *  returns the handle that updates them. */
    public ProgressThrottle showProgress(String who) {
        // Clearing first makes the new request's progress card replace any result from an earlier
        // one.
        resultContainer.removeAllViews();
        ViewFactory builder = this.viewBuilder;
        LinearLayout card = builder.card();
        LinearLayout row = builder.horizontalLayout();
        ProgressBar sp = builder.spinner(0xFFFF473E);
        row.addView(sp, new LinearLayout.LayoutParams(builder.dp(28), builder.dp(28)));
        LinearLayout col = builder.verticalLayout();
        col.setPadding(builder.dp(12), 0, 0, 0);
        final MainActivity act = activity;
        col.addView(builder.createText(act.getString(R.string.verifying), 15.5f,
                0xFFF5F6F8, ViewFactory.boldTypeface));
        // A null name shows as an empty line.
        TextView sub = builder.secondaryText(who == null ? "" : who);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        col.addView(sub);
        row.addView(col, ViewFactory.weightedParams());
        card.addView(row);
        ProgressBar util = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        // The bar starts indeterminate. A determinate value uses a 0 to 1000 scale, so one step is
        // a tenth of a percent.
        util.setMax(1000);
        util.setIndeterminate(true);
        util.setProgressTintList(ColorStateList.valueOf(0xFFFF473E));
        card.addView(util, ViewFactory.fullWidthParams(builder.dp(8), builder.dp(12)));
        // An empty status line, right-aligned, is returned together with the bar inside the
        // ProgressThrottle.
        TextView ratePx = builder.secondaryText("");
        ratePx.setGravity(Gravity.END);
        card.addView(ratePx);
        resultContainer.addView(card);
        return new ProgressThrottle(this, ratePx, util);
    }

    public void showPathRow(String value) {
        // An empty value adds no row. A null value is not allowed here because isEmpty is called
        // on it.
        if (value.isEmpty()) return;
        final LinearLayout target = resultContainer;
        // The listener gets the value with mode 0, while the transaction link in showDetails uses
        // mode 1.
        LinearLayout row = viewBuilder.actionRow(activity.getString(R.string.v_show), Icon.CHEVRON, 1,
                new ValueClickListener(this, value, 0));
        ViewUtils.addFullWidth(viewBuilder, 10, viewBuilder.dp(50), target, row);
    }

    /** Renders the proof-context card into {@link #checkContainer} for the activity's imported
     *  proof: its name, size and what the proof contains, a close button, check actions that
     *  depend on whether the proof has a manifest or is a package, and a "show" row.
     *  No-op when there is no container or no proof is imported. */
    public void showProofContext() {
        if (checkContainer == null) return;
        // Cleared before the proof check, so with no imported proof any earlier context card is
        // also removed.
        checkContainer.removeAllViews();
        ProofDocument proof = activity.importedProof;
        if (proof == null) return;
        final MainActivity act = activity;
        ViewFactory builder = this.viewBuilder;

        LinearLayout card = builder.card();

        ViewGroup header = builder.horizontalLayout();
        header.addView(builder.fileIconBadge(Icon.CERT, 0xFFFF473E, 0x26FF473E, 40));
        LinearLayout title = builder.verticalLayout();
        title.setPadding(builder.dp(12), 0, builder.dp(6), 0);
        title.addView(builder.captionText(act.getString(R.string.ctx_title)));
        // Falls back to the shortened hash when the file name is null or empty.
        String det = proof.fileName != null && !proof.fileName.isEmpty() ? proof.fileName : ProofUtils.shortenHash(proof.hash);
        TextView name = builder.createText(det, 15.5f, 0xFFF5F6F8, ViewFactory.boldTypeface);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        title.addView(name);
        // Example: size 2048 with chunk hashes and no manifest gives the formatted size, the
        // separator, then ctx_with_chunks. A negative size leaves the size part out. A manifest
        // takes precedence over chunk hashes.
        String meta = (proof.size >= 0 ? ProofUtils.formatFileSize(proof.size, act.currentLocale()) + "  ·  " : "")
                + act.getString(proof.manifest != null ? R.string.ctx_with_manifest
                : proof.chunkHashes != null ? R.string.ctx_with_chunks : R.string.ctx_hash_only);
        title.addView(builder.secondaryText(meta));
        header.addView(title, ViewFactory.weightedParams());
        View closeBtn = builder.fileIcon(Icon.CLOSE, 0xFF858A98, 40);
        closeBtn.setPadding(builder.dp(10), builder.dp(10), builder.dp(10), builder.dp(10));
        closeBtn.setContentDescription(act.getString(R.string.close));
        // Code 4 on VerifierClickListener is the close action for this card.
        closeBtn.setOnClickListener(new VerifierClickListener(this, 4));
        header.addView(closeBtn);
        card.addView(header);

        LinearLayout row = builder.horizontalLayout();
        // A single "check file" action appears only when there is no manifest and the mime type is
        // not the package type. The equals call is made on the literal, so a null mimeType takes
        // this branch. Otherwise the folder (6) and member (7) actions are shown side by side.
        if (proof.manifest == null && !"application/vnd.hcproof.package+json"
                .equals(proof.mimeType)) {
            row.addView(builder.actionRow(act.getString(R.string.ctx_check_file), Icon.FILE, 0,
                    new VerifierClickListener(this, 5)), builder.weightedParamsWithMargin(50, 0));
        } else {
            row.addView(builder.actionRow(act.getString(R.string.ctx_check_folder), Icon.FOLDER, 0,
                    new VerifierClickListener(this, 6)), builder.weightedParamsWithMargin(50, 0));
            row.addView(builder.actionRow(act.getString(R.string.ctx_check_member), Icon.FILE, 1,
                    new VerifierClickListener(this, 7)), builder.weightedParamsWithMargin(50, 10));
        }
        ViewUtils.addFullWidth(builder, 12, ViewGroup.LayoutParams.WRAP_CONTENT, card, row);
        // This row uses ActionClickListener with the proof and code 4, which is a different
        // listener class from the close button's.
        LinearLayout showRow = builder.actionRow(act.getString(R.string.v_show),
                Icon.CHEVRON, 2,
                new ActionClickListener(this, proof, 4));
        ViewUtils.addFullWidth(builder, 4, builder.dp(46), card, showRow);

        checkContainer.addView(card);
    }

    /** Details card (signer + when + what + optional tx + "newer version"). */
    public void showDetails(JsonObject record) {
        ViewFactory builder = this.viewBuilder;
        LinearLayout card = builder.card();
        card.setPadding(builder.dp(16), builder.dp(6), builder.dp(16), builder.dp(6));
        JsonObject signer = record.getObject("signer");
        JsonObject api = record.getObject("api");
        final MainActivity act = activity;
        // An "api" object takes precedence over "signer". With neither present, the signer_none
        // text is shown.
        if (api != null) {
            // A missing org shows as "API". Org and domain pass through sanitizeText with limits
            // of 80 and 253.
            String org = ProofUtils.sanitizeText(api.getStringOr("org", "API"), 80);
            String domain = ProofUtils.sanitizeText(api.getStringOrNull("domain"), 253);
            card.addView(act.buildField(act.getString(R.string.d_signer),
                    org + (domain != null ? "  ·  " + domain : "") + "\n"
                            + act.getString(R.string.signer_api), false, null));
        } else if (signer != null) {
            String domain = ProofUtils.sanitizeText(signer.getStringOrNull("domain"), 253);
            // The signer counts as verified only when the flag is set and a domain survives
            // sanitizing. Example: verified true with no domain shows the self-signed text and no
            // checkmark.
            boolean v = signer.getBoolean("verified") && domain != null;
            card.addView(act.buildField(act.getString(R.string.d_signer),
                    ProofUtils.sanitizeText(signer.getString("name"), 60)
                            + (v ? "  ·  ✓ " + domain : "") + "\n"
                            + act.getString(v ? R.string.signer_verified : R.string.signer_self),
                    false, null));
        } else {
            card.addView(act.buildField(act.getString(R.string.d_signer), act.getString(R.string.signer_none),
                    false, null));
        }
        // A missing capturedAt defaults to 0, so the epoch instant is formatted.
        String when = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM,
                act.currentLocale()).format(new Date(record.getLong("capturedAt", 0)));
        int k = record.getInt("kind");
        // Kinds 0, 1 and 4 are labelled "captured"; every other kind is labelled "sealed at".
        card.addView(act.buildField(
                act.getString((k == 0 || k == 1 || k == 4) ? R.string.d_captured : R.string.d_sealed_at), when, false, null));
        String kindText = act.kindLabel(k, MimeTypes.categoryOf(
                record.getStringOrNull("mime"), null));
        // The kind comes from the record itself, so it is marked as declared rather than checked.
        String kindV = kindText + "  ·  " + act.getString(R.string.d_declared);
        card.addView(act.buildField(act.getString(R.string.d_kind), kindV, false, null));
        String platform = ProofUtils.sanitizeText(record.getStringOrNull("platform"), 24);
        if (platform != null)
            card.addView(act.buildField(act.getString(R.string.d_platform), platform + "  ·  "
                    + act.getString(R.string.d_declared), false, null));
        if (record.getBoolean("attestationClaimed"))
            card.addView(act.buildField(act.getString(R.string.d_attestation),
                    act.getString(R.string.d_attestation_claimed), false, null));
        if (record.getStringOrNull("label") != null)
            card.addView(act.buildField(act.getString(R.string.d_label),
                    record.getStringOrNull("label"), false, null));
        JsonObject batch = record.getObject("batch");
        // The block height is shown only when it is a JSON number, formatted with locale grouping.
        if (batch != null && batch.get("blockHeight") instanceof Number)
            card.addView(act.buildField(act.getString(R.string.d_block),
                    String.format(act.currentLocale(), "%,d", batch.getLong("blockHeight", 0)), false, null));
        // The transaction row needs a 64-hex txHash. It is clickable only when sanitizeHttpsUrl
        // accepts txUrl.
        if (batch != null && Crypto.isHexOfLength(batch.getStringOrNull("txHash"), 64)) {
            String safeTx = MainActivity.sanitizeHttpsUrl(batch.getStringOrNull("txUrl"));
            card.addView(act.buildField(act.getString(R.string.d_tx),
                    batch.getStringOrNull("txHash"), true,
                    safeTx != null ? new ValueClickListener(this, safeTx, 1) : null));
        }
        AbstractCollection next = record.getArray("next");
        // The newer-version card is appended before the details card, so it appears above it.
        // Tapping it passes the "next" array with code 3.
        if (next != null && !next.isEmpty()) {
            LinearLayout nextCard = act.buildStatusCard(Icon.LAYERS,
                    act.getString(R.string.ver_newer_t),
                    act.getString(R.string.ver_newer_b),
                    0xFFF6B94A, 0x1FF6B94A, false);
            nextCard.setOnClickListener(new ActionClickListener(this, next, 3));
            ViewUtils.addFullWidth(builder, 10, ViewGroup.LayoutParams.WRAP_CONTENT, resultContainer, nextCard);
        }
        ViewUtils.addFullWidth(builder, 10, ViewGroup.LayoutParams.WRAP_CONTENT, resultContainer, card);
    }
}
