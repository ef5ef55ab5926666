/*
 * Runs the life of one voice memo: the recorder, the descriptor and content Uri it writes to, the
 * tick runnable posted on the activity's main handler, and the amplitude samples kept for the
 * waveform. The recording flag guards both exits, so only the first of stopRecording or
 * finishRecording stops the recorder. stopRecording discards the file, while finishRecording keeps
 * a successful take, publishes it and hands a RecordingInfo to a new SealController.
 */
package app.proof;

import android.content.ContentValues;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.widget.TextView;

import ch.galmerio.hcproof.MainActivity;
import ch.galmerio.hcproof.R;

import java.util.ArrayList;

public final class RecordingSession {

    public final MainActivity activity;
    public final ViewFactory ui;


    public MediaRecorder recorder;
    public ItemHolder screen;
    public boolean recording;
    public Uri outputUri;
    public ParcelFileDescriptor outputFd;
    public long startTime;
    public TextView elapsedView;
    public WaveformView waveformView;
    public TextView statusView;

    /**
     * Raw list whose elements are read back as Float in finishRecording, so any other element type
     * would make that cast fail.
     */
    public final ArrayList amplitudes = new ArrayList<>();
    public final RecordingTicker tickTask = new RecordingTicker(this);

    public RecordingSession(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    /** Cancel the voice memo, discarding its file, and go back. */
    public final void stopRecording() {
        if (this.recording) {
            this.recording = false;
            this.activity.mainHandler.removeCallbacks(this.tickTask);
            try {
                // A failing stop is ignored because the entry is deleted right after.
                this.recorder.stop();
            } catch (Exception ignored) {
            }
            releaseRecorder(true);
        }
        // Closes the recording screen even when no recording was running.
        this.activity.popTo(this.screen);
    }

    /** Release the recorder and its file descriptor; optionally delete the output entry. */
    public final void releaseRecorder(boolean deleteEntry) {
        // Each resource is released in its own try, so a failure on one still lets the others be
        // cleared, and each field is nulled regardless.
        try {
            if (this.recorder != null) {
                this.recorder.release();
            }
        } catch (Exception ignored) {
        }
        this.recorder = null;
        try {
            if (this.outputFd != null) {
                this.outputFd.close();
            }
        } catch (Exception ignored) {
        }
        this.outputFd = null;

        // With deleteEntry false the Uri is kept, so finishRecording can still update and query
        // it.
        if (deleteEntry && this.outputUri != null) {
            try {
                this.activity.getContentResolver().delete(this.outputUri, null, null);
            } catch (Exception ignored) {
            }
            this.outputUri = null;
        }
    }

    /** Finalize the recording and route it into seal + share. */
    public final void finishRecording() {
        if (!this.recording) {
            return;
        }
        this.recording = false;
        this.activity.mainHandler.removeCallbacks(this.tickTask);

        long duration = SystemClock.elapsedRealtime() - this.startTime;
        boolean ok = false;
        try {
            this.recorder.stop();
            ok = true;
        } catch (Exception ignored) {
        }
        // The output entry is deleted when stop failed or the take is too short; a take that is
        // sealed keeps it.
        releaseRecorder(!ok || duration < 500L);

        // Takes under 500 ms count as too short: stopping 300 ms after startTime shows the toast
        // and returns without sealing.
        if (!ok || duration < 500L) {
            this.activity.toast(this.activity.getString(R.string.rec_too_short));
            this.activity.popTo(this.screen);
            return;
        }

        try {
            ContentValues values = new ContentValues();
            // Clearing the MediaStore pending flag makes the finished file visible beyond this
            // app.
            values.put("is_pending", 0);
            this.activity.getContentResolver().update(this.outputUri, values, null, null);
        } catch (Exception ignored) {
        }

        RecordingInfo facts = new RecordingInfo();
        ExportTarget queryResult = ProofUtils.queryFileInfo(this.activity, this.outputUri);
        queryResult.mimeType = "audio/mp4";
        facts.entries.add(queryResult);
        facts.mode = 4;
        facts.createdAt = System.currentTimeMillis();
        ArrayList amps = this.amplitudes;
        float[] wave = new float[48];
        if (!amps.isEmpty()) {
            // peak level per bucket
            for (int bucket = 0; bucket < 48; bucket++) {
                // Each of the 48 buckets keeps the peak of its slice of samples. With 96 samples,
                // bucket 5 covers indices 10 and 11. With 10 samples, bucket 5 gets from 1 and to
                // is raised to 2, so every bucket reads at least one sample and samples repeat.
                int from = amps.size() * bucket / 48;
                int to = Math.max(from + 1, amps.size() * (bucket + 1) / 48);
                float peak = 0;
                for (int index = from; index < to && index < amps.size(); index++) {
                    peak = Math.max(peak, ((Float) amps.get(index)).floatValue());
                }
                wave[bucket] = peak;
            }
        }
        facts.waveform = wave;
        this.activity.recorderController = null;
        this.screen.onTap = null;
        this.activity.popTo(this.screen);
        SealController ctrl = new SealController(this.activity, facts);
        ctrl.createScreen();
        ctrl.startSealing();
    }
}
