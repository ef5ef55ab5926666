/*
 * Called during file hashing with the bytes read so far. It stores baseBytes plus that count into
 * the progress state and posts the state to the listener only when more than 90 ms have passed
 * since the last post. It returns false once cancelled, so the caller stops reading.
 */
package app.proof;

import java.util.concurrent.atomic.AtomicBoolean;

/** File-hashing progress: sizes flow up, cancellation flows down. */
public final class ProgressTicker implements LongPredicate {

    public final SealProgress state;
    public final long baseBytes;
    public final LabelResolver listener;
    public final long[] lastTick;
    public final AtomicBoolean cancelled;

    public ProgressTicker(SealProgress state, long baseBytes, LabelResolver listener, long[] lastTick, AtomicBoolean cancelled) {
        this.state = state;
        this.baseBytes = baseBytes;
        this.listener = listener;
        this.lastTick = lastTick;
        this.cancelled = cancelled;
    }

    @Override
    public final boolean test(long bytesRead) {
        this.state.bytesDone = this.baseBytes + bytesRead;

        long now = System.currentTimeMillis();
        if (this.listener != null) {
            // lastTick is a one-element array, so the last post time persists across calls and
            // across every ticker given the same array.
            if (now - this.lastTick[0] > 90) {
                this.lastTick[0] = now;
                this.listener.postUpdate(this.state);
            }
        }

        return !this.cancelled.get();
    }
}
