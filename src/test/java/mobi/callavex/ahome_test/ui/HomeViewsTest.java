package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.provider.LiveFolders;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import livefolders.NotesLiveFolderProvider;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.LiveFolderInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.ui.views.CellInfo;
import mobi.callavex.ahome_test.ui.views.Folder;
import mobi.callavex.ahome_test.ui.views.SlidingDrawer;
import mobi.callavex.ahome_test.utils.DBUtil;

/**
 * The drawer, the drawer grid and the folder views, used through a started AHome.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeViewsTest {
    private HomeHarness h;

    @Before
    public void setUp() {
        h = new HomeHarness();
        HomeHarness.installDefaultApps();
    }

    @After
    public void tearDown() {
        h.finish();
    }

    private void tap(View v) {
        final float[] c = h.centre(v);
        h.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        h.touch(MotionEvent.ACTION_UP, c[0], c[1]);
        HomeHarness.idle();
    }

    /** Centre of a cell of the current screen, in drag-layer coordinates. */
    private float[] cell(int x, int y) {
        final RectF r = new RectF();
        h.home.getWorkspace().cellToRect(x, y, 1, 1, r);
        return new float[] { r.centerX(), r.centerY() };
    }

    /** A touch down on the view in touch mode (drags start only in touch mode). */
    private void touchDown(View v) {
        v.getViewRootImpl().touchModeChanged(true);
        HomeHarness.idle();
        final float[] c = h.centre(v);
        h.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
    }

    private void longPress(View v) {
        touchDown(v);
        v.performLongClick();
        HomeHarness.idle();
    }

    /** Long-presses a row of a list the way AbsListView does after a touch down. */
    private void longPressItem(AbsListView list, int position) {
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        touchDown(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    private static int positionOf(AdapterView<?> list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((ItemInfo) list.getItemAtPosition(i)).title.toString())) {
                return i;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void closedDrawerPassesTouchesAndOpensAndCloses() {
        h.start();
        final SlidingDrawer drawer = h.home.getAppDrawer();
        assertTrue(drawer.isDrawerDown());
        assertEquals(View.GONE, drawer.getContent().getVisibility());

        // The drawer button lies under both closed drawers.
        tap(h.home.findViewById(R.id.btn_app_drawer));
        assertFalse(drawer.isDrawerDown());
        assertEquals(View.VISIBLE, drawer.getContent().getVisibility());
        assertFalse(h.home.isWorkspaceOnTop());

        tap(drawer.getHandle());
        assertTrue(drawer.isDrawerDown());
        assertEquals(View.GONE, drawer.getContent().getVisibility());
    }

    @Test
    public void dragFromDrawerAddsACopy() {
        h.start();
        final SlidingDrawer drawer = h.home.getAppDrawer();
        drawer.open();
        HomeHarness.idle();
        final AbsListView grid = (AbsListView) drawer.getContent();
        final int position = positionOf(grid, "Calendar");
        final ApplicationInfo drawerItem = (ApplicationInfo) grid.getItemAtPosition(position);

        longPressItem(grid, position);
        assertTrue(drawer.isDrawerDown());
        final CellInfo free = h.home.getWorkspace().findAllVacantCells(null);
        final float[] target = cell(free.cellX, free.cellY);
        h.dropAt(target[0], target[1]);

        final String at = free.cellX + "," + free.cellY;
        assertTrue(h.screen(0).contains(at + ":Calendar"));
        assertTrue(HomeHarness.rows("title=?", "Calendar").contains("-2/0/" + at + ":Calendar"));
        assertEquals(-1, drawerItem.container);
        assertEquals(-1, drawerItem.id);
    }

    @Test
    public void folderTakesDropsListsItemsAndLosesOneDraggedOut() {
        final Context ctx = HomeHarness.context();
        final UserFolderInfo folder = new UserFolderInfo();
        folder.title = "Tools";
        DBUtil.addItem(ctx, folder, -2, 0, 1, 1, false);
        DBUtil.addItem(ctx, app("com.android.settings", "com.android.settings.Settings", "Settings"), folder.id, 0, 0, 0, false);
        DBUtil.addItem(ctx, app("com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar"), -2, 0, 0, 0, false);
        DBUtil.addItem(ctx, app("com.android.dialer", "com.android.dialer.main.impl.MainActivity", "Phone"), -3, -1, 0, 0, false);
        h.start();

        // An app dropped on the folder icon goes into the folder.
        longPress(h.find("Calendar"));
        final float[] icon = h.centre(h.find("Tools"));
        h.dropAt(icon[0], icon[1]);
        assertEquals(Arrays.asList("1,1:Tools"), h.screen(0));
        assertTrue(HomeHarness.rows("title=?", "Calendar").contains(folder.id + "/0/0,0:Calendar"));

        // The open folder lists its apps and takes one dropped on it from the dock.
        tap(h.find("Tools"));
        final Folder panel = h.home.getWorkspace().getOpenFolder();
        final AbsListView content = (AbsListView) panel.findViewById(R.id.content);
        assertEquals(2, content.getChildCount());
        longPress(h.find("Phone"));
        h.dropAt(icon[0], icon[1]);
        assertEquals(3, content.getChildCount());
        assertTrue(h.dock().isEmpty());

        // One dragged out lands on the desktop and leaves the folder.
        longPressItem(content, positionOf(content, "Settings"));
        final float[] target = cell(2, 2);
        h.dropAt(target[0], target[1]);
        assertTrue(h.screen(0).contains("2,2:Settings"));
        assertTrue(HomeHarness.rows("title=?", "Settings").contains("-2/0/2,2:Settings"));
        final UserFolderInfo loaded = (UserFolderInfo) h.find("Tools").getTag();
        assertEquals(2, loaded.contents.size());
    }


    @Test
    public void liveFolderListsItsProviderRowsAndOpensOne() {
        Robolectric.setupContentProvider(NotesLiveFolderProvider.class, NotesLiveFolderProvider.AUTHORITY);
        final Context ctx = HomeHarness.context();
        for (String note : new String[] { "Groceries", "Books" }) {
            final ContentValues values = new ContentValues();
            values.put("title", note);
            values.put("url", "http://notes.example/" + note);
            ctx.getContentResolver().insert(NotesLiveFolderProvider.CONTENT_URI, values);
        }
        final LiveFolderInfo info = new LiveFolderInfo();
        info.title = "Notes";
        info.uri = NotesLiveFolderProvider.CONTENT_URI;
        info.displayMode = LiveFolders.DISPLAY_MODE_LIST;
        DBUtil.addItem(ctx, info, -2, 0, 2, 2, false);
        h.start();

        tap(h.find("Notes"));
        final AbsListView content = (AbsListView) h.home.getWorkspace().getOpenFolder().findViewById(R.id.content);
        assertTrue(content instanceof ListView);
        assertEquals(2, content.getChildCount());
        assertEquals("Books", ((TextView) content.getChildAt(1)).getText().toString());

        content.performItemClick(content.getChildAt(1), 1, content.getItemIdAtPosition(1));
        assertEquals("http://notes.example/Books", shadowOf(h.home).getNextStartedActivity().getDataString());
    }

    private static ApplicationInfo app(String pkg, String cls, String title) {
        final ApplicationInfo info = new ApplicationInfo();
        info.setActivity(new ComponentName(pkg, cls), Intent.FLAG_ACTIVITY_NEW_TASK);
        info.title = title;
        return info;
    }
}
