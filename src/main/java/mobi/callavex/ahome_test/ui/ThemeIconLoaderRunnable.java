/*
 * Applies freshly loaded theme icons to the home activity's views, then tears down the loader
 * state. While the home is still alive, it refreshes the drawer button icons, the workspace folder
 * icons and every dock child, and then tells the home that loading is done. The static loader
 * thread reference and the theme-applying flag are cleared in every case.
 */
package mobi.callavex.ahome_test.ui;

import android.view.View;

import mobi.callavex.ahome_test.ui.views.Dock;
import mobi.callavex.ahome_test.ui.views.DragLayer;
import mobi.callavex.ahome_test.ui.views.FolderIcon;
import mobi.callavex.ahome_test.ui.views.Workspace;

final class ThemeIconLoaderRunnable implements Runnable {
	/**
	 * Its mHome reference is read for the view updates and set to null afterwards, so the loader
	 * stops holding the activity.
	 */
	final AHome.ThemeIconLoader loader;
	
	ThemeIconLoaderRunnable(AHome.ThemeIconLoader l) {
		this.loader = l;
	}

    @Override
	public void run() {
		// Refresh the themed icons while the home activity is still alive,
		// then release the loader.
		if (loader.mHome != null && !loader.mHome.mDestroyed) {
			DragLayer dl = loader.mHome.mDragLayer;
			if (dl != null){
			    dl.setDrawerButtonIcons();
			}
			Workspace ws = loader.mHome.mWorkspace;
			if (ws != null) {
				ws.updateFolderIcon();//refresh the folder icons on the workspace
				ws.invalidate();
			}
			Dock dock = loader.mHome.mDock;
			if (dock != null) {   //refresh the icons in the dock
                // The child count is read once, before the loop, and each index is fetched in
                // turn.
                int iconsInDocklyt = dock.getChildCount();
				for (int i = 0; i < iconsInDocklyt; i++) {
					View c = dock.getChildAt(i);
					if (c instanceof FolderIcon) {
						FolderIcon f = (FolderIcon) c;
						// The folder drawable is placed on top, with the other three sides null,
						// so it is drawn above the folder's label.
						f.setCompoundDrawablesWithIntrinsicBounds(null,
								AHome.sFolderClose, null, null);//folders get the closed-folder drawable
					} else {
						c.invalidate(); //other icons just redraw
					}
				}
				dock.invalidate();
			}
			loader.mHome.onThemeIconsLoaded();//icon views take the reloaded icons, progress ends
			loader.mHome = null;  //once done with updating icons, let go of home activity
		}
		AHome.mThemeIconLoaderThread = null;//release icon loader thread
		// Cleared after the null check too, so the flag never stays set after this runnable
		// finishes, even when the home was already destroyed.
		AHome.sApplyingTheme = false;
	}
}
