/*
 * Static helpers that write home-screen items to the content provider, addressing each row by the
 * item's id. The add and move paths first copy the new placement into the ItemInfo and then write
 * it, so the object and its row agree. addItem also stores the id the provider returns. Success is
 * judged by comparing affected-row counts, and addItem's notify flag chooses between CONTENT_URI
 * and CONTENT_URI_NO_NOTIFICATION.
 */
package mobi.callavex.ahome_test.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import mobi.callavex.ahome_test.provider.AHomeProvider;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;

public class DBUtil {
    public static boolean moveItem(Context context, ItemInfo item, int container,
            int screen, int cellX, int cellY) {
        return moveItem(context, item, container, screen, cellX, cellY, -1, -1);
    }

    public static boolean moveItem(Context context, ItemInfo item, int container,
            int screen, int cellX, int cellY, int spanX, int spanY) {
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        // -1 keeps the item's current span
        if (spanX != -1) {
            item.spanX = spanX;
        }
        if (spanY != -1) {
            item.spanY = spanY;
        }

        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();

        values.put("container_id", item.container);
        values.put("cellX", item.cellX);
        values.put("cellY", item.cellY);
        values.put("spanX", item.spanX);
        values.put("spanY", item.spanY);
        values.put("screen", item.screen);

        // True only when exactly one row changed, so an id with no row gives 0 and returns false.
        return cr.update(AHomeProvider.getContentUri(item.id, false), values, null, null) == 1;
    }

    public static boolean insertAll(Context context, ContentValues[] values){
        ContentResolver cr = context.getContentResolver();
        // True only when the inserted count matches the array length; an empty array gives 0 == 0
        // and returns true.
        return cr.bulkInsert(AHomeProvider.CONTENT_URI_NO_NOTIFICATION, values) == values.length;
    }
    
    public static int getItemCount(Context context){
        ContentResolver cr = context.getContentResolver();
        // Only _id is projected because only the row count is used.
        Cursor c = cr.query(AHomeProvider.CONTENT_URI, new String[] { "_id" }, null, null, null);
        int ret = c.getCount();
        c.close();
        return ret;
    }

    public static boolean addOrMoveItem(Context context, ItemInfo item, int container,
            int screen, int cellX, int cellY) {
        // container -1 means the item is not stored yet
        return item.container == -1 ? addItem(context, item, container, screen, cellX, cellY, false) :
               moveItem(context, item, container, screen, cellX, cellY);
    }

    public static boolean addItem(Context context, ItemInfo item, int container,
            int screen, int cellX, int cellY, boolean notify) {
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        // This runs after the placement assignments, so anything it reads from item sees the new
        // position.
        item.onAddToDatabase(values);
        Uri result = cr.insert(notify ? AHomeProvider.CONTENT_URI : AHomeProvider.CONTENT_URI_NO_NOTIFICATION , values);
        if (result != null) {
            // The second path segment of the returned URI is parsed as the new id, so a
            // non-numeric segment throws NumberFormatException.
            item.id = Integer.parseInt(result.getPathSegments().get(1));
            return true;
        }
        return false;
    }
    
    /**
     * Removes the specified item from the database
     * @param context
     * @param item
     */
    public static boolean deleteItem(Context context, ItemInfo item) {
        ContentResolver cr = context.getContentResolver();
        // True when at least one row was removed; an id with no row returns false.
        return cr.delete(AHomeProvider.getContentUri(item.id, false), null, null) > 0;
    }

    /**
     * Writes the item's current values to the database.
     */
    public static void updateItem(Context context, ItemInfo item) {
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        item.onAddToDatabase(values);
        // The affected-row count is discarded, so a failed update goes unreported.
        cr.update(AHomeProvider.getContentUri(item.id, false), values, null, null);
    }

    public static boolean deleteAll(Context context){
        ContentResolver cr = context.getContentResolver();
        // Any non-negative count counts as success, including zero rows on an already empty table.
        return cr.delete(AHomeProvider.CONTENT_URI_NO_NOTIFICATION, null, null) >= 0;
    }

    public static boolean deleteUserFolderContents(Context context, UserFolderInfo info) {
        ContentResolver cr = context.getContentResolver();
        // The && short-circuits, so contents are deleted only after the folder row is. An empty
        // folder has no contents to delete and still returns true.
        return cr.delete(AHomeProvider.getContentUri(info.id, false), null, null) > 0 &&
                cr.delete(AHomeProvider.CONTENT_URI, "container_id=" + info.id, null) >= 0;
    }
}
