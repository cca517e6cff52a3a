/*
 * Drives the app drawer and folder panels on a started AHome with touches sent through
 * HomeHarness, so the drag layer's dispatch path is exercised. setUp only builds the harness and
 * installs apps. Each test first seeds any rows it needs through DBUtil and then calls start(),
 * because AHome reads its items from the database when it loads. The live-folder test also
 * registers a notes provider for the folder to query.
 */
package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.LiveFolders;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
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
import mobi.callavex.ahome_test.ui.models.LiveFolderInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.ui.views.Folder;
import mobi.callavex.ahome_test.ui.views.SlidingDrawer;
import mobi.callavex.ahome_test.utils.DBUtil;

/**
 * The drawer and the open folder panels, used through a started AHome.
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

    /**
     * A down and an up at the same point, 16 ms apart, with no move in between, so it reads as a
     * click rather than a drag. idle() then lets posted work and any drawer animation finish.
     */
    private void tap(View v) {
        final float[] c = h.centre(v);
        h.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        h.touch(MotionEvent.ACTION_UP, c[0], c[1]);
        HomeHarness.idle();
    }

    @Test
    public void closedDrawerPassesTouchesAndOpensAndCloses() {
        h.start();
        final SlidingDrawer drawer = h.home.getAppDrawer();
        // While the drawer is down its content is GONE; opening it makes the content VISIBLE.
        assertTrue(drawer.isDrawerDown());
        assertEquals(View.GONE, drawer.getContent().getVisibility());

        // The drawer button lies under both closed drawers.
        tap(h.home.findViewById(R.id.btn_app_drawer));
        assertFalse(drawer.isDrawerDown());
        assertEquals(View.VISIBLE, drawer.getContent().getVisibility());
        // With the drawer open, the workspace is no longer on top.
        assertFalse(h.home.isWorkspaceOnTop());

        // Tapping the handle of the open drawer closes it again.
        tap(drawer.getHandle());
        assertTrue(drawer.isDrawerDown());
        assertEquals(View.GONE, drawer.getContent().getVisibility());
    }

    @Test
    public void openFolderListsItsAppsAndTakesOneDroppedOnIt() {
        final Context ctx = HomeHarness.context();
        final UserFolderInfo folder = new UserFolderInfo();
        folder.title = "Tools";
        // The folder goes on desktop screen 0 at cell 1,1. Settings goes inside it by using
        // folder.id as its container, and Phone goes to the dock, container -3.
        DBUtil.addItem(ctx, folder, -2, 0, 1, 1, false);
        DBUtil.addItem(ctx, app("com.android.settings", "com.android.settings.Settings", "Settings"), folder.id, 0, 0, 0, false);
        DBUtil.addItem(ctx, app("com.android.dialer", "com.android.dialer.main.impl.MainActivity", "Phone"), -3, -1, 0, 0, false);
        h.start();

        tap(h.find("Tools"));
        final Folder panel = h.home.getWorkspace().getOpenFolder();
        final AbsListView content = (AbsListView) panel.findViewById(R.id.content);
        // The panel starts with one row, Settings.
        assertEquals(1, content.getChildCount());

        // Picks Phone up from the dock and drops it on the centre of the panel's list.
        h.longPress(h.find("Phone"));
        final float[] c = h.centre(content);
        h.dropAt(c[0], c[1]);
        assertEquals(2, content.getChildCount());
        assertEquals("Phone", ((TextView) content.getChildAt(1)).getText().toString());
        // The drop moves Phone rather than copying it: the dock is now empty, and Phone's only row
        // has the folder as its container at screen 0, cell 0,0.
        assertTrue(h.dock().isEmpty());
        assertEquals(Arrays.asList(folder.id + "/0/0,0:Phone"), HomeHarness.rows("title=?", "Phone"));
    }

    @Test
    public void liveFolderRowOpensItsIntent() {
        // The provider is registered under its authority, and two notes are inserted before AHome
        // starts. Each note's url column is what clicking its row must open.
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
        // List display mode, which is why the panel's content must be a ListView.
        info.displayMode = LiveFolders.DISPLAY_MODE_LIST;
        DBUtil.addItem(ctx, info, -2, 0, 2, 2, false);
        h.start();

        tap(h.find("Notes"));
        final AbsListView content = (AbsListView) h.home.getWorkspace().getOpenFolder().findViewById(R.id.content);
        assertTrue(content instanceof ListView);
        // Rows follow the order the provider returns, which puts Books at child 1.
        assertEquals("Books", ((TextView) content.getChildAt(1)).getText().toString());

        // The click must start an activity whose data is that note's url.
        content.performItemClick(content.getChildAt(1), 1, content.getItemIdAtPosition(1));
        assertEquals("http://notes.example/Books", shadowOf(h.home).getNextStartedActivity().getDataString());
    }

    private static ApplicationInfo app(String pkg, String cls, String title) {
        final ApplicationInfo info = new ApplicationInfo();
        // The item points at the given component and carries FLAG_ACTIVITY_NEW_TASK.
        info.setActivity(new ComponentName(pkg, cls), Intent.FLAG_ACTIVITY_NEW_TASK);
        info.title = title;
        return info;
    }
}
