/*
 * Keeps MediaStore entries as files named "media-<id>" under the cache dir. insert hands out ids
 * 1, 2, … and remembers each display name. openFile opens the file in the requested mode, query
 * reports the name and file size, and delete forgets the name and removes the file. Ids live in
 * the provider instance, so each register call starts again at 1.
 */
package app.proof;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.HashMap;

import org.robolectric.Robolectric;

/** MediaStore's entries as files in the cache dir, as the camera and the recorder write them. */
public class MediaProvider extends ContentProvider {
    private final HashMap<Long, String> names = new HashMap<>();
    /**
     * Pre-incremented in insert, so the first entry is 1 and its file is "media-1".
     */
    private long nextId;

    static void register() {
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // The display name given here is what query later returns for the id.
        names.put(++nextId, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        return ContentUris.withAppendedId(uri, nextId);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The projection is used as given, and RowBuilder.add skips any column not in it.
        MatrixCursor c = new MatrixCursor(projection);
        c.newRow().add(OpenableColumns.DISPLAY_NAME, names.get(ContentUris.parseId(uri)))
                .add(OpenableColumns.SIZE, file(uri).length());
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // parseMode turns "w" into write-only, create and truncate, so a test's first write
        // creates the file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        names.remove(ContentUris.parseId(uri));
        // The name is dropped either way, but 1 is returned only when a file existed and was
        // removed.
        return file(uri).delete() ? 1 : 0;
    }

    /**
     * Reports one row updated without storing any change.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
    @Override public String getType(Uri uri) { return null; }
}
