package mobi.callavex.ahome_test.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The home screen's items (apps, shortcuts, folders, widgets) in table "items" of ahome.db.
 * Favorites are seeded by ModelManager, not here.
 */
public class AHomeProvider extends SQLiteTableProvider {
    public static final String AUTHORITY = "mobi.callavex.ahome_test.settings";
    public static final String DATABASE_NAME = "ahome.db";
    /** Version 3 has displayMode and appWidgetId, the columns the importer reads last. */
    public static final int DATABASE_VERSION = 3;
    public static final String TABLE_ITEMS = "items";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ITEMS
            + "?" + PARAMETER_NOTIFY + "=true");

    public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY
            + "/" + TABLE_ITEMS + "?" + PARAMETER_NOTIFY + "=false");

    public AHomeProvider() {
        super(DATABASE_NAME, DATABASE_VERSION, TABLE_ITEMS);
    }

    /**
     * The URI of one item row.
     */
    public static Uri getContentUri(long id, boolean notify) {
        return Uri.parse("content://" + AUTHORITY + "/" + TABLE_ITEMS + "/" + id + "?"
                + PARAMETER_NOTIFY + "=" + notify);
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE items ("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "intent TEXT,"
                + "container_id INTEGER,"
                + "screen INTEGER,"
                + "cellX INTEGER,"
                + "cellY INTEGER,"
                + "spanX INTEGER,"
                + "spanY INTEGER,"
                + "itemType INTEGER,"
                + "subType INTEGER DEFAULT -1,"
                + "iconType INTEGER,"
                + "iconPackage TEXT,"
                + "iconResource TEXT,"
                + "icon BLOB,"
                + "uri TEXT,"
                + "displayMode INTEGER,"
                + "appWidgetId INTEGER NOT NULL DEFAULT -1"
                + ");");
    }
}
