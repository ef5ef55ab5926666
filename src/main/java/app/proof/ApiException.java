/*
 * Carries the server's error code and the HTTP status alongside the message, so callers can branch
 * on errorCode.
 */
package app.proof;

import java.io.IOException;

/** HTTP API error. */
public final class ApiException extends IOException {
    public final String errorCode;
    public final int httpStatus;

    public ApiException(String errorCode, String message, int httpStatus) {
        super(message);
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    /** Server errors and rate limits are worth retrying. */
    public final boolean isRetryable() {
        // Either condition suffices. For example, code "bad_input" with status 503 is retryable by
        // status alone, but "not_found" with 404 is not.
        return "server".equals(errorCode) || "rate_limit".equals(errorCode) || httpStatus >= 500;
    }
}
