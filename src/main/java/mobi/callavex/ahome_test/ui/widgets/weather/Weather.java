/*
 * Holds one day's forecast and maps it onto the weather table's columns. It is Serializable so a
 * list of them can be passed to WeatherForecast in an Intent extra.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import android.content.ContentValues;

import java.io.Serializable;

public class Weather implements Serializable {

	private static final long serialVersionUID = -5363097077964595905L;
	
	public String windSpeed;
	public String windDirection;
	public String condition;
	public String humidity;
	public int iconId;
	public String date;
	public String dayOfWeek;
	public int lowTemp;
	public int highTemp;

	/**
	 * Writes neither the instance nor the zipcode; WeatherDBUtil.updateWeathers adds both keys to
	 * each row.
	 */
	public void onAddToDatabase(ContentValues values) {
		values.put("windSpeed", this.windSpeed);
		values.put("windDirection", this.windDirection);
		values.put("condition", this.condition);
		values.put("humidity", this.humidity);
		values.put("iconId", this.iconId);
		values.put("day_of_week", this.dayOfWeek);
		values.put("date", this.date);
		values.put("low_temp", this.lowTemp);
		// the high temperature is kept in the "longitude" column
		values.put("longitude", this.highTemp);
	}
}
