/*
 * On attach the view registers its receiver, reads or creates this instance's Config, applies its
 * colors and then either fetches or just lists stored items; detaching unregisters the receiver.
 * mConfig is shared by every path and must be loaded before reloadViews, reloadItems or reloadRSS
 * run. A fetch sets mReloading, hands the Config to RSSClient and ends in rssUpdated, which posts
 * the result to the view's thread. The title and the list open option dialogs whose choices
 * onListDialogOK maps to reload, delete, feed editing and settings.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.api.LifeCycleSupport;
import mobi.callavex.ahome_test.ui.widgets.LinearWidgetView;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * Widget view of the RSS reader: lists the unread items of this instance (every stored item row
 * is unread; reading or deleting an item removes its row) with their count. It fetches the feeds of
 * its Config through RSSClient, and listens for reload requests aimed at its own id and for the
 * minute tick that drives auto-reload.
 */
public class RSSReaderView extends LinearWidgetView implements LifeCycleSupport,
		DialogUtil.ListDialogListener, RSSClientListener {

	/**
	 * Package-private so other classes in the package can build the reload broadcast and the
	 * extras it carries.
	 */
	static final String BROADCAST_RELOAD_RSS_READER = "mobi.callavex.ahome_test.broadcast.RELOAD_RSS_READER";
	static final String KEY_INSTANCE_ID = "instance_id";
	static final String KEY_RESIZE_RSS_READER = "resize_rss_reader";
	static final String KEY_RELOAD_ITEM = "reload_item";

	/**
	 * Dialog ids telling onListDialogOK which of the two option lists answered.
	 */
	private static final int DIALOG_EMPTY_OPERATION_LIST = 1;
	private static final int DIALOG_ITEM_OPERATION_LIST = 2;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BROADCAST_RELOAD_RSS_READER)) {
				int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
				// Every RSS widget receives this broadcast; only the one whose id matches acts.
				if (id == mId) {
					// The settings screens wrote the config, so it is read again first.
					loadOrCreateConfig();
					if (intent.getBooleanExtra(KEY_RESIZE_RSS_READER, false)) {
						Intent i = new Intent(Constants.BROADCAST_CHANGE_WIDGET_SIZE);
						i.putExtra(Constants.BC_KEY_INSTANCE_ID, mId);
						// The width is fixed at 4; only the height comes from the config.
						i.putExtra(Constants.BC_KEY_WIDTH, 4);
						i.putExtra(Constants.BC_KEY_HEIGHT, mConfig.height);
						getContext().sendBroadcast(i);
					}
					reloadViews();
					if (intent.getBooleanExtra(KEY_RELOAD_ITEM, false))
						reloadRSS();
					invalidate();
				}
			} else {
				// Any other action is the minute tick. The interval is in hours.
				post(new Runnable() {

					@Override
					public void run() {
						// The check runs later as a posted message on the view's thread; a missing
						// config, auto-reload off or an interval of 0 or less never fetches.
						if (mConfig != null && mConfig.autoReload && mConfig.autoReloadInterval > 0) {
							ConnectivityManager cm = (ConnectivityManager) getContext()
									.getSystemService(Context.CONNECTIVITY_SERVICE);
							if (cm != null) {
								NetworkInfo ni = cm.getActiveNetworkInfo();
								if (ni != null && ni.isConnected()) {
									// Example: interval 3 gives 10,800,000 ms; a last update 2
									// hours ago waits, one 4 hours ago fetches.
									long delta = System.currentTimeMillis() - mConfig.lastUpdateTime;
									if (delta >= mConfig.autoReloadInterval * 3600 * 1000L)
										reloadRSS();
								}
							}
						}
					}
				});
			}
		}
	};

	private Config mConfig;
	private RSSClient mClient;
	private TextView mTitleView;
	private TextView mUnreadCountView;
	private TextView mUnreadView;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private ItemAdapter mAdapter;
	private OnLongClickListener mOnLongClickListener;
	/**
	 * _id of the item whose option dialog is open; onListDialogOK acts on it.
	 */
	private int mClickedItemId;
	private boolean mBroadcastRegistered = false;
	/**
	 * Keeps the config from being reread on every reattach.
	 */
	private boolean mDataLoaded = false;
	/**
	 * True from the start of a fetch until its result was posted back; blocks a second fetch and
	 * the 48-hour check.
	 */
	private boolean mReloading;

	public RSSReaderView(Context context) {
		super(context);
	}

	public RSSReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initWidget() {
		super.initWidget();
		mReloading = false;
		// A fresh client with no listener; reloadRSS attaches this view before each fetch.
		mClient = new RSSClient();
	}

	@Override
	protected int getBgColor() {
		// Default background until a config has been loaded.
		return mConfig == null ? 0xeb191919 : mConfig.bgColor;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mTitleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmptyOperationList();
			}
		});
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
		mUnreadCountView = (TextView) findViewById(R.id.tv_unread_count);
		mUnreadView = (TextView) findViewById(R.id.tv_unread);
		mListView = (ListView) findViewById(R.id.lv_rss);
		mAdapter = new ItemAdapter(getContext());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's ids are the item rows' _id.
				mClickedItemId = (int) id;
				showItemOperationList();
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The shared long-click listener expects the widget's tag, so the row's tag is
				// swapped for it and put back afterwards.
				if (mOnLongClickListener != null) {
					Object tag = view.getTag();
					view.setTag(mTitleView.getTag());
					mOnLongClickListener.onLongClick(view);
					view.setTag(tag);
					return true;
				}
				return false;
			}
		});
		// A tap on the list outside every row, such as when it shows no rows.
		mListView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmptyOperationList();
			}
		});
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		// Kept for the list rows; title and list get it too, so a long press anywhere in the
		// widget reaches it.
		mOnLongClickListener = l;
		mTitleView.setOnLongClickListener(l);
		mListView.setOnLongClickListener(l);
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// The title's tag is what the row long-click hands to the shared listener.
		mTitleView.setTag(tag);
		mListView.setTag(tag);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mBroadcastRegistered) {
			IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_RSS_READER);
			filter.addAction(Intent.ACTION_TIME_TICK);
			// The flag keeps a second attach without a detach from registering twice;
			// onDetachedFromWindow unregisters and clears it.
			getContext().registerReceiver(mBroadcastReceiver, filter);
			mBroadcastRegistered = true;
		}
		// Config and colors load once; later attaches skip this and only run the staleness check.
		if (!mDataLoaded || mConfig == null) {
			loadOrCreateConfig();
			reloadViews();
			mDataLoaded = true;
		}
		// Runs on every attach, so a widget shown again after 48 hours fetches.
		reloadIfNecessary();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mBroadcastRegistered) {
			// The config and list stay, so a reattach starts from the same rows.
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onDestory() {
		// A fetch that is still running no longer reaches this view.
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
		// changeCursor closes the adapter's current cursor.
		mAdapter.changeCursor(null);
	}

	/**
	 * Fetches when the last update is more than 48 hours old; otherwise shows the stored items.
	 */
	private void reloadIfNecessary() {
		if (mConfig != null && !mReloading) {
			// 48 hours is 172,800,000 ms; a last update 50 hours ago fetches, one 10 hours ago
			// only lists the stored rows.
			if (System.currentTimeMillis() - mConfig.lastUpdateTime > 48 * 3600 * 1000L)
				reloadRSS();
			else
				reloadItems();
		}
	}

	private void reloadRSS() {
		// One fetch at a time; rssUpdated clears the flag.
		if (!mReloading && mClient != null) {
			mReloading = true;
			// The spinner and the loading title stay until rssUpdated posts its result.
			mProgressBar.setVisibility(View.VISIBLE);
			mTitleView.setText(R.string.title_rss_reader_loading);
			// Stamped when the fetch starts, so a failed fetch also waits a full interval.
			mConfig.lastUpdateTime = System.currentTimeMillis();
			RSSReaderDBUtil.saveConfig(getContext(), mConfig);
			// The listener is set per fetch because rssUpdated and onDestory clear it.
			mClient.setListener(this);
			mClient.updateRSS(mConfig);
		}
	}

	/**
	 * Shows the stored items and their count.
	 */
	private void reloadItems() {
		Context context = getContext();
		// Both reads use mConfig, so this needs a loaded config.
		mAdapter.changeCursor(RSSReaderDBUtil.getUnreadItemCursor(context, mConfig));
		mUnreadCountView.setText(String.valueOf(RSSReaderDBUtil.getUnreadItemCount(context, mConfig)));
	}

	private void reloadViews() {
		mTitleView.setTextColor(mConfig.textColor);
		mUnreadCountView.setTextColor(mConfig.textColor);
		mUnreadView.setTextColor(mConfig.textColor);
		mAdapter.notifyDataSetChanged();
	}

	private void loadOrCreateConfig() {
		Context context = getContext();
		// A null result means no stored config for this id; a default one with the app-wide colors
		// is then created and saved.
		mConfig = RSSReaderDBUtil.getConfig(context, mId);
		if (mConfig == null) {
			RSSReaderDBUtil.deleteConfig(context, mId);
			mConfig = new Config();
			mConfig.instanceId = mId;
			mConfig.bgColor = PrefUtil.getDefaultWidgetBackground();
			mConfig.textColor = PrefUtil.getDefaultWidgetTextColor();
			RSSReaderDBUtil.insertConfig(context, mConfig);
		}
		// The background color may have changed.
		postInvalidate();
	}

	/**
	 * Item order must match the DIALOG_EMPTY_OPERATION_LIST indices in onListDialogOK.
	 */
	private void showEmptyOperationList() {
		Context context = getContext();
		DialogUtil.createListDialog(context, DIALOG_EMPTY_OPERATION_LIST,
				context.getString(R.string.choose_operation),
				new String[] {
					context.getString(R.string.reload),
					context.getString(R.string.delete_all_unread),
					context.getString(R.string.add_remove_edit_feed),
					context.getString(R.string.settings),
				},
				0, this).show();
	}

	/**
	 * Item order must match the DIALOG_ITEM_OPERATION_LIST indices in onListDialogOK.
	 */
	private void showItemOperationList() {
		Context context = getContext();
		DialogUtil.createListDialog(context, DIALOG_ITEM_OPERATION_LIST,
				context.getString(R.string.choose_operation),
				new String[] {
					context.getString(R.string.view_in_browser),
					context.getString(R.string.delete_this_unread),
					context.getString(R.string.delete_all_unread),
					context.getString(R.string.reload),
					context.getString(R.string.add_remove_edit_feed),
					context.getString(R.string.settings),
				},
				0, this).show();
	}

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {
	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedItem) {
		switch (id) {
		case DIALOG_EMPTY_OPERATION_LIST:
			switch (selectedItem) {
			case 0:
				reloadRSS();
				break;
			case 1:
				deleteAllItems();
				break;
			case 2:
				editFeeds();
				break;
			case 3:
				showSettings();
				break;
			}
			break;
		case DIALOG_ITEM_OPERATION_LIST:
			switch (selectedItem) {
			case 0:
				openItem(mClickedItemId);
				break;
			case 1:
				// Acts on mClickedItemId, set by the row click that opened this dialog.
				RSSReaderDBUtil.deleteItem(getContext(), mClickedItemId);
				reloadItems();
				break;
			case 2:
				deleteAllItems();
				break;
			case 3:
				reloadRSS();
				break;
			case 4:
				editFeeds();
				break;
			case 5:
				showSettings();
				break;
			}
			break;
		}
	}

	/**
	 * Opens the item's link in the browser; the item is then read, so its row goes.
	 */
	private void openItem(int itemId) {
		String link = RSSReaderDBUtil.getItemLink(getContext(), itemId);
		// An item without a link is neither opened nor deleted, so it stays unread.
		if (!TextUtils.isEmpty(link)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link));
			getContext().startActivity(intent);
			RSSReaderDBUtil.deleteItem(getContext(), itemId);
			reloadItems();
		}
	}

	private void deleteAllItems() {
		// Deletes every stored item of this instance, chosen by its config, then refreshes list
		// and count.
		RSSReaderDBUtil.deleteItems(getContext(), mConfig);
		reloadItems();
	}

	private void editFeeds() {
		Intent intent = new Intent(getContext(), AddRemoveFeed.class);
		// The started screen gets this instance's id under the same key the reload broadcast
		// carries.
		intent.putExtra(KEY_INSTANCE_ID, mId);
		getContext().startActivity(intent);
	}

	private void showSettings() {
		Intent intent = new Intent(getContext(), RSSReaderSettings.class);
		intent.putExtra(KEY_INSTANCE_ID, mId);
		getContext().startActivity(intent);
	}

	@Override
	public Context getOwnerContext() {
		return getContext();
	}

	@Override
	public void rssUpdated(final boolean success) {
		// Called on the fetch thread, after the items were saved. The views change on the view's
		// thread.
		if (mClient != null)
			mClient.setListener(null);
		post(new Runnable() {

			@Override
			public void run() {
				if (success) {
					reloadItems();
					mTitleView.setText(R.string.title_rss_reader_loaded);
				} else {
					mTitleView.setText(R.string.title_rss_reader_load_failed);
				}
				mProgressBar.setVisibility(View.GONE);
				// Cleared last, on the view's thread, so a new fetch can only start after this
				// result is shown.
				mReloading = false;
			}
		});
	}

	private final class ItemAdapter extends CursorAdapter {

		ItemAdapter(Context context) {
			// No cursor yet and flags 0, so no auto-requery or content observer; reloadItems
			// supplies each cursor.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_textview_small, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView) view;
			// getColumnIndexOrThrow throws if the cursor lacks itemTitle; CursorAdapter also needs
			// an _id column for the row ids.
			tv.setText(cursor.getString(cursor.getColumnIndexOrThrow("itemTitle")));
			// The color comes from mConfig at bind time, which is why reloadViews only has to
			// rebind the rows.
			tv.setTextColor(mConfig.textColor);
		}
	}
}
