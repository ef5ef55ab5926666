/*
 * Holds one proof's local state and converts it to and from JSON. fromJson and toJson use the same
 * keys, with vfp, prev, sig, files and hardware standing in for some fields. applyJson merges a
 * server status reply: it clears signature and error fields and takes server values only when they
 * pass format or whitelist checks. It keeps local mime, size, kind and capture time unless they
 * are unset or the record is foreign. toSummary and the status helpers give read-only views of the
 * state.
 */
package app.proof;

import ch.galmerio.hcproof.MainActivity;

import java.util.AbstractCollection;
import java.util.Locale;

/**
 * Stored representation of a proof, persisted as JSON.
 * status values:
 *   local, sealed, submitted, anchored, test, revoked
 * Server values of status are whitelisted; anything unknown is treated as
 * "sealed". Server-supplied texts are length-limited before they are stored.
 */
public final class SealRecord
{
    // Envelope
    public String hash; // lowercase hex
    public String proto = "hcp1";
    public String uri;
    public String name;
    /** MIME type of the file at seal time. */
    public String mime;
    public String status = "local";
    public String deviceId;
    public String txHash;
    public String txUrl;
    public String network;
    public String blockHash;
    /** Chunk root (hex). */
    public String chunkRoot;
    // Optional extensions
    public String fingerprint; // vfp
    public String prevHash; // prev (reference to another proof)
    public String label; // short human-readable description
    public String signature; // sig
    public String legacyBody;
    /**
     * Signer identity as returned by the server: either a {@code "signer"}
     * object (name, domain, verified) or an {@code "api"} object (org, domain),
     * where "org" is stored as signerName.
     */
    public String signerName;
    public String signerDomain;
    public boolean signerVerified;
    // Server state extensions
    public long batchId;
    public int leafCount;
    public long submittedAt;
    public long anchoredAt;
    public long blockHeight;
    public int kind;
    public long size = -1; // bytes; -1 if unknown
    public long capturedAt;
    public long receivedAt;
    public String error;
    public String errorMsg;
    public long durationMs;
    public long fileCount;
    public boolean hardwareBacked, publishManifest, duplicate, hasNewer, foreign;

    // JSON persistence
    public static SealRecord fromJson(JsonObject o)
    {
        SealRecord r = new SealRecord();
        // The hash is lowercased so it compares equal to lowercase hex however it was stored.
        r.hash = o.getString("hash").toLowerCase(Locale.ROOT);
        r.proto = o.getStringOr("proto", "hcp1");
        r.uri = o.getStringOrNull("uri");
        r.name = o.getStringOrNull("name");
        r.mime = o.getStringOrNull("mime");
        r.status = o.getStringOr("status", "local");
        r.deviceId = o.getStringOrNull("deviceId");
        r.txHash = o.getStringOrNull("txHash");
        r.txUrl = o.getStringOrNull("txUrl");
        r.network = o.getStringOrNull("network");
        r.blockHash = o.getStringOrNull("blockHash");
        r.chunkRoot = o.getStringOrNull("chunkRoot");
        r.fingerprint = o.getStringOrNull("vfp");
        r.prevHash = o.getStringOrNull("prev");
        r.label = o.getStringOrNull("label");
        r.signature = o.getStringOrNull("sig");
        r.legacyBody = o.getStringOrNull("legacyBody");
        r.signerName = o.getStringOrNull("signerName");
        r.signerDomain = o.getStringOrNull("signerDomain");
        r.error = o.getStringOrNull("error");
        r.errorMsg = o.getStringOrNull("errorMsg");
        r.kind = o.getInt("kind");
        r.leafCount = o.getInt("leafCount");
        // A missing size reads as -1, the unknown marker, while the timestamps and counters
        // default to 0.
        r.size = o.getLong("size", -1);
        r.capturedAt = o.getLong("capturedAt", 0);
        r.receivedAt = o.getLong("receivedAt", 0);
        r.submittedAt = o.getLong("submittedAt", 0);
        r.anchoredAt = o.getLong("anchoredAt", 0);
        r.blockHeight = o.getLong("blockHeight", 0);
        r.batchId = o.getLong("batchId", 0);
        r.durationMs = o.getLong("durationMs", 0);
        r.fileCount = o.getLong("files", 0);
        r.hardwareBacked = o.getBoolean("hardware");
        r.publishManifest = o.getBoolean("publishManifest");
        r.duplicate = o.getBoolean("duplicate");
        r.signerVerified = o.getBoolean("signerVerified");
        r.hasNewer = o.getBoolean("hasNewer");
        r.foreign = o.getBoolean("foreign");
        return r;
    }

