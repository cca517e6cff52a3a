/*
 * Static helpers that read and write digital clock Config rows through the content resolver at
 * DigitalClockProvider's config URI, matching rows by instance_id rather than by _id. getConfig
 * turns the first matching row into a Config. The insert and update helpers build their values
 * from Config.onAddToDatabase, so the column names for writing are defined in one place.
 */
package mobi.callavex.ahome_test.ui.widgets.digitalclock;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DCDBUtil {

	/**
	 * Returns null when no row matches. Booleans are stored as integers and read back as true only
	 * for 1, and a stored text colour of 0 is read as opaque white.
	 */
	public static Config getConfig(Context c, int instanceId) {
		ContentResolver cr = c.getContentResolver();
		// Run query
		Cursor cur = cr.query(
				DigitalClockProvider.CONFIG_CONTENT_URI, 
				null, 
				"instance_id=?", 
				new String[]{String.valueOf(instanceId)}, 
				null);

		Config info = null;
		try {
			if (cur.moveToFirst()) {
				// Every column index is looked up before the Config is created, so a missing
				// column leaves the result null.
				int k_ID = cur.getColumnIndexOrThrow("_id");
				int k_INSTANCE_ID = cur.getColumnIndexOrThrow("instance_id");
				int k_COLOR = cur.getColumnIndexOrThrow("color");
				int k_TEXT_COLOR = cur.getColumnIndexOrThrow("text_color");
				int k_24HOURS = cur.getColumnIndexOrThrow("_24_hours");
				int k_SQUARE_STYLE = cur.getColumnIndexOrThrow("square_style");
				int k_COUNTRY_NAME = cur.getColumnIndexOrThrow("country_name");
				int k_CITY_NAME = cur.getColumnIndexOrThrow("city_name");
				int k_TIMEZONE_ID = cur.getColumnIndexOrThrow("timeZoneId");
				
				info = new Config();
				info.id = cur.getInt(k_ID);
				info.instanceId = cur.getInt(k_INSTANCE_ID);
				info.bgColor = cur.getInt(k_COLOR);
				info.textColor = cur.getInt(k_TEXT_COLOR);
				if (info.textColor == 0) {
					info.textColor = 0xFFFFFFFF;
				}
				info.use24Hours = cur.getInt(k_24HOURS) == 1;
				info.squareStyle = cur.getInt(k_SQUARE_STYLE) == 1;
				info.countryName = cur.getString(k_COUNTRY_NAME);
				info.cityName = cur.getString(k_CITY_NAME);
				info.timeZoneId = cur.getString(k_TIMEZONE_ID);
			}
		} catch (IllegalArgumentException e) {
			// Missing column: return what was read so far
		} finally {
			if (cur != null)
				cur.close();
		}
		return info;
	}

	public static void insertConfig(Context c, Config info) {
		ContentResolver cr = c.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.insert(DigitalClockProvider.CONFIG_CONTENT_URI, values);
	}

	/**
	 * Does the same update as saveConfig but drops _id, so each matched row keeps its own _id
	 * whatever value info.id holds.
	 */
	public static void restoreConfig(Context c, Config info) {
		ContentResolver cr = c.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		values.remove("_id");
		cr.update(
				DigitalClockProvider.CONFIG_CONTENT_URI, 
				values, 
				"instance_id=?", 
				new String[]{String.valueOf(info.instanceId)});
	}

	/**
	 * Updates every row with this instance id; when info.id is set, it is written into _id as
	 * well.
	 */
	public static void saveConfig(Context c, Config info) {
		ContentResolver cr = c.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.update(
				DigitalClockProvider.CONFIG_CONTENT_URI, 
				values, 
				"instance_id=?", 
				new String[]{String.valueOf(info.instanceId)});
	}

	public static void deleteConfig(Context c, int instanceId) {
		ContentResolver cr = c.getContentResolver();
		cr.delete(
				DigitalClockProvider.CONFIG_CONTENT_URI, 
				"instance_id=?", 
				new String[]{String.valueOf(instanceId)});
	}

	/**
	 * Returns true only when the provider reports as many inserted rows as there were values
	 * given.
	 */
	public static boolean insertAll(Context ctx, ContentValues[] info) {
		ContentResolver cr = ctx.getContentResolver();
		return cr.bulkInsert(DigitalClockProvider.CONFIG_CONTENT_URI, info) == info.length;
	}

	/**
	 * A null selection removes all rows, and any count of zero or more counts as success.
	 */
	public static boolean deleteAll(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		return cr.delete(DigitalClockProvider.CONFIG_CONTENT_URI, null, null) >= 0;
	}

}
