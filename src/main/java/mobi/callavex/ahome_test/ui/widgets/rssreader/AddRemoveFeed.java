/*
 * Activity where the user checks, adds, renames, relinks and deletes the RSS feeds of one widget
 * instance, given by the "instance_id" extra. Feeds are loaded once into mFeeds, and the checked
 * ids are kept in mSelectedFeedIds, which starts from the Config. Adding a feed takes two dialogs,
 * first the URL and then the name; mFeedUrlToBeAdded holds the URL between them. Feed edits go to
 * the database right away. The selection is saved to Config, and a reload broadcast sent, only in
 * onDestroy and only when mChanged is set.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.DialogUtil;

public class AddRemoveFeed extends ListActivity implements
		DialogUtil.InputDialogListener {
	/**
	 * Dialog ids are passed to showDialog and come back as the id in onInputDialogOK, so they must
	 * stay distinct.
	 */
	private final static int DIALOG_INPUT_FEED_URL = 1;
	private final static int DIALOG_INPUT_FEED_NAME = 2;
	private final static int DIALOG_EDIT_LINK = 3;
	private final static int DIALOG_EDIT_NAME = 4;
	private final static int MENU_ITEM_DELETE = Menu.FIRST;
	private final static int MENU_ITEM_EDIT_NAME = Menu.FIRST + 1;
	private final static int MENU_ITEM_EDIT_LINK = Menu.FIRST + 2;
	/**
	 * List positions are indexes into this list, because the adapter maps position to element
	 * directly.
	 */
	private List<Feed> mFeeds;
	/**
	 * The order in which ids are added is the order they take in the saved feedIds string.
	 */
	private List<Integer> mSelectedFeedIds;
	private boolean mChanged;
	private String mFeedUrlToBeAdded;
	private int mInstanceId;
	private Config mConfig;
	/**
	 * Set when the context menu opens. Delete and both edit dialogs use it to find their feed.
	 */
	private int mLongPressedFeedIndex;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_remove_feed);
		mInstanceId = getIntent().getIntExtra("instance_id", -1);
		// finish() does not stop onCreate, so the return is needed to skip setup that would fail
		// without a Config.
		if (mInstanceId == -1) {
			finish();
			return;
		}
		mConfig = RSSReaderDBUtil.getConfig(this, mInstanceId);
		if (mConfig == null) {
			finish();
			return;
		}
		Button btn = (Button) findViewById(R.id.btn_add_feed);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonAddFeed();
			}
		});
		mFeeds = RSSReaderDBUtil.getFeedList(this, mConfig);
		mSelectedFeedIds = new ArrayList<Integer>();
		// Copied into a list because the selection grows and shrinks, and the returned int[]
		// cannot.
		for (int id : mConfig.getFeedIds()) {
			mSelectedFeedIds.add(id);
		}
		getListView().setAdapter(new FeedAdatper());
		getListView().setOnCreateContextMenuListener(this);
		// After a rotation an open dialog is restored; it goes on with its row or its URL.
		if (savedInstanceState != null) {
			mLongPressedFeedIndex = savedInstanceState.getInt("long_pressed_feed_index");
			mFeedUrlToBeAdded = savedInstanceState.getString("feed_url_to_be_added");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("long_pressed_feed_index", mLongPressedFeedIndex);
		outState.putString("feed_url_to_be_added", mFeedUrlToBeAdded);
	}

	private void onButtonAddFeed() {
		showDialog(DIALOG_INPUT_FEED_URL);	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Feed f;
		switch (id) {
		case DIALOG_INPUT_FEED_URL:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_feed_url), null, false, this);
			break;
		case DIALOG_INPUT_FEED_NAME:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_feed_name), null, false, this);
			break;
		case DIALOG_EDIT_LINK:
			f = mFeeds.get(mLongPressedFeedIndex);
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_edit_feed_url), f.link, false, this);
			break;
		case DIALOG_EDIT_NAME:
			f = mFeeds.get(mLongPressedFeedIndex);
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_edit_feed_name), f.name, false,
					this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onInputDialogCancel(int id) {
		
	}

	@Override
	public void onInputDialogOK(int id, String value) {
		Feed f;
		switch (id) {
		// Keeps the URL until the name dialog confirms, and only then writes to the database.
		case DIALOG_INPUT_FEED_URL:
			 mFeedUrlToBeAdded = value;
			 showDialog(DIALOG_INPUT_FEED_NAME);
			break;
		case DIALOG_INPUT_FEED_NAME:
			// addFeed returns -1 on failure; in that case nothing in memory changes. A new feed is
			// appended and checked at once.
			int fId = RSSReaderDBUtil.addFeed(this, mConfig, value, mFeedUrlToBeAdded);
			if (fId == -1) break;
			f = new Feed();
			f.id = fId;
			f.name = value;
			f.link = mFeedUrlToBeAdded;
			mFeeds.add(f);
			mSelectedFeedIds.add(fId);
			mChanged = true;
			((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
			break;
		case DIALOG_EDIT_LINK:
			f = mFeeds.get(mLongPressedFeedIndex);
			// The database is updated first, and the in-memory feed changes only if that succeeds.
			if (RSSReaderDBUtil.updateFeed(this, f.id, null, value)) {
				f.link = value;
				mChanged = true;
				((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
			}
			break;
		case DIALOG_EDIT_NAME:
			f = mFeeds.get(mLongPressedFeedIndex);
			if (RSSReaderDBUtil.updateFeed(this, f.id, value, null)) {
				f.name = value;
				((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
			}
			break;
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v == getListView()) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// This position is also the index in mFeeds, since getItemId returns the position.
			mLongPressedFeedIndex = acmi.position;
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete);
			menu.add(0, MENU_ITEM_EDIT_NAME, 0, R.string.edit_name);
			menu.add(0, MENU_ITEM_EDIT_LINK, 0, R.string.edit_link);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			onMenuItemDelete();
			break;
		case MENU_ITEM_EDIT_NAME:
			onMenuItemEditName();
			break;
		case MENU_ITEM_EDIT_LINK:
			onMenuItemEditLink();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private void onMenuItemEditLink() {
		showDialog(DIALOG_EDIT_LINK);
	}

	private void onMenuItemEditName() {
		showDialog(DIALOG_EDIT_NAME);
	}

	private void onMenuItemDelete() {
		Feed f = mFeeds.remove(mLongPressedFeedIndex);
		if (RSSReaderDBUtil.deleteFeed(this, f.id)) {
			// Boxing to Integer selects remove(Object), so the feed id is removed rather than the
			// element at index id.
			mSelectedFeedIds.remove(new Integer(f.id));
			mChanged = true;
			((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
		}
	}

	protected void onFeedCheckedChanged(int id, boolean isChecked) {
		if (isChecked) {
			if (!mSelectedFeedIds.contains(id)) {
				mChanged = true;
				mSelectedFeedIds.add(id);
			}
		} else {
			// The boxed id again selects remove(Object), not removal by index.
			mChanged = mSelectedFeedIds.remove(new Integer(id));
		}
	}

	protected void onDestroy() {
		if (mChanged) {
			StringBuilder buf = new StringBuilder();
			// Joins the ids with commas and then drops the trailing one. For example, [3, 7] gives
			// "3,7," and then "3,7". An empty selection gives "", which Config.hasFeed treats as
			// no feeds.
			for (int id : mSelectedFeedIds) {
				buf.append(id);
				buf.append(',');
			}
			if (buf.length() > 0) {
				buf.deleteCharAt(buf.length() - 1);
			}
			mConfig.feedIds = buf.toString();
			RSSReaderDBUtil.saveConfig(this, mConfig);
			// Carries the instance id so that only this widget's reader reloads.
			Intent intent = new Intent("mobi.callavex.ahome_test.broadcast.RELOAD_RSS_READER");
			intent.putExtra("instance_id", mInstanceId);
			intent.putExtra("reload_item", true);
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	private final class FeedAdatper extends BaseAdapter {

		@Override
		public int getCount() {
			return mFeeds.size();
		}

		@Override
		public Object getItem(int position) {
			return mFeeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AddRemoveFeed.this).inflate(
						R.layout.list_item_checkbox_textview, null);
			}
			Feed f = (Feed) getItem(position);
			convertView.setTag(f);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			tv.setText(f.name);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_selected);
			// a recycled view still carries the listener of the previous feed
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(mSelectedFeedIds.contains(f.id));
			// The id goes in the tag, so the listener reads the feed of the view as it is now, not
			// of the row it was created for.
			cb.setTag(f.id);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					onFeedCheckedChanged((Integer) buttonView.getTag(),
							isChecked);
				}
			});
			return convertView;
		}

	}
}
