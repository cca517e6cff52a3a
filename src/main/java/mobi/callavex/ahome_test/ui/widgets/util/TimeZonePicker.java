/*
 * Lets the user pick a time zone from an expandable list grouped by region and returns the choice
 * to the caller. onCreate shows a loading dialog and starts a low-priority worker that fills
 * mTimeZones. The worker then posts to the UI thread, which installs TimeZoneAdapter and removes
 * the dialog unless the activity was destroyed meanwhile. Tapping a child puts the TimeZone stored
 * as that row's tag into the result Intent under KEY_TIME_ZONE and finishes. Canceling the loading
 * dialog finishes without a result.
 */
package mobi.callavex.ahome_test.ui.widgets.util;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.DialogUtil;

public class TimeZonePicker extends ExpandableListActivity implements DialogUtil.ProgressDialogListener {

	/**
	 * Extra key under which onChildClick returns the selected TimeZone as a Serializable.
	 */
	public static final String KEY_TIME_ZONE = "time_zone";
	private static final int DIALOG_LOADING = 1;
	// Do not offer timezone IDs of the form Etc/xxx.
	private static final String TIMEZONE_ID_PREFIXES = "^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific|US)/.*";

	/**
	 * One inner list per region, in sorted ID order; the worker thread writes it, and the adapter
	 * reads it only after being installed on the UI thread.
	 */
	private List<List<TimeZone>> mTimeZones;
	private LayoutInflater mInflater;
	private volatile boolean mDestroyed = false;
	private Thread mThread;
	/**
	 * Group headers, shown by position: getGroup, getGroupCount and getGroupView read this array,
	 * while child counts come from mTimeZones. Its first entry also seeds the grouping in
	 * initTimeZones.
	 */
	private String[] mPrefixes;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTimeZones = new ArrayList<List<TimeZone>>();
		mInflater = LayoutInflater.from(this);

		mPrefixes = new String[] { "Africa", "America", "Asia", "Atlantic", "Australia", "Europe", "Indian", "Pacific", "US" };
		// The dialog stays up until the worker's posted runnable removes it or the user cancels
		// it.
		showDialog(DIALOG_LOADING);
		mThread = new Thread() {
			@Override
			public void run() {
				initTimeZones();
				if (!mDestroyed) {
					// Adapter and dialog calls must run on the UI thread, and the flag is checked
					// again there because the activity can be destroyed between posting and
					// running.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mDestroyed) {
								return;
							}
							setListAdapter(new TimeZoneAdapter());
							removeDialog(DIALOG_LOADING);
						}
					});
				}
			}
		};
		mThread.setPriority(Thread.MIN_PRIORITY);
		mThread.start();
	}

	@Override
	protected void onDestroy() {
		// Read by the worker thread before it posts the adapter and again when the adapter is set,
		// so a finished activity gets no adapter.
		mDestroyed = true;
		try {
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
			}
		} catch (RuntimeException e) {
			//do nothing
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			// Passes this activity as the listener, so a cancel comes back through
			// onProgressDialogCancel.
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id, getString(R.string.loading), true, this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onProgressDialogCancel(int id) {
		switch (id) {
		case DIALOG_LOADING:
			// Finishing leads to onDestroy, which sets mDestroyed so the worker's result is
			// dropped.
			finish();
			break;
		default:
			break;
		}
	}

	private void initTimeZones() {
		List<TimeZone> timeZones = new ArrayList<TimeZone>();
		String[] ids = TimeZone.getAvailableIDs();
		for (String id : ids) {
			// matches() must cover the whole ID, so IDs without one of the listed regions and a
			// slash, such as "UTC" or "Etc/GMT", are left out.
			if (id.matches(TIMEZONE_ID_PREFIXES)) {
				timeZones.add(TimeZone.getTimeZone(id));
			}
		}
		// Sorting by ID puts each region's zones next to each other, which the grouping loop below
		// relies on.
		Collections.sort(timeZones, new Comparator<TimeZone>() {
			public int compare(TimeZone object1, TimeZone object2) {
				return object1.getID().compareTo(object2.getID());
			}
		});
		// Walks the sorted zones and starts a new group whenever an ID no longer starts with the
		// current prefix. For example, "Africa/Abidjan" lands in the first group; then
		// "America/Adak" fails startsWith("Africa"), so a new group opens with prefix "America",
		// the text before the slash.
		if (!timeZones.isEmpty()) {
			String prefix = mPrefixes[0];
			List<TimeZone> group = new ArrayList<TimeZone>();
			mTimeZones.add(group);
			for (TimeZone tz : timeZones) {
				String id = tz.getID();
				if (id.startsWith(prefix)) {
					group.add(tz);
				} else {
					group = new ArrayList<TimeZone>();
					int index = id.indexOf('/');
					if (index == -1) {
						prefix = id;
					} else {
						prefix = id.substring(0, index);
					}
					group.add(tz);
					mTimeZones.add(group);
				}
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Intent data = new Intent();
		// The tag is the TimeZone set in getChildView; TimeZone is Serializable, so it can travel
		// in the Intent.
		data.putExtra(KEY_TIME_ZONE, (Serializable) v.getTag());
		setResult(RESULT_OK, data);
		finish();
		return true;
	}

	private class TimeZoneAdapter extends BaseExpandableListAdapter {

		public TimeZoneAdapter() {
			super();
		}

		public Object getChild(int groupPosition, int childPosition) {
			return mTimeZones.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Packs the group into the upper bits and the child into the low 16 bits: group 2,
			// child 5 gives 131077. IDs stay distinct while child positions are below 65536.
			return (groupPosition << 16) | childPosition;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_theme, parent, false);
			}

			TimeZone timeZone = (TimeZone) getChild(groupPosition, childPosition);
			// The tag carries the zone to onChildClick.
			convertView.setTag(timeZone);

			String id = timeZone.getID();
			// Shows only the part after the first slash, with underscores as spaces:
			// "America/New_York" is displayed as "New York".
			int index = id.indexOf('/');
			if (index == -1) {
				((TextView) convertView).setText(id);
			} else {
				((TextView) convertView).setText(id.substring(index + 1).replace('_', ' '));
			}

			return convertView;
		}

		public int getChildrenCount(int groupPosition) {
			return mTimeZones.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return mPrefixes[groupPosition];
		}

		public int getGroupCount() {
			return mPrefixes.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_theme_category, parent, false);
			}
			((TextView) convertView).setText(mPrefixes[groupPosition]);

			return convertView;
		}

		public boolean hasStableIds() {
			// IDs are derived from positions, and the lists do not change once the adapter is set.
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