    /**
     * Merges a server status document into this record. Server values are
     * checked (whitelists, hex lengths) and length-limited before they are taken over.
     */
    public final void applyJson(JsonObject o, String current)
    {
        if (o == null) return;
        String s = o.getStringOr("status", "sealed");
        // A missing status reads as sealed, and anything outside the four accepted names also
        // becomes sealed. A revoked flag overrides both, so a merge never leaves local status in
        // place.
        status = s.matches("sealed|submitted|anchored|test") ? s : "sealed";
        if (o.getBoolean("revoked")) status = "revoked";
        // Cleared on every merge so a signature or error from an earlier state does not survive.
        signature = legacyBody = error = errorMsg = null;
        if (o.getStringOrNull("proto") != null) proto = o.getStringOrNull("proto");
        // Owner relationship: only a 32-hex device id or an api-* id is taken over.
        String serverId = o.getStringOrNull("deviceId");
        // Ids that fail both checks are ignored and the old deviceId stays.
        if (serverId != null && (Crypto.isHexOfLength(serverId, 32) || serverId.matches("api-[0-9a-f]{12}"))) deviceId = serverId;
        // foreign marks a record owned by another id; it is recomputed only when both ids are
        // known.
        if (current != null && deviceId != null) foreign = !current.equals(deviceId);
        if (o.get("receivedAt") instanceof Number) receivedAt = o.getLong("receivedAt", 0);
        if (o.get("capturedAt") instanceof Number && (capturedAt == 0 || foreign)) capturedAt = o.getLong("capturedAt", 0);
        if (o.getStringOrNull("network") != null) network = ProofUtils.sanitizeText(o.getStringOrNull("network"), 40);
        if (o.getBoolean("duplicate") && foreign) duplicate = true;
        // A non-zero server kind fills an unset local kind, and always replaces it for a foreign
        // record. Local 0 and server 3 give 3; local 2 and server 3 stay 2 unless foreign.
        if (o.get("kind") instanceof Number && (kind == 0 && o.getInt("kind") != 0 || foreign))
            kind = o.getInt("kind");
        // mime and size only fill gaps: mime when null, size when negative.
        if (o.getStringOrNull("mime") != null && mime == null) mime = MimeTypes.normalizeMime(o.getStringOrNull("mime"));
        if (o.get("size") instanceof Number && size < 0) size = o.getLong("size", 0);
        // Missing or malformed hex leaves the old value, so hex fields are never cleared by a
        // merge.
        if (Crypto.isHexOfLength(o.getStringOrNull("chunkRoot"), 64)) chunkRoot = o.getStringOrNull("chunkRoot");
        if (o.getStringOrNull("label") != null)
            label = ProofUtils.sanitizeText(o.getStringOrNull("label"), 120);
        if (Crypto.isHexOfLength(o.getStringOrNull("prev"), 64)) prevHash = o.getStringOrNull("prev");
        AbstractCollection<?> next = o.getArray("next");
        // hasNewer is true once the server lists any entry under "next".
        hasNewer = next != null && !next.isEmpty();
        JsonObject signer = o.getObject("signer");
        JsonObject api = o.getObject("api");
        // signer wins over api, and with neither the signer fields are cleared. A signer counts as
        // verified only if flagged and its sanitized domain is non-null; an api org counts
        // whenever a domain remains.
        if (signer != null)
        {
            signerName = ProofUtils.sanitizeText(signer.getStringOrNull("name"), 60);
            signerDomain = ProofUtils.sanitizeText(signer.getStringOrNull("domain"), 253);
            signerVerified = signer.getBoolean("verified") && signerDomain != null;
        }
        else if (api != null)
        {
            signerName = ProofUtils.sanitizeText(api.getStringOrNull("org"), 80);
            signerDomain = ProofUtils.sanitizeText(api.getStringOrNull("domain"), 253);
            signerVerified = signerDomain != null;
        }
        else
        {
            signerName = null;
            signerDomain = null;
            signerVerified = false;
        }
        JsonObject batch = o.getObject("batch");
        if (batch != null)
        {
            batchId = batch.getLong("id", 0);
            leafCount = batch.getInt("leafCount");
            if (Crypto.isHexOfLength(batch.getStringOrNull("txHash"), 64)) txHash = batch.getStringOrNull("txHash");
            // The raw txUrl is stored once sanitizeHttpsUrl accepts it.
            if (MainActivity.sanitizeHttpsUrl(batch.getStringOrNull("txUrl")) != null)
                txUrl = batch.getStringOrNull("txUrl");
            if (batch.get("submittedAt") instanceof Number)
                submittedAt = batch.getLong("submittedAt", 0);
            if (batch.get("anchoredAt") instanceof Number)
                anchoredAt = batch.getLong("anchoredAt", 0);
            if (batch.get("blockHeight") instanceof Number)
                blockHeight = batch.getLong("blockHeight", 0);
            if (Crypto.isHexOfLength(batch.getStringOrNull("blockHash"), 64))
                blockHash = batch.getStringOrNull("blockHash");
            // The batch network, when present, overrides the top-level one set earlier.
            if (batch.getStringOrNull("network") != null)
            {
                network = ProofUtils.sanitizeText(batch.getStringOrNull("network"), 40);
            }
        }
    }

