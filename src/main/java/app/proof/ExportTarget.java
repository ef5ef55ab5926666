/*
 * Mutable holder for one picked or listed file: its MIME type, its path inside a folder or its
 * unique name in a batch, its name and uri; length stays -1 until set.
 */
package app.proof;

import android.net.Uri;

public final class ExportTarget {
    public String mimeType;
    public String path;
    public String name;
    public Uri uri;
    public long length = -1;
}
