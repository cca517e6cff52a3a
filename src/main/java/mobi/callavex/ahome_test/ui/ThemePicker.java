/*
 * Lists the installed themes and saves the one the user picks as the current theme, then closes.
 * requeryThemes finds every activity answering Constants.ACTION_THEME in the default category and
 * puts a fixed "default" entry first. It fills mThemeNames and mPackageIds in step, so a list
 * position indexes both. The adapter is built on mThemeNames, so a refill shows up once the
 * adapter is invalidated. A long press on any entry but the first offers to uninstall that theme's
 * package, and returning from the uninstaller refills the list.
 */
package mobi.callavex.ahome_test.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * Activity for picking theme.
 */
public class ThemePicker extends ListActivity {
	/**
	 * Request code for the uninstall screen, matched in onActivityResult to trigger a refill.
	 */
	private static final int REQ_UNINSTALL = 1;

    private static final int MENU_ITEM_UNINSTALL = 1;

    private List<String> mThemeNames;
    /**
     * Maps a list position to its package, so two themes with the same label keep their own.
     */
    private Map<Integer, String> mPackageIds;
	
	/**
	 * Captured when the context menu is built, because onContextItemSelected only receives the
	 * MenuItem and onMenuItemUninstall needs the row.
	 */
	private int mLongPressedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mThemeNames = new ArrayList<String>();
        mPackageIds = new HashMap<Integer, String>();

        // Fills the list before the adapter wraps it, so the first layout already shows every
        // theme.
        requeryThemes();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        		android.R.layout.simple_list_item_1,
        		mThemeNames);

        getListView().setAdapter(adapter);
        getListView().setOnCreateContextMenuListener(this);
    }

    private void requeryThemes() {
        Intent intent = new Intent(Constants.ACTION_THEME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Clearing both together keeps positions aligned on a refill.
        mThemeNames.clear();
        mPackageIds.clear();
        
        PackageManager pm = getPackageManager();

        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);

        // Position 0 never gets a key in mPackageIds, so its package lookup returns null.
        mThemeNames.add(getString(R.string.pref_theme_default));

        for (ResolveInfo info : resolves) {
            String name = info.loadLabel(pm).toString();

            mThemeNames.add(name);
            // The key is the index just added: with two themes found, their packages sit at
            // positions 1 and 2.
            mPackageIds.put(mThemeNames.size() - 1, info.activityInfo.packageName);
        }
    }

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

        String name = mThemeNames.get(position);
        String packageId = mPackageIds.get(position);
        // The default entry has no package, so an empty string is stored as its theme package.
        if (packageId == null) {
        	packageId = "";
        }
        
        String oldTheme = PrefUtil.getThemePackage();
        int oldSource = PrefUtil.getThemeSource();

        // Writes only on a real change: picking the package already stored with SOURCE_PACKAGE
        // skips the write but still shows the toast.
        if (!packageId.equals(oldTheme) || oldSource != Constants.SOURCE_PACKAGE) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
       		edit.putString(PrefUtil.P_THEME_PACKAGE, packageId);
       		edit.putInt(PrefUtil.P_THEME_SOURCE, Constants.SOURCE_PACKAGE);
       		edit.commit();
        }
        
        Toast.makeText(this, String.format(getString(R.string.theme_selected), name),
        		Toast.LENGTH_SHORT).show();
        finish();
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		mLongPressedPosition = info.position;
		
		// Position 0 is the built-in default and has no package to remove.
		if (mLongPressedPosition > 0) {
			menu.add(0, MENU_ITEM_UNINSTALL, 0, R.string.uninstall);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case MENU_ITEM_UNINSTALL:
			onMenuItemUninstall();
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_UNINSTALL:
			// Refills whatever the result code, so a cancelled uninstall simply reloads the same
			// list.
			requeryThemes();
			((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void onMenuItemUninstall() {
        // Only positions above 0 reach here, since the menu item is added only for them.
        String packageId = mPackageIds.get(mLongPressedPosition);
         
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + packageId));
		
		startActivityForResult(intent, REQ_UNINSTALL);
	}

}
