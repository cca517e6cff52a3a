/*
 * Holds the settings of one weather widget instance and writes them under the provider's column
 * names for WeatherDBUtil to insert or update.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import android.content.ContentValues;

public class Config {

	/**
	 * -1 means not yet stored, so onAddToDatabase omits _id and the provider assigns one.
	 */
	public int id = -1;
	
	public int instanceId;
	
	public int bgColor = 0xeb191919; // TransparentBlack
	
	public int textColor = 0xffffffff; // White

	public String countryName;

	public String cityName;

	public String cityZipcode;

	public String unitSystem;

	public boolean autoReload;

	public int autoReloadInterval;

	public long lastWeatherUpdateTime;
	
	public void onAddToDatabase(ContentValues values) {
		
		if (id != -1) {
			values.put("_id", this.id);
		}
		values.put("instance_id", this.instanceId);
		values.put("color", this.bgColor);
		values.put("text_color", this.textColor);
		values.put("country_name", this.countryName);
		values.put("city_name", this.cityName);
		values.put("city_zipcode", this.cityZipcode);
		values.put("unit_system", this.unitSystem);
		values.put("autoReload", this.autoReload);
		values.put("autoReloadInterval", this.autoReloadInterval);
		values.put("lastWeatherUpdateTime", this.lastWeatherUpdateTime);
	}
	
	/**
	 * Only the unit system "SI", in any letter case, selects Celsius; any other value, including
	 * null, gives Fahrenheit.
	 */
	public boolean useCelsius() {
		return "SI".equalsIgnoreCase(this.unitSystem);
	}
}
