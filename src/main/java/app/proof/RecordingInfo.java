/*
 * Mutable record of one capture to seal. The constructor defaults mode to 2 and title and
 * prevHash to empty strings; RecordingSession then sets mode 4, createdAt, the waveform and one
 * entry.
 */
package app.proof;

import java.util.ArrayList;

/** Data for one capture to be sealed: its entries, mode, labels and waveform. */
public final class RecordingInfo {

    public String uri;
    public String fileName;
    public int mode;
    public String prevHash;
    public String title;
    public boolean isPackage;
    public boolean publishManifest;
    public long createdAt;
    public float[] waveform;
    public final ArrayList<ExportTarget> entries = new ArrayList<>();

    public RecordingInfo() {
        this.mode = 2;
        this.title = "";
        this.prevHash = "";
    }
}
