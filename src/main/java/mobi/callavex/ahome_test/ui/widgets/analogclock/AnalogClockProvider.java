/*
 * Content provider that hands its base class the database file name, schema version and its single
 * table name, and supplies that table's schema in onCreateTables; CONFIG_CONTENT_URI addresses the
 * table under AUTHORITY.
 */
package mobi.callavex.ahome_test.ui.widgets.analogclock;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mobi.callavex.ahome_test.provider.SQLiteTableProvider;

/**
 * Per-instance analog clock settings in table "config" of analogclock.db.
 */
public class AnalogClockProvider extends SQLiteTableProvider {
    public static final String AUTHORITY = "mobi.callavex.ahome_test.analogclock";
    public static final String DATABASE_NAME = "analogclock.db";
    /** Version 2 added timeZoneId. */
    public static final int DATABASE_VERSION = 2;

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");

    public AnalogClockProvider() {
        super(DATABASE_NAME, DATABASE_VERSION, "config");
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // instance_id ties a row to one clock widget; the show_ flags are INTEGER because SQLite
        // has no boolean type.
        db.execSQL("CREATE TABLE config ("
                + "_id INTEGER PRIMARY KEY,"
                + "instance_id INTEGER,"
                + "country_name TEXT,"
                + "city_name TEXT,"
                + "timeZoneId TEXT,"
                + "show_date_label INTEGER,"
                + "show_time_zone_label INTEGER"
                + ");");
    }
}
