/*
 * Serves a document tree over files under the app cache dir for tests that pick a folder. tree()
 * registers the provider under AUTHORITY and returns the tree uri of a folder. query resolves a
 * document id from the uri, then returns one row per child for a "children" uri, or one row for
 * the document itself, and openFile opens the matching file read-only. Document ids are paths
 * relative to the cache dir, and children get "parent/name". Writes are not supported: insert
 * returns null, and delete and update return 0.
 */
package app.proof;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A document tree over the app's cache folder, as a picked folder arrives from the system picker.
 * It answers tree uris itself: Robolectric's resolver queries in the form DocumentsProvider refuses.
 */
public class FolderProvider extends ContentProvider {
    /**
     * Used both to register the provider and in the tree uris it builds, so the resolver routes
     * those uris here.
     */
    static final String AUTHORITY = "test.folders";

    /** Registers the provider and returns the tree uri of the named folder under the cache dir. */
    static Uri tree(String folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder);
    }

    /**
     * A document id maps straight to a path under the cache dir, so "docs/a.txt" becomes
     * cacheDir/docs/a.txt.
     */
    private static File file(String id) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), id);
    }

    /**
     * Each plain file is reported as "text/plain" whatever its content, and its size is
     * File.length, which is 0 for a missing file. RowBuilder.add skips columns missing from the
     * cursor's projection.
     */
    private static void add(MatrixCursor c, String id) {
        File f = file(id);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                .add(Document.COLUMN_SIZE, f.length());
    }

    /**
     * A bare tree uri has two segments (tree/<id>), while document and children uris continue with
     * document/<docId>, so those take the document id. For example,
     * tree/docs/document/docs/children yields "docs".
     */
    private static String id(Uri uri) {
        return uri.getPathSegments().size() > 2
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Without a projection, the columns are id, name and size, so the mime type add() supplies
        // is dropped.
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
        String id = id(uri);
        if ("children".equals(uri.getLastPathSegment())) {
            // Each entry of the folder becomes a row with id "parent/name", in File.list order.
            for (String name : file(id).list()) add(c, id + "/" + name);
        } else {
            add(c, id);
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Opened read-only whatever mode is requested.
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
