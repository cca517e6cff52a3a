/*
 * Content provider for three tables that share one database: the constructor gives the base class
 * the file name, schema version and table names, onCreateTables creates them, and one URI under
 * AUTHORITY addresses each table. Rows in news and score point back to a widget through the same
 * instanceId value its config row holds.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mobi.callavex.ahome_test.provider.SQLiteTableProvider;

/**
 * ESPN widget settings ("config") and fetched headlines ("news") and games ("score") in espn.db.
 */
public class ESPNProvider extends SQLiteTableProvider {
    public static final String AUTHORITY = "mobi.callavex.ahome_test.espn";
    public static final String DATABASE_NAME = "espn.db";
    /** Version 2 added lastUpdateTime and the auto reload columns. */
    public static final int DATABASE_VERSION = 2;

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri NEWS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/news");
    public static final Uri SCORE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/score");

    public ESPNProvider() {
        super(DATABASE_NAME, DATABASE_VERSION, "config", "news", "score");
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // Columns are camelCase here, with instanceId rather than the clocks' instance_id, so
        // queries must use these exact names.
        db.execSQL("CREATE TABLE config ("
                + "_id INTEGER PRIMARY KEY,"
                + "instanceId INTEGER,"
                + "league TEXT,"
                + "currentPanel INTEGER,"
                + "bgcolor INTEGER,"
                + "textColor INTEGER,"
                + "height INTEGER,"
                + "lastUpdateTime INTEGER,"
                + "autoReload INTEGER,"
                + "autoReloadInterval INTEGER"
                + ");");
        db.execSQL("CREATE TABLE news ("
                + "_id INTEGER PRIMARY KEY,"
                + "instanceId INTEGER,"
                + "headline TEXT,"
                + "link TEXT"
                + ");");
        // Scores and status codes are TEXT columns, so SQLite compares them as strings, not
        // numbers.
        db.execSQL("CREATE TABLE score ("
                + "_id INTEGER PRIMARY KEY,"
                + "instanceId INTEGER,"
                + "gameId TEXT,"
                + "link TEXT,"
                + "homeTeam TEXT,"
                + "homeScore TEXT,"
                + "awayTeam TEXT,"
                + "awayScore TEXT,"
                + "status TEXT,"
                + "statusId TEXT,"
                + "statusLine TEXT"
                + ");");
    }
}
