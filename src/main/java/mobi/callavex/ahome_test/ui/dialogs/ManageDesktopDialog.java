/*
 * Shows AHome's desktop-management operations as an expandable list of three groups (add, clear,
 * folder) and runs the one the user taps. The labels in mOps and the ids in mOpIds are parallel
 * arrays indexed by group and child, so onChildClick turns a tapped row straight into the id
 * passed to AHome.manageDesktop. Both a tap and a cancel end in cleanup, which unlocks the
 * workspace and removes DIALOG_MANAGE_DESKTOP. createDialog must run before any group expands,
 * since onGroupExpand scrolls through the mList that createDialog stores.
 */
package mobi.callavex.ahome_test.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;

public class ManageDesktopDialog implements
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupExpandListener,
		DialogInterface.OnCancelListener {

	private AHome mHome;
	/**
	 * Group titles; index i heads the rows in mOps[i].
	 */
	private String[] mGroups;
	private String[][] mOps;
	private int[][] mOpIds;
	private ExpandableListView mList;

	private LayoutInflater mInflater;

	public ManageDesktopDialog(AHome home) {
		mHome = home;
		mInflater = LayoutInflater.from(home);
		mGroups = new String[] {
				home.getString(R.string.desktop_op_group_add),
				home.getString(R.string.desktop_op_group_clear),
				home.getString(R.string.desktop_op_group_folder) };
		// Row labels per group; adding or reordering an entry here needs the same change in
		// mOpIds, or a tap runs a different operation.
		mOps = new String[][] {
				{ home.getString(R.string.desktop_op_place_all_app_from_current),
						home.getString(R.string.desktop_op_place_all_app_from_next),
						home.getString(R.string.desktop_op_place_default_app_from_current),
						home.getString(R.string.desktop_op_place_default_app_from_next) },
				{ home.getString(R.string.desktop_op_clear_icon_from_current),
						home.getString(R.string.desktop_op_clear_icon_of_current),
						home.getString(R.string.desktop_op_clear_widget_from_current),
						home.getString(R.string.desktop_op_clear_widget_of_current),
						home.getString(R.string.desktop_op_clear_dock) },
				{ home.getString(R.string.desktop_op_pack_icon_of_current) } };
		// Operation ids passed to AHome.manageDesktop, parallel to mOps
		mOpIds = new int[][] {
				{ Constants.DESKTOP_OP_PLACE_ALL_APP_FROM_CURRENT,
						Constants.DESKTOP_OP_PLACE_ALL_APP_FROM_NEXT,
						Constants.DESKTOP_OP_PLACE_DEFAULT_APP_FROM_CURRENT,
						Constants.DESKTOP_OP_PLACE_DEFAULT_APP_FROM_NEXT },
				{ Constants.DESKTOP_OP_CLEAR_ICON_FROM_CURRENT,
						Constants.DESKTOP_OP_CLEAR_ICON_OF_CURRENT,
						Constants.DESKTOP_OP_CLEAR_WIDGET_FROM_CURRENT,
						Constants.DESKTOP_OP_CLEAR_WIDGET_OF_CURRENT,
						Constants.DESKTOP_OP_CLEAR_DOCK },
				{ Constants.DESKTOP_OP_PACK_ICON_OF_CURRENT } };
	}

	public Dialog createDialog() {

		final ManageAdapter adapter = new ManageAdapter();

		final AlertDialog.Builder builder = new AlertDialog.Builder(mHome);
		builder.setTitle(mHome.getString(R.string.manage_desktop));
		// Passing 0 as the icon resource shows no icon.
		builder.setIcon(0);
		mList = (ExpandableListView) View.inflate(mHome,
				R.layout.list_create_shortcut, null);
		mList.setAdapter(adapter);
		mList.setOnChildClickListener(this);
		mList.setOnGroupExpandListener(this);

		builder.setView(mList);
		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(this);
		Window window = dialog.getWindow();

		// Moves the dialog window to the top of the screen; onWindowAttributesChanged applies the
		// edited attributes.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.TOP;
		dialog.onWindowAttributesChanged(lp);

		return dialog;
	}

	public void onCancel(DialogInterface dialog) {
		cleanup();
	}

	/**
	 * Scrolls the just-expanded group's header to the top of the list by converting the packed
	 * group position to the flat index that setSelectionFromTop takes.
	 */
	public void onGroupExpand(int groupPosition) {
		final long packedPos = ExpandableListView
				.getPackedPositionForGroup(groupPosition);
		final int pos = mList.getFlatListPosition(packedPos);
		mList.setSelectionFromTop(pos, 0);
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Example: group 1, child 4 runs Constants.DESKTOP_OP_CLEAR_DOCK; the operation runs
		// before cleanup removes the dialog.
		mHome.manageDesktop(mOpIds[groupPosition][childPosition]);
		cleanup();
		return true;
	}

	/**
	 * removeDialog discards the dialog rather than hiding it, so the next showDialog with that id
	 * builds it again.
	 */
	private void cleanup() {
		mHome.getWorkspace().unlock();
		mHome.removeDialog(AHome.DIALOG_MANAGE_DESKTOP);
	}

	private class ManageAdapter extends BaseExpandableListAdapter {

		public Object getChild(int groupPosition, int childPosition) {
			return mOps[groupPosition][childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Puts the group in the upper bits: group 1, child 2 gives 65536 | 2 = 65538. Ids stay
			// distinct while a group has fewer than 65536 children, which the stable-ids claim
			// below relies on.
			return (groupPosition << 16) | childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				// Recycled rows are reused as they are; the layout's root must be a TextView for
				// the cast below.
				view = mInflater.inflate(R.layout.list_item_create_shortcut,
						parent, false);
			} else {
				view = convertView;
			}
			((TextView) view).setText(mOps[groupPosition][childPosition]);
			return view;
		}

		public int getChildrenCount(int groupPosition) {
			return mOps[groupPosition].length;
		}

		public Object getGroup(int groupPosition) {
			return mGroups[groupPosition];
		}

		public int getGroupCount() {
			return mGroups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(
						R.layout.list_item_create_shortcut_group, parent, false);
			} else {
				view = convertView;
			}
			((TextView) view).setText(mGroups[groupPosition]);
			return view;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
