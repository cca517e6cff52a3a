/*
 * Drives AHome and its AHomeSettings activity through Robolectric. The options menu is built on a
 * RoboMenu and its items are selected, and preferences are clicked as their rows would be; each
 * test then checks the home screen for the effect. Background jobs such as export, import and
 * theme loading are awaited by polling: real sleeps let their threads run between idles of the
 * main looper, and a time limit fails the test. setUp mounts external storage, where the backup
 * and theme folders live, and a recording shadow takes the place of the status bar service for the
 * notifications item.
 */
package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import hostshadows.WallpaperService;
import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.ui.views.ColorClickWheel;
import mobi.callavex.ahome_test.ui.views.Workspace;
import mobi.callavex.ahome_test.ui.widgets.search.Search;

/**
 * Issue 8 through a started AHome: the options menu, the settings screen's groups reaching the
 * home screen, export/import of the settings and applying a theme zip.
 */
@RunWith(RobolectricTestRunner.class)
public class AHomeSettingsTest {
    private HomeHarness h;

    /** Stands in for the system status bar service, which the host does not have. */
    @Implements(StatusBarManager.class)
    public static class RecordingStatusBar {
        static int sExpanded;

        @Implementation
        protected void expandNotificationsPanel() {
            // The count starts at 0, and the menu test expects 1 after its single selection of the
            // notifications item.
            sExpanded++;
        }
    }

    @Before
    public void setUp() {
        // External storage is marked mounted before each test, as export, import and the SD card
        // theme picker all work under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h = new HomeHarness();
        HomeHarness.installDefaultApps();
    }

    @After
    public void tearDown() {
        h.finish();
        // A process-wide value the dock test changes; other tests start from the default.
        Constants.DOCK_SIZE = Constants.DEFAULT_DOCK_SIZE;
    }

