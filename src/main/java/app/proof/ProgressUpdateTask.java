/*
 * Applies one snapshot of sealing progress to the seal screen's views. The values are copied in
 * the constructor, so the display reflects the moment the task was built, not when it runs, and
 * nothing happens while phaseText is null. The hash phase shows the file label, a per-mille bar, a
 * percentage, and sizes with speed. Every other phase switches the bar to indeterminate and blanks
 * the file and percent texts.
 */
package app.proof;


import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

public final class ProgressUpdateTask implements Runnable {

    public final SealController session;
    public final String phase;
    public final long fileSize;
    public final long bytesDone;
    public final String fileName;
    public final int total;
    public final int index;
    public final long startTime;

    public ProgressUpdateTask(SealController session, String phase, int total, int index, String fileName, long fileSize, long bytesDone, long startTime) {
        this.session = session;
        this.phase = phase;
        this.total = total;
        this.index = index;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.bytesDone = bytesDone;
        this.startTime = startTime;
    }

    @Override public final void run() {
        SealController sealController = this.session;
        if (sealController.phaseText != null) {
            int resId = "sign".equals(phase) ? R.string.seal_phase_sign : "send".equals(phase) ? R.string.seal_phase_send : R.string.seal_phase_hash;
            final MainActivity activity = sealController.activity;
            sealController.phaseText.setText(activity.getString(resId));
            if ("hash".equals(phase)) {
                // With several files the index is shown one-based, so index 0 of 3 reads as file 1
                // of 3.
                sealController.currentFileText.setText(total > 1 ? activity.getString(R.string.seal_file_n, String.valueOf(this.index + 1), String.valueOf(total), fileName) : fileName);
                // A known size drives the bar in per-mille and the percentage, both capped: 250 of
                // 1000 bytes gives 250 and "25 %". With a size of zero or less, both are left
                // unchanged and the count shows only the bytes done, which avoids dividing by
                // zero.
                if (fileSize > 0) {
                    sealController.progressBar.setIndeterminate(false);
                    sealController.progressBar.setProgress((int) Math.min(1000, (1000 * bytesDone) / fileSize));
                    sealController.percentText.setText(Math.min(100, (100 * bytesDone) / fileSize) + " %");
                }
                String sizeText = fileSize > 0 ? " / " + ProofUtils.formatFileSize(fileSize, activity.currentLocale()) : "";
                sealController.detailText.setText(ProofUtils.formatFileSize(bytesDone, activity.currentLocale()) + sizeText + "\n" + ProofUtils.formatSpeed(bytesDone, System.currentTimeMillis() - this.startTime, activity.currentLocale()));
            } else {
                sealController.progressBar.setIndeterminate(true);
                sealController.percentText.setText("");
                sealController.currentFileText.setText("");
            }
        }

    }
}
