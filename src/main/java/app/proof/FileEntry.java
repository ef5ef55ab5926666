/*
 * Immutable path, content hash and byte size of one file in a manifest.
 */
package app.proof;

public final class FileEntry {
    public final String path;
    public final String hash;
    public final long size;

    public FileEntry(String path, String hash, long size) {
        this.path = path;
        this.hash = hash;
        this.size = size;
    }
}