    /** Category of the stored MIME type for icon and display color. */
    public final int getIconType()
    {
        // kind 5 maps to category 10, the value SealController uses for a folder; other kinds
        // derive from mime and name.
        return kind == 5 ? 10 : MimeTypes.categoryOf(mime, name);
    }

    /** Summary of this record's main fields. */
    public final ProofSummary toSummary()
    {
        ProofSummary summary = new ProofSummary();
        summary.hash = hash;
        summary.kind = kind;
        summary.capturedAt = capturedAt;
        // Unknown size (-1) becomes 0, null strings become empty, and a missing MIME type becomes
        // application/octet-stream.
        summary.size = Math.max(0, size);
        summary.mime = mime == null ? "application/octet-stream" : mime;
        summary.chunkRoot = chunkRoot;
        summary.fingerprint = fingerprint == null ? "" : fingerprint;
        summary.prevHash = prevHash == null ? "" : prevHash;
        summary.label = label != null ? label : "";
        return summary;
    }

    public final boolean isLocal()
    {
        return "local".equals(status);
    }

    public final boolean isPending()
    {
        // Pending covers the states before anchoring; anchored, test and revoked are not pending.
        return "local".equals(status) || "sealed".equals(status) || "submitted".equals(status);
    }

    public final boolean isSynced()
    {
        return !isLocal() && !"rejected".equals(status);
    }

    /** JSON form for the app's own storage; read back by fromJson. */
    public final JsonObject toJson()
    {
        JsonObject o = new JsonObject();
        // hash, proto and status are always written, null if unset; optional strings only when
        // present; numbers and flags always.
        o.putOrNull("hash", hash);
        o.putOrNull("proto", proto);
        o.putIfPresent("uri", uri);
        o.putIfPresent("name", name);
        o.putIfPresent("mime", mime);
        o.putOrNull("status", status);
        o.putIfPresent("deviceId", deviceId);
        o.putIfPresent("txHash", txHash);
        o.putIfPresent("txUrl", txUrl);
        o.putIfPresent("network", network);
        o.putIfPresent("blockHash", blockHash);
        o.putIfPresent("chunkRoot", chunkRoot);
        o.putIfPresent("vfp", fingerprint);
        o.putIfPresent("prev", prevHash);
        o.putIfPresent("label", label);
        o.putIfPresent("sig", signature);
        o.putIfPresent("legacyBody", legacyBody);
        o.putIfPresent("signerName", signerName);
        o.putIfPresent("signerDomain", signerDomain);
        o.putIfPresent("error", error);
        o.putIfPresent("errorMsg", errorMsg);
        o.put("kind", kind);
        o.put("leafCount", leafCount);
        o.put("size", size);
        o.put("capturedAt", capturedAt);
        o.put("receivedAt", receivedAt);
        o.put("submittedAt", submittedAt);
        o.put("anchoredAt", anchoredAt);
        o.put("blockHeight", blockHeight);
        o.put("batchId", batchId);
        o.put("durationMs", durationMs);
        o.put("files", fileCount);
        o.put("hardware", hardwareBacked);
        o.put("publishManifest", publishManifest);
        o.put("duplicate", duplicate);
        o.put("signerVerified", signerVerified);
        o.put("hasNewer", hasNewer);
        o.put("foreign", foreign);
        return o;
    }
}
