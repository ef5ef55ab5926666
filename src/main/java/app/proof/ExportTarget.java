/*
 * Mutable holder for an export destination; length stays -1 until set.
 */
package app.proof;

import android.net.Uri;

public final class ExportTarget {
    public String location;
    public String mimeType;
    public String name;
    public Uri uri;
    public long length = -1;
}
