/*
 * Checks that the desktop stored in ahome.db outlives a restart. setUp installs the default apps
 * and starts AHome; each test changes rows through DBUtil or replaces the database file. restart()
 * then finishes that activity and starts a fresh one with a wiped model and preferences, so
 * whatever the new one shows was read back from the database. Results are compared as sorted
 * "x,y:label" lists, dock labels, or HomeHarness.rows strings.
 */
package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.callavex.ahome_test.provider.AHomeProvider;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.utils.DBUtil;
import mobi.callavex.ahome_test.utils.Utilities;

/**
 * The desktop kept in ahome.db (issue 3): seeded once, changed through DBUtil, restored by import,
 * each time seen on a restarted AHome.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePersistenceTest {
    private HomeHarness h;
    /**
     * Application context, shared by the first harness and every restarted one.
     */
    private final Context mCtx = HomeHarness.context();

    @Before
    public void setUp() {
        HomeHarness.installDefaultApps();
        h = new HomeHarness();
        h.start();
    }

    @After
    public void tearDown() {
        h.finish();
    }

    private void restart() {
        // Finishes before building the new harness, whose constructor clears the model, so the
        // next start reads only the database.
        h.finish();
        h = new HomeHarness();
        h.start();
    }

    /** What a screen shows, in cell order. */
    private List<String> screen(int index) {
        final List<String> cells = h.screen(index);
        // Sorting the strings puts them in cell order while coordinates are single digits: "0,1" <
        // "1,2" < "3,3".
        Collections.sort(cells);
        return cells;
    }

    private ItemInfo item(String label) {
        // The view's tag is the model object DBUtil changes. h.find throws an AssertionError when
        // no view has the label.
        return (ItemInfo) h.find(label).getTag();
    }

    @Test
    public void laterStartLoadsTheStoredDesktopWithoutSeedingAgain() {
        final List<String> seeded = HomeHarness.rows(null);
        // Container -2 is the desktop, the same value the folder is added under below; this moves
        // Browser to screen 0, cell 1,2.
        DBUtil.moveItem(mCtx, item("Browser"), -2, 0, 1, 2);
        restart();
        // An unchanged row count shows the second start did not seed the defaults again on top of
        // the stored rows.
        assertEquals(seeded.size(), HomeHarness.rows(null).size());
        assertEquals(Arrays.asList("0,0:Search", "0,1:DigitalClockView", "1,2:Browser", "3,3:Settings"), screen(0));
        assertEquals(Arrays.asList("Phone", "Contacts"), h.dock());
    }

    @Test
    public void addedMovedRenamedAndDeletedItemsStayAfterRestart() {
        final ItemInfo settings = item("Settings");
        settings.title = "Preferences";
        DBUtil.updateItem(mCtx, settings);
        DBUtil.moveItem(mCtx, item("Browser"), -2, 2, 0, 0);
        DBUtil.moveItem(mCtx, item("Contacts"), -3, -1, 0, 0);
        assertTrue(DBUtil.deleteItem(mCtx, item("Phone")));
        assertTrue(DBUtil.deleteItem(mCtx, item("Calendar")));

        final UserFolderInfo folder = new UserFolderInfo();
        folder.title = "Tools";
        assertTrue(DBUtil.addItem(mCtx, folder, -2, 0, 1, 2, false));
        final ApplicationInfo inFolder = new ApplicationInfo();
        inFolder.title = "Calendar";
        // Borrows the intent of the first loaded application; only the title is checked after the
        // restart.
        inFolder.intent = ((ApplicationInfo) AHome.getModel().getApplications().get(0)).intent;
        // folder.id was filled in by the addItem above, so this row's container is the folder.
        assertTrue(DBUtil.addItem(mCtx, inFolder, folder.id, -1, 0, 0, false));
        final Widget clock = Widget.makeDigitalClock();
        // A digital clock widget on desktop screen 2 at cell 0,1; rows() later reports it as type3
        // with span 4x1.
        assertTrue(DBUtil.addItem(mCtx, clock, -2, 2, 0, 1, false));

        restart();
        assertEquals(Arrays.asList("0,0:Search", "0,1:DigitalClockView", "1,2:Tools", "3,3:Preferences"), screen(0));
        // Screen 1 was not touched by this test, so it still shows what was seeded.
        assertEquals(Arrays.asList("0,0:AnalogClockView", "0,2:WeatherView"), screen(1));
        assertEquals(Arrays.asList("0,0:Browser", "0,1:DigitalClockView"), screen(2));
        assertEquals(Arrays.asList("Contacts"), h.dock());
        final UserFolderInfo loaded = (UserFolderInfo) item("Tools");
        assertEquals(1, loaded.contents.size());
        assertEquals("Calendar", loaded.contents.get(0).title);
        // The widget's row keeps its 4x1 span through the restart.
        assertTrue(HomeHarness.rows(null).contains("-2/2/0,1:type3 4x1"));
    }

    @Test
    public void importingSavedDatabaseRestoresTheDesktop() throws Exception {
        final List<String> saved = HomeHarness.rows(null);
        final File backup = new File(mCtx.getCacheDir(), "ahome-backup.db");
        // A raw copy of the database file, taken before any change and later passed to
        // importAHomeDatabase.
        Files.copy(mCtx.getDatabasePath(AHomeProvider.DATABASE_NAME).toPath(), backup.toPath());
        final int browserId = item("Browser").id;

        DBUtil.deleteItem(mCtx, item("Browser"));
        DBUtil.moveItem(mCtx, item("Settings"), -2, 2, 0, 0);
        restart();
        // Checks that the deletion really took effect before the import is tried.
        assertFalse(screen(0).contains("0,3:Browser"));

        assertTrue(Utilities.importAHomeDatabase(mCtx, backup));
        restart();
        assertEquals(saved, HomeHarness.rows(null));
        assertEquals(Arrays.asList("0,0:Search", "0,1:DigitalClockView", "0,3:Browser", "3,3:Settings"), screen(0));
        // The same _id after the import shows the rows came back as stored rather than being added
        // again.
        assertEquals(browserId, item("Browser").id);
    }
}
