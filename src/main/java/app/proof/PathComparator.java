/*
 * Orders FileEntry objects by their paths' UTF-8 bytes compared as unsigned values, so the order
 * does not depend on locale.
 */
package app.proof;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;

public final class PathComparator implements Comparator<FileEntry> {
    @Override
    public int compare(FileEntry a, FileEntry b) {
        byte[] left = a.path.getBytes(StandardCharsets.UTF_8);
        byte[] right = b.path.getBytes(StandardCharsets.UTF_8);
        int shortest = Math.min(left.length, right.length);
        for (int i = 0; i < shortest; i++) {
            int delta = (left[i] & 0xff) - (right[i] & 0xff);
            if (delta != 0) return delta;
        }
        // When one path is a prefix of the other, the shorter one comes first; for example, "a"
        // sorts before "ab".
        return left.length - right.length;
    }
}
