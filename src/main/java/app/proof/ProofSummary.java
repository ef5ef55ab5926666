/*
 * The fields of a proof that its signature covers, read from a SealRecord by toSummary; a package
 * also carries its manifest when it is published.
 */
package app.proof;

public final class ProofSummary {
    public String hash;
    public int kind;
    public long capturedAt;
    public long size;
    public String mime;
    public String chunkRoot;
    public String fingerprint;
    public String prevHash;
    public String label;
    public JsonObject manifest;
}
