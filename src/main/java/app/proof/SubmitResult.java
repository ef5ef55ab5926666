/*
 * Counters and the first error gathered by ProofUploader during import and submission;
 * skippedHashes holds duplicate hashes and every signed hash.
 */
package app.proof;

import java.util.ArrayList;

/** Result of a submission batch. */
public final class SubmitResult {
    public int submitted;
    public int failed;
    public int rejected;
    public int duplicates;
    public int unreadable;
    public String errorCode;
    public String errorMessage;
    public boolean cancelled;
    public final ArrayList skippedHashes = new ArrayList();
}
