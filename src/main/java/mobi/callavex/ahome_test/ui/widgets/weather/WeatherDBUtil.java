/*
 * Reads and writes weather widget data through WeatherProvider's content URIs. Config rows are
 * keyed by instance_id and mapped to and from Config. Weather rows are keyed by instance_id plus
 * city_zipcode, and updateWeathers writes them in the shape getWeatherInfo reads back. A missing
 * column makes the readers return their empty default instead of failing.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WeatherDBUtil {

	/**
	 * Returns null when no row has this instance_id or when a column is missing, since
	 * getColumnIndexOrThrow throws before the Config is created.
	 */
	public static Config getConfig(Context context, int instanceId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(WeatherProvider.CONFIG_CONTENT_URI, null,
				"instance_id=?", new String[] { String.valueOf(instanceId) }, null);
		Config info = null;
		try {
			if (c.moveToFirst()) {
				int idIndex = c.getColumnIndexOrThrow("_id");
				int iidIndex = c.getColumnIndexOrThrow("instance_id");
				int colorIndex = c.getColumnIndexOrThrow("color");
				int textColorIndex = c.getColumnIndexOrThrow("text_color");
				int unitIndex = c.getColumnIndexOrThrow("unit_system");
				int zipcodeIndex = c.getColumnIndexOrThrow("city_zipcode");
				int countryNameIndex = c.getColumnIndexOrThrow("country_name");
				int cityNameIndex = c.getColumnIndexOrThrow("city_name");
				int autoReloadIndex = c.getColumnIndexOrThrow("autoReload");
				int autoReloadIntervalIndex = c.getColumnIndexOrThrow("autoReloadInterval");
				int lastUpdateIndex = c.getColumnIndexOrThrow("lastWeatherUpdateTime");
				
				info = new Config();
				info.id = c.getInt(idIndex);
				info.instanceId = c.getInt(iidIndex);
				info.bgColor = c.getInt(colorIndex);
				info.textColor = c.getInt(textColorIndex);
				// A stored 0 would be fully transparent text, so it is treated as unset and
				// replaced by opaque white, the Config default.
				if (info.textColor == 0) {
					info.textColor = 0xffffffff;
				}
				info.countryName = c.getString(countryNameIndex);
				info.cityZipcode = c.getString(zipcodeIndex);
				info.cityName = c.getString(cityNameIndex);
				info.unitSystem = c.getString(unitIndex);
				// The boolean is stored as an integer, and only 1 counts as true.
				info.autoReload = c.getInt(autoReloadIndex) == 1;
				info.autoReloadInterval = c.getInt(autoReloadIntervalIndex);
				info.lastWeatherUpdateTime = c.getLong(lastUpdateIndex);
			}
		} catch (IllegalArgumentException e) {
			// do nothing
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return info;
	}

	/**
	 * Includes _id only when info.id is not -1, as Config.onAddToDatabase decides.
	 */
	public static void insertConfig(Context context, Config info) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		resolver.insert(WeatherProvider.CONFIG_CONTENT_URI, values);
	}

	public static void deleteConfig(Context context, int instanceId) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(WeatherProvider.CONFIG_CONTENT_URI, "instance_id=?",
				new String[] { String.valueOf(instanceId) });
	}

	/**
	 * Updates every config row with this instanceId; _id is written as well when info.id is set.
	 */
	public static void saveConfig(Context context, Config info) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		resolver.update(WeatherProvider.CONFIG_CONTENT_URI, values, "instance_id=?",
				new String[] { String.valueOf(info.instanceId) });
	}
	
	/**
	 * Reads only the unit column, matching the rule in Config.useCelsius. Returns false when the
	 * instance has no row or the column is missing.
	 */
	public static boolean isUseCelsius(Context context, int instanceId) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(WeatherProvider.CONFIG_CONTENT_URI, null,
				"instance_id=?", new String[] { String.valueOf(instanceId) }, null);
		boolean ret = false;
		try {
			if (c.moveToFirst()) {
				int unitIndex = c.getColumnIndexOrThrow("unit_system");
				String unitSystem = c.getString(unitIndex);
				ret = "SI".equalsIgnoreCase(unitSystem);
			}
		} catch (IllegalArgumentException e) {
			// do nothing
		} finally {
			c.close();
		}
		return ret;
	}

	/**
	 * Rows are matched by instance and zipcode, the keys updateWeathers stores them under. Rows
	 * with an empty date are skipped. The result is never null and is empty when nothing matches
	 * or a column is missing.
	 */
	public static List<Weather> getWeatherInfo(Context context, Config config) {
		List<Weather> weathers = new ArrayList<Weather>(); 
		ContentResolver resolver = context.getContentResolver();
		Cursor c = resolver.query(WeatherProvider.WEATHER_CONTENT_URI, null,
				"instance_id=? AND city_zipcode=?",
				new String[] { String.valueOf(config.instanceId), config.cityZipcode },
				null);
		try {
			if (c.moveToFirst()) {
				int windSpeedIndex = c.getColumnIndexOrThrow("windSpeed");
				int windDirIndex = c.getColumnIndexOrThrow("windDirection");
				int conditionIndex = c.getColumnIndexOrThrow("condition");
				int humidityIndex = c.getColumnIndexOrThrow("humidity");
				int iconIndex = c.getColumnIndexOrThrow("iconId");
				int dateIndex = c.getColumnIndexOrThrow("date");
				int dayOfWeekIndex = c.getColumnIndexOrThrow("day_of_week");
				int lowTempIndex = c.getColumnIndexOrThrow("low_temp");
				// The high temperature is read from the column Weather.onAddToDatabase stores it
				// in.
				int highTempIndex = c.getColumnIndexOrThrow("longitude");
				do {
					Weather info = new Weather();
					info.windSpeed = c.getString(windSpeedIndex);
					info.windDirection = c.getString(windDirIndex);
					info.condition = c.getString(conditionIndex);
					info.humidity = c.getString(humidityIndex);
					info.iconId = c.getInt(iconIndex);
					info.date = c.getString(dateIndex);
					info.dayOfWeek = c.getString(dayOfWeekIndex);
					info.lowTemp = c.getInt(lowTempIndex);
					info.highTemp = c.getInt(highTempIndex);
					
					if (!TextUtils.isEmpty(info.date)) {
						weathers.add(info);
					}
					
				} while (c.moveToNext());
			}

		} catch (IllegalArgumentException e) {
			// do nothing
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return weathers;
	}

	/**
	 * A null list leaves the stored rows untouched, so a failed fetch keeps the last forecast.
	 */
	public static void updateWeathers(Context context, List<Weather> weathers, Config config) {
		if (weathers != null) {
			// The delete matches instance_id alone, so rows saved under a previous zipcode of this
			// instance are removed too.
			ContentResolver resolver = context.getContentResolver();
			
			// Firstly, we will clear the old weather information.
			resolver.delete(WeatherProvider.WEATHER_CONTENT_URI, 
					"instance_id=?", 
					new String[] { String.valueOf(config.instanceId)});
			
			// Then insert new weather information.
			ContentValues[] values = new ContentValues[weathers.size()];
			int index = 0;
			for (Weather info : weathers) {
				values[index] = new ContentValues();
				info.onAddToDatabase(values[index]);
				// Adds the keys getWeatherInfo filters on; without them the new rows would not be
				// found.
				values[index].put("city_zipcode", config.cityZipcode);
				values[index].put("instance_id", config.instanceId);
				index++;
			}
			resolver.bulkInsert(WeatherProvider.WEATHER_CONTENT_URI, values);
		}
	}
	
	/**
	 * Inserts into the config table and returns true only when the provider reports every row
	 * inserted.
	 */
	public static boolean insertAll(Context context, ContentValues[] values) {
		ContentResolver resolver = context.getContentResolver();
		int ret = resolver.bulkInsert(WeatherProvider.CONFIG_CONTENT_URI, values);
		return ret == values.length;
	}
	
	/**
	 * Removes all config rows and returns true for any non-negative count, including zero rows.
	 */
	public static boolean deleteAll(Context context) {
		ContentResolver resolver = context.getContentResolver();
		int ret = resolver.delete(WeatherProvider.CONFIG_CONTENT_URI, null, null);
		return ret >= 0;
	}
}
