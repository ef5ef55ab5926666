/*
 * Fills the verifier's result container with the outcome for one scanned folder. It chooses among
 * three cases: an exact sealed match, a file-by-file comparison against a second manifest, or a
 * lookup of each file hash in a map of known hashes. The constructor only stores the inputs, and
 * run does all the work on views. Every case that does not return early ends with an info card
 * showing the package name, file count, total size and snapshot digest.
 */
package app.proof;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Shows the verification result for a scanned folder. */
public final class FolderReportTask implements Runnable {
    public final ProofVerifier screen;
    public final String pkgName;
    /**
     * snapshot is always read for counts, sizes and digest, so it must not be null; a non-null
     * current selects the comparison case.
     */
    public final Manifest snapshot, current;
    public final JsonObject sealedEntry, storedEntry;
    public final ProofDocument proof;
    /**
     * Keyed by file hash; only its key set is consulted, in the hash-lookup case.
     */
    public final HashMap storedPaths;
    public final boolean offline;

    public FolderReportTask(final ProofVerifier screen, final String pkgName, final Manifest snapshot,
                     final JsonObject sealedEntry, final Manifest current, final ProofDocument proof,
                     final JsonObject storedEntry, final HashMap storedPaths, final boolean offline) {
        this.screen = screen;
        this.pkgName = pkgName;
        this.snapshot = snapshot;
        this.sealedEntry = sealedEntry;
        this.current = current;
        this.proof = proof;
        this.storedEntry = storedEntry;
        this.storedPaths = storedPaths;
        this.offline = offline;
    }

