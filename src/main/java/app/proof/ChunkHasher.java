/*
 * Computes a SHA-256 of a whole stream and, in the same pass, SHA-256 digests of consecutive 1 MiB
 * chunks that are reduced to a Merkle root. hashStream feeds each read into update, which tracks
 * the open chunk in pendingChunkBytes. result then closes the last chunk and fills a HashedFile:
 * hash gets the whole-stream hex, chunkRoot the root hex.
 */
package app.proof;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

/** Hashes a stream as a whole and in 1 MiB chunks; the chunk digests feed a Merkle root. */
public final class ChunkHasher {
    public final MessageDigest wholeDigest = Crypto.sha256Digest();
    public final MessageDigest chunkDigest = Crypto.sha256Digest();
    public final ArrayList<byte[]> chunkDigests = new ArrayList<>();
    public int pendingChunkBytes;
    public long bytesRead;

    public static HashedFile hashStream(InputStream input, LongPredicate onProgress) throws IOException {
        ChunkHasher hasher = new ChunkHasher();
        byte[] buffer = new byte[1024 * 1024];
        long totalRead = 0;
        long lastReported = 0;
        try (InputStream in = input) {
            while (true) {
                int read = in.read(buffer);
                if (read < 0) break;
                if (read == 0) continue;
                hasher.update(buffer, read);
                totalRead += read;
                // Progress is reported at most once per 256 KiB read. A false answer cancels with
                // ReadException, and try-with-resources still closes the stream.
                if (totalRead - lastReported >= 256 * 1024) {
                    if (!onProgress.test(totalRead)) throw new ReadException("cancelled");
                    lastReported = totalRead;
                }
            }
        }
        // A final report always follows, but its answer is ignored.
        onProgress.test(totalRead);
        return hasher.result();
    }

    private void update(byte[] buffer, int length) {
        wholeDigest.update(buffer, 0, length);
        bytesRead += length;
        int offset = 0;
        int remaining = length;
        while (remaining > 0) {
            // Splits a read at chunk boundaries. With 1,000,000 bytes pending, a 100,000-byte read
            // closes the chunk after 48,576 bytes and starts the next one with 51,424.
            int toChunk = Math.min(remaining, 1024 * 1024 - pendingChunkBytes);
            chunkDigest.update(buffer, offset, toChunk);
            pendingChunkBytes += toChunk;
            offset += toChunk;
            remaining -= toChunk;
            if (pendingChunkBytes == 1024 * 1024) {
                chunkDigests.add(chunkDigest.digest());
                pendingChunkBytes = 0;
            }
        }
    }

    private HashedFile result() {
        // An empty stream still yields one chunk digest, of no bytes, so merkleRoot never receives
        // an empty list.
        if (pendingChunkBytes > 0 || chunkDigests.isEmpty()) {
            chunkDigests.add(chunkDigest.digest());
        }
        HashedFile out = new HashedFile();
        out.hash = Crypto.toHex(wholeDigest.digest());
        out.size = bytesRead;
        out.hashBytes = chunkDigests;
        out.chunkRoot = Crypto.toHex(MimeTypes.merkleRoot(chunkDigests));
        return out;
    }
}
