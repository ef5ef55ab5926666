/*
 * Progress callback that reports bytes written against the target's length and tells the caller to
 * stop once the shared flag is set.
 */
package app.proof;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelableProgress implements LongPredicate {

    public final ProgressThrottle writer;
    public final ExportTarget target;
    public final AtomicBoolean cancelled;

    public CancelableProgress(ProgressThrottle writer, ExportTarget target, AtomicBoolean cancelled) {
        this.writer = writer;
        this.target = target;
        this.cancelled = cancelled;
    }

    @Override
    public final boolean test(long written) {
        long length = target.length;
        writer.report(written, length);
        // Returns true to keep going and false after cancellation.
        return !cancelled.get();
    }
}
