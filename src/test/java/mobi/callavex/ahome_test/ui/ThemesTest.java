/*
 * Covers the theme screens and holds helpers that DownloadersTest reuses: waitFor pumps the main
 * looper until a condition holds, shownMessage reads the latest showing dialog, and
 * chooseFromContextMenu drives an activity's own context-menu callbacks. setUp starts StubServer,
 * mounts storage and re-initialises PrefUtil. Results are read from the pref.theme.package and
 * pref.theme.source keys of the default preferences. Tests that need the zip theme write their own
 * copy, so none depends on another test having run first.
 */
package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import mobi.callavex.ahome_test.R;
import hostshadows.WallpaperService;
import mobi.callavex.ahome_test.utils.PrefUtil;
import stubserver.StubServer;

/** Theme downloader, the two theme pickers, the theme wallpaper chooser; the theme server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /**
     * The application's default SharedPreferences, where the pickers store the chosen theme.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AHome initialises the preferences before it opens any of these screens
        PrefUtil.clear();
        // Cleared and initialised again so each test starts with no theme chosen. mPrefs is then
        // read from the same application.
        PrefUtil.init(RuntimeEnvironment.getApplication());
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void waitFor(BooleanSupplier condition) {
        // At most 400 passes of idle plus a 25 ms sleep, about 10 s in all.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle after the loop, then the assert, so a condition that becomes true during
        // this last idle still passes, and a timeout fails as "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The message of the dialog now showing, or null. */
    static String shownMessage() {
        // Null when no dialog was shown, the latest one is no longer showing, or it has no message
        // view.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView tv = (TextView) d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /** Long-presses a row whose context menu the activity builds, and picks the item with that title. */
    static void chooseFromContextMenu(Activity activity, View row, int title) {
        // Builds a real ContextMenuBuilder and passes no menu info to onCreateContextMenu. The
        // first item whose title equals the string resource goes to onContextItemSelected, the
        // same callback a user's choice reaches.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, row, null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(title).equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    @Test
    public void downloadedZipThemeIsListedOnTheSdCardAndCanBeChosen() throws Exception {
        final ThemeDownloader dl = Robolectric.buildActivity(ThemeDownloader.class).setup().get();
        final ExpandableListAdapter categories = dl.getExpandableListAdapter();
        // Categories load in the background; two groups are expected, in this order.
        waitFor(() -> categories.getGroupCount() == 2);
        ExpandableListView list = dl.getExpandableListView();
        assertEquals("Abstract", ((TextView) categories.getGroupView(0, false, null, list)).getText().toString());
        assertEquals("Nature", ((TextView) categories.getGroupView(1, false, null, list)).getText().toString());

        list.expandGroup(1);
        // The themes of Nature arrive after the group is expanded, so the test waits for its one
        // child.
        waitFor(() -> categories.getChildrenCount(1) == 1);
        View row = categories.getChildView(1, 0, true, null, list);
        assertEquals("Green Leaf", ((TextView) row).getText().toString());
        chooseFromContextMenu(dl, row, R.string.download);
        waitFor(() -> dl.getString(R.string.hint_zip_theme_downloaded).equals(shownMessage()));

        // Saved under aHome/Theme as the theme name plus .zip, and compared byte for byte with a
        // fresh fetch.
        File zip = new File(Environment.getExternalStorageDirectory(), "aHome/Theme/Green Leaf.zip");
        try (InputStream in = new URL("http://www.themes.example/ahome/theme_dl/Nature/Green%20Leaf.zip").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(zip.toPath()));
        }

        final SDCardThemePicker picker = Robolectric.buildActivity(SDCardThemePicker.class).setup().get();
        // The picker sets its adapter only after its background parse, so the test waits for it to
        // be non-null.
        waitFor(() -> picker.getExpandableListAdapter() != null);
        ExpandableListView themes = picker.getExpandableListView();
        ExpandableListAdapter adapter = picker.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Nature", ((TextView) adapter.getGroupView(0, false, null, themes)).getText().toString());
        themes.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After group 0 is expanded and laid out, flat row 1 is its only child. performItemClick
        // at that position takes the same route as a tap.
        View child = themes.getChildAt(1);
        assertEquals("Green Leaf", ((TextView) child).getText().toString());
        themes.performItemClick(child, 1, themes.getItemIdAtPosition(1));

        // The chosen zip is stored as its file Uri plus a path query, and source 1 marks a zip
        // from storage; an installed package is stored with source 0.
        assertEquals(Uri.fromFile(zip) + "?path=green_leaf", mPrefs.getString("pref.theme.package", null));
        assertEquals(1, mPrefs.getInt("pref.theme.source", 0));
        assertTrue(picker.isFinishing());
    }

    /** A theme package on the device: an activity answering the theme action, as ThemePicker lists them. */
    public static void installThemePackage(String pkg, String label) {
        // The component name is the package plus "." plus the label. The filter pairs the theme
        // action with CATEGORY_DEFAULT, which implicit-intent matching requires.
        ComponentName theme = new ComponentName(pkg, pkg + "." + label);
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.addActivityIfNotPresent(theme).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter("mobi.callavex.ahome.THEME");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        device.addIntentFilterForActivity(theme, filter);
    }

    @Test
    public void installedThemePackageIsListedAndCanBeChosen() {
        String pkg = "com.example.theme.sunset";
        installThemePackage(pkg, "Sunset");

        ThemePicker picker = Robolectric.buildActivity(ThemePicker.class).setup().get();
        ListView list = picker.getListView();
        // Row 0 is the built-in default entry, so the installed package is row 1. Adapter items
        // are plain label strings.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(picker.getString(R.string.pref_theme_default), list.getAdapter().getItem(0));
        assertEquals("Sunset", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        // Picking an installed package stores its package name with source 0, and the picker
        // finishes.
        assertEquals(pkg, mPrefs.getString("pref.theme.package", null));
        assertEquals(0, mPrefs.getInt("pref.theme.source", -1));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void wallpaperChooserShowsTheThemesWallpapersAndSetsOne() throws Exception {
        File zip = new File(Environment.getExternalStorageDirectory(), "aHome/Theme/Green Leaf.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL("http://www.themes.example/ahome/theme_dl/Nature/Green%20Leaf.zip").openStream()) {
            Files.write(zip.toPath(), in.readAllBytes());
        }
        // Writes the zip and both preferences directly, bypassing the picker, so the chooser
        // starts with a theme already set.
        mPrefs.edit().putString("pref.theme.package", Uri.fromFile(zip) + "?path=green_leaf")
                .putInt("pref.theme.source", 1).commit();

        final ThemeWallpaperChooser chooser = Robolectric.buildActivity(ThemeWallpaperChooser.class).setup().get();
        final TextView hint = (TextView) chooser.findViewById(R.id.tv_hint);
        // The hint reads index/count. Prev from 1/3 wraps to 3/3, and two nexts from there go to
        // 1/3 and then 2/3.
        waitFor(() -> "1/3".equals(hint.getText().toString()));
        chooser.findViewById(R.id.btn_prev).performClick();
        assertEquals("3/3", hint.getText().toString());
        chooser.findViewById(R.id.btn_next).performClick();
        chooser.findViewById(R.id.btn_next).performClick();
        assertEquals("2/3", hint.getText().toString());

        // Set returns RESULT_OK, finishes the chooser and hands the bitmap to WallpaperService,
        // whose stored bitmap is then sampled.
        chooser.findViewById(R.id.btn_set).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        Bitmap set = WallpaperService.getSystemWallpaper();
        assertNotNull(set);
        // wallpaper2 of the pack is light green
        assertEquals(0xFF9CCC65, set.getPixel(10, 10));
    }

    @Test
    public void sdCardPickerLeftAsParsingEndsDoesNotCrash() throws Exception {
        File zip = new File(Environment.getExternalStorageDirectory(), "aHome/Theme/Green Leaf.zip");
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL("http://www.themes.example/ahome/theme_dl/Nature/Green%20Leaf.zip").openStream()) {
            Files.write(zip.toPath(), in.readAllBytes());
        }
        // Only create() runs, so the parse thread starts but the activity is never resumed. After
        // the join, the parse has finished and posted its result.
        ActivityController<SDCardThemePicker> picker = Robolectric.buildActivity(SDCardThemePicker.class).create();
        // parsing ends and posts the list to the UI thread; the user leaves before it runs
        ((Thread) ReflectionHelpers.getField(picker.get(), "mParseThread")).join();
        // Destroy runs before the looper is idled, so the posted list update runs on a destroyed
        // activity; the test passes if idling throws nothing.
        picker.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wallpaperChooserClosesWhenItsWarningIsDismissedWithBack() {
        ThemeWallpaperChooser chooser = Robolectric.buildActivity(ThemeWallpaperChooser.class).setup().get();
        // With no theme set, the chooser's first dialog is this warning.
        assertEquals(chooser.getString(R.string.warning_no_theme_set), shownMessage());
        // Dismissing the warning with back must finish the chooser, just as a button would.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void sdCardPickerWarnsWithoutSdCardOrZip() {
        // With storage removed, the picker shows the no-card warning, and its positive button
        // finishes the picker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        final SDCardThemePicker noCard = Robolectric.buildActivity(SDCardThemePicker.class).setup().get();
        waitFor(() -> noCard.getString(R.string.warning_no_sd_card).equals(shownMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noCard.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "aHome/Theme").mkdirs();
        // With storage mounted and the theme folder present but empty, the picker shows a
        // different warning, so the two cases are told apart.
        final SDCardThemePicker noZip = Robolectric.buildActivity(SDCardThemePicker.class).setup().get();
        waitFor(() -> noZip.getString(R.string.warning_no_theme_zip_found).equals(shownMessage()));
    }
}
