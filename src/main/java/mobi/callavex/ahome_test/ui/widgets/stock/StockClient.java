/*
 * HTTP client that runs stock symbol searches and quote fetches, each on its own minimum-priority
 * thread, so the caller returns at once. Each request posts an XML body to a remote endpoint and
 * parses the reply with XMLParser. Results go to the current listener from the worker thread, so
 * receivers must switch threads for any UI work. A null list reports either a status of 300 or
 * above or a thrown exception, and setting the listener to null drops the results of requests
 * still running.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import java.util.List;

import mobi.callavex.ahome_test.ui.widgets.WebClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import android.text.TextUtils;

/**
 * http client that fetches stock info.
 * 
 */
public class StockClient extends WebClient {
	/**
	 * Read by the worker threads at delivery time, not captured at start, so changing it after a
	 * call changes where results go.
	 */
	private StockClientListener mListener;

	// escapes user text before it is embedded in the XML request body
	private static String escapeXml(String text) {
		// Replaces characters such as < and & with entities so user text cannot break the XML
		// structure.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	public void getStocks(final String keyword) {
		Thread t = new Thread() {
			@Override
			public void run() {
				setName("ESPNView HTTP Thread");
				DefaultHttpClient client = createHttpClient();

				try {
					HttpPost method = new HttpPost(
							"http://wu-stocks.apple.com/dgw?imei=com.apple.widget.stocks&apptype=finance");

					StringEntity entity;
					long currentTimeMillis = System.currentTimeMillis();
					// The keyword is escaped before it goes into the phrase element; count and
					// offset ask for up to 20 matches starting from the first.
					String phrase = escapeXml(keyword);
					entity = new StringEntity(
							"<?xml version='1.0' encoding='utf-8'?>"
									+ "<request devtype='Apple_OSX' deployver='APPLE_DASHBOARD_1_0' "
									+ "app='YGoAppleStocksWidget' appver='unknown' "
									+ "api='finance' apiver='1.0.0' acknotification='0000'>"
									+ "<query id='0' timestamp='"
									+ currentTimeMillis
									+ "0' type='getsymbol'>"
									+ "<phrase>"
									+ phrase
									+ "</phrase><count>20</count><offset>0</offset>"
									+ "</query></request>");
					method.setEntity(entity);
					method.setHeader("X-Client-ID",
							"IMSI=com.apple.widget.stocks");
					method.setHeader("Content-type", "text/xml");
					method.setHeader("Cache-Control", "no-cache");
					HttpResponse response = client.execute(method);
					// A status of 300 or above, which covers redirects and errors, is reported as
					// null, the same as a thrown exception.
					if (response.getStatusLine().getStatusCode() >= 300) {
						if (mListener != null) {
							mListener.stockUpdated(null);
						}
					}
					else 						
					{
						List<Stock> stocks = XMLParser.parseStockList(getBodyAsString(response.getEntity()));
						if (mListener != null) {
							mListener.stockUpdated(stocks);
						}
					}
					
				} catch (Exception e) {					
					if (mListener != null) {
						mListener.stockUpdated(null);
					}
				} 
				finally {
					// Runs on both success and failure, so each request's connections are shut
					// down before the thread ends.
					client.getConnectionManager().shutdown();
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Sends every symbol of the config in one request, each one escaped; with no symbols the list
	 * element is empty.
	 */
	public void updateQuotes(final Config config) {
		Thread t = new Thread() {
			@Override
			public void run() {
				setName("ESPNView HTTP Thread");
				DefaultHttpClient client = createHttpClient();
				try {
					HttpPost method = new HttpPost(
							"http://wu-quotes.apple.com/dgw?imei=com.apple.widget.stocks&apptype=finance");

					StringBuilder buf = new StringBuilder();
					buf.append("<?xml version='1.0' encoding='utf-8'?>")
							.append("<request devtype='Apple_OSX' deployver='APPLE_DASHBOARD_1_0' ")
							.append("app='YGoAppleStocksWidget' appver='unknown' ")
							.append("api='finance' apiver='1.0.0' acknotification='0000'>")
							.append("<query id='0' timestamp='")
							.append(System.currentTimeMillis())
							.append("' type='getquotes'><list>");

					if (config.symbols != null) {
						for (String symbol : config.symbols) {
							buf.append("<symbol>").append(escapeXml(symbol))
									.append("</symbol>");
						}
					}

					buf.append("</list></query></request>");

					StringEntity entity = new StringEntity(buf.toString());
					method.setEntity(entity);
					method.setHeader("X-Client-ID",
							"IMSI=com.apple.widget.stocks");
					method.setHeader("Content-type", "text/xml");
					method.setHeader("Cache-Control", "no-cache");
					HttpResponse response = client.execute(method);
					if (response.getStatusLine().getStatusCode() >= 300) {
						if (mListener != null) {
							mListener.quoteUpdated(null);
						}
					} else {
						List<Quote> quotes = XMLParser.parseQuoteList(getBodyAsString(response.getEntity()));
						if (mListener != null) {
							mListener.quoteUpdated(quotes);
						}
					}

				} catch (Exception e) {
					if (mListener != null) {
						mListener.quoteUpdated(null);
					}

				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		};

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public StockClientListener getListener() {
		return mListener;
	}

	public void setListener(StockClientListener listener) {
		this.mListener = listener;
	}
}