    @Override
    public void run() {
        // Earlier output is cleared first so each run replaces the whole result.
        screen.resultContainer.removeAllViews();
        // With a proof but no matching entry, the network status is shown; offline stops here,
        // while online goes on to the cases below.
        if (proof != null && storedEntry == null && sealedEntry == null) {
            screen.showNetworkStatus(offline);
            if (offline) return;
        }
        final MainActivity a = screen.activity;
        // Localized count string reused by several cards and by the final info card.
        final String count = a.getResources().getQuantityString(R.plurals.n_files, snapshot.files.size(), snapshot.files.size());
        // A sealed entry takes priority whatever current holds.
        if (sealedEntry != null) {
            screen.resultContainer.addView(a.buildStatusCard(Icon.CHECK, a.getString(R.string.fold_exact_t),
                    a.getString(R.string.fold_exact_b, count, a.formatDateTime(sealedEntry.getLong("capturedAt", 0))),
                    0xFF3DD68C, 0x1F3DD68C, false));
            screen.showDetails(sealedEntry);
            screen.showChecks(sealedEntry);
            screen.showPathRow(sealedEntry.getString("hash"));
        } else if (current != null) {
            final ArrayList unchanged = new ArrayList(), changed = new ArrayList();
            final ArrayList missing = new ArrayList(), added = new ArrayList();
            final HashMap stored = new HashMap();
            // Paths are keyed without their first segment, so pkg/docs/a.txt becomes docs/a.txt,
            // and a path with no slash keys as itself; if two snapshot files share a key, the
            // later one replaces the earlier.
            for (FileEntry f : (ArrayList<FileEntry>) snapshot.files) {
                final String p = f.path, rel = p.indexOf('/') >= 0 ? p.substring(p.indexOf('/') + 1) : p;
                stored.put(rel, f);
            }
            for (FileEntry f : (ArrayList<FileEntry>) current.files) {
                final String p = f.path, rel = p.indexOf('/') >= 0 ? p.substring(p.indexOf('/') + 1) : p;
                // remove rather than get, so each snapshot entry is matched at most once and
                // whatever remains in the map is unmatched; a match needs equal hash and size, so
                // the same hash with size 10 against 12 counts as changed.
                final FileEntry s = (FileEntry) stored.remove(rel);
                // A current entry with no snapshot counterpart is listed as missing.
                if (s == null) missing.add(f.path);
                else if (s.hash.equals(f.hash) && s.size == f.size) unchanged.add(f.path);
                else changed.add(f.path);
            }
            // files in the folder that the manifest does not list
            final ArrayList removed = new ArrayList();
            // Snapshot files whose key is still in the map had no counterpart in current and are
            // reported under added with their full original path.
            for (FileEntry f : (ArrayList<FileEntry>) snapshot.files) {
                final String p = f.path, rel = p.indexOf('/') >= 0 ? p.substring(p.indexOf('/') + 1) : p;
                if (stored.containsKey(rel)) removed.add(f.path);
            }
            added.addAll(removed);
            // Identical only when nothing changed, went missing or was added; the difference card
            // reports unchanged out of current's file count, e.g. 8 of 10.
            if (changed.isEmpty() && missing.isEmpty() && added.isEmpty())
                screen.resultContainer.addView(a.buildStatusCard(Icon.CHECK, a.getString(R.string.fold_same_t),
                        a.getString(R.string.fold_same_b), 0xFF3DD68C, 0x1F3DD68C, false));
            else
                screen.resultContainer.addView(a.buildStatusCard(Icon.ALERT, a.getString(R.string.fold_diff_t),
                        a.getString(R.string.fold_diff_b, String.valueOf(unchanged.size()), String.valueOf(current.files.size())),
                        0xFFF6B94A, 0x1FF6B94A, false));
            final LinearLayout tally = screen.viewBuilder.card();
            // The manifest row is always shown as passed in this case.
            tally.addView(a.buildCheckRow(Boolean.TRUE, a.getString(R.string.chk_manifest_ok)));
            tally.addView(a.statusRowLabel(a.getString(R.string.fold_unchanged), String.valueOf(unchanged.size()), 0xFF3DD68C));
            tally.addView(a.statusRowLabel(a.getString(R.string.fold_changed), String.valueOf(changed.size()), changed.isEmpty() ? 0xFFF5F6F8 : 0xFFFF8F7A));
            tally.addView(a.statusRowLabel(a.getString(R.string.fold_missing), String.valueOf(missing.size()), missing.isEmpty() ? 0xFFF5F6F8 : 0xFFFF8F7A));
            tally.addView(a.statusRowLabel(a.getString(R.string.fold_added), String.valueOf(added.size()), added.isEmpty() ? 0xFFF5F6F8 : 0xFFF6B94A));
            // Each list section uses the same warning colour as its stat line.
            screen.addListSection(tally, R.string.fold_changed, changed, 0xFFFF8F7A);
            screen.addListSection(tally, R.string.fold_missing, missing, 0xFFFF8F7A);
            screen.addListSection(tally, R.string.fold_added, added, 0xFFF6B94A);
            ViewUtils.addFullWidth(screen.viewBuilder, 10f, ViewGroup.LayoutParams.WRAP_CONTENT, screen.resultContainer, tally);
            screen.showDetails(storedEntry);
            screen.showChecks(storedEntry);
        } else {
            // The hash lookup is not attempted offline; an error is shown and the info card below
            // is skipped by the return.
            if (offline) {
                screen.showError(a.getString(R.string.net_unreachable));
                return;
            }
            final ArrayList fresh = new ArrayList();
            int seen = 0;
            for (FileEntry f : (ArrayList<FileEntry>) snapshot.files) {
                // Matching is by content hash alone, so a renamed file with the same bytes still
                // counts as seen.
                if (storedPaths.containsKey(f.hash)) seen++;
                else fresh.add(f.path);
            }
            // All, some or none: with 3 of 5 hashes known, the partial card shows 3 and 5; an
            // empty folder has seen 0 equal to size 0 and takes the all-sealed card.
            if (seen == snapshot.files.size())
                screen.resultContainer.addView(a.buildStatusCard(Icon.CHECK, a.getString(R.string.fold_all_t),
                        a.getString(R.string.fold_all_b, count), 0xFF3DD68C, 0x1F3DD68C, false));
            else if (seen > 0)
                screen.resultContainer.addView(a.buildStatusCard(Icon.ALERT, a.getString(R.string.fold_some_t),
                        a.getString(R.string.fold_some_b, String.valueOf(seen), String.valueOf(snapshot.files.size())),
                        0xFFF6B94A, 0x1FF6B94A, false));
            else
                screen.resultContainer.addView(a.buildStatusCard(Icon.ALERT, a.getString(R.string.v_none_t),
                        a.getString(R.string.fold_none_b), 0xFFBBBFC9, 0xFF1C2029, false));
            // The unsealed list appears only for partial matches; with no match at all, every file
            // would be on it.
            if (seen > 0 && !fresh.isEmpty()) {
                final LinearLayout freshBox = screen.viewBuilder.card();
                screen.addListSection(freshBox, R.string.fold_unsealed, fresh, 0xFFFF8F7A);
                ViewUtils.addFullWidth(screen.viewBuilder, 10f, ViewGroup.LayoutParams.WRAP_CONTENT, screen.resultContainer, freshBox);
            }
            final TextView note = screen.viewBuilder.secondaryText(a.getString(R.string.fold_hint));
            note.setPadding(screen.viewBuilder.dp(4), screen.viewBuilder.dp(10), screen.viewBuilder.dp(4), 0);
            screen.resultContainer.addView(note);
        }
        // Reached by the sealed, comparison and online lookup cases alike.
        final LinearLayout info = screen.viewBuilder.card();
        info.setPadding(screen.viewBuilder.dp(16), screen.viewBuilder.dp(6), screen.viewBuilder.dp(16), screen.viewBuilder.dp(6));
        info.addView(a.buildField(a.getString(R.string.fold_name),
                pkgName + "  ·  " + count + "  ·  " + ProofUtils.formatFileSize(snapshot.totalSize, a.currentLocale()), false, null));
        info.addView(a.buildField(a.getString(R.string.fold_pkg_hash), snapshot.digest, true, null));
        ViewUtils.addFullWidth(screen.viewBuilder, 10f, ViewGroup.LayoutParams.WRAP_CONTENT, screen.resultContainer, info);
    }
}
