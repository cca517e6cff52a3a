/*
 * Holds one digital clock instance's settings: time zone, the 24-hour and square style flags, and
 * the ARGB background and text colours. onAddToDatabase copies them into ContentValues under the
 * column names DCDBUtil reads, and writes _id only after id has been set from -1.
 */
package mobi.callavex.ahome_test.ui.widgets.digitalclock;

import android.content.ContentValues;

public class Config {

	public int instanceId;
	
	public boolean use24Hours;
	public boolean squareStyle;
	
	public String countryName; // Country name
	public String cityName; // City name
	public String timeZoneId; // TimeZone Id
	
	public int bgColor = 0xEB191919;
	public int textColor = 0xFFFFFFFF;
	
	public int id = -1;

	public void onAddToDatabase(ContentValues values) {
		if (id != -1) {
			values.put("_id", id);
		}

		values.put("instance_id", instanceId);
		values.put("_24_hours", use24Hours);
		values.put("square_style", squareStyle);
		values.put("color", bgColor);
		values.put("text_color", textColor);
		values.put("country_name", countryName);
		values.put("city_name", cityName);
		values.put("timeZoneId", timeZoneId);
	}
}
