/*
 * Immutable report row: key names the field and label is its display text. highlighted receives
 * the mono flag from ProofReport.addRow.
 */
package app.proof;

/** A key-value row of the results report. */
public final class DetailRow {
    public final String key;
    public final String label;
    public final String value;
    public final String note;
    public final boolean highlighted;

    public DetailRow(String key, String label, String value, String note, boolean highlighted) {
        this.key = key;
        this.label = label;
        this.value = value;
        this.note = note;
        this.highlighted = highlighted;
    }
}
