/*
 * Drives a started AHome activity under Robolectric and checks what a user sees: the seeded
 * default layout, the wallpaper, swiping, D-pad focus, launching apps, both drawers, folders, the
 * back and home keys, and the removal of uninstalled apps. Each test gets a fresh HomeHarness with
 * the default apps installed. It may write preferences or provider rows, then calls h.start(),
 * acts on h.home and asserts on views, started intents, toasts or provider rows. Preferences and
 * rows are always written before start(), because the activity reads them when it starts.
 * HomeHarness.idle() or waitFor() follows each action so queued work settles before the asserts.
 */
package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.provider.AHomeProvider;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.WidgetsAdapter;
import mobi.callavex.ahome_test.ui.views.Folder;

/**
 * Jobs of the home screen (issue 6), each through a started AHome.
 */
@RunWith(RobolectricTestRunner.class)
public class AHomeTest {
    /**
     * A new harness is made for every test and finished in tearDown; a test that restarts the home
     * finishes it itself before its second start().
     */
    private HomeHarness h;

    @Before
    public void setUp() throws Exception {
        h = new HomeHarness();
        HomeHarness.installDefaultApps();
    }

    @After
    public void tearDown() throws Exception {
        h.finish();
    }

    /**
     * Commits synchronously, so the value is already stored when h.start() runs next. Any value
     * that is not a Boolean is cast to String, so list preferences are passed as strings such as
     * "1", and an Integer would throw ClassCastException.
     */
    private static void setPref(String key, Object value) {
        final android.content.SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(HomeHarness.context()).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        e.commit();
    }

