package mobi.callavex.ahome_test.provider;

import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import mobi.callavex.ahome_test.DevConfig;

/**
 * A provider over the tables of one SQLite database. URIs are content://AUTHORITY/table for a
 * table and content://AUTHORITY/table/id for one row. Changes are notified on the table URI
 * unless the URI carries notify=false.
 */
public abstract class SQLiteTableProvider extends ContentProvider {
    public static final String PARAMETER_NOTIFY = "notify";

    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final String[] mTables;
    private SQLiteOpenHelper mOpenHelper;

    protected SQLiteTableProvider(String databaseName, int databaseVersion, String... tables) {
        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;
        mTables = tables;
    }

    /**
     * Creates every table of the database.
     */
    protected abstract void onCreateTables(SQLiteDatabase db);

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), mDatabaseName, null, mDatabaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                onCreateTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Log.w(DevConfig.LOG_TAG, "upgrading " + mDatabaseName + " from " + oldVersion
                        + " to " + newVersion + ", which drops the old data");
                for (String table : mTables) {
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                }
                onCreateTables(db);
            }
        };
        // One file holds all data, so the backup and export copy a complete database.
        mOpenHelper.setWriteAheadLoggingEnabled(false);
        return true;
    }

    /**
     * The table, selection and arguments a URI stands for.
     */
    private class SqlArguments {
        final String table;
        final String where;
        final String[] args;

        SqlArguments(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() == 1) {
                table = checkTable(segments.get(0), uri);
                where = selection;
                args = selectionArgs;
            } else if (segments.size() == 2) {
                table = checkTable(segments.get(0), uri);
                String id = String.valueOf(ContentUris.parseId(uri));
                if (TextUtils.isEmpty(selection)) {
                    where = "_id=?";
                    args = new String[] { id };
                } else {
                    where = "_id=? AND (" + selection + ")";
                    int count = selectionArgs == null ? 0 : selectionArgs.length;
                    args = new String[count + 1];
                    args[0] = id;
                    if (count > 0) {
                        System.arraycopy(selectionArgs, 0, args, 1, count);
                    }
                }
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
    }

    private String checkTable(String table, Uri uri) {
        for (String t : mTables) {
            if (t.equals(table)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown table in URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        SqlArguments args = new SqlArguments(uri, null, null);
        if (uri.getPathSegments().size() == 1) {
            return "vnd.android.cursor.dir/" + args.table;
        } else {
            return "vnd.android.cursor.item/" + args.table;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(args.table, projection, args.where, args.args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), tableUri(uri, args.table));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SqlArguments args = new SqlArguments(uri, null, null);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(args.table, null, values);
        if (rowId < 0) {
            return null;
        }
        Uri tableUri = tableUri(uri, args.table);
        sendNotify(uri, tableUri);
        return ContentUris.withAppendedId(tableUri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SqlArguments args = new SqlArguments(uri, null, null);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(args.table, null, v) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sendNotify(uri, tableUri(uri, args.table));
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(args.table, values, args.where, args.args);
        if (count > 0) {
            sendNotify(uri, tableUri(uri, args.table));
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null where deletes all rows; "1" makes SQLite report how many.
        int count = db.delete(args.table, args.where == null ? "1" : args.where, args.args);
        if (count > 0) {
            sendNotify(uri, tableUri(uri, args.table));
        }
        return count;
    }

    private static Uri tableUri(Uri uri, String table) {
        return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                .appendPath(table).build();
    }

    private void sendNotify(Uri uri, Uri tableUri) {
        String notify = uri.getQueryParameter(PARAMETER_NOTIFY);
        if (notify == null || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(tableUri, null);
        }
    }
}
