/*
 * Fetches forecasts and city search results over HTTP and reports them to an AccuweatherListener.
 * Each update call starts its own low-priority thread that builds a GET from a fixed service
 * address plus the argument. The thread treats any status of 300 or above as failure and otherwise
 * parses the body with XMLParser into Weather or City lists. The listener is called on that
 * background thread, with null for a failed request or any exception. It is read at callback time,
 * so a listener set later still receives the results of requests already running.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import java.util.List;

import mobi.callavex.ahome_test.ui.widgets.WebClient;
import mobi.callavex.ahome_test.utils.Utilities;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AccuweatherClient extends WebClient {
	
	private AccuweatherListener mListener;
	
	public AccuweatherListener getListener() {
		return mListener;
	}

	public void setListener(AccuweatherListener listener) {
		this.mListener = listener;
	}
	
	public void updateWeather(final Config config) {
		Thread t = new Thread() {
			public void run() {
				setName("WeatherView HTTP Thread");
				
				DefaultHttpClient httpClient = createHttpClient();
				try {
					// The zipcode comes from config.cityZipcode, and the full URL goes through the
					// escaping helper before the request is built.
					HttpGet method = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(getWeatherUrl(config)));
					HttpResponse resp = httpClient.execute(method);
					int status = resp.getStatusLine().getStatusCode();
					if (status >= HttpStatus.SC_MULTIPLE_CHOICES) {
						if (mListener != null) mListener.weatherUpdated(null);
					} else {
						String result = getBodyAsString(resp.getEntity());
						List<Weather> weathers = XMLParser.parseWeathers(result);
						if (mListener != null) mListener.weatherUpdated(weathers);
					}
				} catch (Exception e) {
					if (mListener != null) mListener.weatherUpdated(null);
				} finally {
					// Each request creates its own client, so its connection manager is shut down
					// here whether the call succeeded or threw.
					httpClient.getConnectionManager().shutdown();
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public void updateCity(final String query) {
		Thread t = new Thread() {
			public void run() {
				setName("WeatherView HTTP Thread");
				
				DefaultHttpClient httpClient = createHttpClient();
				try {
					HttpGet method = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(getCityQueryUrl(query)));
					HttpResponse resp = httpClient.execute(method);
					int status = resp.getStatusLine().getStatusCode();
					if (status >= HttpStatus.SC_MULTIPLE_CHOICES) {
						if (mListener != null) mListener.cityUpdated(null);
					} else {
						String result = getBodyAsString(resp.getEntity());
						List<City> cities = XMLParser.parseCityList(result);
						if (mListener != null) mListener.cityUpdated(cities);
					}
				} catch (Exception e) {
					if (mListener != null) mListener.cityUpdated(null);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	private String getCityQueryUrl(final String query) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://wu.apple.com/adcbin/apple/Apple_find_city.asp?location=");
		// The raw query text is appended here; escaping happens in updateCity before the request
		// is built.
		sb.append(query);
		return sb.toString();
	}	
	
	private String getWeatherUrl(final Config config) {
		StringBuilder sb = new StringBuilder();
		sb.append("http://wu.apple.com/adcbin/apple/Apple_Weather_Data.asp?zipcode=");
		sb.append(config.cityZipcode);
		return sb.toString();
	}
}
