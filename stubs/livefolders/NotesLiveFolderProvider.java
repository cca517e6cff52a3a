// Stand-in for another app (a notes app) that offers a live folder.
package livefolders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.LiveFolders;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for another app (a notes app) that offers a live folder. Notes are kept in memory:
 * insert adds one (values "title" and "url"), query lists them with the LiveFolders columns, and
 * each row's intent opens its url. Tests register it with Robolectric.setupContentProvider under
 * AUTHORITY.
 */
public class NotesLiveFolderProvider extends ContentProvider {
    public static final String AUTHORITY = "notes.livefolder";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");

    private final List<String[]> mNotes = new ArrayList<String[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the uri, projection, selection and sort order: every note comes back in
        // insertion order, with its position plus one as _ID, the same id that insert appends.
        final MatrixCursor c = new MatrixCursor(new String[] { LiveFolders._ID, LiveFolders.NAME, LiveFolders.INTENT });
        for (int i = 0; i < mNotes.size(); i++) {
            final String[] note = mNotes.get(i);
            final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(note[1]));
            c.addRow(new Object[] { i + 1, note[0], view.toUri(0) });
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mNotes.add(new String[] { values.getAsString("title"), values.getAsString("url") });
        return ContentUris.withAppendedId(CONTENT_URI, mNotes.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
