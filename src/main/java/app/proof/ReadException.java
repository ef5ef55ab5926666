/*
 * Carries only a message; importFiles catches it ahead of other IOExceptions.
 */
package app.proof;

import java.io.IOException;

/** Thrown while reading to abort an import; treated as a cancellation. */
public final class ReadException extends IOException {
    public ReadException(String message) {
        super(message);
    }
}
