/*
 * Builds the add-to-desktop chooser for AHome and routes the chosen row to the matching AHome
 * action. createDialog marks AHome as waiting for a dialog, and both a choice and a cancel then
 * unlock the workspace and dismiss DIALOG_ADD through cleanup.
 */
package mobi.callavex.ahome_test.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;

public class AddShortcutDialog implements
		android.content.DialogInterface.OnClickListener,
		android.content.DialogInterface.OnCancelListener {
	private WeakReference<AHome> mHome;
	private AddAdapter mAdapter;

	public AddShortcutDialog(AHome home) {
		mHome = new WeakReference<AHome>(home);
	}

	public Dialog createDialog() {
		final AHome home = mHome.get();

		home.setWaitingForDialog(true);

		mAdapter = new AddAdapter(home);
		final AlertDialog.Builder builder = new AlertDialog.Builder(home);
		builder.setTitle(home.getString(R.string.add_desktop_item));
		builder.setAdapter(mAdapter, this);
		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(this);
		return dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		cleanup();

		final AHome home = mHome.get();
		// which is the tapped row's position: 0 shortcut, 1 widget, 2 folder, 3 wallpaper, 4
		// theme; any other value only cleans up.
		switch (which) {
		case 0:
			home.beginAddShortcut();
			break;
		case 1:
			home.beginAddWidget();
			break;
		case 2:
			home.beginAddFolder();
			break;
		case 3:
			home.selectWallpaper();
			break;
		case 4:
			home.selectTheme();
			break;
		}
	}

	/**
	 * Only cancelling clears the waiting flag; a choice leaves it set.
	 */
	public void onCancel(DialogInterface dialog) {
		mHome.get().setWaitingForDialog(false);
		cleanup();
	}

	private void cleanup() {
		final AHome home = mHome.get();
		home.getWorkspace().unlock();
		home.dismissDialog(AHome.DIALOG_ADD);
	}
}