    /**
     * Collects titles in adapter order, so an assertion checks both which items are shown and how
     * they are sorted; an adapter holding anything but ItemInfo fails with ClassCastException.
     */
    private static List<String> labels(ListAdapter adapter) {
        final List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((ItemInfo) adapter.getItem(i)).title.toString());
        }
        return out;
    }

    /**
     * Takes the next intent recorded by the activity's shadow and consumes it, so successive calls
     * see successive launches; returns null when nothing was started.
     */
    private ComponentName nextStarted() {
        final Intent intent = shadowOf(h.home).getNextStartedActivity();
        return intent == null ? null : intent.getComponent();
    }

    @Test
    public void firstStartSeedsAndShowsDefaultLayout() throws Exception {
        h.start();
        // With no rows seeded, start() must fill the provider. The row strings read
        // container/screen/cellX,cellY:title, so the -2 rows sit on workspace screens 0 and 1 and
        // the -3 rows are the dock pair Phone and Contacts.
        assertTrue(h.screen(0).containsAll(Arrays.asList("0,3:Browser", "3,3:Settings")));
        assertTrue(h.screen(1).contains("2,0:Calendar"));
        assertEquals(Arrays.asList("Phone", "Contacts"), h.dock());
        assertEquals(Arrays.asList("-2/0/0,3:Browser", "-2/0/3,3:Settings", "-2/1/2,0:Calendar", "-3/-1/0,0:Phone",
                "-3/-1/1,1:Contacts"), HomeHarness.rows("itemType=?", "0"));
    }

    @Test
    public void systemWallpaperIsDrawnAndFollowsAChange() throws Exception {
        h.start();
        // The static wallpaper field starts as null; after an 8x8 opaque green PNG is set and the
        // looper idles, its centre pixel must be 0xFF00FF00.
        assertNull(AHome.sWallpaper);
        final Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00FF00);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        h.home.setWallpaper(new ByteArrayInputStream(png.toByteArray()));
        HomeHarness.idle();
        assertEquals(0xFF00FF00, AHome.sWallpaper.getPixel(4, 4));
    }

    @Test
    public void swipingMovesBetweenScreens() throws Exception {
        h.start();
        assertEquals(0, h.home.getWorkspace().getCurrentScreenIndex());
        h.touch(MotionEvent.ACTION_DOWN, 300, 100);
        // The moves step x from 280 down by 65 (280, 215, 150, 85, 20), a leftward drag of 280
        // pixels from the down point at 300; on release this must snap the workspace to screen 1.
        for (int x = 280; x >= 20; x -= 65) {
            h.touch(MotionEvent.ACTION_MOVE, x, 100);
        }
        h.touch(MotionEvent.ACTION_UP, 20, 100);
        HomeHarness.idle();
        assertEquals(1, h.home.getWorkspace().getCurrentScreenIndex());
    }

    /** A D-pad key, down and up, through the window as the device delivers it. */
    private View key(int keyCode) {
        // Both events go through ViewRootImpl, so the framework's focus search runs instead of a
        // call on one view; the view focused after idling is returned for comparison.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            h.home.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, keyCode));
        }
        HomeHarness.idle();
        return h.home.getWindow().getDecorView().findFocus();
    }

    private static void addApp(String title, String pkg, String cls, int screen, int x, int y) {
        // Builds an application row (itemType 0) in the workspace container -2 at the given screen
        // and cell; the launch intent is stored as its toUri(0) string.
        final ContentValues app = new ContentValues();
        app.put("itemType", 0);
        app.put("title", title);
        app.put("container_id", -2);
        app.put("screen", screen);
        app.put("cellX", x);
        app.put("cellY", y);
        app.put("intent", new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, cls)).toUri(0));
        HomeHarness.context().getContentResolver().insert(AHomeProvider.CONTENT_URI, app);
    }

    @Test
    public void dpadFocusOnTheNextScreenBringsThatScreenIntoView() throws Exception {
        // Browser is at column 3 of screen 0 and Calendar at column 0 of screen 1, both on row 0,
        // so DPAD_RIGHT from Browser must move focus onto the next screen and scroll the workspace
        // with it.
        addApp("Browser", "com.android.browser", "com.android.browser.BrowserActivity", 0, 3, 0);
        addApp("Calendar", "com.android.calendar", "com.android.calendar.AllInOneActivity", 1, 0, 0);
        h.start();
        // The home window has the input focus, as on the device.
        h.home.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        // requestFocus returns true only for a focusable view, so this also checks that icons take
        // focus.
        assertTrue(h.find("Browser").requestFocus());
        assertEquals(h.find("Calendar"), key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, h.home.getWorkspace().getCurrentScreenIndex());
        assertEquals(h.find("Browser"), key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, h.home.getWorkspace().getCurrentScreenIndex());
    }

    @Test
    public void tappingAnIconLaunchesItsApp() throws Exception {
        h.start();
        h.find("Browser").performClick();
        assertEquals(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), nextStarted());
        h.find("Phone").performClick();
        assertEquals("com.android.dialer", nextStarted().getPackageName());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no installed activity resolves. After Settings is uninstalled, the tap must end in
        // the activity_not_found toast rather than a crash.
        shadowOf(h.home.getApplication()).checkActivities(true);
        HomeHarness.uninstallApp("com.android.settings", "com.android.settings.Settings");
        h.find("Settings").performClick();
        assertEquals(h.home.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appDrawerListsInstalledAppsSortedAndLaunchesOne() throws Exception {
        h.start();
        h.home.findViewById(R.id.btn_app_drawer).performClick();
        HomeHarness.idle();
        assertTrue(h.home.getAppDrawer().isOpened());
        final GridView grid = (GridView) h.home.findViewById(R.id.aag_apps_content);
        // The expected order puts "aHome console" first, which is case-insensitive order; a plain
        // code-point compare would put lower-case 'a' after every capital.
        assertEquals(Arrays.asList("aHome console", "Browser", "Calendar", "Contacts", "Phone", "Settings"),
                labels(grid.getAdapter()));
        // Position 2 in the sorted list is Calendar, hence the expected calendar package.
        grid.performItemClick(null, 2, 2);
        assertEquals("com.android.calendar", nextStarted().getPackageName());
    }

    @Test
    public void twoPackageChangesInARowListEachAppAndWidgetOnce() throws Exception {
        h.start();
        final GridView apps = (GridView) h.home.findViewById(R.id.aag_apps_content);
        HomeHarness.installApp("com.example.notes", "com.example.notes.Main", "Notes");
        // An ADDED broadcast for Notes and a CHANGED broadcast for Browser are sent back to back.
        // Once Notes appears, the list must still hold each app once and the widget grid must
        // still count 7, so neither reload may duplicate entries.
        HomeHarness.context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        HomeHarness.context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.android.browser")));
        HomeHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return labels(apps.getAdapter()).contains("Notes");
            }
        });
        assertEquals(Arrays.asList("aHome console", "Browser", "Calendar", "Contacts", "Notes", "Phone", "Settings"),
                labels(apps.getAdapter()));
        assertEquals(7, ((GridView) h.home.findViewById(R.id.aag_widgets_content)).getAdapter().getCount());
    }

    @Test
    public void secondDrawerShowsWidgetsOrRecentApps() throws Exception {
        h.start();
        h.home.findViewById(R.id.btn_second_drawer).performClick();
        HomeHarness.idle();
        final GridView grid = (GridView) h.home.findViewById(R.id.aag_widgets_content);
        assertTrue(grid.getAdapter() instanceof WidgetsAdapter);
        // The default second drawer uses a WidgetsAdapter with 7 entries. The activity is then
        // finished, so the preference and the faked recent tasks take effect on a new start.
        assertEquals(7, grid.getAdapter().getCount());
        h.finish();

        final ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent().setComponent(new ComponentName("com.android.contacts",
                "com.android.contacts.activities.PeopleActivity"));
        final ActivityManager am = (ActivityManager) HomeHarness.context().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setRecentTasks(Arrays.asList(task));
        // With the value "1" the second drawer lists recent tasks; the single task for the
        // contacts component must appear under its label Contacts.
        setPref("pref.second.drawer.content", "1");
        h.start();
        h.home.openSecondDrawer();
        HomeHarness.idle();
        final GridView recent = (GridView) h.home.findViewById(R.id.aag_widgets_content);
        assertEquals(Arrays.asList("Contacts"), labels(recent.getAdapter()));
    }

    @Test
    public void tappingAFolderOpensItAndCloseClosesIt() throws Exception {
        final ContentValues folder = new ContentValues();
        // The folder row has itemType 2 at cell 1,1 on screen 0 of the workspace.
        folder.put("itemType", 2);
        folder.put("title", "Games");
        folder.put("container_id", -2);
        folder.put("screen", 0);
        folder.put("cellX", 1);
        folder.put("cellY", 1);
        final Uri uri = HomeHarness.context().getContentResolver().insert(AHomeProvider.CONTENT_URI, folder);
        final ContentValues app = new ContentValues();
        app.put("itemType", 0);
        app.put("title", "Browser");
        // The app row's container_id is the folder's new row id, the last path segment of the
        // returned URI; that places the app inside the folder, so it has no screen or cell.
        app.put("container_id", Integer.parseInt(uri.getLastPathSegment()));
        app.put("intent", new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName("com.android.browser", "com.android.browser.BrowserActivity")).toUri(0));
        HomeHarness.context().getContentResolver().insert(AHomeProvider.CONTENT_URI, app);
        h.start();

        h.find("Games").performClick();
        HomeHarness.idle();
        final Folder open = h.home.getWorkspace().getOpenFolder();
        assertNotNull(open);
        final GridView content = (GridView) open.findViewById(R.id.content);
        assertEquals(Arrays.asList("Browser"), labels(content.getAdapter()));
        // No idle() runs before the check, so the close button must close the folder
        // synchronously.
        open.findViewById(R.id.close).performClick();
        assertNull(h.home.getWorkspace().getOpenFolder());
    }

    @Test
    public void backClosesTheDrawerAndHomeGoesToTheMainScreen() throws Exception {
        // With the main screen preference set to "last", the workspace starts on screen 1, the
        // last of the two default screens.
        setPref("pref.main.screen", "last");
        h.start();
        assertEquals(1, h.home.getWorkspace().getCurrentScreenIndex());
        h.home.getAppDrawer().animateOpen();
        HomeHarness.idle();
        // Back while the drawer is open must close the drawer and keep the activity running rather
        // than finishing it.
        h.home.onBackPressed();
        HomeHarness.idle();
        assertFalse(h.home.getAppDrawer().isOpened());
        assertFalse(h.home.isFinishing());

        h.home.getWorkspace().snapToScreen(0);
        HomeHarness.idle();
        h.home.findViewById(R.id.btn_app_drawer).performClick();
        HomeHarness.idle();
        // After the view moves to screen 0 and the drawer opens, a new HOME intent must close the
        // drawer and return to the main screen, which is 1 here.
        h.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        HomeHarness.idle();
        assertFalse(h.home.getAppDrawer().isOpened());
        assertEquals(1, h.home.getWorkspace().getCurrentScreenIndex());
    }

    @Test
    public void uninstalledAppsIconGoesAwayWithAutoClear() throws Exception {
        // With auto clear on, removing the Browser package must drop its workspace icon and its
        // provider row while the other items keep their cells.
        setPref("pref.auto.clear.icon", true);
        h.start();
        final GridView apps = (GridView) h.home.findViewById(R.id.aag_apps_content);
        final ListAdapter before = apps.getAdapter();
        HomeHarness.uninstallApp("com.android.browser", "com.android.browser.BrowserActivity");
        HomeHarness.context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.android.browser")));
        HomeHarness.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // The wait needs a new adapter instance, not only a new count; 5 is the six
                // default drawer entries minus Browser.
                return apps.getAdapter() != before && apps.getAdapter().getCount() == 5;
            }
        });
        assertFalse(h.screen(0).contains("0,3:Browser"));
        assertTrue(h.screen(0).contains("3,3:Settings"));
        assertEquals(Arrays.asList("-2/0/3,3:Settings", "-2/1/2,0:Calendar", "-3/-1/0,0:Phone", "-3/-1/1,1:Contacts"),
                HomeHarness.rows("itemType=?", "0"));
        assertFalse(labels(apps.getAdapter()).contains("Browser"));
    }
}
