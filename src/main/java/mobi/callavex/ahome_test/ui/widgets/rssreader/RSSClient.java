/*
 * Fetches every feed of a Config on a minimum-priority background thread and stores the parsed
 * items with RSSReaderDBUtil. For each id, the URL comes through the listener's context; the id is
 * skipped if there is no listener or no URL. A body is parsed only on a status below 300. Items
 * are saved when the channel has no pubDate or one that differs from the stored date. Any
 * exception stops the remaining feeds and reports false; otherwise rssUpdated(true) is called.
 * Both callbacks run on this background thread, and the connection manager is shut down in
 * finally.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.text.TextUtils;

import java.net.URI;

import mobi.callavex.ahome_test.ui.widgets.WebClient;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RSSClient extends WebClient {
	private RSSClientListener mListener;

	public void updateRSS(final Config config) {
		Thread t = new Thread() {
			public void run() {
				setName("RSSReaderView HTTP Thread");
				DefaultHttpClient client = createHttpClient();
				try {
					// One request object is reused for every feed by resetting its URI.
					HttpGet method = new HttpGet();
					for (int id : config.getFeedIds()) {
						String url = null;
						if (mListener != null) {
							url = RSSReaderDBUtil.getFeedLink(mListener.getOwnerContext(), id);
						}
						if (url == null) continue;
						method.setURI(URI.create(url));
						HttpResponse response = client.execute(method);
						StatusLine sl = response.getStatusLine();
						if (sl.getStatusCode() < 300) {
							String xml = getBodyAsString(response.getEntity());
							RSSChannel channel = XMLParser.parseRSS(xml);
							if (mListener != null) {
								if (!TextUtils.isEmpty(channel.pubDate)) {
									String pubDate = RSSReaderDBUtil
											.getFeedPubDate(mListener.getOwnerContext(), id);
									if (!channel.pubDate.equals(pubDate)) {
										RSSReaderDBUtil.saveItems(mListener.getOwnerContext(), channel, config, id);
									}
								} else {
									RSSReaderDBUtil.saveItems(mListener.getOwnerContext(), channel, config, id);
								}
							}
						} else if (response.getEntity() != null) {
							// the unread body would keep its connection from the pool
							response.getEntity().consumeContent();
						}
					}
					if (mListener != null)
						mListener.rssUpdated(true);
				} catch (Exception e) {
					if (mListener != null)
						mListener.rssUpdated(false);
				} finally {
					client.getConnectionManager().shutdown();
				}
			};
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public RSSClientListener getListener() {
		return mListener;
	}

	public void setListener(RSSClientListener listener) {
		this.mListener = listener;
	}
}
