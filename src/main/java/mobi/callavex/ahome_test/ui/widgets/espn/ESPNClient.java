/*
 * Fetches a league's news feed and then its score feed on a low-priority background thread, parses
 * both and hands the lists to the registered listener. A status of 300 or above, a league without
 * a score URL, or an exception ends the fetch. In each case the listener receives (null, null)
 * instead.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import java.net.URI;
import java.util.List;

import mobi.callavex.ahome_test.ui.widgets.WebClient;
import mobi.callavex.ahome_test.utils.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ESPNClient extends WebClient {

	private ESPNClientListener mListener;
	
	public ESPNClientListener getListener() {
		return mListener;
	}

	public void setListener(ESPNClientListener listener) {
		this.mListener = listener;
	}

	private String getNewsUrl(Config config) {
		return "http://wu.apple.com/espn/bottomline/xml/news?news=" + config.league;
	}
	
	private String getScoreUrl(Config config) {
		int index = ESPNView.indexOfLeague(config);
		return index != -1 ? ESPNView.SCORE_URLS[index] : null;
	}
	
	/**
	 * Returns at once. The listener runs on the worker thread, so any view updates it makes must
	 * be moved to the UI thread.
	 */
	public void updateNewsAndScores(final Config config) {
		Thread t = new Thread() {
			public void run() {
				setName("ESPN HTTP Thread");
				DefaultHttpClient httpClient = createHttpClient();

				try {
					HttpGet request = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(getNewsUrl(config)));
					request.setHeader("Cache-Control", "no-cache");
					
					HttpResponse response;
					StatusLine status;
					HttpEntity entity;
					
					response = httpClient.execute(request);
					status = response.getStatusLine();
					// Codes of 300 and above, redirects included, count as failure.
					if (status.getStatusCode() >= 300) {
						if (mListener != null) {
							mListener.newsAndScoresUpdated(null, null);
						}
						
						return;
					}

					entity = response.getEntity();
					
					String body = getBodyAsString(entity);
					List<News> newsList = XMLParser.parseNewsList(body, config.league);
					// A league missing from ESPNView's table gives a null URL, and the news
					// already parsed is then dropped.
					String url = getScoreUrl(config);
					
					if (url == null) {
						if (mListener != null) {
							mListener.newsAndScoresUpdated(null, null);
						}
						
						return;
					}
					URI uri = URI.create(Utilities.escapeSpecialCharForUrlSegments(url));
					// The same request object is reused, so its Cache-Control header carries over
					// to the score fetch.
					request.setURI(uri);
					
					response = httpClient.execute(request);
					status = response.getStatusLine();
					if (status.getStatusCode() >= 300) {
						if (mListener != null) {
							mListener.newsAndScoresUpdated(null, null);
						}
						
						return;
					}

					entity = response.getEntity();
					body = getBodyAsString(entity);
					
					List<Score> scoreList = XMLParser.parseScoreList(body);
					
					if (mListener != null) {
						mListener.newsAndScoresUpdated(newsList, scoreList);
					}
				} catch (Exception e) {
					
					if (mListener != null) {
						mListener.newsAndScoresUpdated(null, null);
					}
				} finally {
					// Releases connections on every exit, including the early returns and the
					// exception path.
					httpClient.getConnectionManager().shutdown();
				}
			}
		};
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
}
