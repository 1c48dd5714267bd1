/*
 * Stand-in for the system's documents provider behind the picker (ACTION_OPEN_DOCUMENT), which
 * Robolectric lacks. It serves the files under the external storage folder as
 * content://<AUTHORITY>/document/<path>, with only what VaultActivity calls.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The document URI of a path under the root, e.g. "Pictures/Trip/a.jpg". */
    public static Uri documentUri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/document/" + path);
    }

    private static String path(Uri uri) {
        return uri.getPath().substring("/document/".length());
    }

    private static File file(Uri uri) {
        return new File(Environment.getExternalStorageDirectory(), path(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The stub ignores the projection and always adds a RELATIVE_PATH column, unlike the
        // system storage documents provider, whose document rows carry no such column.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.RELATIVE_PATH});
        File file = file(uri);
        if (file.exists()) {
            String path = path(uri);
            cursor.addRow(new Object[]{file.getName(), file.length(),
                    path.substring(0, path.length() - file.getName().length())});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.deleteDocument arrives here with the document URI under "uri". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:deleteDocument".equals(method)) return super.call(method, arg, extras);
        Uri uri = extras.getParcelable("uri");
        if (!file(uri).delete()) throw new IllegalStateException("Failed to delete " + uri);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // In this stub delete removes the file and returns 1, while DocumentsProvider's delete
        // throws UnsupportedOperationException.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
