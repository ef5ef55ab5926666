/*
 * Talks to the proof server through HttpURLConnection. Each endpoint builds a JsonObject body,
 * serializes it compactly with ProofUtils.toJson, and goes through request, which sends it, reads
 * the whole reply and parses it as JSON. Statuses of 400 or more, and unparsable bodies, become
 * ApiException carrying the server's error code. getProof and getVersions turn not_found into null
 * or an empty array. Each call opens and closes its own connection, and the instance keeps no
 * state between calls.
 */
package app.proof;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** HTTP client for the proof server's JSON API. */
public final class ApiClient {
    public final String baseUrl;
    /** User-Agent header; not sent when null. */
    public final String userAgent;

    public ApiClient(String baseUrl) {
        // Trims whitespace and removes every trailing slash, so paths that start with "/" join
        // without a double slash; a base ending in "//" loses both.
        String u = baseUrl.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        this.baseUrl = u;
        this.userAgent = "HCProof-Android/3.0.0";
    }

    /** Sends a JSON request and returns the parsed JSON response; HTTP errors become ApiException. */
    public final JsonObject request(String method, String path, String bodyJson, int readTimeoutMs) throws IOException {
        // Plain string concatenation: path values such as a hash or leaf are not encoded here.
        HttpURLConnection conn = (HttpURLConnection)
            URI.create(baseUrl + path).toURL().openConnection();
        conn.setRequestMethod(method);
        // The connect timeout is fixed at 12 s. The read timeout is set per endpoint, from 20 s up
        // to 60 s for batch submission.
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(readTimeoutMs);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        try {
            if (bodyJson != null) {
                byte[] body = bodyJson.getBytes(StandardCharsets.UTF_8);
                // The body is written in full before getResponseCode, which completes the exchange
                // and returns the status.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            }
            int http = conn.getResponseCode();
            // For error statuses the body comes from getErrorStream, which can be null. In that
            // case text stays empty and is parsed as an empty object.
            InputStream is = http >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (is != null) {
                try (InputStream in = is; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[16384];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            JsonObject doc;
            try {
                // A blank body becomes an empty object, so an empty 500 still reaches the status
                // check as ApiException("server", "HTTP 500", 500). A non-JSON body raises code
                // "server" even with status 200, before the status is looked at.
                doc = text.trim().isEmpty() ? new JsonObject() : ProofUtils.parseJsonObject(text);
            } catch (AppException invalidBody) {
                // body is not JSON
                throw new ApiException("server", "HTTP " + http, http);
            }
            if (http >= 400) {
                // The server's own error and message fields are used when present. Missing ones
                // default to "server" and "HTTP " plus the status.
                throw new ApiException(
                    doc.getStringOr("error", "server"),
                    doc.getStringOr("message", "HTTP " + http), http);
            }
            return doc;
        } finally {
            // Runs on success and on every exception, so each request releases its connection.
            conn.disconnect();
        }
    }

    // ── Endpoints ──

    /** Registers the device key together with a name and domain. */
    public final JsonObject registerIdentity(JsonObject publicKey, String displayName,
            String domain, long ts, String signatureB64) throws IOException {
        JsonObject body = new JsonObject();
        body.put("publicKey", publicKey);
        body.put("name", displayName);
        body.put("domain", domain);
        body.put("ts", ts);
        body.putOrNull("signature", signatureB64);
        body.put("platform", "android");
        return request("POST", "/api/identity", ProofUtils.toJson(body, false), 20000);
    }

    /** Starts the domain check for a device. */
    public final JsonObject verifyIdentity(String deviceId) throws IOException {
        JsonObject body = new JsonObject();
        body.putOrNull("deviceId", deviceId);
        return request("POST", "/api/identity/verify", ProofUtils.toJson(body, false), 30000);
    }

    /** Looks up a proof; null when the server reports not_found. */
    public final JsonObject getProof(String hash) throws IOException {
        try {
            return request("GET", "/api/proof/" + hash, null, 20000);
        } catch (ApiException e) {
            // Only not_found maps to null. Other API errors and I/O failures reach the caller.
            if ("not_found".equals(e.errorCode)) return null;
            throw e;
        }
    }

    /** Submits a batch of items under one public key; returns the per-item results. */
    public final JsonArray submitBatch(List items, JsonObject publicKey) throws IOException {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        arr.addAll(items);
        body.put("items", arr);
        body.put("publicKey", publicKey);
        body.put("platform", "android");
        // Uses the longest read timeout of all endpoints, 60 s, for the whole batch.
        JsonObject resp = request("POST", "/api/submit/batch", ProofUtils.toJson(body, false), 60000);
        JsonArray results = resp.getArray("results");
        // A reply without a results array counts as a server error. It carries status 200 because
        // the HTTP exchange itself succeeded.
        if (results == null) throw new ApiException("server", "bad response", 200);
        return results;
    }

    /** Verifies a hash, with optional vfp and chunk root. */
    public final JsonObject verifyHash(String sha256OrLeaf, String vfpHex, String chunkRoot) throws IOException {
        JsonObject body = new JsonObject();
        body.putOrNull("hash", sha256OrLeaf);
        body.putIfPresent("vfp", vfpHex);
        body.putIfPresent("chunkRoot", chunkRoot);
        return request("POST", "/api/verify", ProofUtils.toJson(body, false), 30000);
    }

    /** Batch verification of hashes; returns the results object, empty when missing. */
    public final JsonObject verifyBatch(List hashes) throws IOException {
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        arr.addAll(hashes);
        body.put("hashes", arr);
        JsonObject resp = request("POST", "/api/verify/batch", ProofUtils.toJson(body, false), 30000);
        JsonObject results = resp.getObject("results");
        // A missing results object becomes an empty one, so callers get a non-null value.
        return results != null ? results : new JsonObject();
    }

    /** Version chain of a leaf; empty when unknown. */
    public final JsonArray getVersions(String leaf) throws IOException {
        try {
            JsonObject resp = request("GET", "/api/versions/" + leaf, null, 20000);
            JsonArray chain = resp.getArray("chain");
            return chain != null ? chain : new JsonArray();
        } catch (ApiException e) {
            // not_found and a reply without a chain both yield an empty array; other errors
            // propagate.
            if ("not_found".equals(e.errorCode)) return new JsonArray();
            throw e;
        }
    }
}