    /**
     * A fresh menu is built each time and run through both create and prepare, so its items
     * reflect the preferences as they are at that moment.
     */
    private Menu menu() {
        final Menu menu = new RoboMenu(h.home);
        h.home.onCreateOptionsMenu(menu);
        h.home.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The item is matched by its title text, and the test fails with that title when the item is
     * missing.
     */
    private static MenuItem item(Menu menu, int title) {
        final String text = HomeHarness.context().getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (text.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private void select(int title) {
        h.home.onOptionsItemSelected(item(menu(), title));
        HomeHarness.idle();
    }

    /**
     * Gives the short class name for an explicit intent and the action otherwise; the settings
     * item gives .ui.AHomeSettings, while the wallpaper item gives the chooser action.
     */
    private String nextStarted() {
        final Intent intent = shadowOf(h.home).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    private static AHomeSettings openSettings() {
        // setup() takes the activity through create, start and resume, so its preferences are
        // loaded and can be found by key.
        return Robolectric.buildActivity(AHomeSettings.class).setup().get();
    }

    /** Clicks a preference of the settings screen as its row would. */
    private static void click(AHomeSettings s, String key) {
        s.findPreference(key).performClick(s.getPreferenceScreen());
        // Idling afterwards runs what the click posted, such as a dialog or a change on the home
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a list preference through its dialog. */
    private static void choose(AHomeSettings s, String key, String value) {
        click(s, key);
        final ListPreference p = (ListPreference) s.findPreference(key);
        // The dialog lists the entries in order, so the value's index in the preference is the row
        // to click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(p.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a colour preference and picks pure red on the wheel, keeping the transparency. */
    private static void pickRed(AHomeSettings s, String key) {
        click(s, key);
        final ColorClickWheel wheel = (ColorClickWheel) ShadowDialog.getLatestDialog().findViewById(R.id.ccw_color);
        // Measuring with 0, the unspecified spec, gives the wheel its own size, whose half is the
        // radius r. The first tap at (2r - 5, r) lies just inside the right edge on the line
        // through the centre, and the second tap is at the centre.
        wheel.measure(0, 0);
        final float r = wheel.getMeasuredWidth() / 2f;
        for (float[] p : new float[][] { { 2 * r - 5, r }, { r, r } }) {
            // Down and up share one timestamp and point, so each pair is a tap with no movement.
            final long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[0], p[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses the positive button of the latest alert, the confirm step that export, import
        // and the font restore show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the UI until the toast of a background job shows. */
    private static void waitForToast(int text) {
        final String expected = HomeHarness.context().getString(text);
        // Polls for up to 20 seconds of wall time; the sleep lets the background thread run, and
        // the idle shows any toast it posted to the main looper.
        final long end = System.currentTimeMillis() + 20000;
        while (!expected.equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no toast " + expected, System.currentTimeMillis() < end);
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @Config(shadows = RecordingStatusBar.class)
    public void menuItemsRunTheirJobs() {
        h.start();
        select(R.string.add);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The add item opens its dialog and locks the workspace; the dialog is cancelled before
        // the next items are selected.
        assertTrue(h.home.isWorkspaceLocked());
        ShadowDialog.getLatestDialog().cancel();

        select(R.string.wallpaper);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted());
        select(R.string.theme);
        // Item 1 of the theme dialog is the SD card entry, the same row the edit test clicks to
        // start SDCardThemePicker.
        assertEquals(h.home.getString(R.string.theme_in_sd_card),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Search search = null;
        // Looks through screen 0's children for the search widget of the default layout.
        for (int i = 0; search == null; i++) {
            final View v = h.home.getWorkspace().getScreenAt(0).getChildAt(i);
            search = v instanceof Search ? (Search) v : null;
        }
        // Snapping to screen 1 first moves away from the widget, so the focus it has afterwards
        // can only come from the search item.
        h.home.getWorkspace().snapToScreen(1);
        HomeHarness.idle();
        assertFalse(search.hasFocus());
        select(R.string.search);
        assertTrue(search.hasFocus());

        select(R.string.notifications);
        assertEquals(1, RecordingStatusBar.sExpanded);
        select(R.string.system_setting);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, nextStarted());
        select(R.string.ahome_settings);
        assertEquals(".ui.AHomeSettings", nextStarted());
        select(R.string.ahome_console);
        assertEquals(".ui.AHomeConsole", nextStarted());

        // Export asks for confirmation and is cancelled here; import finds no backup on the empty
        // storage and only shows a toast.
        select(R.string.export_settings);
        assertEquals(h.home.getString(R.string.warning_export_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        select(R.string.import_settings);
        assertEquals(h.home.getString(R.string.warning_no_backup_settings_found), ShadowToast.getTextOfLatestToast());

        select(R.string.manage_desktop);
        assertEquals(h.home.getString(R.string.manage_desktop),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void menuGroupHidesItemsInTheMenu() {
        h.start();
        final AHomeSettings s = openSettings();
        for (String key : new String[] { PrefUtil.P_SHOW_ADD_ITEM, PrefUtil.P_SHOW_WALLPAPER_ITEM,
                PrefUtil.P_SHOW_THEME_ITEM, PrefUtil.P_SHOW_SEARCH_ITEM, PrefUtil.P_SHOW_NOTIFICATIONS_ITEM,
                PrefUtil.P_SHOW_SYSTEM_SETTINGS_ITEM, PrefUtil.P_SHOW_AHOME_CONSOLE,
                PrefUtil.P_SHOW_MANAGE_DESKTOP, PrefUtil.P_SHOW_IMPORT_EXPORT }) {
            // Each of these nine check boxes is clicked once, which turns its menu item off.
            click(s, key);
        }
        final Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // After the nine toggles only the settings and rename-screen items stay visible; the
            // title is used as the message, so a failure names the item.
            assertEquals(item.getTitle().toString(), h.home.getString(R.string.ahome_settings).equals(item.getTitle().toString())
                    || h.home.getString(R.string.rename_screen).equals(item.getTitle().toString()), item.isVisible());
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so an inherited field is not found.
     */
    private static Object field(Object o, String name) throws Exception {
        final java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void dockAndScreenGroupsResetTheHomeLayout() throws Exception {
        PrefUtil.init(HomeHarness.context());
        // The indicator style is written before start, so the workspace builds its indicator
        // strings from it.
        PrefUtil.pref.edit().putString(PrefUtil.P_SCREEN_INDICATOR, "7").commit();
        h.start();
        final Workspace ws = h.home.getWorkspace();
        assertEquals("I", ((String[]) field(ws, "mScreenIndicators"))[0]);

        final AHomeSettings s = openSettings();
        // The dock is shown by default, so the click hides it: the dock view is gone, DOCK_SIZE
        // drops to 0, and the screen indicator is rebuilt for style 4 after the idle.
        click(s, PrefUtil.P_SHOW_DOCK);
        choose(s, PrefUtil.P_SCREEN_INDICATOR, "4");
        HomeHarness.idle();
        assertEquals(View.GONE, h.home.mDock.getVisibility());
        assertEquals(0, Constants.DOCK_SIZE);
        assertEquals("一", ((String[]) field(ws, "mScreenIndicators"))[0]);
        // The screens take the dock's room.
        assertEquals(ws.getMeasuredHeight(), ws.getScreenAt(0).getMeasuredHeight() + (Integer) field(ws, "mDotAreaSize"));
    }

    /** The strings the Workspace draws with drawText(String, ...): its screen indicator. */
    private List<String> drawnOnWorkspace() {
        // The anonymous Canvas overrides only the String overload and records the text instead of
        // painting it; the bitmap is sized to the workspace.
        final List<String> drawn = new ArrayList<String>();
        final Workspace ws = h.home.getWorkspace();
        ws.draw(new Canvas(Bitmap.createBitmap(ws.getWidth(), ws.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    @Test
    public void renameScreenGivesTheCustomIndicatorItsNames() {
        PrefUtil.init(HomeHarness.context());
        PrefUtil.pref.edit().putString(PrefUtil.P_SCREEN_INDICATOR, "1").commit();
        h.start();
        final String[] names = { "Work", "Play" };
        for (int screen = 0; screen < 2; screen++) {
            h.home.getWorkspace().snapToScreen(screen);
            HomeHarness.idle();
            select(R.string.rename_screen);
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            final EditText input = (EditText) dialog.findViewById(R.id.et_input);
            // The dialog starts with the screen number counted from 1, so 1 on screen 0 and 2 on
            // screen 1.
            assertEquals(String.valueOf(screen + 1), input.getText().toString());
            input.setText(names[screen]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            HomeHarness.idle();
            assertTrue(drawnOnWorkspace().contains(names[screen]));
        }
        // A third rename on screen 1 is cancelled with the negative button, so Gone must not
        // replace Play. The restart then shows that both names were stored.
        select(R.string.rename_screen);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_input)).setText("Gone");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.finish();

        h.start();
        assertTrue(drawnOnWorkspace().contains("Work"));
        h.home.getWorkspace().snapToScreen(1);
        HomeHarness.idle();
        assertTrue(drawnOnWorkspace().contains("Play"));
    }

    @Test
    public void drawerGroupsResetTheDrawers() {
        h.start();
        final AHomeSettings s = openSettings();
        // Choosing value 1 gives the second drawer the recent-apps adapter, as the check below
        // shows.
        choose(s, PrefUtil.P_SECOND_DRAWER_CONTENT, "1");
        pickRed(s, PrefUtil.P_DRAWER_BACKGROUND_COLOR);
        HomeHarness.idle();

        final AbsListView second = (AbsListView) h.home.findViewById(R.id.aag_widgets_content);
        assertEquals(AHome.getModel().getRecentAppsAdapter(), second.getAdapter());
        // The expected value is pure red below its top byte, which holds the transparency that
        // pickRed keeps. The preference and both drawer lists take the same colour.
        assertEquals(0xEBFF0000, PrefUtil.getDrawerBackgroundColor());
        assertEquals(0xEBFF0000, ((ColorDrawable) h.home.findViewById(R.id.aag_apps_content).getBackground()).getColor());
        assertEquals(0xEBFF0000, ((ColorDrawable) second.getBackground()).getColor());
    }

    @Test
    public void desktopFontGroupRestoresTheLabels() {
        PrefUtil.init(HomeHarness.context());
        // A label size and a font from a package this test does not install are stored before
        // start. sDesktopTypeface is then set directly, and the idle lets the labels take it.
        PrefUtil.setDesktopIconLabelFontSize("20");
        PrefUtil.setDesktopLabelFont("com.example.fonts", "fonts/gone.ttf");
        h.start();
        // As if the font package had been loaded.
        AHome.sDesktopTypeface = Typeface.MONOSPACE;
        HomeHarness.idle();
        final TextView browser = (TextView) h.find("Browser");
        assertEquals(Typeface.MONOSPACE, browser.getTypeface());

        final AHomeSettings s = openSettings();
        // The restore asks for confirmation; afterwards the typeface is back to DEFAULT and the
        // size to 14 sp, which is 14 times scaledDensity in pixels, for example 28 at a
        // scaledDensity of 2.
        click(s, "pref.restore.desktop.font.color");
        confirm();
        HomeHarness.idle();
        assertEquals(h.home.getString(R.string.hint_font_restore_to_default), ShadowToast.getTextOfLatestToast());
        assertEquals(Typeface.DEFAULT, AHome.sDesktopTypeface);
        assertEquals(Typeface.DEFAULT, browser.getTypeface());
        assertEquals(14 * h.home.getResources().getDisplayMetrics().scaledDensity, browser.getTextSize(), 0.01);
    }

    @Test
    public void exportThenImportGivesBackTheExportedDesktop() {
        h.start();
        // A label colour set before the export must come back after the import, and the blue set
        // after the export must be overwritten.
        PrefUtil.setDesktopIconLabelColor(0xFF00FF00);
        final List<String> rows = HomeHarness.rows(null);
        final List<String> screen0 = h.screen(0);
        final List<String> dock = h.dock();

        select(R.string.export_settings);
        confirm();
        // Export runs in the background; its success toast marks the end, and the database copy is
        // then checked under external storage.
        waitForToast(R.string.hint_export_settings_successfully);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "aHome/Backup/ahome.db").isFile());

        // Clearing the screen's icons and the dock and changing the colour give the import
        // something to undo.
        h.home.manageDesktop(Constants.DESKTOP_OP_CLEAR_ICON_FROM_CURRENT);
        h.home.manageDesktop(Constants.DESKTOP_OP_CLEAR_DOCK);
        PrefUtil.setDesktopIconLabelColor(Color.BLUE);
        HomeHarness.idle();
        assertNotEquals(rows, HomeHarness.rows(null));
        assertEquals(0, h.dock().size());

        select(R.string.import_settings);
        confirm();
        waitForToast(R.string.hint_import_settings_successfully);
        // The import reloads the desktop, so the loaders are waited for before the rows, screen
        // and dock are compared with the copies taken before the export.
        h.waitForLoaders();
        assertEquals(rows, HomeHarness.rows(null));
        assertEquals(screen0, h.screen(0));
        assertEquals(dock, h.dock());
        assertEquals(0xFF00FF00, PrefUtil.getDesktopIconLabelColor());
    }

    @Test
    public void importOfAnUnreadableBackupKeepsTheDesktop() throws Exception {
        h.start();
        final List<String> rows = HomeHarness.rows(null);
        final File backup = new File(Environment.getExternalStorageDirectory(), "aHome/Backup/ahome.db");
        backup.getParentFile().mkdirs();
        // A backup file holding plain text cannot be opened as a database, so the import must end
        // with its failure warning and leave the rows as they were.
        final FileOutputStream out = new FileOutputStream(backup);
        out.write("not a database".getBytes("UTF-8"));
        out.close();

        select(R.string.import_settings);
        confirm();
        waitForToast(R.string.warning_import_settings_failed);
        h.waitForLoaders();
        assertEquals(rows, HomeHarness.rows(null));
    }

    /**
     * Encodes a 48 by 48 square of one colour as PNG bytes, which serve as theme drawables and as
     * wallpapers.
     */
    private static byte[] png(int color) {
        final Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Draws d into a 48 by 48 bitmap and returns its middle pixel; for a one-colour PNG that is
     * its colour, however the drawable is scaled.
     */
    private static int centre(Drawable d) {
        final Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b.getPixel(24, 24);
    }

    /** A theme zip on the SD card whose folder red holds these drawables. */
    private static void writeThemeZip(String name, int color, String... drawables) throws Exception {
        // The zip holds themes.xml listing one theme with path red, plus a PNG of the given colour
        // for each named drawable under red/res/drawable.
        final File dir = new File(Environment.getExternalStorageDirectory(), "aHome/Theme");
        dir.mkdirs();
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
        zip.putNextEntry(new ZipEntry("themes.xml"));
        zip.write("<themes><theme category=\"Plain\" name=\"Red\" path=\"red\" screenshot=\"\"/></themes>".getBytes("UTF-8"));
        for (String drawable : drawables) {
            zip.putNextEntry(new ZipEntry("red/res/drawable/" + drawable + ".png"));
            zip.write(png(color));
        }
        zip.close();
    }

    /**
     * Chooses a theme in its picker while the home screen is in the background, then brings AHome
     * back and waits until it has applied the theme.
     */
    private void chooseTheme(Class<? extends Activity> pickerClass, int position) {
        // AHome is paused first, so its resume after the picker finishes is what applies the
        // chosen theme; sApplyingTheme being true right after the resume checks that.
        h.controller.pause();
        final ActivityController<? extends Activity> picker = Robolectric.buildActivity(pickerClass).setup();
        if (picker.get() instanceof SDCardThemePicker) {
            final SDCardThemePicker sd = (SDCardThemePicker) picker.get();
            final long end = System.currentTimeMillis() + 10000;
            // The SD card picker lists the zips in the background, so its adapter is polled for up
            // to 10 seconds until a group appears; the click then chooses child position of group
            // 0.
            while (sd.getExpandableListAdapter() == null || sd.getExpandableListAdapter().getGroupCount() == 0) {
                assertTrue("themes not listed", System.currentTimeMillis() < end);
                SystemClock.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            sd.onChildClick(sd.getExpandableListView(), null, 0, position, 0);
        } else {
            // The installed-theme picker is a plain list, and its row at position is clicked.
            shadowOf(((ThemePicker) picker.get()).getListView()).performItemClick(position);
        }
        // Choosing a theme finishes the picker; its controller is then taken through pause, stop
        // and destroy before AHome resumes.
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();

        h.controller.resume();
        assertTrue(AHome.sApplyingTheme);
        final long end = System.currentTimeMillis() + 20000;
        // Waits until the flag clears and the icon loader thread is gone, then idles once more so
        // the views take the new icons.
        while (AHome.sApplyingTheme || AHome.mThemeIconLoaderThread != null) {
            assertTrue("theme not applied", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        HomeHarness.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void themeZipIconsReplaceTheDefaultOnes() throws Exception {
        // One drawable is named after the browser's package and activity, and app_drawer is the
        // icon the asserts read from AHome.sAppDrawerIcon.
        writeThemeZip("red.zip", Color.RED, "com_android_browser_com_android_browser_browseractivity", "app_drawer");
        h.start();
        final TextView browser = (TextView) h.find("Browser");
        // Before the theme neither icon is red, so red afterwards shows that the theme replaced
        // them.
        assertNotEquals(Color.RED, centre(browser.getCompoundDrawables()[1]));
        assertNotEquals(Color.RED, centre(AHome.sAppDrawerIcon));

        chooseTheme(SDCardThemePicker.class, 0);
        assertEquals(Color.RED, centre(browser.getCompoundDrawables()[1]));
        assertEquals(Color.RED, centre(AHome.sAppDrawerIcon));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThemesWallpaperBecomesTheWallpaperWhenTheThemeIsChosen() throws Exception {
        // An installed theme package whose resources hold a blue "wallpaper" drawable.
        final String pkg = "com.example.theme.sunset";
        ThemesTest.installThemePackage(pkg, "Sunset");
        final Resources own = HomeHarness.context().getResources();
        // The fake Resources give a nonzero id only for wallpaper in the theme package, and return
        // a blue PNG for any raw resource.
        ShadowPackageManager.resources.put(pkg, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String defPackage) {
                return "wallpaper".equals(name) && pkg.equals(defPackage) ? 0x7f990001 : 0;
            }

            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(png(Color.BLUE));
            }
        });
        // The zip theme carries a red wallpaper, so the installed and zip themes can be told apart
        // by colour.
        writeThemeZip("red.zip", Color.RED, "wallpaper");
        h.start();
        // No system wallpaper is set before a theme is chosen.
        assertNull(WallpaperService.getSystemWallpaper());

        // Position 1 of ThemePicker is the installed theme package, whose blue wallpaper becomes
        // both the system wallpaper and AHome's.
        chooseTheme(ThemePicker.class, 1);
        assertEquals(Color.BLUE, WallpaperService.getSystemWallpaper().getPixel(24, 24));
        assertEquals(Color.BLUE, AHome.sWallpaper.getPixel(24, 24));
        chooseTheme(SDCardThemePicker.class, 0);
        assertEquals(Color.RED, AHome.sWallpaper.getPixel(24, 24));
        // Another wallpaper chosen later stays when AHome starts again with the same theme.
        h.home.setWallpaper(new ByteArrayInputStream(png(Color.GREEN)));
        h.finish();
        // Restarting with the zip theme still chosen keeps the green wallpaper that was set by
        // hand.
        h.start();
        assertEquals(Color.GREEN, AHome.sWallpaper.getPixel(24, 24));
        // The default theme has no wallpaper: the green one stays.
        chooseTheme(ThemePicker.class, 0);
        assertEquals(Color.GREEN, WallpaperService.getSystemWallpaper().getPixel(24, 24));
        assertEquals(Color.GREEN, AHome.sWallpaper.getPixel(24, 24));
    }
}
