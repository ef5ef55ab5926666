/*
 * Recomputes, from a stored record, the values the device and server should have produced, and
 * records each comparison in a nullable Boolean. null means the inputs for that check were absent;
 * true or false is the outcome. Checks run in order: message, then device key and signature, then
 * leaf, then root, then manifest. The root check needs the computedHash produced by the leaf step.
 * proto "hcp1" uses the MimeTypes helpers, and any other value uses tf1 pipe-joined strings.
 */
package app.proof;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;

/**
 * Local integrity check of a stored proof record: message, signature, device key,
 * leaf, root and manifest.
 */
public final class ProofCheck {
    public Boolean signatureOk, messageOk, keyMatchesDevice, leafOk, rootOk, manifestOk;
    public String computedHash;
    public boolean apiSubmitted;

    public static ProofCheck evaluate(JsonObject record) {
        ProofCheck c = new ProofCheck();
        // A null record yields every check null and apiSubmitted false.
        if (record == null) return c;
        // The hash is lowercased once; the message, leaf and manifest comparisons all use this
        // form.
        String hash = record.getString("hash").toLowerCase(Locale.ROOT);
        String proto = record.getStringOr("proto", "tf1");
        String deviceId = record.getString("deviceId");
        int kind = record.getInt("kind");
        long capturedAt = record.getLong("capturedAt", 0);
        // records from the API channel carry an api object or an api- device ID
        c.apiSubmitted = deviceId.startsWith("api-") || record.getObject("api") != null;

        // 1. message format
        String message = record.getStringOrNull("message");
        if (message != null) {
            String expected;
            if ("hcp1".equals(proto)) {
                expected = MimeTypes.canonicalString(hash, kind, capturedAt,
                    record.getStringOrNull("vfp"), record.getLong("size", 0),
                    record.getStringOrNull("mime"), record.getStringOrNull("chunkRoot"),
                    record.getStringOrNull("prev"), record.getStringOrNull("label"));
            } else {
                String vfp = record.getStringOrNull("vfp");
                // For example, hash "ab", kind 1, capturedAt 5 and no vfp give "tf1|ab|1|5|",
                // ending in an empty field.
                expected = "tf1|" + hash + "|" + kind + "|" + capturedAt + "|" + (vfp == null ? "" : vfp);
            }
            c.messageOk = expected.equals(message);
        }

        // 2. signature
        JsonObject key = record.getObject("publicKey");
        if (key != null && key.getStringOrNull("x") != null && key.getStringOrNull("y") != null) {
            try {
                byte[] xy = Crypto.sha256Concat(Crypto.base64UrlDecode(key.getStringOrNull("x")),
                        Crypto.base64UrlDecode(key.getStringOrNull("y")));
                // deviceId must equal the first 32 hex characters of the hash over the decoded x
                // and y. Any decoding failure sets false.
                c.keyMatchesDevice = Crypto.toHex(xy).substring(0, 32).equals(deviceId);
            } catch (Exception ignored) {
                c.keyMatchesDevice = false;
            }
            // Needs both message and signature; otherwise signatureOk stays null.
            if (message != null && record.getStringOrNull("signature") != null) {
                String signature = record.getStringOrNull("signature");
                String x = key.getStringOrNull("x");
                String y = key.getStringOrNull("y");
                boolean valid = false;
                // Any decode, key or verification exception leaves valid false rather than
                // propagating.
                try {
                    byte[] sig = Base64.getDecoder().decode(signature.trim());
                    // a 64-byte signature is raw r||s and needs DER encoding
                    byte[] der = sig.length == 64 ? Crypto.encodeDer(sig) : sig;
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(Crypto.createPublicKey(x, y));
                    verifier.update(message.getBytes(StandardCharsets.UTF_8));
                    valid = verifier.verify(der);
                } catch (Exception ignored) {
                }
                c.signatureOk = valid;
            }
        }

        // 3. leaf and root
        try {
            if ("hcp1".equals(proto)) {
                // size is null unless the record holds a number, rather than getLong's 0 default.
                Long size = record.get("size") instanceof Number ? record.getLong("size", 0) : null;
                c.computedHash = MimeTypes.proofKey(hash, deviceId, kind, capturedAt, size,
                        record.getStringOrNull("chunkRoot"), record.getStringOrNull("prev"));
            } else {
                // tf1 leaf is the SHA-256 hex of "tf1|hash|deviceId|kind|capturedAt"; unlike the
                // tf1 message it includes deviceId and no vfp.
                c.computedHash = Crypto.sha256Hex("tf1|" + hash + "|" + deviceId + "|" + kind + "|" + capturedAt);
            }
            if (record.getStringOrNull("leaf") != null) {
                c.leafOk = c.computedHash.equalsIgnoreCase(record.getStringOrNull("leaf"));
            }
        } catch (Exception ignored) { c.leafOk = false; }
        if (record.getStringOrNull("root") != null && c.computedHash != null) {
            try {
                // Folds the stored proof path onto computedHash and compares the result
                // case-insensitively with the stored root. A bad or missing proof array gives
                // false.
                String root = MimeTypes.chainHash(c.computedHash, record.getArray("proof"));
                c.rootOk = root.equalsIgnoreCase(record.getStringOrNull("root"));
            } catch (Exception ignored) { c.rootOk = false; }
        }

        // 4. manifest (optional): its digest must equal the file hash
        JsonObject mobj = record.getObject("manifest");
        if (mobj != null) {
            Manifest m = Manifest.parse(mobj);
            // A manifest that fails to parse counts as a mismatch. The digest is compared exactly
            // with the lowercased hash.
            c.manifestOk = m != null && m.digest.equals(hash);
        }
        return c;
    }
}
