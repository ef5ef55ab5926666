/*
 * Keeps the app-wide library of seal records in memory, newest first, mirrored in a hash-keyed
 * map, and persists it as a JSON index file in the app's private files directory. Each record may
 * also have a side JSON file in proofsDir and a thumbnail in thumbsDir, both named by its hash.
 * The constructor loads the index once. Changes go through putItem or removeItem and then
 * saveIndex, which rewrites the whole file. Most public methods lock the store; putItem and
 * saveIndex do not, and are only called here from methods that do.
 */
package app.proof;

import android.content.Context;
import android.content.SharedPreferences;

import ch.galmerio.hcproof.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class ProofStore {

    public static ProofStore instance;

    /** Newest first, deduplicated by content hash. */
    public final ArrayList<SealRecord> items = new ArrayList<>();
    /**
     * Holds the same records as items, keyed by hash. putItem and removeItem keep the two in step,
     * so each hash appears at most once.
     */
    public final HashMap<String, SealRecord> itemsById = new HashMap<>();

    public final SharedPreferences prefs;
    public final File indexFile;
    /** Optional proofs/<hash>.json side files carrying a cached bundle. */
    public final File proofsDir;
    /** Thumbnail cache, one <hash>.jpg per item. */
    public final File thumbsDir;

    /**
     * Uses the application context, so the shared store does not keep the activity alive. Later
     * calls ignore their argument.
     */
    public static synchronized ProofStore getInstance(MainActivity act) {
        if (instance == null) instance = new ProofStore(act.getApplicationContext());
        return instance;
    }

    public ProofStore(Context ctx) {
        prefs = ctx.getSharedPreferences("hcproof", Context.MODE_PRIVATE);
        indexFile = new File(ctx.getFilesDir(), "proofs.json");
        proofsDir = new File(ctx.getFilesDir(), "proofs");
        thumbsDir = new File(ctx.getFilesDir(), "thumbs");
        try {
            // A missing index leaves the store empty. Entries without a 64-hex hash are skipped,
            // and for a repeated hash the first (newest) entry wins. An index that cannot be read
            // or parsed is moved aside to proofs.json.unreadable, so the next saveIndex does not
            // overwrite the records it holds.
            if (indexFile.exists()) {
                String txt = new String(Files.readAllBytes(indexFile.toPath()), StandardCharsets.UTF_8);
                JsonObject root = ProofUtils.parseJsonObject(txt);
                JsonArray arr = root.getArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject o = arr.objectAt(i);
                        if (o == null || !Crypto.isHexOfLength(o.getString("hash"), 64)) continue;
                        SealRecord r = SealRecord.fromJson(o);
                        if (itemsById.containsKey(r.hash)) continue;
                        items.add(r);
                        itemsById.put(r.hash, r);
                    }
                }
            }
        } catch (Exception e) {
            indexFile.renameTo(new File(indexFile.getPath() + ".unreadable"));
        }
    }

    // ===== getters =====
    public synchronized SealRecord findById(String id) {
        // A null id gives null. Otherwise the lookup uses the lowercased id, so a mixed-case id
        // still finds a record stored under a lowercase key.
        return id == null ? null : itemsById.get(id.toLowerCase(Locale.ROOT));
    }
    public synchronized ArrayList<SealRecord> copyItems() { return new ArrayList<>(items); }

    public ApiClient newApiClient() { return new ApiClient(getServerUrl()); }

    // ===== cloud backup =====
    /** Serialize the whole library (index + cached side files) for backup. */
    public synchronized String exportBackup() {
        JsonArray arr = new JsonArray();
        for (SealRecord r : items) {
            JsonObject o = r.toJson();
            // loadProofFile yields an empty object for a missing or unreadable side file, so only
            // items with cached data get a side entry.
            JsonObject side = loadProofFile(r.hash);
            if (!side.isEmpty()) o.put("side", side);
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.put("format", "hcproof-backup/1");
        root.put("app", "HC Proof");
        root.put("exportedAt", System.currentTimeMillis());
        root.put("items", arr);
        return ProofUtils.toJson(root, false);
    }

    /** Merge a restored backup into the library (skip hashes we already have). */
    public synchronized int importBackup(String json) throws AppException {
        JsonObject root = ProofUtils.parseJsonObject(json);
        if (!"hcproof-backup/1".equals(root.getStringOrNull("format"))) {
            throw new AppException("not a backup");
        }
        JsonArray arr = root.getArray("items");
        ArrayList<SealRecord> accepted = new ArrayList<>();
        if (arr != null) {
            // Backups are written newest-first; iterate bottom-up under putItem's
            // "insert at top" so recency survives the round trip.
            for (int i = arr.size() - 1; i >= 0; i--) {
                JsonObject o = arr.objectAt(i);
                if (o == null) continue;
                if (!Crypto.isHexOfLength(o.getString("hash"), 64)) continue;
                SealRecord r = SealRecord.fromJson(o);
                // Hashes already in the library are skipped, so an import never replaces an
                // existing record or its side file.
                if (itemsById.containsKey(r.hash)) continue;
                JsonObject side = o.getObject("side");
                if (side != null && !writeProofFile(side, r.hash)) throw new AppException("storage");
                accepted.add(r);
            }
            // Example: backup [A, B, C] is scanned C, B, A. Each putItem inserts at index 0, which
            // leaves A, B, C on top in their original order.
            for (SealRecord a : accepted) putItem(a);
        }
        if (!saveIndex()) {
            // The index could not be written, so the records taken in are dropped again and the
            // import fails instead of reporting a count that a restart would lose.
            for (SealRecord a : accepted) {
                items.remove(a);
                itemsById.remove(a.hash);
            }
            throw new AppException("storage");
        }
        return accepted.size();
    }

    /** Merge items into the library and persist the index. */
    public synchronized void restoreItems(List<SealRecord> loaded) {
        // A record whose hash already exists replaces the old one at its position. New ones go to
        // the top one by one, so the last record in loaded ends up first.
        for (SealRecord r : loaded) putItem(r);
        saveIndex();
    }

    /** Insert/replace one item, keeping items + itemsById in sync.
     *  Caps the index at 50000 items, dropping the oldest. */
    public void putItem(SealRecord r) {
        // A replaced record keeps its index. Trimming happens only on insertion: for example,
        // adding the 50001st item removes the tail entry and its map key.
        SealRecord old = itemsById.get(r.hash);
        if (old != null) items.set(items.indexOf(old), r);
        else {
            items.add(0, r);
            while (items.size() > 50000) {
                SealRecord dropped = items.remove(items.size() - 1);
                itemsById.remove(dropped.hash);
            }
        }
        itemsById.put(r.hash, r);
    }

    /** Delete one proof: index entry + side file + thumbnail. */
    public synchronized void removeItem(String hash) {
        // A hash missing from the map still rewrites the index and attempts both deletions;
        // deleting absent files has no effect.
        SealRecord r = itemsById.remove(hash);
        if (r != null) items.remove(r);
        saveIndex();
        new File(proofsDir, hash + ".json").delete();
        new File(thumbsDir, hash + ".jpg").delete();
    }

    // ===== persistence =====
    /** Persist the in-memory index. Written atomically: temp file → fsync → rename. */
    public boolean saveIndex() {
        JsonArray arr = new JsonArray();
        for (SealRecord r : items) arr.add(r.toJson());
        JsonObject root = new JsonObject();
        root.put("v", 1);
        root.put("items", arr);
        return writeAtomically(indexFile, ProofUtils.toJson(root, false));
    }

    /** Write-temp → fsync → rename: a crash mid-write can no longer leave a
     *  half-written index behind. Nothing is renamed if the temp write fails.
     *  Returns false when the data did not reach the target. */
    public static boolean writeAtomically(File target, String data) {
        File tmp = new File(target.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(data.getBytes(StandardCharsets.UTF_8));
            fos.getFD().sync();
        } catch (IOException e) {
            // On a write failure the target is left untouched.
            return false;
        }
        // If the first rename fails, the target is deleted and the rename is tried once more.
        if (!tmp.renameTo(target)) {
            target.delete();
            return tmp.renameTo(target);
        }
        return true;
    }

    /** Store the cached bundle for an item, without its {@code relay} entry.
     *  A null bundle leaves the stored one as it is. */
    public synchronized void saveBundle(JsonObject bundleOrNull, String hash) {
        if (bundleOrNull == null) return;
        // Starts from the current side file so keys other than bundle survive. relay is removed
        // from b, which is built from the given bundle, before it is stored.
        JsonObject existing = loadProofFile(hash);
        JsonObject b = new JsonObject(bundleOrNull);
        b.remove("relay");
        existing.put("bundle", b);
        writeProofFile(existing, hash);
    }

    /** Write the full side file for an item; false when it was not written. */
    public synchronized boolean writeProofFile(JsonObject bundle, String hash) {
        if (!proofsDir.exists()) proofsDir.mkdirs();
        return writeAtomically(new File(proofsDir, hash + ".json"),
                ProofUtils.toJson(bundle, false));
    }

    /**
     * Returns an empty object, never null, when the file is missing or cannot be read or parsed;
     * callers test isEmpty or add keys to it.
     */
    public synchronized JsonObject loadProofFile(String hash) {
        File f = new File(proofsDir, hash + ".json");
        try {
            if (f.exists()) {
                String t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                return ProofUtils.parseJsonObject(t);
            }
        } catch (Exception ignored) {}
        return new JsonObject();
    }

    public String getServerUrl() {
        // Trailing slashes are stripped so paths can be appended. For example, a stored " abc// "
        // becomes "abc", and a blank or all-slash value falls back to the built-in default.
        String s = prefs.getString("server", "https://app.proofserver.example").trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? "https://app.proofserver.example" : s;
    }

    /**
     * apply() saves the preference asynchronously without reporting errors.
     */
    public void saveIdentity(String id) { prefs.edit().putString("identity", id).apply(); }
}
