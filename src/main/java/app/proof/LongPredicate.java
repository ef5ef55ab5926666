/*
 * Tests a primitive long value, so callers avoid boxing it.
 */
package app.proof;

/** Mirrors java.util.function.LongPredicate. */
public interface LongPredicate
{
    boolean test(long value);
}
