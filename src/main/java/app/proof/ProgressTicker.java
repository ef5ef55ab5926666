/*
 * Called during file hashing with the bytes read so far. It stores baseTime plus that count into
 * the progress state and posts the state to the listener only when more than 90 ms have passed
 * since the last post. It returns false once cancelled, so the caller stops reading.
 */
package app.proof;

import java.util.concurrent.atomic.AtomicBoolean;

/** File-hashing progress: sizes flow up, cancellation flows down. */
public final class ProgressTicker implements LongPredicate {

    public final SealProgress state;
    public final long baseTime;
    public final LabelResolver listener;
    public final long[] lastTick;
    public final AtomicBoolean cancelled;

    public ProgressTicker(SealProgress state, long baseTime, LabelResolver listener, long[] lastTick, AtomicBoolean cancelled) {
        this.state = state;
        this.baseTime = baseTime;
        this.listener = listener;
        this.lastTick = lastTick;
        this.cancelled = cancelled;
    }

    @Override
    public final boolean test(long bytesToRead) {
        long time = this.baseTime + bytesToRead;
        this.state.fileSize = time;

        long timeStamp = System.currentTimeMillis();
        if (this.listener != null) {
            // lastTick is a one-element array, so the last post time persists across calls and
            // across every ticker given the same array.
            long[] timestamp = this.lastTick;

            if (timeStamp - timestamp[0] > 90) {
                timestamp[0] = timeStamp;
                this.listener.postUpdate(this.state);
            }
        }

        return !this.cancelled.get();
    }
}
