/*
 * Declares the weather widget's content provider: its authority, URIs for its config and weather
 * tables, and the SQL that creates them, with everything else inherited from SQLiteTableProvider.
 * Weather rows carry instance_id and city_zipcode under the same names as in config, so rows of
 * both tables can be matched on them.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mobi.callavex.ahome_test.provider.SQLiteTableProvider;

/**
 * Weather widget settings ("config") and fetched forecasts ("weather") in weather.db.
 */
public class WeatherProvider extends SQLiteTableProvider {
    public static final String AUTHORITY = "mobi.callavex.ahome_test.weather";
    public static final String DATABASE_NAME = "weather.db";
    /** Version 4 added text_color, version 5 the auto reload columns. */
    public static final int DATABASE_VERSION = 5;

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri WEATHER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/weather");

    public WeatherProvider() {
        // The table names match the URI path segments above and the CREATE TABLE statements below.
        super(DATABASE_NAME, DATABASE_VERSION, "config", "weather");
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // This creates the version 5 layout directly, with text_color and the auto reload columns
        // already in place; column names mix snake_case and camelCase and must be spelled exactly
        // so in queries.
        db.execSQL("CREATE TABLE config ("
                + "_id INTEGER PRIMARY KEY,"
                + "instance_id INTEGER,"
                + "color INTEGER,"
                + "unit_system TEXT,"
                + "country_name TEXT,"
                + "city_name TEXT,"
                + "city_zipcode TEXT,"
                + "text_color INTEGER,"
                + "autoReload INTEGER,"
                + "autoReloadInterval INTEGER,"
                + "lastWeatherUpdateTime INTEGER"
                + ");");
        // "longitude" holds the high temperature (see Weather.onAddToDatabase).
        db.execSQL("CREATE TABLE weather ("
                + "_id INTEGER PRIMARY KEY,"
                + "instance_id INTEGER,"
                + "city_zipcode TEXT,"
                + "windSpeed TEXT,"
                + "windDirection TEXT,"
                + "condition TEXT,"
                + "humidity TEXT,"
                + "iconId INTEGER,"
                + "date TEXT,"
                + "day_of_week TEXT,"
                + "low_temp INTEGER,"
                + "longitude INTEGER"
                + ");");
    }
}
