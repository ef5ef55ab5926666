/*
 * A self-rescheduling tick for a RecordingSession. Each run updates the elapsed-time label and
 * samples the recorder's amplitude into the session history and the scrolling waveform. It then
 * posts itself again 60 ms later on the main handler. The loop ends on the first run that finds
 * recording false or the recorder null.
 */
package app.proof;

import android.os.SystemClock;

/** Updates elapsed time and waveform while recording, every 60 ms. */
public final class RecordingTicker implements Runnable {
    public final RecordingSession owner;

    public RecordingTicker(RecordingSession owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        RecordingSession recordingSession = owner;
        if (!recordingSession.recording || recordingSession.recorder == null) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - recordingSession.startTime;
        recordingSession.elapsedView.setText(ProofUtils.formatDuration(elapsed));
        float v = 0;
        try {
            // Taking the square root of the amplitude divided by 32767 lifts quiet input; for
            // example, 8192 gives sqrt(0.25) = 0.5. If the call throws, the sample stays 0.
            v = (float) Math.sqrt(recordingSession.recorder.getMaxAmplitude() / 32767.0);
        } catch (Exception ignored) {
        }
        recordingSession.amplitudes.add(v);
        WaveformView waveformView = recordingSession.waveformView;
        // Shifts the levels one step left so the newest sample lands in the last slot.
        System.arraycopy(waveformView.levels, 1, waveformView.levels, 0, waveformView.levels.length - 1);
        waveformView.levels[waveformView.levels.length - 1] = v;
        waveformView.dimmedCount++;
        waveformView.invalidate();
        recordingSession.activity.mainHandler.postDelayed(this, 60);
    }
}
