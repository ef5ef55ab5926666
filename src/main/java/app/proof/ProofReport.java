/*
 * Collects the rows of one proof report together with summary fields about the signer and
 * anchoring. addRow resolves each row's display label through a LabelResolver.
 */
package app.proof;

import java.util.ArrayList;

/** Rows of a proof report. */
public final class ProofReport {
    public String signer;
    public String verifiedDomain;
    public String apiOrg;
    public boolean anchored;
    public boolean verified;
    public final ArrayList<DetailRow> rows = new ArrayList<>();

    /**
     * Order matters: LabelResolver.localize uses a key's index here to pick the same index in
     * ProofUtils.certLabelIds. For example, "sha256" at index 7 takes certLabelIds[7], so both
     * arrays must stay aligned.
     */
    public static final String[] FIELD_KEYS = {
        "title",           "status",              "anchored",
        "sealed",          "file",                "type",
        "size",            "sha256",              "chunk_root",
        "sealed_at",       "signer",              "verified_domain",
        "self_declared",   "api_org",             "device",
        "network",         "block",               "tx",
        "contract",        "root",                "label",
        "versions",        "versions_newer",      "versions_count",
        "verify_url",      "footer",              "test_mode"
    };
    public final void addRow(LabelResolver r, String key, String value, String note, boolean mono) {
        // A key not in FIELD_KEYS keeps the key itself as its label.
        rows.add(new DetailRow(key, r.localize(key), value, note, mono));
    }
}
