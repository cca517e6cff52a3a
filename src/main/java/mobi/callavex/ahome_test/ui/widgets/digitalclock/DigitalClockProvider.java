/*
 * Content provider whose constructor passes the database file name, schema version and its one
 * table to the base class, which gets the table's schema from onCreateTables; CONFIG_CONTENT_URI
 * names that table under AUTHORITY.
 */
package mobi.callavex.ahome_test.ui.widgets.digitalclock;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mobi.callavex.ahome_test.provider.SQLiteTableProvider;

/**
 * Per-instance digital clock settings in table "config" of digitalclock.db.
 */
public class DigitalClockProvider extends SQLiteTableProvider {
    public static final String AUTHORITY = "mobi.callavex.ahome_test.digitalclock";
    public static final String DATABASE_NAME = "digitalclock.db";
    /** Versions 2, 3 and 4 added text_color, square_style and timeZoneId. */
    public static final int DATABASE_VERSION = 4;

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");

    public DigitalClockProvider() {
        super(DATABASE_NAME, DATABASE_VERSION, "config");
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // _24_hours is a flag held as INTEGER, since SQLite has no boolean type, and both color
        // columns are INTEGER values.
        db.execSQL("CREATE TABLE config ("
                + "_id INTEGER PRIMARY KEY,"
                + "instance_id INTEGER,"
                + "_24_hours INTEGER,"
                + "color INTEGER,"
                + "country_name TEXT,"
                + "city_name TEXT,"
                + "text_color INTEGER,"
                + "square_style INTEGER,"
                + "timeZoneId TEXT"
                + ");");
    }
}
