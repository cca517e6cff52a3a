/*
 * Runs the font and widget downloaders against StubServer, with external storage marked mounted so
 * downloaded files can be written. It reuses ThemesTest's helpers to pump the main looper, pick
 * context-menu items and read dialog messages. Listing and downloading finish asynchronously, so
 * every check after a build or a menu choice goes through waitFor rather than asserting at once.
 */
package mobi.callavex.ahome_test.ui;

import static mobi.callavex.ahome_test.ui.ThemesTest.chooseFromContextMenu;
import static mobi.callavex.ahome_test.ui.ThemesTest.shownMessage;
import static mobi.callavex.ahome_test.ui.ThemesTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import mobi.callavex.ahome_test.R;
import stubserver.StubServer;

/** Font and widget downloaders against the catalogue server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {

    @Before
    public void setUp() {
        // Runs before each test and before any activity is built, because the downloaders load
        // their lists as soon as they are set up.
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static String rowText(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading laid-out children, so any
        // position can be read whether or not it is on screen. It assumes each row view is a
        // TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void fontDownloaderListsFontsAndSavesOneUnderAHomeFont() throws Exception {
        final FontDownloader dl = Robolectric.buildActivity(FontDownloader.class).setup().get();
        final ListView list = dl.getListView();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // the catalogue always has the Robolectric runtime's clock font, first by name
        assertEquals("Android Clock", rowText(list, 0));

        // This row view is handed to the activity's context-menu callback as the long-pressed row.
        View row = list.getAdapter().getView(0, null, list);
        chooseFromContextMenu(dl, row, R.string.download_only);
        waitFor(() -> dl.getString(R.string.hint_font_downloaded).equals(shownMessage()));

        // Compares the saved file byte for byte with a fresh fetch of the same URL, which proves
        // the whole body was written under aHome/Font.
        File font = new File(Environment.getExternalStorageDirectory(), "aHome/Font/android_clock.ttf");
        try (InputStream in = new URL("http://downloads.example/ahome/fonts/android_clock.ttf").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(font.toPath()));
        }
    }

    @Test
    public void fontOverThreeMegabytesIsDownloadedOnlyAfterYes() throws Exception {
        ActivityController<FontDownloader> controller = Robolectric.buildActivity(FontDownloader.class).setup();
        FontDownloader dl = controller.get();
        final ListView list = dl.getListView();
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Finds the row by its label rather than a fixed position, so the test holds whatever
        // order the catalogue uses.
        int big = 0;
        while (!"Droid Sans Fallback".equals(rowText(list, big))) {
            big++;
        }
        final View row = list.getAdapter().getView(big, null, list);
        final File font = new File(Environment.getExternalStorageDirectory(), "aHome/Font/droid_sans_fallback.ttf");

        chooseFromContextMenu(dl, row, R.string.download_only);
        // A large font raises a confirmation dialog instead of downloading at once. The message
        // starts with the size in megabytes.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shownMessage().startsWith("This file is 3.8"));
        // Answering no must leave nothing on storage once the looper has settled.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(font.exists());

        chooseFromContextMenu(dl, row, R.string.download_only);
        // the device turns while the question is showing; Android builds it again in the new
        // activity (Robolectric restores no managed dialog, so the test shows it, id 12)
        final FontDownloader turned = controller.recreate().get();
        // Yes is pressed on the dialog of the recreated activity, so the download must run from
        // the state the new instance restored, not from the destroyed one.
        turned.showDialog(12);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> turned.getString(R.string.hint_font_downloaded).equals(shownMessage()));
        // Checking only the length is enough to show that the whole large file arrived.
        assertEquals(4033648, font.length());
    }

    @Test
    public void widgetDownloaderListsTheWidgets() {
        WidgetDownloader dl = Robolectric.buildActivity(WidgetDownloader.class).setup().get();
        final ListView list = dl.getListView();
        // Waits for exactly three rows. The asserts below expect them in alphabetical order.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Agenda", rowText(list, 0));
        assertEquals("Battery Meter", rowText(list, 1));
        assertEquals("Clock Plus", rowText(list, 2));
    }
}
