/*
 * Checked exception carrying only a message string.
 */
package app.proof;

/** Checked exception carrying a message. */
public final class AppException extends Exception {
    public AppException(final String message) {
        super(message);
    }
}
