/*
 * Serves the files in the cache's share folder (certificates, proof cards) under
 * content://ch.galmerio.hcproof.share/<file name>, the uris that MainActivity.shareFile and
 * ShareOptionListener hand to other apps with a read grant. Read only.
 */
package app.proof;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ShareProvider extends ContentProvider {

    /** The file named by the uri's single segment; other paths are refused. */
    private File file(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 1) throw new FileNotFoundException(uri.toString());
        File f = new File(new File(getContext().getCacheDir(), "share"), uri.getLastPathSegment());
        // Directories and absent names both fail here; query turns this into null, while openFile
        // lets the exception reach the caller.
        if (!f.isFile()) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared; the share folder is located from the context on each request.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Only the suffix decides: "card.png" gives image/png, "cert.pdf" gives application/pdf,
        // and any other name, or a uri with no segment, gives null.
        return name == null ? null : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File f;
        try {
            f = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // A caller's projection sets the columns; values for columns it lacks are dropped by
        // MatrixCursor, so a projection naming neither yields a row with no data.
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.newRow().add(OpenableColumns.DISPLAY_NAME, f.getName()).add(OpenableColumns.SIZE, f.length());
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is not consulted; every descriptor is opened read only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw, so other apps can only read the files.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read only");
    }
}
