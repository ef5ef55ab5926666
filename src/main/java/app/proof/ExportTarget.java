/*
 * Mutable holder for one picked or listed file: location holds its MIME type, mimeType its path
 * inside a folder or its unique name in a batch; length stays -1 until set.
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
