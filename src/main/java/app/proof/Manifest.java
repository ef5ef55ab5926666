/*
 * Builds a package manifest from file entries and computes its digest as the SHA-256 hex of a
 * compact JSON text listing each path, hash and size in list order. fromEntries cleans and sorts
 * local entries, so the same file set always yields the same digest. parse rebuilds a manifest
 * from received JSON without reordering, so its digest follows the order given.
 */
package app.proof;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class Manifest {
    public final ArrayList<FileEntry> files;
    public final String digest;
    public final long totalSize;

    public Manifest(ArrayList files) {
        this.files = files;
        StringBuilder builder = new StringBuilder();
        // The text is written by hand, so field order and spacing are fixed, and any change here
        // alters every digest.
        builder.append("{\"v\":\"hcp1-pkg\",\"files\":[");
        long total = 0;
        for (int i = 0; i < files.size(); i++) {
            FileEntry entry = (FileEntry) files.get(i);
            if (i > 0) builder.append(',');
            builder.append("{\"p\":");
            ProofUtils.appendJsonString(builder, entry.path);
            builder.append(",\"h\":\"").append(entry.hash).append("\",\"s\":").append(entry.size).append('}');
            total += entry.size;
        }
        builder.append("]}");
        this.digest = Crypto.sha256Hex(builder.toString());
        this.totalSize = total;
    }

    public static Manifest fromEntries(ArrayList entries) {
        ArrayList<FileEntry> result = new ArrayList<>();
        for (Object item : entries) {
            FileEntry raw = (FileEntry) item;
            // The base name is taken after converting backslashes, so Windows-style paths also
            // match the ignored system files.
            int slash = raw.path.replace('\\', '/').lastIndexOf('/');
            String name = raw.path.substring(slash + 1);
            if (".DS_Store".equals(name) || "Thumbs.db".equals(name) || "desktop.ini".equals(name)) continue;
            // For example, "\dir\x.jpg" becomes "/dir/x.jpg" and then "dir/x.jpg". Hashes are
            // lowercased so letter case cannot change the digest.
            String path = Normalizer.normalize(raw.path, Normalizer.Form.NFC).replace('\\', '/');
            while (path.startsWith("/")) path = path.substring(1);
            result.add(new FileEntry(path, raw.hash.toLowerCase(Locale.ROOT), raw.size));
        }
        Collections.sort(result, new PathComparator());
        return new Manifest(result);
    }

    public static Manifest parse(JsonObject json) {
        // A missing version tag, a missing file list or any invalid entry rejects the whole
        // manifest with null. Hashes must be 64 hex characters and sizes numeric.
        if (json == null || !"hcp1-pkg".equals(json.getStringOrNull("v")) || json.getArray("files") == null) return null;
        ArrayList<FileEntry> files = new ArrayList<>();
        JsonArray array = json.getArray("files");
        for (int i = 0; i < array.size(); i++) {
            JsonObject raw = array.objectAt(i);
            if (raw == null || raw.getStringOrNull("p") == null || !Crypto.isHexOfLength(raw.getStringOrNull("h"), 64) || !(raw.get("s") instanceof Number)) return null;
            files.add(new FileEntry(raw.getStringOrNull("p"), raw.getStringOrNull("h").toLowerCase(Locale.ROOT), raw.getLong("s", 0L)));
        }
        return new Manifest(files);
    }
}
