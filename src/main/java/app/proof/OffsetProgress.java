/*
 * Progress callback for a transfer that starts at an offset. Counts are shifted by start and
 * reported against end, and the callback returns false once the shared flag is set.
 */
package app.proof;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OffsetProgress implements LongPredicate {

    public final ProgressThrottle writer;
    public final long start;
    public final long end;
    public final AtomicBoolean cancelled;

    public OffsetProgress(ProgressThrottle writer, long start, long end, AtomicBoolean cancelled) {
        this.writer = writer;
        this.start = start;
        this.end = end;
        this.cancelled = cancelled;
    }

    @Override
    public final boolean test(long written) {
        // For example, start 1000 and written 500 report 1500 out of end.
        writer.report(start + written, end);
        return !cancelled.get();
    }
}
