/*
 * Helpers for file typing and proof hashing: an extension-to-MIME table, MIME cleanup, a mapping
 * from MIME type and file name to a numeric category, and SHA-256 helpers. merkleRoot reduces
 * chunk digests, as ChunkHasher produces them, to one root. chainHash walks a sibling path from a
 * file hash upward. proofKey and canonicalString join proof fields with '|' in a fixed order
 * behind the same prefix.
 */
package app.proof;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class MimeTypes {
    /**
     * Keys are lowercase extensions without the dot, which matches what extensionOf returns. The
     * static block below fills the map once.
     */
    public static final HashMap<String, String> byExtension = new HashMap<>();
    static {
        for (String[] e : new String[][] {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
                {"gif", "image/gif"}, {"webp", "image/webp"}, {"heic", "image/heic"},
                {"heif", "image/heif"}, {"bmp", "image/bmp"}, {"tif", "image/tiff"},
                {"tiff", "image/tiff"}, {"svg", "image/svg+xml"}, {"dng", "image/x-adobe-dng"},
                {"avif", "image/avif"},
                {"mp4", "video/mp4"}, {"m4v", "video/x-m4v"}, {"mov", "video/quicktime"},
                {"webm", "video/webm"}, {"mkv", "video/x-matroska"}, {"3gp", "video/3gpp"},
                {"avi", "video/x-msvideo"},
                {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"mp3", "audio/mpeg"},
                {"wav", "audio/wav"}, {"ogg", "audio/ogg"}, {"opus", "audio/opus"},
                {"flac", "audio/flac"}, {"amr", "audio/amr"},
                {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"md", "text/markdown"},
                {"csv", "text/csv"}, {"rtf", "application/rtf"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"odt", "application/vnd.oasis.opendocument.text"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"odp", "application/vnd.oasis.opendocument.presentation"},
                {"zip", "application/zip"}, {"7z", "application/x-7z-compressed"},
                {"rar", "application/vnd.rar"}, {"tar", "application/x-tar"},
                {"gz", "application/gzip"}, {"tgz", "application/gzip"},
                {"json", "application/json"}, {"xml", "application/xml"},
                {"html", "text/html"}, {"htm", "text/html"}, {"js", "text/javascript"},
                {"css", "text/css"}, {"java", "text/x-java"}, {"py", "text/x-python"},
                {"go", "text/x-go"},
                {"c", "text/x-c"}, {"cpp", "text/x-c++"}, {"h", "text/x-c"},
                {"cs", "text/x-csharp"},
                {"php", "application/x-php"}, {"sh", "application/x-sh"},
                {"kt", "text/x-kotlin"}, {"rs", "text/x-rust"},
                {"ts", "text/x-typescript"}, {"sql", "application/sql"},
                {"yml", "text/yaml"}, {"yaml", "text/yaml"},
                {"apk", "application/vnd.android.package-archive"},
                {"hcproof", "application/json"},
        }) byExtension.put(e[0], e[1]);
    }

    public static String normalizeMime(String raw) {
        if (raw == null) return null;
        // Parameters after ';' are dropped, then the type is trimmed and lowercased, so
        // "Text/Plain; charset=UTF-8" becomes "text/plain". A value that is empty, over 100
        // characters, lacks '/', or holds characters other than a-z, 0-9, '.', '+', '-' and '/'
        // gives null.
        int semicolon = raw.indexOf(';');
        String normalized = (semicolon >= 0 ? raw.substring(0, semicolon) : raw)
                .trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || normalized.length() > 100
                || !normalized.contains("/")) {
            return null;
        }
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '+' || c == '/' || c == '-';
            if (!allowed) return null;
        }
        return normalized;
    }

    public static String extensionOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // The dot must come after the last '/' or '\' and must not end the name. So
        // "dir.v2/readme" and "file." give "", "Photo.JPG" gives "jpg", and ".profile" gives
        // "profile".
        if (dot <= Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) || dot >= name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Category codes: 1 photo, 2 video, 3 audio, 4 PDF, 5 document, 6 sheet,
     *  7 slides, 8 archive, 9 code, 10 package, 11 other. */
    public static int categoryOf(String mime,
                           String name) {
        // A null mime matches none of the MIME rules, which leaves the extension to decide.
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        String ext = extensionOf(name);
        // The order settles overlaps: the package type first, then the image, video and audio
        // prefixes, which win over any extension, then PDF by either input, then the extension
        // table, and only then MIME substrings. For example, "application/octet-stream" with
        // "report.docx" gives 5 from the extension, while "text/csv" with no extension reaches the
        // spreadsheet check and gives 6.
        if (m.equals("application/vnd.hcproof.package+json")) return 10;
        if (m.startsWith("image/")) return 1;
        if (m.startsWith("video/")) return 2;
        if (m.startsWith("audio/")) return 3;
        if (m.equals("application/pdf") || ext.equals("pdf")) return 4;
        switch (ext) {
            case "doc", "docx", "odt", "rtf", "txt", "md", "pages" -> { return 5; }
            case "xls", "xlsx", "ods", "csv", "numbers" -> { return 6; }
            case "ppt", "pptx", "odp", "key" -> { return 7; }
            case "zip", "7z", "rar", "tar", "gz", "tgz", "bz2", "xz" -> { return 8; }
            case "json", "xml", "yaml", "yml", "py", "js", "ts", "mjs", "java", "kt", "c", "cpp", "h",
                 "cs", "go", "rs", "rb", "php", "sh", "ps1", "bat", "sql", "html", "htm",
                 "css", "swift" -> { return 9; }
        }
        if (m.contains("wordprocessing") || m.equals("application/msword") || m.equals("text/plain")
                || m.equals("text/markdown") || m.equals("application/rtf") || m.contains("opendocument.text")) {
            return 5;
        }
        if (m.contains("spreadsheet") || m.contains("ms-excel") || m.equals("text/csv")) return 6;
        if (m.contains("presentation") || m.contains("powerpoint")) return 7;
        if (m.contains("zip") || m.contains("compressed") || m.contains("x-tar") || m.contains("gzip")
                || m.contains("rar")) {
            return 8;
        }
        // Reached only after text/plain, markdown and csv have already matched earlier, so any
        // other text type counts as code.
        if (m.startsWith("text/") || m.contains("javascript") || m.contains("json") || m.contains("xml")) {
            return 9;
        }
        // Everything unmatched, including a null MIME with no known extension, gets 11.
        return 11;
    }

    public static byte[] merkleRoot(ArrayList<byte[]> hashes) {
        // An empty list throws, and a single digest is returned as it is, without hashing.
        if (hashes.isEmpty()) throw new IllegalArgumentException("empty");
        ArrayList<byte[]> level = hashes;
        while (level.size() > 1) {
            ArrayList<byte[]> next = new ArrayList<>((level.size() + 1) / 2);
            for (int i = 0; i < level.size(); i += 2) {
                // Pairs are hashed left then right, and an odd last node is paired with itself.
                // For example, leaves a, b, c give the level [H(a|b), H(c|c)], and the root is H
                // of those two.
                next.add(Crypto.sha256Concat(level.get(i), i + 1 < level.size() ? level.get(i + 1) : level.get(i)));
            }
            level = next;
        }
        return level.get(0);
    }

    public static String chainHash(String fileHash, JsonArray path) {
        // A null or empty path returns the file hash after a hex round trip.
        byte[] hash = Crypto.fromHex(fileHash);
        if (path != null) {
            for (int i = 0; i < path.size(); i++) {
                JsonObject step = path.objectAt(i);
                if (step == null) throw new IllegalArgumentException("bad path");
                byte[] sibling = Crypto.fromHex(step.getString("s"));
                // Each step's s is the sibling in hex. r true puts the running hash on the left
                // and the sibling on the right; false swaps them. A null step throws.
                hash = step.getBoolean("r") ? Crypto.sha256Concat(hash, sibling) : Crypto.sha256Concat(sibling, hash);
            }
        }
        return Crypto.toHex(hash);
    }

    public static String proofKey(String fileHash, String deviceId, int createdAt, long assertedAt, Long blockTime, String network,
                                   String signerCertHash) {
        // A null network, block time or cert hash becomes an empty field, so null and empty give
        // the same key. The field order is part of the key, so reordering it changes every key.
        return Crypto.sha256Hex("hcp1|" + fileHash + "|" + deviceId + "|" + createdAt + "|"
                + assertedAt + "|" + (blockTime == null ? "" : blockTime.toString()) + "|"
                + (network == null ? "" : network) + "|"
                + (signerCertHash == null ? "" : signerCertHash));
    }

    public static String canonicalString(String fileHash, int createdAt, long assertedAt, String network,
                                          long blockTime, String signerCertHash, String signerFingerprint,
                                          String label, String deviceSignature) {
        // The string is returned unhashed. blockTime is a primitive here, so it always prints a
        // number. The device signature is folded in as its SHA-256 hex, and a null or empty one
        // leaves the last field empty.
        return "hcp1|" + fileHash + "|" + createdAt + "|" + assertedAt + "|"
                + (network == null ? "" : network) + "|"
                + blockTime + "|"
                + (signerCertHash == null ? "" : signerCertHash) + "|"
                + (signerFingerprint == null ? "" : signerFingerprint) + "|"
                + (label == null ? "" : label) + "|"
                + (deviceSignature != null && !deviceSignature.isEmpty()
                ? Crypto.sha256Hex(deviceSignature) : "");
    }
}
