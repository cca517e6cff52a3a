/*
 * Fetches a remote XML index of downloadable fonts, shows it as a list, and downloads a chosen
 * font file to external storage, optionally handing it to the package installer afterwards.
 * onCreate starts Downloader.updateFont on a background thread. XMLParser turns the index into
 * sorted Font objects, which come back through the FontDownloaderListener callbacks that this
 * activity implements and moves onto the UI thread with runOnUiThread. A long-press on a row sets
 * mFontToBeDownload and mInstall, which doDownload, the dialogs and the saved instance state all
 * share. Clearing the downloader's listener on destroy or cancel is what stops a transfer in
 * progress, because processGetResponse checks the listener after every chunk.
 */
package mobi.callavex.ahome_test.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FontDownloader extends ListActivity implements FontDownloaderListener, DialogUtil.ProgressDialogListener, DialogUtil.WarningDialogListener {

	/**
	 * Dialog IDs go to showDialog, come back in onCreateDialog, and are passed to the DialogUtil
	 * listener callbacks, which switch on the same values, so every DIALOG_ constant must stay
	 * distinct.
	 */
	private static final int DIALOG_LOADING_FONTS = 1;
	private static final int DIALOG_DOWNLOADING = 2;
	/**
	 * The adapter's backing list is only ever refilled in place, on the UI thread, so FontAdapter
	 * always reads the same list object.
	 */
	private List<Font> mFonts;
	private LayoutInflater mInflater;
	/**
	 * Created lazily by ensureDownloader and set to null when a progress dialog is cancelled, so
	 * the next download builds a fresh one with this activity as its listener.
	 */
	private Downloader mDownloader;
	/**
	 * Assigned only when the DIALOG_DOWNLOADING dialog is built; fontDataReceived adds each
	 * chunk's byte count to it.
	 */
	private ProgressDialog mDownloadProgressDialog;
	private static final int DIALOG_FAIL_TO_GET_FONTS = 3;
	private static final int DIALOG_FONT_FAIL_TO_DOWNLOADED = 4;
	private static final int DIALOG_FONT_DOWNLOADED = 5;
	private static final int DIALOG_FONT_FAIL_TO_INSTALLED = 6;
	private static final int DIALOG_NO_SD_CARD = 7;
	private static final int MENU_ITEM_DOWNLOAD_ONLY = Menu.FIRST;
	private static final int MENU_ITEM_DOWNLOAD_AND_INSTALL = Menu.FIRST + 1;
	private static final int MENU_ITEM_VIEW_SCREENSHOT = Menu.FIRST + 2;
	private static final int MENU_ITEM_REVEAL_IN_MARKET = Menu.FIRST + 3;
	/**
	 * The font under the context menu, read by doDownload, by the DIALOG_DOWNLOADING maximum, by
	 * the big-file message and by the cleanup on cancel, so it must be set before any of those
	 * dialogs is shown.
	 */
	private Font mFontToBeDownload;
	/**
	 * Decides whether fontDownloaded launches the installer or only reports success.
	 */
	private boolean mInstall = false;

	private static final int DIALOG_CONFIRM_DOWNLOAD_BIG_FILE = 12;
	/**
	 * Once set, fontDataReceived returns false, which makes processGetResponse stop writing and
	 * delete the partial file.
	 */
	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFonts = new ArrayList<Font>();
		mInflater = LayoutInflater.from(this);
		if (savedInstanceState != null) {
			// the download dialogs restored after a restart read the font they were shown for
			mFontToBeDownload = (Font) savedInstanceState.getSerializable("font");
			mInstall = savedInstanceState.getBoolean("install");
		}
		// fontUpdated removes this dialog on the UI thread, and cancelling it finishes the
		// activity through onProgressDialogCancel.
		showDialog(DIALOG_LOADING_FONTS);
		// The adapter is attached to the still-empty list so the view is live before the fetch
		// completes.
		setListAdapter(new FontAdapter());
		ensureDownloader();
		mDownloader.updateFont();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Font implements Serializable, which is what allows it to be stored in the Bundle.
		outState.putSerializable("font", mFontToBeDownload);
		outState.putBoolean("install", mInstall);
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		if (null != mDownloader) {
			// With no listener, the download thread's callbacks are skipped and its copy loop ends
			// at the next chunk.
			mDownloader.setListener(null);
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOADING_FONTS:
			return DialogUtil.createIndeterminateProgressDialog(this, id, getString(R.string.loading), true, this);

		case DIALOG_DOWNLOADING:
			// The Activity caches a created dialog until removeDialog is called; every path in
			// fontDownloaded removes it, so each download gets a fresh dialog whose progress
			// starts at zero and whose maximum is the size the index claimed, in bytes.
			mDownloadProgressDialog = DialogUtil.createDeterminateProgressDialog(this, id, getString(R.string.downloading), true, this);
			mDownloadProgressDialog.setMax(mFontToBeDownload.size);
			return mDownloadProgressDialog;

		case DIALOG_FAIL_TO_GET_FONTS:
			// Passing this routes OK to onWarningDialogOK, which finishes the activity; the
			// warnings built with a null listener only close.
			return DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_fail_to_get_fonts), this);

		case DIALOG_FONT_FAIL_TO_DOWNLOADED:
			return DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_font_fail_to_download), null);

		case DIALOG_FONT_DOWNLOADED:
			return DialogUtil.createInfoDialog(this, id, getString(R.string.hint_font_downloaded), null);

		case DIALOG_FONT_FAIL_TO_INSTALLED:
			return DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_font_fail_to_install), null);

		case DIALOG_NO_SD_CARD:
			return DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_no_sd_card), this);

		case DIALOG_CONFIRM_DOWNLOAD_BIG_FILE:
			// The size, formatted by Utilities.getSizeString, fills the placeholder in the warning
			// text.
			String message = String.format(getString(R.string.warning_download_big_file), Utilities.getSizeString(mFontToBeDownload.size));
			return DialogUtil.createYesNoWarningDialog(this, id, message, this);

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mFontToBeDownload = null;
		// The tag is set by FontAdapter.getView; if it is null, no menu items are added.
		mFontToBeDownload = (Font) v.getTag();
		if (null != mFontToBeDownload) {
			menu.add(0, MENU_ITEM_DOWNLOAD_AND_INSTALL, 0, R.string.download_and_install);
			menu.add(0, MENU_ITEM_DOWNLOAD_ONLY, 0, R.string.download_only);
			// getAttributeValue turns a missing package attribute into an empty string, so this
			// check hides the entry for fonts without one.
			if (!TextUtils.isEmpty(mFontToBeDownload.packageId)) {
				menu.add(0, MENU_ITEM_REVEAL_IN_MARKET, 0, R.string.reveal_in_market);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_DOWNLOAD_AND_INSTALL:
			onMenuItemDownloadInstall();
			break;

		case MENU_ITEM_DOWNLOAD_ONLY:
			onMenuItemDonwloadOnly();
			break;

		case MENU_ITEM_VIEW_SCREENSHOT:
			onMenuItemViewScreenshot();
			break;

		case MENU_ITEM_REVEAL_IN_MARKET:
			onMenuItemRevealInMarket();
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	private void onMenuItemRevealInMarket() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Opens a store search by package name through the market URI scheme.
		i.setData(Uri.parse("market://search?q=pname:" + mFontToBeDownload.packageId));
		startActivity(i);
	}

	private void onMenuItemViewScreenshot() {
		
	}

	private void onMenuItemDonwloadOnly() {
		mInstall = false;
		doDownload();
	}

	private void onMenuItemDownloadInstall() {
		mInstall = true;
		doDownload();
	}
	
	private void doDownload() {
		// The file is written under getExternalStorageDirectory, so nothing starts without
		// external storage.
		if (Utilities.hasExternalStorage()) {
			// Files above 3 MB need confirmation before downloading
			if (mFontToBeDownload.size > 3 * 1024 * 1024) {
				showDialog(DIALOG_CONFIRM_DOWNLOAD_BIG_FILE);
			} else {
				// Needed because cancelling a progress dialog sets mDownloader to null.
				ensureDownloader();
				// The dialog is shown before the thread starts, so mDownloadProgressDialog exists
				// when the first chunk is reported.
				showDialog(DIALOG_DOWNLOADING);
				mDownloader.download(mFontToBeDownload);
			}
		} else {
			showDialog(DIALOG_NO_SD_CARD);
		}
	}

	private void ensureDownloader() {
		if (null == mDownloader) {
			mDownloader = new Downloader();
			mDownloader.setListener(this);
		}
	}

	/**
	 * Runs on the download thread; a null font means a failed status, an exception or an aborted
	 * copy.
	 */
	public void fontDownloaded(Font f) {
		if (null != f) {
			if (mInstall) {
				try {
					// The same path processGetResponse wrote to, relative to the external storage
					// root.
					File file = new File(Environment.getExternalStorageDirectory(), f.getLocalPath());
					Intent i = new Intent(Intent.ACTION_VIEW); 
					i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
					startActivity(i);
					runOnUiThread(new Runnable() {

						public void run() {
							removeDialog(DIALOG_DOWNLOADING);
						}
					});
				} catch (RuntimeException e) {
					runOnUiThread(new Runnable() {

						public void run() {
							removeDialog(DIALOG_DOWNLOADING);
							showDialog(DIALOG_FONT_FAIL_TO_INSTALLED);
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {

					public void run() {
						removeDialog(DIALOG_DOWNLOADING);
						showDialog(DIALOG_FONT_DOWNLOADED);
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {

				public void run() {
					removeDialog(DIALOG_DOWNLOADING);
					showDialog(DIALOG_FONT_FAIL_TO_DOWNLOADED);
				}
			});
		}
	}

	/**
	 * Null signals failure and leaves the previous list untouched; an empty result, for example
	 * when every entry was filtered out, also shows the failure dialog, whose OK finishes the
	 * activity.
	 */
	public void fontUpdated(final List<Font> fonts) {
		runOnUiThread(new Runnable() {

			public void run() {
				if (null != fonts) {
					mFonts.clear();
					mFonts.addAll(fonts);
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				removeDialog(DIALOG_LOADING_FONTS);
				if (mFonts.isEmpty()) {
					showDialog(DIALOG_FAIL_TO_GET_FONTS);
				}
			}
		});
	}

	/**
	 * The return value drives processGetResponse: false aborts the copy and deletes the partial
	 * file. Progress accumulates per chunk, so three 4096-byte reads add up to 12288.
	 */
	public boolean fontDataReceived(final int received) {
		if (!mDestroyed) {
			
			runOnUiThread(new Runnable() {

				public void run() {
					if (null != mDownloadProgressDialog) {
						mDownloadProgressDialog.setProgress(mDownloadProgressDialog.getProgress() + received);
					}
				}
			});
			return true;
		}
		return false;
		
	}

	/**
	 * The old downloader's thread keeps running, but with its listener cleared the next chunk
	 * check fails and it stops.
	 */
	public void onProgressDialogCancel(int id) {
		if (null != mDownloader) {
			mDownloader.setListener(null);
			mDownloader = null;
		}
		switch (id) {
		case DIALOG_DOWNLOADING:
			mDownloadProgressDialog = null;
			// Removes whatever bytes have already been written for the cancelled font.
			File file = new File(Environment.getExternalStorageDirectory(), mFontToBeDownload.getLocalPath());
			if (file.exists()) {
				file.delete();
			}
			break;

		case DIALOG_LOADING_FONTS:
			// Without a font list there is nothing to show, so cancelling the loading dialog
			// closes the activity.
			finish();
			break;
		}
	}

	public void onWarningDialogCancel(int id) {
	}

	/**
	 * Only the fetch failure and the big-file confirmation react here; the other warnings are
	 * built with a null listener.
	 */
	public void onWarningDialogOK(int id) {
		switch (id) {
		case DIALOG_FAIL_TO_GET_FONTS:
			finish();
			break;
			
		case DIALOG_CONFIRM_DOWNLOAD_BIG_FILE:
			// The same start sequence as the small-file branch of doDownload, run after the user
			// confirms.
			ensureDownloader();
			showDialog(DIALOG_DOWNLOADING);
			mDownloader.download(mFontToBeDownload);
			break;
		}
	}

	private final class FontAdapter extends BaseAdapter {
		/**
		 * Rows map one-to-one onto mFonts, and getItemId uses the position as the id.
		 */
		public int getCount() {
			return mFonts.size();
		}

		public Object getItem(int position) {
			return mFonts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// The context menu listener is attached only when a row is inflated, but the tag is
			// reset on every bind, so a recycled row's menu reads the font it currently shows.
			if (null == convertView) {
				view = mInflater.inflate(R.layout.list_item_textview_large, null);
				view.setOnCreateContextMenuListener(FontDownloader.this);
			} else {
				view = convertView;
			}
			Font f = (Font) getItem(position);
			view.setTag(f);
			((TextView) view).setText(f.name);
			return view;
		}
		
	}

	/**
	 * Each request runs on its own thread with its own HttpClient, which is shut down in finally;
	 * results go to mListener, which may be null at any time.
	 */
	private class Downloader {
		private FontDownloaderListener mListener;

		/**
		 * Registers only http on port 80. Connect timeout is 30 seconds, the read timeout is
		 * Integer.MAX_VALUE milliseconds, and requests are retried up to three times but not once
		 * they have been fully sent.
		 */
		private DefaultHttpClient createHttpClient() {
			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			final SocketFactory sf = PlainSocketFactory.getSocketFactory();
			schemeRegistry.register(new Scheme("http", sf, 80));
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
			DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
			httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
			return httpClient;
		}

		/**
		 * Reads the whole entity into memory in 2 KB chunks and decodes it with
		 * Utilities.getUTF8String; any read failure yields an empty string instead of an
		 * exception.
		 */
		private String getBodyAsString(HttpEntity entity) {
			String rsp = "";
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[2 * 1024];
				int count;
				InputStream is = entity.getContent();

				while ((count = is.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}

				rsp = Utilities.getUTF8String(bytes.toByteArray());
			} catch (Exception e) {
			}
			return rsp;
		}

		public String getFontXmlUrl() {
			return "http://downloads.example/ahome/fonts/fonts.xml";
		}

		public String getFontUrl(Font f) {
			return "http://downloads.example/ahome/fonts/" + f.filename;
		}

		public void updateFont() {
			Thread thread = new Thread() {
				@Override
				public void run() {
					setName("Font Downloader HTTP Thread");
					DefaultHttpClient httpClient = createHttpClient();
					try {
						// The URL passes through Utilities.escapeSpecialCharForUrlSegments before
						// the request is built.
						String url = Utilities.escapeSpecialCharForUrlSegments(getFontXmlUrl());
						HttpGet get = new HttpGet(url);
						HttpResponse response = httpClient.execute(get);
						// Any status of 300 or above counts as failure and is reported as null.
						if (response.getStatusLine().getStatusCode() >= 300) {
							if (null != mListener) {
								mListener.fontUpdated(null);
							}
						} else {
							List<Font> fonts = XMLParser.parseFonts(getBodyAsString(response.getEntity()));
							if (null != mListener) {
								mListener.fontUpdated(fonts);
							}
						}
					} catch (Exception e) {
						if (null != mListener) {
							mListener.fontUpdated(null);
						}
					} finally {
						// Shutting down the per-call connection manager releases its connections
						// whatever the outcome.
						httpClient.getConnectionManager().shutdown();
					}
				}
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

		public void setListener(FontDownloaderListener listener) {
			mListener = listener;
		}

		/**
		 * Every outcome reaches fontDownloaded: the font on a complete copy, null on a bad status,
		 * an exception or an aborted copy.
		 */
		public void download(final Font f) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					setName("Font Downloader HTTP Thread");
					DefaultHttpClient httpClient = createHttpClient();
					try {
						String url = Utilities.escapeSpecialCharForUrlSegments(getFontUrl(f));
						HttpGet get = new HttpGet(url);
						HttpResponse response = httpClient.execute(get);
						if (response.getStatusLine().getStatusCode() >= 300) {
							if (null != mListener) {
								mListener.fontDownloaded(null);
							}
						} else {
							if (processGetResponse(response, f)) {
								if (null != mListener) {
									mListener.fontDownloaded(f);
								}
							} else {
								if (null != mListener) {
									mListener.fontDownloaded(null);
								}
							}
						}
					} catch (Exception e) {
						if (null != mListener) {
							mListener.fontDownloaded(null);
						}
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			};
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

		// Writes the response body to external storage; the listener can abort by returning false
		private boolean processGetResponse(HttpResponse response, Font f) throws IOException {
			// The 4 KB buffer sets the largest chunk size reported to fontDataReceived.
			byte[] buffer = new byte[4 * 1024];
			HttpEntity entity = response.getEntity();

			InputStream is = entity.getContent();
			if (null == is) {
				return false;
			}

			File file = new File(Environment.getExternalStorageDirectory(), f.getLocalPath());
			// An old copy is deleted first; failing to delete it or to create the parent
			// directories returns false before any bytes are read.
			if (file.exists()) {
				if (!file.delete()) {
					return false;
				}
			}
			File parent = file.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					return false;
				}
			}

			FileOutputStream fos = null;
			// Set only after the whole stream is copied and both streams are closed; otherwise the
			// finally block deletes the file, so no partial font is left behind.
			boolean complete = false;
			try {
				fos = new FileOutputStream(file);
				int count;

				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
					// the download stops when the listener is gone (cancelled or destroyed) or returns false
					if (null == mListener || !mListener.fontDataReceived(count)) {
						return false;
					}
				}
				
				if (null != fos) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
					}
				}
				
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				
				complete = true;
				return true;
			} catch (Exception e) {
			} finally {
				if (null != fos) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
					}
				}

				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

				if (!complete) {
					file.delete();
				}
			}
			// Reached only when the try block throws.
			return false;
		}
	}

	private static final class XMLParser {

		/**
		 * Advances until the END_TAG whose name matches the start tag the parser is on, so the
		 * require(END_TAG) in parseFonts then holds.
		 */
		private static void skipUnknownTag(XmlPullParser parser) throws Exception {
			String currentTag = parser.getName();
			while (parser.next() > 0) {
				if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(currentTag)) {
					return;
				}
			}
		}

		private static String getAttributeValue(XmlPullParser parser, String key) {
			String value = parser.getAttributeValue("", key);
			// A missing attribute becomes an empty string and present values are trimmed, so
			// callers never see null.
			return (value == null ? "" : value.trim());
		}

		/**
		 * Expects a root fonts element whose children are empty font elements with name, file,
		 * size, screenshot and package attributes. Other child elements are skipped, and parse
		 * errors propagate to updateFont, which reports null.
		 */
		public static List<Font> parseFonts(String content) throws Exception {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(content));
			List<Font> fonts = new ArrayList<Font>();

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, "", "fonts");
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				parser.require(XmlPullParser.START_TAG, "", tag);
				if ("font".equals(tag)) {
					Font font = new Font();
					
					font.name = getAttributeValue(parser, "name");
					font.filename = getAttributeValue(parser, "file");
					String size = getAttributeValue(parser, "size");
					font.size = Utilities.getInt(size);
					font.screenshot = getAttributeValue(parser, "screenshot");
					font.packageId = getAttributeValue(parser, "package");
					
					// Entries without a name or with a size of 0 are dropped.
					if (!TextUtils.isEmpty(font.name) && 0 != font.size) {
						fonts.add(font);
					}
					
					// Moves to the font element's END_TAG, so a font element with child elements
					// fails the require below.
					parser.nextTag();
				} else {
					skipUnknownTag(parser);
				}
				parser.require(XmlPullParser.END_TAG, "", tag);
			}
			parser.require(XmlPullParser.END_TAG, "", "fonts");
			
			Comparator<Font> c = new Comparator<Font>(){

				public int compare(Font a, Font b) {
					// Sorting ignores case, so names "beta" and "Alpha" come out as Alpha, beta.
					return a.name.compareToIgnoreCase(b.name);
				}};
			Collections.sort(fonts, c);
			
			return fonts;
		}
	}

	/**
	 * Serializable so that the selected font can be saved in the instance-state Bundle. size is
	 * compared with summed byte counts, and getLocalPath is relative to the external storage root:
	 * filename "x.apk" gives "aHome/Font/x.apk", the path used for writing, installing and
	 * deleting.
	 */
	public static final class Font implements Serializable {
		public String name;
		public String filename;
		public int size;
		public String screenshot;
		public String packageId;

		public String getLocalPath() {
			return "aHome/Font/" + filename;
		}
	}
}
