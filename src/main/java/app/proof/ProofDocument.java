/*
 * Reads and writes a JSON proof container. Its root carries the format tag hcproof/1, a file
 * object with name, size, mime, hash and chunk data, an optional proof object and a verify URL.
 * isProofFile decides cheaply, from a name or the leading bytes, whether parse is worth calling.
 * parse checks the tag and the 64-hex file hash, then fills the public fields. toJson rebuilds the
 * same layout from those fields.
 */
package app.proof;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Contents of a .hcproof file (format "hcproof/1").
 */

public final class ProofDocument {
    public String mimeType;
    public String chunkRoot;
    public String verifyUrl;
    /**
     * Holds the nested manifest object inside the file object, not the file object itself; toJson
     * writes it back in the same place.
     */
    public JsonObject manifest;
    public JsonObject proof;
    public String fileName;
    /**
     * Set to -1 when the file object has no size.
     */
    public long size;
    /**
     * Holds 64 lowercase hex characters after parse.
     */
    public String hash;
    /** Per-chunk hashes, 64 hex characters each. */
    public ArrayList chunkHashes;

    public static boolean isProofFile(String name, byte[] sniff, int sniffLen) {
        // A matching extension, in any letter case, is accepted without looking at the bytes.
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".hcproof")) return true;
        if (sniffLen <= 0) return false;
        // At most the first 4096 bytes are decoded and trimmed, so leading whitespace is allowed,
        // but the quoted format tag must appear within that window.
        String head = new String(sniff, 0, Math.min(sniffLen, 4096), StandardCharsets.UTF_8).trim();
        return head.startsWith("{") && head.contains("\"hcproof/1\"");
    }

    public static ProofDocument parse(String text) throws AppException {
        JsonObject root = ProofUtils.parseJsonObject(text);
        if (!"hcproof/1".equals(root.getStringOrNull("format"))) throw new AppException("not a .hcproof file");
        JsonObject manifest = root.getObject("file");
        if (manifest == null || !Crypto.isHexOfLength(manifest.getStringOrNull("hash"), 64))
            throw new AppException("file.hash missing");
        ProofDocument document = new ProofDocument();
        document.fileName = manifest.getStringOrNull("name");
        document.size = manifest.getLong("size", -1L);
        document.mimeType = manifest.getStringOrNull("mime");
        // Never null here, because the hex check above already passed.
        document.hash = manifest.getStringOrNull("hash").toLowerCase(Locale.ROOT);
        document.chunkRoot = manifest.getStringOrNull("chunkRoot");
        JsonArray chunks = manifest.getArray("chunks");
        if (chunks != null) {
            // If even one entry is malformed, the whole list is discarded rather than kept in
            // part; a missing chunks array also leaves the field null.
            document.chunkHashes = new ArrayList(chunks.size());
            for (int i = 0; i < chunks.size(); i++) {
                String chunk = chunks.stringAt(i);
                if (!Crypto.isHexOfLength(chunk, 64)) {
                    document.chunkHashes = null;
                    break;
                }
                document.chunkHashes.add(chunk.toLowerCase(Locale.ROOT));
            }
        }
        document.manifest = manifest.getObject("manifest");
        document.proof = root.getObject("proof");
        document.verifyUrl = root.getStringOrNull("verifyUrl");
        return document;
    }

    public final String toJson() {
        JsonObject fileObj = new JsonObject();
        // A missing name is written as an empty string, while the other optional fields go through
        // putOrNull.
        fileObj.put("name", fileName == null ? "" : fileName);
        fileObj.put("size", size);
        fileObj.putOrNull("mime", mimeType);
        fileObj.putOrNull("hash", hash);
        fileObj.put("chunkSize", 1048576); // 1 MiB
        fileObj.putOrNull("chunkRoot", chunkRoot);
        // Lists with more than 200000 entries are left out entirely.
        if (chunkHashes != null && chunkHashes.size() <= 200000) {
            JsonArray chunksArr = new JsonArray();
            chunksArr.addAll(chunkHashes);
            fileObj.put("chunks", chunksArr);
        }
        if (manifest != null) fileObj.put("manifest", manifest);
        JsonObject root = new JsonObject();
        root.put("format", "hcproof/1");
        root.put("app", "HC Proof");
        root.putOrNull("verifyUrl", verifyUrl);
        root.put("file", fileObj);
        root.putOrNull("proof", proof);
        // The output always ends with a newline.
        return ProofUtils.toJson(root, true) + "\n";
    }

}
