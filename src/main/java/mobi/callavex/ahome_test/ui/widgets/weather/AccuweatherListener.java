/*
 * Receives fetch results from AccuweatherClient; a null list means the request failed.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import java.util.List;

interface AccuweatherListener {
	
	public void weatherUpdated(List<Weather> weathers);
	
	public void cityUpdated(List<City> cities);

}
