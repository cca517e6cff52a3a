/*
 * Content provider for the RSS reader's three tables: the constructor passes the database file
 * name, schema version and table names to the base class, onCreateTables creates them, and each
 * table has its own URI under AUTHORITY.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mobi.callavex.ahome_test.provider.SQLiteTableProvider;

/**
 * RSS reader settings ("config", feed ids kept as "3,7"), the feeds ("feed") and the unread
 * items ("item") in rssreader.db.
 */
public class RSSReaderProvider extends SQLiteTableProvider {
    public static final String AUTHORITY = "mobi.callavex.ahome_test.rssreader";
    public static final String DATABASE_NAME = "rssreader.db";
    public static final int DATABASE_VERSION = 1;

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri FEED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feed");
    public static final Uri ITEM_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/item");

    public RSSReaderProvider() {
        super(DATABASE_NAME, DATABASE_VERSION, "config", "feed", "item");
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // lastUpdateTime holds System.currentTimeMillis as stamped by RSSReaderView,
        // autoReloadInterval counts hours, and height is the widget height the view sends with a
        // resize request.
        db.execSQL("CREATE TABLE config ("
                + "_id INTEGER PRIMARY KEY,"
                + "instanceId INTEGER,"
                + "bgcolor INTEGER,"
                + "textColor INTEGER,"
                + "autoReload INTEGER,"
                + "autoReloadInterval INTEGER,"
                + "height INTEGER,"
                + "lastUpdateTime INTEGER,"
                + "feedIds TEXT"
                + ");");
        db.execSQL("CREATE TABLE feed ("
                + "_id INTEGER PRIMARY KEY,"
                + "instanceId INTEGER,"
                + "feedName TEXT,"
                + "link TEXT,"
                + "pubDate TEXT"
                + ");");
        // Item rows are what the view lists; its adapter reads itemTitle by name and needs _id as
        // the row id.
        db.execSQL("CREATE TABLE item ("
                + "_id INTEGER PRIMARY KEY,"
                + "instanceId INTEGER,"
                + "channelTitle TEXT,"
                + "itemTitle TEXT,"
                + "description TEXT,"
                + "link TEXT"
                + ");");
    }
}
