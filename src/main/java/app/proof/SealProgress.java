/*
 * Mutable progress of a sealing run; ProgressTicker writes bytesDone into it before posting it.
 */
package app.proof;

public final class SealProgress {

    public long startTime;
    public String fileName;
    public int total;
    public int index;
    public long totalBytes;
    public String phase;
    public long bytesDone;
}
