/*
 * Declares the stock widget's content provider: its authority, the URIs of its two tables and the
 * SQL that creates them, with everything else inherited from SQLiteTableProvider.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import mobi.callavex.ahome_test.provider.SQLiteTableProvider;

/**
 * Stock widget settings ("config", symbols kept as "AAA|BBB") and fetched quotes ("quote") in
 * stock.db.
 */
public class StockProvider extends SQLiteTableProvider {
    public static final String AUTHORITY = "mobi.callavex.ahome_test.stock";
    public static final String DATABASE_NAME = "stock.db";
    public static final int DATABASE_VERSION = 1;

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri QUOTE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/quote");

    public StockProvider() {
        // The table names passed here are the same strings as the URI path segments above and the
        // tables created below, so a rename must change all three.
        super(DATABASE_NAME, DATABASE_VERSION, "config", "quote");
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        // SQLite has no boolean type, so the show and autoReload flags are INTEGER columns; _id
        // INTEGER PRIMARY KEY is the rowid alias.
        db.execSQL("CREATE TABLE config ("
                + "_id INTEGER PRIMARY KEY,"
                + "instanceId INTEGER,"
                + "bgcolor INTEGER,"
                + "textColor INTEGER,"
                + "symbols TEXT,"
                + "showChangePercent INTEGER,"
                + "showStockName INTEGER,"
                + "autoReload INTEGER,"
                + "autoReloadInterval INTEGER,"
                + "height INTEGER,"
                + "lastUpdateTime INTEGER"
                + ");");
        // Every quote field, price and volume included, is TEXT, so ORDER BY or comparisons on
        // them in SQL work on strings, where "9" sorts after "10".
        db.execSQL("CREATE TABLE quote ("
                + "_id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "symbol TEXT,"
                + "exchange TEXT,"
                + "link TEXT,"
                + "status TEXT,"
                + "timestamp TEXT,"
                + "price TEXT,"
                + "change TEXT,"
                + "changePercent TEXT,"
                + "open TEXT,"
                + "high TEXT,"
                + "low TEXT,"
                + "volume TEXT,"
                + "marketCap TEXT,"
                + "peratio TEXT,"
                + "dividendYield TEXT,"
                + "yearRange TEXT,"
                + "averageDailyVolume TEXT"
                + ");");
    }
}
