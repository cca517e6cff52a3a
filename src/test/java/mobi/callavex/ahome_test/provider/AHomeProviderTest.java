/*
 * Checks the rules of the items provider, both directly through the content resolver and through
 * DBUtil, with Robolectric's shadow resolver recording change notifications. The first test adds
 * an item with notification off, then makes a raw insert that must notify. It reads the first item
 * back through its single-row URI to see which fields were stored. The second test bulk-inserts
 * rows with fixed ids and removes a folder with its contents. It then opens the database file
 * read-only to check its schema version.
 */
package mobi.callavex.ahome_test.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.utils.DBUtil;

/**
 * The rules of the items provider that DBUtil, the favorites seeding and the import rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class AHomeProviderTest {

    @Test
    public void insertReturnsItemUriAndNotifiesUnlessAskedNot() {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentResolver cr = ctx.getContentResolver();
        ItemInfo item = new ItemInfo();
        item.itemType = 3;
        item.subType = 4;
        item.spanX = 4;

        // The last argument false asks addItem not to notify, so no URI has been recorded yet; the
        // new row's id is written back into item.
        assertTrue(DBUtil.addItem(ctx, item, -2, 1, 0, 2, false));
        assertTrue(item.id > 0);
        assertTrue(shadowOf(cr).getNotifiedUris().isEmpty());

        ContentValues values = new ContentValues();
        values.put("itemType", 0);
        // A direct insert, unlike the addItem call above, leaves exactly one notified URI.
        Uri uri = cr.insert(AHomeProvider.CONTENT_URI, values);
        assertEquals("items", uri.getPathSegments().get(0));
        assertEquals(1, shadowOf(cr).getNotifiedUris().size());

        // getContentUri(id, false) addresses the single row; container_id is the -2 given to
        // addItem, and appWidgetId reads -1 although the item never set it.
        Cursor c = cr.query(AHomeProvider.getContentUri(item.id, false), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(4, c.getInt(c.getColumnIndexOrThrow("subType")));
        assertEquals(4, c.getInt(c.getColumnIndexOrThrow("spanX")));
        assertEquals(-2, c.getInt(c.getColumnIndexOrThrow("container_id")));
        assertEquals(-1, c.getInt(c.getColumnIndexOrThrow("appWidgetId")));
        c.close();
    }

    @Test
    public void bulkInsertKeepsIdsAndFileHoldsVersion3() {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentValues[] rows = new ContentValues[2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            // Rows get fixed ids 40 and 41: row 40 sits in container -2, while row 41 names 40 as
            // its container and so lies inside the folder with id 40.
            rows[i].put("_id", 40 + i);
            rows[i].put("itemType", 2);
            rows[i].put("container_id", i == 0 ? -2 : 40);
        }
        assertTrue(DBUtil.insertAll(ctx, rows));

        UserFolderInfo folder = new UserFolderInfo();
        folder.id = 40;
        // Deleting folder 40's contents removes the folder row and the row inside it, and the
        // table ends empty.
        assertTrue(DBUtil.deleteUserFolderContents(ctx, folder));
        assertEquals(0, DBUtil.getItemCount(ctx));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                ctx.getDatabasePath(AHomeProvider.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, db.getVersion());
        db.close();
        // With the folder row gone, moveItem has no row to update and returns false.
        assertFalse(DBUtil.moveItem(ctx, folder, -2, 0, 0, 0));
    }
}
