/*
 * Lists third-party widgets fetched from a fixed URL and lets the user open a market search for
 * any of them. onCreate shows a progress dialog and starts the Downloader. Its worker thread
 * fetches the XML, parses it with XMLParser into a sorted list and hands the list to
 * widgetUpdated. That callback copies the result into mWidgets on the UI thread; mWidgets is the
 * list WidgetAdapter reads. When the result is null or empty, the callback replaces the progress
 * dialog with a warning.
 */
package mobi.callavex.ahome_test.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.Utilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WidgetDownloader extends ListActivity implements WidgetDownloaderListener,
		DialogUtil.ProgressDialogListener,DialogUtil.WarningDialogListener {
	private static final int MENU_ITEM_REVEAL_IN_MARKET = 1;

	private static final int DIALOG_LOADING_WIDGETS = 1;
	private static final int DIALOG_NO_THIRD_PART_WIDGETS = 2;
	private static final int DIALOG_FAIL_TO_GET_WIDGETS = 3;

	private Downloader mDownloader;
	private List<Widget> mWidgets;
	private LayoutInflater mInflater;
	/**
	 * Set by onCreateContextMenu from the pressed row's tag and read by onMenuItemRevealInMarket;
	 * null when the pressed view carries no Widget, in which case no menu item is added.
	 */
	private Widget mWidgetToBeDownload;

	/**
	 * mWidgets must exist before the adapter is set because getCount reads it. The loading dialog
	 * is shown before the download starts, because the result arrives later as a runnable posted
	 * to the UI thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWidgets = new ArrayList<Widget>();
		mInflater = LayoutInflater.from(this);

		showDialog(DIALOG_LOADING_WIDGETS);

		setListAdapter(new WidgetAdapter());

		ensureDownloader();
		mDownloader.updateWidgets();
	}

	@Override
	protected void onDestroy() {
		// Clearing the listener makes a download still in flight skip its callback if it has not
		// yet read mListener; a callback already posted is dropped by the mWidgets null check in
		// widgetUpdated.
		if (mDownloader != null) {
			mDownloader.setListener(null);
		}
		mWidgets = null;
		mInflater = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING_WIDGETS:
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
					getString(R.string.loading), true, this);
			break;
		case DIALOG_NO_THIRD_PART_WIDGETS:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_no_third_party_widget_found), this);
			break;
		case DIALOG_FAIL_TO_GET_WIDGETS:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_fail_to_get_widgets), this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mWidgetToBeDownload = null;
		// getView stores each row's Widget as its view tag, so the long-pressed view identifies
		// the widget; a view without a tag yields null and an empty menu.
		mWidgetToBeDownload = (Widget) v.getTag();
		if (mWidgetToBeDownload != null) {
			menu.add(0, MENU_ITEM_REVEAL_IN_MARKET, 0,
					R.string.reveal_in_market);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MENU_ITEM_REVEAL_IN_MARKET:
			onMenuItemRevealInMarket();
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	private void onMenuItemRevealInMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pname:"
				+ mWidgetToBeDownload.packageId));
		startActivity(intent);
	}

	private void ensureDownloader() {
		if (mDownloader == null) {
			mDownloader = new Downloader();
			mDownloader.setListener(this);
		}
	}

	/**
	 * Called on the Downloader's worker thread, so all UI work is posted with runOnUiThread; null
	 * means the request or parse failed, while an empty list means the feed held no usable widget.
	 */
	public void widgetUpdated(final List<Widget> widgets) {
		if (widgets == null) {
			runOnUiThread(new Runnable() {

				public void run() {
					removeDialog(DIALOG_LOADING_WIDGETS);
					showDialog(DIALOG_FAIL_TO_GET_WIDGETS);
				}

			});
		} else {
			runOnUiThread(new Runnable() {

				public void run() {
					// onDestroy clears mWidgets; a list that arrives after it is dropped
					if (mWidgets == null) {
						return;
					}
					mWidgets.clear();
					mWidgets.addAll(widgets);
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					removeDialog(DIALOG_LOADING_WIDGETS);
					if (mWidgets.isEmpty()) {
						showDialog(DIALOG_NO_THIRD_PART_WIDGETS);
					}
				}

			});
		}
	}

	private final class WidgetAdapter extends BaseAdapter {
		public int getCount() {
			return mWidgets.size();
		}

		public Object getItem(int position) {
			return mWidgets.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Only freshly inflated rows get the context-menu listener, since recycled rows
			// already carry it; the layout's root must be a TextView because of the cast below.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.list_item_textview_large,
						null);
				view.setOnCreateContextMenuListener(WidgetDownloader.this);
				view.setLongClickable(true);
			} else {
				view = convertView;
			}
			Widget widget = (Widget) getItem(position);
			view.setTag(widget);
			TextView tv = (TextView) view;
			tv.setText(widget.name);
			return view;
		}
	}

	private class Downloader {
		private WidgetDownloaderListener mListener;

		private DefaultHttpClient createHttpClient() {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			final SocketFactory socketFactory = PlainSocketFactory
					.getSocketFactory();
			schemeRegistry.register(new Scheme("http", socketFactory, 80));

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, false);

			// Connecting gives up after 30 seconds, while a read may wait about 24.8 days
			// (Integer.MAX_VALUE ms) before timing out.
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);

			ClientConnectionManager manager = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(manager, params);
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
					3, false));

			return client;
		}

		private String getBodyAsString(HttpEntity entity) {
			String result = "";
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				InputStream in = entity.getContent();
				int byteRead = 0;

				// byteRead starts at 0, so the first pass writes nothing; each later pass writes
				// the chunk read in the previous one, and the loop ends when read returns -1.
				while (byteRead != -1) {
					out.write(buffer, 0, byteRead);
					byteRead = in.read(buffer);
				}

				return Utilities.getUTF8String(out.toByteArray());
			} catch (Exception e) {
			}
			// After any read error the body is an empty string, and parseWidgets then throws at
			// its first nextTag, so updateWidgets reports null.
			return result;
		}

		public String getWidgetXmlUrl() {
			return "http://www.widgets.example/ahome/widgets/app_widgets.xml";
		}

		/**
		 * Each call starts its own minimum-priority thread with a fresh client. Any status of 300
		 * or more, redirects included, and any exception are reported as null, and the finally
		 * block shuts the client down on every path.
		 */
		public void updateWidgets() {
			Thread t = new Thread() {
				public void run() {
					setName("Widget Downloader HTTP Thread");
					String xml;
					DefaultHttpClient client = createHttpClient();
					try {
						HttpGet method = new HttpGet(
								Utilities.escapeSpecialCharForUrlSegments(getWidgetXmlUrl()));
						HttpResponse response = client.execute(method);
						if (response.getStatusLine().getStatusCode() >= 300) {
							if (mListener != null) {
								mListener.widgetUpdated(null);
							}
							return;
						}
						xml = getBodyAsString(response.getEntity());
						final List<Widget> widgets = XMLParser
								.parseWidgets(xml);
						if (mListener != null) {
							mListener.widgetUpdated(widgets);
						}
					} catch (Exception e) {
						if (mListener != null) {
							mListener.widgetUpdated(null);
						}
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		public void setListener(WidgetDownloaderListener l) {
			mListener = l;
		}
	}

	public static final class Widget {
		public String name;
		public String packageId;
		public boolean trusted;
	}

	private static final class XMLParser {
		/**
		 * Expects the parser on a start tag and consumes events up to the end tag with the same
		 * name, leaving the parser there for the caller's require check.
		 */
		private static void skipUnknownTag(XmlPullParser parser)
				throws Exception {
			final String tag = parser.getName();
			while (parser.next() > 0) {
				if (parser.getEventType() == XmlPullParser.END_TAG
						&& parser.getName().equals(tag)) {
					break;
				}
			}
		}

		private static String getAttributeValue(XmlPullParser parser,
				String key) {
			// Attributes are looked up with no namespace; a missing attribute becomes an empty
			// string, and a present one loses surrounding whitespace.
			final String result = parser.getAttributeValue("", key);
			return (result == null) ? "" : result.trim();
		}

		/**
		 * Requires a root widgets element, turns each widget child into a Widget, skips any other
		 * child element and returns the list sorted by name ignoring case, e.g. beta, Alpha gives
		 * Alpha, beta.
		 */
		public static List<Widget> parseWidgets(String xml) throws Exception {
			final XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setInput(new StringReader(xml));

			final List<Widget> widgets = new ArrayList<Widget>();

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "widgets");

			while (parser.nextTag() == XmlPullParser.START_TAG) {
				final String name = parser.getName();

				parser.require(XmlPullParser.START_TAG, "", name);

				if ("widget".equals(name)) {
					final Widget widget = new Widget();
					widget.name = getAttributeValue(parser, "name");
					widget.packageId = getAttributeValue(parser, "package");
					widget.trusted = "true".equalsIgnoreCase(getAttributeValue(
							parser, "trusted"));

					// Entries lacking a name or package are dropped, which also keeps name
					// non-null for the comparator below.
					if (!TextUtils.isEmpty(widget.name)
							&& !TextUtils.isEmpty(widget.packageId)) {
						widgets.add(widget);
					}

					// Moves straight to the widget's end tag, so a widget element with child
					// elements makes the require check below throw, and the whole fetch is
					// reported as null.
					parser.nextTag();
				} else {
					skipUnknownTag(parser);
				}

				parser.require(XmlPullParser.END_TAG, "", name);
			}

			parser.require(XmlPullParser.END_TAG, "", "widgets");

			final Comparator<Widget> comparator = new Comparator<Widget>() {
				public int compare(Widget widget1, Widget widget2) {
					return widget1.name.compareToIgnoreCase(widget2.name);
				}
			};

			Collections.sort(widgets, comparator);

			return widgets;
		}
	}

	/**
	 * Cancelling the loading dialog detaches and drops the downloader so any later result is
	 * ignored, then closes the activity.
	 */
	@Override
	public void onProgressDialogCancel(int id) {
		if (mDownloader != null) {
			mDownloader.setListener(null);
			mDownloader = null;
		}
		switch (id) {
		case DIALOG_LOADING_WIDGETS:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onWarningDialogCancel(int id) {
		return;
	}

	/**
	 * Only the failure warning closes the activity; OK on the no-widgets warning leaves the empty
	 * list on screen.
	 */
	@Override
	public void onWarningDialogOK(int id) {
		switch (id) {
		case DIALOG_FAIL_TO_GET_WIDGETS:
			finish();
			break;
		default:
			break;
		}
	}
}
