/*
 * Lists downloadable launcher themes grouped by category and saves a chosen one to external
 * storage, optionally handing the saved package to the installer. Creating the activity starts a
 * category fetch, expanding a group fetches that category's theme list, and a context menu on a
 * theme starts the file download. Downloader runs each HTTP request on its own low-priority thread
 * and reports back through the ThemeDownloaderListener callbacks this activity implements, which
 * post list and dialog updates to the UI thread. mCategories, mThemeToBeDownload and mInstall are
 * shared between menu handlers, managed dialogs and callbacks, and the selected theme must be set
 * before any download dialog is created.
 */
package mobi.callavex.ahome_test.ui;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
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

/**
 * 皮肤在线更新组件
 * 
 */
public class ThemeDownloader extends ExpandableListActivity implements
		DialogUtil.ProgressDialogListener, ThemeDownloaderListener, DialogUtil.WarningDialogListener {

	/**
	 * One expandable group; its themes list stays empty until a theme fetch for this category
	 * succeeds, which onGroupExpand uses as its "not loaded yet" test.
	 */
	public static final class Category {
		public List<Theme> themes;
		public String name;

		public Category() {
			themes = new ArrayList<Theme>();
		}

		public int getChildCount() {
			return themes.size();
		}

		/**
		 * Returns null instead of throwing for an out-of-range position.
		 */
		public Theme getChildAt(int position) {
			return position >= 0 && position < themes.size() ? themes.get(position) : null;
		}
	}

	/**
	 * Serializable so the selected theme survives an activity restart through the saved-state
	 * Bundle.
	 */
	public static final class Theme implements Serializable {
		public String name;
		public boolean isCollection;
		public String category;
		public String publishDate;
		public String modifiedDate;
		public String screenshot;
		public int size;

		public String getFilename() {
			return name + (isCollection ? ".zip" : ".apk");
		}

		/**
		 * Collections are stored directly under aHome/Theme, packages under its Download folder;
		 * for a non-collection theme named Blue this gives aHome/Theme/Download/Blue.apk, relative
		 * to external storage.
		 */
		public String getLocalPath() {
			return "aHome/Theme/" + (isCollection ? "" : "Download/") + getFilename();
		}
	}

	private static final class XMLParser {
		/**
		 * Advances until the first END_TAG whose name matches the current START_TAG, leaving the
		 * parser on it so the caller's require(END_TAG) succeeds.
		 */
		private static void skipUnknownTag(XmlPullParser parser) throws Exception {
			String tag = parser.getName();
			while (parser.next() > 0 && (parser.getEventType() != XmlPullParser.END_TAG
					|| !parser.getName().equals(tag))) {
				// nothing
			}
		}

		/**
		 * A missing attribute becomes an empty string, so callers can test with TextUtils.isEmpty
		 * and never see null.
		 */
		private static String getAttributeValue(XmlPullParser parser, String name) {
			String s = parser.getAttributeValue("", name);
			return s == null ? "" : s.trim();
		}

		/**
		 * Expects a root categories element whose children are empty category elements; any child
		 * element inside a category makes the following require(END_TAG) throw, which the caller
		 * reports as a failed fetch.
		 */
		public static List<Category> parseCategory(String body) throws Exception {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(body));
			List<Category> categories = new ArrayList<Category>();

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "categories");

			// The notice is kept in a static field of the activity, written here on the download
			// thread and read later by categoryUpdated and the notice dialog.
			mSystemNotice = getAttributeValue(parser, "system_notice");

			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();
				parser.require(XmlPullParser.START_TAG, "", nodeName);

				if ("category".equals(nodeName)) {
					Category cat = new Category();
					cat.name = getAttributeValue(parser, "name");

					// Unnamed categories are dropped because the name is used to build the
					// theme-list request and for sorting.
					if (!TextUtils.isEmpty(cat.name)) {
						categories.add(cat);
					}

					// Moves from the category start tag to its end tag; this only works because
					// the element is expected to have no child elements.
					parser.nextTag();
				} else {
					skipUnknownTag(parser);
				}

				parser.require(XmlPullParser.END_TAG, "", nodeName);
			}

			parser.require(XmlPullParser.END_TAG, "", "categories");

			// Case-insensitive order by name; names are never null here because empty ones were
			// filtered out above.
			Comparator<Category> c = new Comparator<Category>() {
				@Override
				public int compare(Category lhs, Category rhs) {
					return lhs.name.compareToIgnoreCase(rhs.name);
				}
			};

			Collections.sort(categories, c);

			return categories;
		}

		/**
		 * Same structure and rules as parseCategory, but for themes elements; entries without a
		 * name are dropped and the rest sorted by name ignoring case.
		 */
		public static List<Theme> parseTheme(String body) throws Exception {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(body));
			List<Theme> themes = new ArrayList<Theme>();

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "themes");

			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();
				parser.require(XmlPullParser.START_TAG, "", nodeName);

				if ("theme".equals(nodeName)) {
					Theme theme = new Theme();
					theme.name = getAttributeValue(parser, "name");
					theme.publishDate = getAttributeValue(parser, "publish_date");
					theme.modifiedDate = getAttributeValue(parser, "modified_date");
					theme.category = getAttributeValue(parser, "category");
					theme.size = Utilities.getInt(getAttributeValue(parser, "size"));
					theme.screenshot = getAttributeValue(parser, "screenshot");
					// The collection attribute marks a zip bundle only when it parses to exactly
					// 1; any other value means an apk.
					theme.isCollection = Utilities.getInt(getAttributeValue(parser, "collection")) == 1;

					if (!TextUtils.isEmpty(theme.name)) {
						themes.add(theme);
					}

					parser.nextTag();
				} else {
					skipUnknownTag(parser);
				}

				parser.require(XmlPullParser.END_TAG, "", nodeName);
			}

			parser.require(XmlPullParser.END_TAG, "", "themes");

			Comparator<Theme> c = new Comparator<Theme>() {
				@Override
				public int compare(Theme lhs, Theme rhs) {
					return lhs.name.compareToIgnoreCase(rhs.name);
				}
			};
			Collections.sort(themes, c);

			return themes;
		}
	}

	/**
	 * Each public method starts its own thread with a fresh client, and every outcome, including
	 * exceptions, ends in exactly one listener callback unless the listener has been cleared.
	 */
	private class Downloader {
		private ThemeDownloaderListener mListener;

		/**
		 * Only plain http on port 80 is registered; connecting times out after 30 seconds (30 *
		 * 1000 ms), while reading has an Integer.MAX_VALUE timeout so long downloads are never cut
		 * off by it.
		 */
		private DefaultHttpClient createHttpClient() {
			SchemeRegistry registry = new SchemeRegistry();
			SocketFactory socketFactory = PlainSocketFactory.getSocketFactory();
			registry.register(new Scheme("http", socketFactory, 80));

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);

			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			DefaultHttpClient client = new DefaultHttpClient(manager, params);
			// Retries up to three times, but not for requests that were already fully sent.
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));

			return client;
		}

		/**
		 * Any read error is swallowed and whatever was gathered, possibly nothing, is returned; a
		 * body that does not parse then ends in the caller's catch and is reported as null.
		 */
		private String getBodyAsString(HttpEntity entity) {
			String body = "";

			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];

				InputStream in = entity.getContent();
				// The first pass writes zero bytes because count starts at 0; after that each
				// read's byte count is appended until read returns -1.
				for (int count = 0; count != -1; count = in.read(buffer)) {
					bytes.write(buffer, 0, count);
				}

				body = Utilities.getUTF8String(bytes.toByteArray());
			} catch (Exception e) {
				// ignore
			}

			return body;
		}

		public String getCategoryXmlUrl() {
			return "http://www.themes.example/ahome/theme_dl/category.xml";
		}

		/**
		 * The result is delivered on this background thread, so categoryUpdated must move UI work
		 * to the UI thread itself.
		 */
		public void updateCategory() {
			Thread t = new Thread() {
				@Override
				public void run() {
					setName("Theme Downloader HTTP Thread");

					DefaultHttpClient client = createHttpClient();

					try {
						HttpGet method = new HttpGet(Utilities
								.escapeSpecialCharForUrlSegments(getCategoryXmlUrl()));

						HttpResponse response = client.execute(method);

						// Any status of 300 or more, redirects included, is treated as failure and
						// reported as a null list.
						if (response.getStatusLine().getStatusCode() >= 300) {
							if (mListener != null) {
								mListener.categoryUpdated(null);
							}
							return;
						}

						List<Category> categories = XMLParser
								.parseCategory(getBodyAsString(response.getEntity()));

						if (mListener != null) {
							mListener.categoryUpdated(categories);
						}
					} catch (Exception e) {
						if (mListener != null) {
							mListener.categoryUpdated(null);
						}
					} finally {
						// Each request owns its client, so the connection manager is shut down
						// here on every path.
						client.getConnectionManager().shutdown();
					}
				}
			};

			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		public void setListener(ThemeDownloaderListener listener) {
			mListener = listener;
		}

		private String getThemeXmlUrl(Category cat) {
			return "http://www.themes.example/ahome/theme_dl/" + cat.name + "/themes.xml";
		}

		private String getThemeUrl(Theme theme) {
			return "http://www.themes.example/ahome/theme_dl/" + theme.category + "/" + theme.getFilename();
		}

		/**
		 * The category object is passed back with the result so themeUpdated can fill that exact
		 * group in place.
		 */
		public void updateTheme(final Category category) {
			Thread t = new Thread() {
				@Override
				public void run() {
					setName("Theme Downloader HTTP Thread");

					DefaultHttpClient client = createHttpClient();

					try {
						HttpGet method = new HttpGet(Utilities
								.escapeSpecialCharForUrlSegments(getThemeXmlUrl(category)));

						HttpResponse response = client.execute(method);

						if (response.getStatusLine().getStatusCode() >= 300) {
							if (mListener != null) {
								mListener.themeUpdated(category, null);
							}
							return;
						}

						List<Theme> themes = XMLParser
								.parseTheme(getBodyAsString(response.getEntity()));

						if (mListener != null) {
							mListener.themeUpdated(category, themes);
						}
					} catch (Exception e) {
						if (mListener != null) {
							mListener.themeUpdated(category, null);
						}
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			};

			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		/**
		 * Success and each failure path (bad status, write failure, exception) report through
		 * themeDownloaded, with null signalling failure.
		 */
		public void download(final Theme theme) {
			Thread t = new Thread() {
				@Override
				public void run() {
					setName("Theme Downloader HTTP Thread");

					DefaultHttpClient client = createHttpClient();

					try {
						HttpGet method = new HttpGet(Utilities
								.escapeSpecialCharForUrlSegments(getThemeUrl(theme)));

						HttpResponse response = client.execute(method);

						if (response.getStatusLine().getStatusCode() < 300) {
							if (processGetResponse(response, theme)) {
								if (mListener != null) {
									mListener.themeDownloaded(theme);
								}
							} else {
								if (mListener != null) {
									mListener.themeDownloaded(null);
								}
							}
						} else {
							if (mListener != null) {
								mListener.themeDownloaded(null);
							}
						}
					} catch (Exception e) {
						if (mListener != null) {
							mListener.themeDownloaded(null);
						}
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			};

			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		/**
		 * Streams the body to the theme's local file, reporting each chunk through
		 * themeDataReceived; returns true only when the whole body was written.
		 */
		private boolean processGetResponse(HttpResponse response, Theme theme) throws IOException {
			int count;
			byte[] buffer = new byte[4096];
			HttpEntity entity = response.getEntity();
			InputStream in = entity.getContent();

			if (in == null) {
				return false;
			}

			// getLocalFile returns null when the theme's path would resolve outside the theme
			// folder, so such a download fails here.
			File dst = getLocalFile(theme);
			if (dst == null) {
				return false;
			}
			// An older copy is removed first; if it cannot be deleted the download is reported as
			// failed rather than overwritten.
			if (dst.exists()) {
				if (!dst.delete()) {
					return false;
				}
			}

			File parent = dst.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					return false;
				}
			}

			FileOutputStream out = null;
			boolean complete = false;

			try {
				out = new FileOutputStream(dst);

				// Like getBodyAsString, the first write has length 0 and the first listener call
				// reports 0 bytes.
				for (count = 0; count != -1; count = in.read(buffer)) {
					out.write(buffer, 0, count);

					// the download stops when the listener is gone (cancelled or destroyed) or returns false
					if (mListener == null || !mListener.themeDataReceived(count)) {
						return false;
					}
				}
				complete = true;
			} catch (Exception e) {
				return false;
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						// ignore
					}
				}

				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}

				// Every early return inside the try leaves complete false, so a cancelled or
				// failed download never leaves a partial file behind.
				if (!complete) {
					dst.delete();
				}
			}

			return true;
		}
	}

	/**
	 * Reads mCategories directly, so notifyDataSetChanged must be called after that list or a
	 * category's themes change.
	 */
	public final class ThemeAdapter extends BaseExpandableListAdapter {
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mCategories.get(groupPosition).getChildAt(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Packs the group into the upper bits and the child into the lower 16; group 2, child
			// 5 gives 2 * 65536 + 5 = 131077, unique while child positions stay below 65536.
			return groupPosition << 16 | childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			View v;

			if (convertView == null) {
				// The context-menu listener is attached only when a row is inflated; recycled rows
				// already carry it.
				v = mInflater.inflate(R.layout.list_item_theme, parent, false);
				v.setOnCreateContextMenuListener(ThemeDownloader.this);
			} else {
				v = convertView;
			}

			Theme theme = (Theme) getChild(groupPosition, childPosition);
			// The tag is how onCreateContextMenu learns which theme was long-pressed; the layout
			// root must be a TextView for the cast below.
			v.setTag(theme);

			((TextView) v).setText(theme.name);

			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Category category = mCategories.get(groupPosition);
			return category.getChildCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mCategories.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mCategories.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			View v;

			if (convertView == null) {
				v = mInflater.inflate(R.layout.list_item_theme_category, parent, false);
			} else {
				v = convertView;
			}

			((TextView) v).setText(mCategories.get(groupPosition).name);

			return v;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are derived purely from positions, so the same position always yields the same
			// id.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Managed-dialog ids passed to showDialog, onCreateDialog and the dialog listener callbacks.
	 */
	private static final int DIALOG_LOADING_THEME = 2;

	private static final int DIALOG_LOADING_CATEGORY = 1;

	private static final int DIALOG_FAIL_TO_GET_CATEGORY = 3;

	private static final int DIALOG_SYSTEM_NOTICE = 4;

	private static final int DIALOG_DOWNLOADING = 5;

	private static final int DIALOG_NO_SD_CARD = 6;

	private static final int DIALOG_THEME_DOWNLOADED = 7;

	private static final int DIALOG_THEME_FAIL_TO_DOWNLOADED = 8;

	private static final int DIALOG_THEME_FAIL_TO_INSTALLED = 9;

	private static final int DIALOG_ZIP_THEME_DOWNLOAD = 11;

	private static final int DIALOG_CONFIRM_DOWNLOAD_BIG_FILE = 12;

	private static final int MENU_ITEM_DOWNLOAD_ONLY = 1;

	private static final int MENU_ITEM_DOWNLOAD_AND_INSTALL = 2;

	private static final int MENU_ITEM_VIEW_SCREENSHOT = 3;

	private static final int MENU_ITEM_DONWLOAD = 4;

	/**
	 * Backing list for the adapter; only replaced in place on the UI thread so the adapter keeps
	 * the same reference.
	 */
	private List<Category> mCategories;
	private LayoutInflater mInflater;
	/**
	 * Chooses, once the download finishes, whether the saved file is handed to the package
	 * installer.
	 */
	private boolean mInstall = false;
	private Downloader mDownloader;
	/**
	 * Theme last long-pressed; read by the download, size-confirmation and progress dialogs and by
	 * cancel cleanup.
	 */
	private Theme mThemeToBeDownload;
	/**
	 * Set when the progress dialog is created and cleared on cancel; progress updates are skipped
	 * while it is null.
	 */
	private ProgressDialog mDownloadProgressDialog;
	private boolean mDestroyed = false;

	private static String mSystemNotice;

	/**
	 * Runs on the download thread, so all list and dialog changes are posted to the UI thread.
	 */
	@Override
	public void categoryUpdated(final List<Category> categories) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null result keeps whatever was already listed; if that is still empty the
				// failure dialog appears, and its OK closes the activity.
				if (categories != null) {
					mCategories.clear();
					mCategories.addAll(categories);
				}
				((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
				removeDialog(DIALOG_LOADING_CATEGORY);

				if (mCategories.isEmpty()) {
					showDialog(DIALOG_FAIL_TO_GET_CATEGORY);
				} else {
					// The server notice is shown only after a successful, non-empty category load.
					if (!TextUtils.isEmpty(mSystemNotice)) {
						showDialog(DIALOG_SYSTEM_NOTICE);
					}
				}
			}
		});
	}

	@Override
	public void themeUpdated(final Category category, final List<Theme> themes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed fetch leaves the category empty, so the next expand of that group
				// fetches again.
				if (themes != null) {
					category.themes.clear();
					category.themes.addAll(themes);
				}
				((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
				removeDialog(DIALOG_LOADING_THEME);
			}
		});
	}

	/**
	 * Called on the download thread; the installer intent is started from here directly, while
	 * only dialog changes are posted to the UI thread.
	 */
	@Override
	public void themeDownloaded(final Theme theme) {
		if (theme != null) {
			if (mInstall) {
				try {
					// Rebuilds the same path getLocalFile wrote to, under external storage.
					File f = new File(Environment.getExternalStorageDirectory(), theme.getLocalPath());

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
					startActivity(intent);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_DOWNLOADING);
						}
					});
				} catch (RuntimeException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_DOWNLOADING);
							showDialog(DIALOG_THEME_FAIL_TO_INSTALLED);
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_DOWNLOADING);
						// Collections have no install option, so a finished zip gets its own hint
						// instead of the apk one.
						if(theme.isCollection){
							showDialog(DIALOG_ZIP_THEME_DOWNLOAD);
						}else{
							showDialog(DIALOG_THEME_DOWNLOADED);							
						}

					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_DOWNLOADING);
					showDialog(DIALOG_THEME_FAIL_TO_DOWNLOADED);
				}
			});
		}
	}

	/**
	 * Returning false makes processGetResponse stop, close and delete the partial file.
	 */
	@Override
	public boolean themeDataReceived(final int received) {
		if (mDestroyed) {
			return false;
		}

		// The byte count is added on the UI thread; with the dialog's maximum set to theme.size,
		// progress reaches the maximum when the received total equals that size.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDownloadProgressDialog != null) {
					mDownloadProgressDialog.setProgress(mDownloadProgressDialog.getProgress()
							+ received);
				}
			}
		});

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCategories = new ArrayList<Category>();
		mInflater = LayoutInflater.from(this);
		if (savedInstanceState != null) {
			// the download dialogs restored after a restart read the theme they were shown for
			mThemeToBeDownload = (Theme) savedInstanceState.getSerializable("theme");
			mInstall = savedInstanceState.getBoolean("install");
		}

		// The loading dialog is shown before the fetch starts so categoryUpdated always has a
		// dialog to remove, and cancelling it closes the activity.
		showDialog(DIALOG_LOADING_CATEGORY);
		setListAdapter(new ThemeAdapter());

		ensureDownloader();
		mDownloader.updateCategory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("theme", mThemeToBeDownload);
		outState.putBoolean("install", mInstall);
	}

	@Override
	protected void onDestroy() {
		// Stops any running download at its next chunk through themeDataReceived, and clearing the
		// listener drops all later callbacks from running threads.
		mDestroyed = true;

		if (mDownloader != null) {
			mDownloader.setListener(null);
		}

		super.onDestroy();
	}

	/**
	 * Managed dialogs are cached per id until removeDialog; the download paths remove the progress
	 * dialog each time so the next download gets a fresh one with zero progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_LOADING_CATEGORY:
			case DIALOG_LOADING_THEME: {
				dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
						getString(R.string.loading), true, this);
				break;
			}

			case DIALOG_FAIL_TO_GET_CATEGORY: {
				dialog = DialogUtil
						.createOKWarningDialog(this, id,
								getString(R.string.warning_fail_to_get_theme_category), this);
				break;
			}

			case DIALOG_SYSTEM_NOTICE: {
				dialog = DialogUtil.createOKWarningDialog(this, id, mSystemNotice, null);
				break;
			}

			case DIALOG_DOWNLOADING: {
				mDownloadProgressDialog = DialogUtil.createDeterminateProgressDialog(this, id,
						getString(R.string.downloading), true, this);
				// Requires mThemeToBeDownload to be set, which doDownload and the confirmation
				// path guarantee before showing this dialog.
				mDownloadProgressDialog.setMax(mThemeToBeDownload.size);
				dialog = mDownloadProgressDialog;
				break;
			}

			case DIALOG_NO_SD_CARD: {
				dialog = DialogUtil.createOKWarningDialog(this, id,
						getString(R.string.warning_no_sd_card), this);
				break;
			}

			case DIALOG_THEME_DOWNLOADED: {
				dialog = DialogUtil.createInfoDialog(this, id,
						getString(R.string.hint_theme_downloaded), null);
				break;
			}

			case DIALOG_ZIP_THEME_DOWNLOAD: {
				dialog = DialogUtil.createInfoDialog(this, id,
						getString(R.string.hint_zip_theme_downloaded), null);
				break;
			}

			case DIALOG_THEME_FAIL_TO_DOWNLOADED: {
				dialog = DialogUtil
						.createOKWarningDialog(this, id,
								getString(R.string.warning_theme_fail_to_download), null);
				break;
			}

			case DIALOG_THEME_FAIL_TO_INSTALLED: {
				dialog = DialogUtil
						.createOKWarningDialog(this, id,
								getString(R.string.warning_theme_fail_to_install), null);
				break;
			}

			case DIALOG_CONFIRM_DOWNLOAD_BIG_FILE: {
				dialog = DialogUtil
						.createYesNoWarningDialog(
								this,
								id,
								String.format(
										getString(R.string.warning_download_big_file),
										Utilities.getSizeString(mThemeToBeDownload.size)), this);
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Only the category failure and the large-file confirmation react to OK; other warnings
	 * passing this listener do nothing.
	 */
	@Override
	public void onWarningDialogOK(int dialogId) {
		switch (dialogId) {
		case DIALOG_FAIL_TO_GET_CATEGORY:
			finish();
			break;
		case DIALOG_CONFIRM_DOWNLOAD_BIG_FILE:
			ensureDownloader();
			showDialog(DIALOG_DOWNLOADING);
			mDownloader.download(mThemeToBeDownload);
			break;
		}
	}

	@Override
	public void onWarningDialogCancel(int dialogId) {
	}

	/**
	 * Detaching and dropping the Downloader silences any request still running; ensureDownloader
	 * creates a new one for the next action.
	 */
	@Override
	public void onProgressDialogCancel(int dialogId) {
		if (mDownloader != null) {
			mDownloader.setListener(null);
			mDownloader = null;
		}

		switch (dialogId) {
		case DIALOG_LOADING_CATEGORY:
			finish();
			break;

		// Removes whatever part of the file is already on disk; the download thread also stops on
		// its next chunk because the listener is gone.
		case DIALOG_DOWNLOADING: {
			mDownloadProgressDialog = null;
			File dst = getLocalFile(mThemeToBeDownload);
			if (dst != null && dst.exists()) {
				dst.delete();
			}
			break;
		}
		}
	}

	/**
	 * Resolves the theme's path under external storage and returns null if its canonical form does
	 * not start with the canonical aHome/Theme folder plus a separator, or if resolving fails; a
	 * name containing ../ that leaves the folder is rejected this way.
	 */
	private static File getLocalFile(Theme theme) {
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root, theme.getLocalPath());
		try {
			String base = new File(root, "aHome/Theme").getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Creates the Downloader lazily, since cancelling a progress dialog discards the previous one.
	 */
	private void ensureDownloader() {
		if (mDownloader == null) {
			mDownloader = new Downloader();
			mDownloader.setListener(this);
		}
	}

	/**
	 * Remembers the long-pressed theme from the row tag so the menu handlers and dialogs can act
	 * on it later.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		mThemeToBeDownload = null;
		mThemeToBeDownload = (Theme) v.getTag();

		// Collections only offer a plain download; packages offer install or download only, plus a
		// screenshot entry when the theme names one.
		if (mThemeToBeDownload != null) {
			if (mThemeToBeDownload.isCollection) {
				menu.add(0, MENU_ITEM_DONWLOAD, 0, R.string.download);
			} else {
				menu.add(0, MENU_ITEM_DOWNLOAD_AND_INSTALL, 0, R.string.download_and_install);
				menu.add(0, MENU_ITEM_DOWNLOAD_ONLY, 0, R.string.download_only);
	
				if (!TextUtils.isEmpty(mThemeToBeDownload.screenshot)) {
					menu.add(0, MENU_ITEM_VIEW_SCREENSHOT, 0, R.string.view_screenshot);
				}
			}
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_DOWNLOAD_ONLY:
			onMenuItemDonwloadOnly();
			break;
		case MENU_ITEM_DOWNLOAD_AND_INSTALL:
			onMenuItemDownloadInstall();
			break;
		case MENU_ITEM_VIEW_SCREENSHOT:
			onMenuItemViewScreenshot();
			break;
		case MENU_ITEM_DONWLOAD:
			onMenuItemDownload();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private void onMenuItemDownload() {
		mInstall = false;
		doDownload();
	}

	/**
	 * Opens the theme's screenshot in whatever app handles an http view intent.
	 */
	private void onMenuItemViewScreenshot() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.themes.example/ahome/theme_dl/screenshot/"
				+ mThemeToBeDownload.screenshot));
		startActivity(intent);
	}

	/**
	 * Requires external storage; files above 3*1024*1024 = 3,145,728 bytes ask for confirmation
	 * first, so a theme of size 4,000,000 goes through the yes/no dialog and onWarningDialogOK.
	 */
	private void doDownload() {
		if (Utilities.hasExternalStorage()) {
			if(mThemeToBeDownload.size > 3*1024*1024){
				showDialog(DIALOG_CONFIRM_DOWNLOAD_BIG_FILE);
			}else{
				ensureDownloader();
				// The progress dialog is created before the download starts so
				// mDownloadProgressDialog exists when the first received chunk is reported.
				showDialog(DIALOG_DOWNLOADING);
				mDownloader.download(mThemeToBeDownload);
			}
		} else {
			showDialog(DIALOG_NO_SD_CARD);
		}
	}

	private void onMenuItemDonwloadOnly() {
		mInstall = false;
		doDownload();
	}

	private void onMenuItemDownloadInstall() {
		mInstall = true;
		doDownload();
	}

	/**
	 * Fetches the group's themes only while its list is empty; an already loaded category just
	 * expands.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		super.onGroupExpand(groupPosition);

		Category cat = mCategories.get(groupPosition);

		if (cat.themes.isEmpty()) {
			showDialog(DIALOG_LOADING_THEME);
			ensureDownloader();
			mDownloader.updateTheme(mCategories.get(groupPosition));
		}
	}
}
