/*
 * Holds one analog clock instance's settings: its time zone id, the country and city parts split
 * from it, and whether the date and city labels show. onAddToDatabase copies these into
 * ContentValues and adds _id only when id is not -1.
 */
package mobi.callavex.ahome_test.ui.widgets.analogclock;

import android.content.ContentValues;

public class Config {
	
	public int instanceId;
	public String countryName; // Country name
	public String cityName; // City name
	public String timeZoneId; // TimeZone Id
	
	public boolean showDateLabel; // date
	public boolean showTimeZoneLabel; // city name
	public int id = -1;
	
	public void onAddToDatabase(ContentValues values) {
        if (id != -1) {
            values.put("_id", id);
        }

        values.put("instance_id", instanceId);
        values.put("country_name", countryName);
        values.put("city_name", cityName);
        values.put("timeZoneId", timeZoneId);
        
        values.put("show_date_label", showDateLabel);
        values.put("show_time_zone_label", showTimeZoneLabel);
    }

}
