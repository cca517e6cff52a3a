/*
 * Serves the app's private database files and its preferences file to other processes as raw file
 * descriptors, for backup and restore. Each file has a Get URI and a Put URI on the aHome
 * authority, and openFile maps the matched URI to one of those two helpers. Get opens the live
 * file directly. Put hands out a temporary file that replaces the live one only after the client
 * closes it without error. The query, insert, update and delete methods do nothing, so this
 * provider carries only file transfers.
 */
package mobi.callavex.ahome_test.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Used for backup/restore function 
public class BackupProvider extends ContentProvider {
	protected static final String CONTENT_AUTHORITY = "aHome";
	/**
	 * Initialised with NO_MATCH, so any URI not registered below matches to -1, which no case in
	 * openFile handles; openFile then returns null.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Codes come in pairs, one pair per file: the odd code reads the file and the following even
	 * code writes it.
	 */
	private static final int AppDbGet = 1;
	private static final int AppDbPut = 2;
	private static final int AnalogDbGet = 3;
	private static final int AnalogDbPut = 4;
	private static final int DigitalDbGet = 5;
	private static final int DigitalDbPut = 6;
	private static final int StockDbGet = 7;
	private static final int StockDbPut = 8;
	private static final int WeatherDbGet = 9;
	private static final int WeatherDbPut = 10;
	private static final int EspnDbGet = 11;
	private static final int EspnDbPut = 12;
	private static final int PrefGet = 13;
	private static final int PrefPut = 14;

    //paths of the databases and preference file served for backup/restore
	private static final String app_db_file = "/data/data/mobi.callavex.ahome_test/databases/ahome.db";
	private static final String analog_db_file = "/data/data/mobi.callavex.ahome_test/databases/analogclock.db";
	private static final String digital_db_file = "/data/data/mobi.callavex.ahome_test/databases/digitalclock.db";
	private static final String stock_db_file = "/data/data/mobi.callavex.ahome_test/databases/stock.db";
	private static final String weather_db_file = "/data/data/mobi.callavex.ahome_test/databases/weather.db";
	private static final String pref_file = "/data/data/mobi.callavex.ahome_test/shared_prefs/mobi.callavex.ahome_test_preferences.xml";
	private static final String espn_db_file = "/data/data/mobi.callavex.ahome_test/databases/espn.db";
	
	
	static {
		sURIMatcher.addURI(CONTENT_AUTHORITY, "AppDbGet", AppDbGet);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "AppDbPut", AppDbPut);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "AnalogDbGet", AnalogDbGet);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "AnalogDbPut", AnalogDbPut);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "DigitalDbGet", DigitalDbGet);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "DigitalDbPut", DigitalDbPut);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "StockDbGet", StockDbGet);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "StockDbPut", StockDbPut);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "WeatherDbGet", WeatherDbGet);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "WeatherDbPut", WeatherDbPut);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "EspnDbGet", EspnDbGet);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "EspnDbPut", EspnDbPut);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "PrefGet", PrefGet);
		sURIMatcher.addURI(CONTENT_AUTHORITY, "PrefPut", PrefPut);
	}

	public BackupProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Opens the existing file at the given path and returns its descriptor, or null if the file
	 * cannot be opened, because the FileNotFoundException is swallowed.
	 */
	private ParcelFileDescriptor get(String db){
		ParcelFileDescriptor pfd = null;
		try {
			File fl = new File(db);

			// Without MODE_CREATE, a missing database fails here instead of producing an empty
			// file.
			pfd = ParcelFileDescriptor.open(fl,
					ParcelFileDescriptor.MODE_READ_WRITE);

		} catch (FileNotFoundException e) {
		}
		return pfd;
	}

	private ParcelFileDescriptor put(final String db){
		ParcelFileDescriptor pfd = null;
		// The client writes into a temporary file, which replaces db only once the client has
		// closed it without error, so a failed restore leaves the live file as it was.
		final File fl = new File(db + ".tmp");
		try {
			// MODE_TRUNCATE empties any temp file left over from an earlier transfer, so its old
			// bytes cannot trail the new data; the close listener is delivered through a Handler
			// on the main looper.
			pfd = ParcelFileDescriptor.open(fl,
					ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
					| ParcelFileDescriptor.MODE_TRUNCATE, new Handler(Looper.getMainLooper()),
					new ParcelFileDescriptor.OnCloseListener() {
				public void onClose(IOException e) {
					// A non-null exception means the client closed with an error; in that case, or
					// when the rename fails, the temp file is removed and the live file stays
					// untouched.
					if (e != null || !fl.renameTo(new File(db))) {
						fl.delete();
					}
				}
			});

		} catch (IOException e) {
		}
		return pfd;
	}
	
	/**
	 * The mode argument is ignored: whether the file is read or written is decided only by the Get
	 * or Put suffix of the URI.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor pfd = null;
		switch (sURIMatcher.match(uri)) {			
		case AppDbGet:
			pfd = get(app_db_file);
			break;		
		case AppDbPut:
			pfd = put(app_db_file);
			break;
		case AnalogDbGet:
			pfd = get(analog_db_file);
			break;		
		case AnalogDbPut:
			pfd = put(analog_db_file);
			break;
		case DigitalDbGet:
			pfd = get(digital_db_file);
			break;		
		case DigitalDbPut:
			pfd = put(digital_db_file);
			break;
		case StockDbGet:
			pfd = get(stock_db_file);
			break;		
		case StockDbPut:
			pfd = put(stock_db_file);
			break;
		case WeatherDbGet:
			pfd = get(weather_db_file);
			break;		
		case WeatherDbPut:
			pfd = put(weather_db_file);
			break;
		case EspnDbGet:
			pfd = get(espn_db_file);
			break;		
		case EspnDbPut:
			pfd = put(espn_db_file);
			break;
		case PrefGet:
			pfd = get(pref_file);
			break;		
		case PrefPut:
			pfd = put(pref_file);
			break;
		}
		return pfd;
	}

}
