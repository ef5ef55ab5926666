/*
 * Builds the verification result on the UI thread from a file's hashes, an optional local proof
 * with its server record, and an optional server lookup result. The proof section comes first. An
 * exact hash match or package membership ends the method early; otherwise it shows a non-member
 * card, a no-chunks card, or a chunk-by-chunk comparison in 1 MiB steps. The lookup section then
 * shows an exact, same-chunks, visually similar or no-match card, and adds the file's hash last
 * unless a network error or early return stops it.
 */
package app.proof;

import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.io.IOException;
import java.util.ArrayList;

public final class VerificationRenderer implements Runnable {

    public final ProofVerifier host;
    public final HashedFile expected;
    public final JsonObject result;
    public final IOException error;
    public final ProofDocument state;
    public final JsonObject record;
    /**
     * Forwarded to showNetworkStatus when a proof exists but its record is missing.
     */
    public final boolean allowPartial;

    public VerificationRenderer(ProofVerifier host, ExportTarget target, HashedFile expected, JsonObject result, IOException error, ProofDocument state, JsonObject record, boolean allowPartial) {
        this.host = host;
        this.expected = expected;
        this.result = result;
        this.error = error;
        this.state = state;
        this.record = record;
        this.allowPartial = allowPartial;
    }

    @Override
    public final void run() {
        ProofVerifier verifier = host;
        // Cleared first so repeated runs replace earlier results instead of appending to them.
        verifier.resultContainer.removeAllViews();
        Icon check = Icon.CHECK;
        Icon alert = Icon.ALERT;
        HashedFile file = expected;
        ProofDocument proof = state;
        JsonObject rec = record;
        MainActivity activity = verifier.activity;
        ViewFactory views = verifier.viewBuilder;
        // When the record is missing, only a status line is shown, and the method continues to the
        // lookup section.
        if (proof != null && rec == null) {
            verifier.showNetworkStatus(allowPartial);
        } else if (proof != null) {
            // file.name is compared with the proof hash ignoring case, as fullHit below does.
            if (file.hash.equalsIgnoreCase(proof.hash)) {
                verifier.resultContainer.addView(activity.buildStatusCard(check,
                        activity.getString(R.string.v_exact_t),
                        activity.getString(R.string.v_exact_b, activity.formatDateTime(rec.getLong("capturedAt", 0L))),
                        0xFF3DD68C, 0x1F3DD68C, false));
                verifier.showDetails(rec);
                verifier.showChecks(rec);
                return;
            }
            // A parseable manifest means the proof covers a package. The file must be listed in
            // it, and the manifest digest must equal the proof hash.
            Manifest m = Manifest.parse(proof.manifest);
            FileEntry match = null;
            if (m != null) {
                for (FileEntry e : (ArrayList<FileEntry>) m.files) {
                    if (e.hash.equals(file.hash)) {
                        match = e;
                        break;
                    }
                }
                if (match != null && m.digest.equals(proof.hash)) {
                    verifier.resultContainer.addView(activity.buildStatusCard(check,
                            activity.getString(R.string.pkg_member_t),
                            activity.getString(R.string.pkg_member_b, match.path),
                            0xFF3DD68C, 0x1F3DD68C, false));
                    verifier.showDetails(rec);
                    verifier.showChecks(rec);
                    return;
                }
                // Reached when the file is not listed or the digest differs; the lookup section
                // still runs after this card.
                verifier.resultContainer.addView(activity.buildStatusCard(alert,
                        activity.getString(R.string.pkg_not_member_t),
                        activity.getString(R.string.pkg_not_member_b),
                        0xFFFF8F7A, 0x1FFF8F7A, false));
            } else if (proof.chunkHashes == null || proof.chunkHashes.isEmpty()) {
                verifier.resultContainer.addView(activity.buildStatusCard(alert,
                        activity.getString(R.string.partial_diff_t),
                        activity.getString(R.string.partial_no_chunks),
                        0xFFFF8F7A, 0x1FFF8F7A, false));
            } else {
                // The record's chunk root counts only if it is 64 hex characters; anything else
                // means the chunk list cannot be checked.
                String boundRoot = rec.getStringOrNull("chunkRoot");
                if (!Crypto.isHexOfLength(boundRoot, 64)) boundRoot = null;
                // Size preference is the record's numeric size, then the proof's own size if not
                // negative, then one full MiB per chunk; for example, 3 chunks give 3145728.
                long proofSize = rec.get("size") instanceof Number
                        ? rec.getLong("size", 0L)
                        : proof.size >= 0L
                                ? proof.size : proof.chunkHashes.size() * 1048576L;
                ArrayList proofC = proof.chunkHashes;
                String leafRoot = proof.hash;
                ArrayList<long[]> ranges = new ArrayList<>();
                boolean fullHit = file.hash.equalsIgnoreCase(leafRoot);
                boolean leavesOk;
                if (boundRoot != null) {
                    try {
                        ArrayList<byte[]> raw = new ArrayList<>(proofC.size());
                        for (String c : (ArrayList<String>) proofC) raw.add(Crypto.fromHex(c));
                        // leavesOk holds only when the Merkle root of the proof's decoded chunk
                        // hashes equals the bound root. A bad hex string or any other exception
                        // makes it false.
                        leavesOk = Crypto.toHex(MimeTypes.merkleRoot(raw))
                                .equalsIgnoreCase(boundRoot);
                    } catch (Exception e) {
                        leavesOk = false;
                    }
                } else {
                    leavesOk = false;
                }
                int proofLen = proofC.size();
                long fileSize = file.size;
                int cmpLen = Long.compare(fileSize, proofSize);
                // span is the longer of the two sizes and is the percentage denominator, so extra
                // bytes on either side count as different.
                long span = Math.max(proofSize, file.size);
                ArrayList fileHashes = file.hexHashes();
                // Iterates over the longer chunk list; a chunk present on only one side is never
                // counted as same.
                int coverage = Math.max(proofC.size(), fileHashes.size());
                long[] open = null;
                long sameBytes = 0L;
                int same = 0;
                for (int i = 0; i < coverage; i++) {
                    long from = i * 1048576L;
                    long to = from + 1048576L;
                    // f1 bounds a matching chunk by the proof size and f2 bounds a differing chunk
                    // by span, so a short last chunk contributes only its real bytes.
                    long f1 = Math.min(to, proofSize);
                    long f2 = Math.min(to, span);
                    boolean chunkMatches = i < proofC.size()
                            && i < fileHashes.size()
                            && ((String) proofC.get(i))
                            .equalsIgnoreCase((String) fileHashes.get(i));
                    if (chunkMatches) {
                        same++;
                        // A match closes any open difference range, so a range never spans a
                        // matching chunk.
                        sameBytes += Math.max(0L, f1 - from);
                        if (open != null) {
                            ranges.add(open);
                            open = null;
                        }
                    } else if (f2 > from) {
                        // Adjacent differing chunks are merged into one half-open range [from,
                        // to).
                        if (open != null && open[1] == from) {
                            open[1] = f2;
                        } else {
                            if (open != null) ranges.add(open);
                            open = new long[]{from, f2};
                        }
                    }
                }
                // For example, with a proof of 2621440 bytes and a file of 3145728 bytes, chunk 0
                // same and chunks 1 and 2 different: sameBytes is 1048576, there is one range
                // [1048576, 3145728), and pct is 1048576 * 100 / 3145728 ≈ 33.3.
                if (open != null) ranges.add(open);
                double pct;
                // When both sizes are zero there is no ratio to compute, so only a full hash hit
                // gives 100.
                if (span == 0L) {
                    pct = (double) (fullHit ? 100 : 0);
                } else {
                    pct = sameBytes * 100.0 / (double) span;
                }
                // A full hash match overrides the chunk result with 100% and no ranges.
                if (fullHit) {
                    ranges.clear();
                    pct = (double) 100;
                }
                verifier.resultContainer.addView(activity.buildStatusCard(alert,
                        activity.getString(R.string.partial_diff_t),
                        activity.getString(leavesOk
                                ? R.string.partial_diff_b
                                : R.string.partial_unverified_b),
                        0xFFF6B94A, 0x1FF6B94A, false));
                LinearLayout card = views.card();
                card.addView(views.captionText(
                        activity.getString(R.string.partial_title)));
                card.addView(activity.statusRowLabel(
                        activity.getString(R.string.partial_identical),
                        String.format(activity.currentLocale(),
                                "%.1f %%", pct),
                        0xFFF5F6F8));
                ProgressBar bar = new ProgressBar(activity,
                        null,
                        android.R.attr.progressBarStyleHorizontal);
                // A max of 1000 gives the bar tenths of a percent, so 33.3 becomes progress 333.
                bar.setMax(1000);
                bar.setProgress((int) Math.round(pct * 10.0));
                bar.setProgressTintList(
                        ColorStateList.valueOf(0xFF3DD68C));
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFFF8F7A));
                card.addView(bar, ViewFactory.fullWidthParams(
                        views.dp(10.0f), views.dp(2.0f)));
                // Shows matching chunks over the proof's chunk count, not over the loop's
                // coverage.
                card.addView(activity.statusRowLabel(
                        activity.getString(R.string.partial_chunks),
                        activity.getString(R.string.partial_chunks_v,
                                String.valueOf(same),
                                String.valueOf(proofLen)),
                        0xFFF5F6F8));
                card.addView(activity.statusRowLabel(
                        activity.getString(R.string.partial_size),
                        ProofUtils.formatFileSize(fileSize,
                                activity.currentLocale())
                                + " / "
                                + ProofUtils.formatFileSize(proofSize,
                                activity.currentLocale()),
                        0xFFF5F6F8));
                // cmpLen is positive when the file is longer than the proof size.
                if (cmpLen != 0) {
                    card.addView(views.secondaryText(
                            activity.getString(cmpLen > 0 ? R.string.partial_longer : R.string.partial_shorter)));
                }
                card.addView(activity.buildCheckRow(leavesOk,
                        activity.getString(leavesOk
                                ? R.string.partial_chunks_ok
                                : R.string.partial_chunks_bad)));
                if (!ranges.isEmpty()) {
                    TextView rt = views.captionText(
                            activity.getString(R.string.partial_ranges));
                    rt.setPadding(0, views.dp(10.0f), 0, views.dp(4.0f));
                    card.addView(rt);
                    // At most 20 ranges are listed; the rest are summarised as a count below.
                    int n = Math.min(20, ranges.size());
                    for (int j = 0; j < n; j++) {
                        long[] r = ranges.get(j);
                        long from = r[0], toEx = r[1];
                        // Ranges are stored with an exclusive end and shown with an inclusive one.
                        // For example, [1048576, 3145728) prints as 1,048,576 – 3,145,727 with a
                        // size of 2097152 bytes.
                        Object[] args = new Object[]{
                                String.format(activity.currentLocale(),
                                        "%,d – %,d", from, toEx - 1L),
                                ProofUtils.formatFileSize(toEx - from, activity.currentLocale())
                        };
                        TextView rv = views.monoText(
                                activity.getString(R.string.partial_range, args));
                        rv.setPadding(0, views.dp(2f), 0, views.dp(2f));
                        card.addView(rv);
                    }
                    if (ranges.size() > n) {
                        card.addView(views.secondaryText(activity.getString(R.string.pkg_more,
                                String.valueOf(ranges.size() - n))));
                    }
                }
                ViewUtils.addFullWidth(views, 10.0f, -2,
                        verifier.resultContainer, card);
            }
        }
        // A network error ends with an error message only when no proof section was drawn. With a
        // proof, the method falls through to the checks below.
        if (error != null && proof == null) {
            verifier.showError(activity.getString(R.string.net_unreachable));
            return;
        }
        // With no lookup result, only the file hash is added.
        if (result == null) {
            verifier.showHash(file);
            return;
        }
        JsonObject json = result;
        JsonObject exact = json.getObject("exact");
        JsonArray similar = json.getArray("similar");
        JsonObject sameC = json.getObject("sameChunks");
        if (exact != null) {
            // The spacer separates this card from the proof section above.
            if (proof != null) {
                verifier.resultContainer.addView(views.spacer(10));
            }
            verifier.resultContainer.addView(activity.buildStatusCard(check,
                    activity.getString(R.string.v_exact_t),
                    activity.getString(R.string.v_exact_b, activity.formatDateTime(exact.getLong("capturedAt", 0L))),
                    0xFF3DD68C, 0x1F3DD68C, false));
            verifier.showDetails(exact);
            verifier.showChecks(exact);
            verifier.showPathRow(exact.getString("hash"));
        } else if (sameC != null) {
            verifier.resultContainer.addView(activity.buildStatusCard(alert,
                    activity.getString(R.string.v_chunks_t),
                    activity.getString(R.string.v_chunks_b),
                    0xFFF6B94A, 0x1FF6B94A, false));
            verifier.showPathRow(sameC.getString("hash"));
        } else if (similar == null || similar.isEmpty()) {
            // The no-match card is skipped when a proof section already explains the result.
            if (proof == null) {
                verifier.resultContainer.addView(activity.buildStatusCard(alert,
                        activity.getString(R.string.v_none_t),
                        activity.getString(R.string.v_none_b),
                        0xFFBBBFC9,
                        0xFF1C2029, false));
            }
        } else {
            // Only the first similar entry is used. A distance of 16 or less is shown as a visual
            // match; anything above is shown as altered.
            JsonObject near = similar.objectAt(0);
            String when = activity.formatDateTime(near.getLong("receivedAt", 0L));
            if (near.getInt("distance") <= 16) {
                verifier.resultContainer.addView(activity.buildStatusCard(check,
                        activity.getString(R.string.v_visual_t),
                        activity.getString(R.string.v_visual_b, when),
                        0xFF3DD68C, 0x1F3DD68C, false));
            } else {
                verifier.resultContainer.addView(activity.buildStatusCard(alert,
                        activity.getString(R.string.v_altered_t),
                        activity.getString(R.string.v_altered_b, when),
                        0xFFF6B94A, 0x1FF6B94A, false));
            }
            TextView dist = views.secondaryText(
                    activity.getString(R.string.v_distance,
                            String.valueOf(near.getInt("distance"))));
            dist.setPadding(views.dp(4.0f), views.dp(8.0f),
                    views.dp(4.0f), 0);
            verifier.resultContainer.addView(dist);
            verifier.showPathRow(near.getString("hash"));
        }
        // Reached by every path that shows a lookup result, so the hash always ends the list
        // there.
        verifier.showHash(file);
    }
}
