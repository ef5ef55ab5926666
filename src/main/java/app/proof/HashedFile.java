/*
 * Holds one hashed file's name, type, size and per-chunk hash bytes, and turns those hashes into
 * hex strings on demand.
 */
package app.proof;

import java.util.ArrayList;

/**
 * Result of hashing one file.
 */
public final class HashedFile
{
    /** Chunk hashes as raw bytes. */
    public ArrayList<byte[]> hashBytes;
    public String hash;
    public String chunkRoot;
    public long size;

    /** The chunk hashes as hex strings. */
    public final ArrayList<String> hexHashes()
    {
        // Chunk order is kept; hashBytes must be set before this is called.
        ArrayList<String> list = new ArrayList<>(hashBytes.size());
        for (byte[] hash : hashBytes)
        {
            list.add(Crypto.toHex(hash));
        }
        return list;
    }
}
