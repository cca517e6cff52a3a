/*
 * Adds an RSS reader widget to the first screen through the Add dialog, then drives it the way a
 * user would. The test taps its title and rows to open the operation lists, edits feeds in
 * AddRemoveFeed and changes options in RSSReaderSettings. After each step that starts a fetch,
 * waitForLoad idles the main looper and polls until the progress bar is hidden. Only then are the
 * title, unread count, rows or stored Config checked. Closing AddRemoveFeed or RSSReaderSettings
 * through destroy is the step the tests treat as triggering the widget's reload.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.ui.views.CellLayout;
import mobi.callavex.ahome_test.ui.widgets.ServerWidgets;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * The RSS reader widget on the desktop of AHome, reading the feeds that the stub server serves
 * for feeds.example (stubs/data/feeds).
 */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderWidgetTest {
    private static final String NEWS = "http://feeds.example/news.xml"; // RSS 2.0, 3 items
    private static final String TECH = "http://feeds.example/tech.rdf"; // RSS 1.0, 2 items

    // Operation lists of the widget: tap on the title, and tap on an item.
    private static final int EMPTY_RELOAD = 0, EMPTY_DELETE_ALL = 1, EMPTY_FEEDS = 2, EMPTY_SETTINGS = 3;
    /**
     * Indices in the operation list shown after tapping an item row.
     */
    private static final int ITEM_OPEN = 0, ITEM_DELETE = 1;

    private ServerWidgets mWidgets;
    private AHome mHome;
    private RSSReaderView mView;

    @Before
    public void setUp() {
        mWidgets = new ServerWidgets();
        mHome = mWidgets.harness.home;
        // Two rows are free on the first screen: Add > Widget there, with the widget height at 2.
        PrefUtil.setDefaultRSSReaderWidgetHeight(2);
        // Passes every vacant cell of screen 0 to the Add dialog, so the widget is placed in the
        // free rows.
        mHome.showAddDialog(mHome.getWorkspace().getScreenAt(0).findAllVacantCells(null));
        HomeHarness.idle();
        ServerWidgets.clickItem(1);
        // Finds the widget entry by its subType rather than its position, so the order of the
        // widget list does not matter.
        ListAdapter widgets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < widgets.getCount(); i++) {
            if (((Widget) widgets.getItem(i)).subType == 10)
                ServerWidgets.clickItem(i);
        }
        HomeHarness.idle();
        // Takes the single RSSReaderView now on the desktop.
        mView = mWidgets.one(RSSReaderView.class);
        // A new widget has never loaded, so it loads at once (no feeds yet).
        waitForLoad();
    }

    @After
    public void tearDown() {
        mWidgets.finish();
    }

    @Test
    public void addingFeedListsItsItemsWithUnreadCount() {
        addFeed(NEWS, "Town");

        assertEquals(ServerWidgets.string(R.string.title_rss_reader_loaded), title());
        assertEquals("3", unreadCount());
        // Rows follow the feed's item order, and the item title's angle brackets are shown as
        // literal text.
        assertEquals("Library opens on Sundays", row(0).getText().toString());
        assertEquals("Bridge repairs <finished>", row(1).getText().toString());

        // The feed's pubDate has not changed, so reloading adds no duplicates.
        chooseFromMenu(mView.findViewById(R.id.tv_title), EMPTY_RELOAD);
        waitForLoad();
        assertEquals("3", unreadCount());
    }

    @Test
    public void openingItemOpensLinkAndMarksItRead() {
        addFeed(NEWS, "Town");

        // Opening an item starts a view intent for its link and removes it from the unread list,
        // so the next item moves up to row 0.
        chooseFromMenu(row(0), ITEM_OPEN);

        Intent browse = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://feeds.example/news/library.html", browse.getDataString());
        assertEquals("2", unreadCount());
        assertEquals("Bridge repairs <finished>", row(0).getText().toString());
    }

    @Test
    public void deletingOneItemThenAllItems() {
        addFeed(NEWS, "Town");

        // Deleting the second of three items leaves two, and the third item, "Snow expected
        // tonight", moves up into row 1.
        chooseFromMenu(row(1), ITEM_DELETE);
        assertEquals("2", unreadCount());
        assertEquals("Snow expected tonight", row(1).getText().toString());

        chooseFromMenu(mView.findViewById(R.id.tv_title), EMPTY_DELETE_ALL);
        assertEquals("0", unreadCount());
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void editingFeedLinkReadsNewFeedAndRemovingFeedDropsIt() {
        addFeed(NEWS, "Town");
        // Clears the News items first, so the count of 2 after the link edit can only come from
        // the Tech feed.
        chooseFromMenu(mView.findViewById(R.id.tv_title), EMPTY_DELETE_ALL);

        ActivityController<AddRemoveFeed> feeds = openFeeds();
        longPressFeedAndChoose(feeds.get(), 0, R.string.edit_link);
        EditText input = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input);
        // The edit-link dialog opens filled with the feed's current link.
        assertEquals(NEWS, input.getText().toString());
        ServerWidgets.input(TECH);
        closeAndWaitForLoad(feeds);

        assertEquals("2", unreadCount());
        assertEquals("New kernel released", row(0).getText().toString());

        feeds = openFeeds();
        longPressFeedAndChoose(feeds.get(), 0, R.string.delete);
        // Deleting the only feed empties AddRemoveFeed's list before the activity is closed.
        assertEquals(0, feeds.get().getListView().getAdapter().getCount());
        closeAndWaitForLoad(feeds);

        Config config = RSSReaderDBUtil.getConfig(mHome, mId());
        assertFalse(config.hasFeed());
        assertTrue(RSSReaderDBUtil.getFeedList(mHome, config).isEmpty());
    }

    @Test
    public void eachFeedsEditDialogsShowThatFeedsLinkAndName() {
        ActivityController<AddRemoveFeed> feeds = openFeeds();
        // Each feed takes two dialogs in turn, link first and then name.
        for (String[] feed : new String[][] { { NEWS, "Town" }, { TECH, "Tech" } }) {
            feeds.get().findViewById(R.id.btn_add_feed).performClick();
            ServerWidgets.input(feed[0]);
            ServerWidgets.input(feed[1]);
        }
        List<String> shown = new ArrayList<String>();
        // For each of the two rows, opens both edit dialogs, records the text each starts with and
        // cancels; the expected order shows each row's dialogs hold that row's own link and name.
        for (int row = 0; row < 2; row++) {
            for (int label : new int[] { R.string.edit_link, R.string.edit_name }) {
                longPressFeedAndChoose(feeds.get(), row, label);
                shown.add(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).getText().toString());
                ServerWidgets.cancel();
            }
        }
        assertEquals(Arrays.asList(NEWS, "Town", TECH, "Tech"), shown);
        closeAndWaitForLoad(feeds);
    }

    @Test
    public void settingsChangeColoursHeightAndReloadInterval() {
        chooseFromMenu(mView.findViewById(R.id.tv_title), EMPTY_SETTINGS);
        ActivityController<RSSReaderSettings> controller = ServerWidgets.started(mHome, RSSReaderSettings.class);
        RSSReaderSettings settings = controller.get();

        // Each colour preference opens the colour picker, which reports the picked colour.
        click(settings.findPreference("pref.background.color"));
        // The picker reports a colour by calling colorChanged on the settings, so the test calls
        // it directly after the preference click.
        settings.colorChanged(0xff336699);
        click(settings.findPreference("pref.text.color"));
        settings.colorChanged(0xffffcc00);
        // Height "1" shrinks the widget from the 2 rows set in setUp, checked below through
        // cellVSpan.
        change(settings.findPreference("pref.stock.widget.height"), "1");
        change(settings.findPreference("pref.auto.reload"), Boolean.TRUE);
        // The first interval input, "1", is accepted; the second is a separate dialog opened from
        // the same preference.
        click(settings.findPreference("pref.auto.reload.interval"));
        ServerWidgets.input("1");
        click(settings.findPreference("pref.auto.reload.interval"));
        ServerWidgets.input("0"); // refused with a warning; 1 stays
        // Destroying the settings activity is what makes the widget apply the new options and
        // reload.
        controller.pause().stop().destroy();
        waitForLoad();

        assertEquals(0xff336699, mView.getBgColor());
        assertEquals(0xffffcc00, ((TextView) mView.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(1, ((CellLayout.LayoutParams) mView.getLayoutParams()).cellVSpan);

        // Auto reload every hour: a tick within the hour does nothing, a tick after it reloads.
        Config config = RSSReaderDBUtil.getConfig(mHome, mId());
        assertTrue(config.autoReload);
        assertEquals(1, config.autoReloadInterval);
        // The time of the load just awaited; a tick inside the one-hour interval must leave it
        // unchanged.
        long loaded = config.lastUpdateTime;
        tick();
        assertEquals(loaded, RSSReaderDBUtil.getConfig(mHome, mId()).lastUpdateTime);

        // Backdates the last update by 2 × 3600 × 1000 = 7,200,000 ms, two hours, which is past
        // the one-hour interval.
        config.lastUpdateTime = System.currentTimeMillis() - 2 * 3600 * 1000L;
        RSSReaderDBUtil.saveConfig(mHome, config);
        // Sends the reload action addressed to this instance's id, so the view acts on the config
        // saved above before the tick arrives.
        Intent reread = new Intent(RSSReaderView.BROADCAST_RELOAD_RSS_READER);
        reread.putExtra(RSSReaderView.KEY_INSTANCE_ID, mId());
        mHome.sendBroadcast(reread);
        tick();
        waitForLoad();
        assertTrue(RSSReaderDBUtil.getConfig(mHome, mId()).lastUpdateTime >= loaded);
    }

    @Test
    public void feedsAnsweringAnErrorAreSkippedAndTheOthersLoad() {
        // Three feeds that answer with an error come before the working one; the widget still
        // reports itself loaded and counts only the three News items.
        addFeed("http://feeds.example/gone1", "Gone 1");
        addFeed("http://feeds.example/gone2", "Gone 2");
        addFeed("http://feeds.example/gone3", "Gone 3");
        addFeed(NEWS, "Town");

        assertEquals(ServerWidgets.string(R.string.title_rss_reader_loaded), title());
        assertEquals("3", unreadCount());
    }

    @Test
    public void urlWithoutFeedShowsLoadFailed() {
        // The site's front page is HTML, not a feed.
        addFeed("http://feeds.example/", "Front page");

        // A URL that serves no feed leaves the title at the load-failed text and no unread items.
        assertEquals(ServerWidgets.string(R.string.title_rss_reader_load_failed), title());
        assertEquals("0", unreadCount());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private int mId() {
        return ServerWidgets.instanceId(mView);
    }

    /** Adds a feed in AddRemoveFeed, opened from the widget's menu, and waits for the reload. */
    private void addFeed(String url, String name) {
        ActivityController<AddRemoveFeed> feeds = openFeeds();
        feeds.get().findViewById(R.id.btn_add_feed).performClick();
        ServerWidgets.input(url);
        ServerWidgets.input(name);
        closeAndWaitForLoad(feeds);
    }

    /**
     * Opens the feed list from the title's operation list and returns the AddRemoveFeed activity
     * that this started.
     */
    private ActivityController<AddRemoveFeed> openFeeds() {
        chooseFromMenu(mView.findViewById(R.id.tv_title), EMPTY_FEEDS);
        return ServerWidgets.started(mHome, AddRemoveFeed.class);
    }

    private void closeAndWaitForLoad(ActivityController<AddRemoveFeed> feeds) {
        // Closes the activity through its full lifecycle; the widget's fetch that follows is
        // awaited before returning.
        feeds.pause().stop().destroy();
        waitForLoad();
    }

    /** Long-presses a feed row, as a finger does, and picks from its context menu. */
    private void longPressFeedAndChoose(AddRemoveFeed activity, int row, int label) {
        ListView list = activity.getListView();
        // Idles so the list lays out its child rows before getChildAt reads them, and again so the
        // context menu dialog is showing.
        HomeHarness.idle();
        assertTrue(list.getChildAt(row).performLongClick());
        HomeHarness.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's items come back joined by "|"; the label's position among them is the index
        // to click.
        String[] items = ServerWidgets.items(menu).split("\\|");
        ServerWidgets.clickItem(java.util.Arrays.asList(items).indexOf(ServerWidgets.string(label)));
    }

    /** Taps a view of the widget (title or item row), then picks from the operation list. */
    private void chooseFromMenu(View target, int index) {
        // Item rows are children of the list and go through the item-click path with their
        // position; the title takes a plain click.
        if (target.getParent() == list()) {
            int position = list().getPositionForView(target);
            list().performItemClick(target, position, list().getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
        // Runs the tap's queued work so the operation list dialog is showing before an item is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ServerWidgets.clickItem(index);
        HomeHarness.idle();
    }

    private static void click(Preference p) {
        // Calls the preference's click listener directly, as the settings screen would on a tap,
        // then runs what it queued.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void change(Preference p, Object value) {
        // Calls the change listener directly with the new value, so the listener decides whether
        // to apply it.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tick() {
        // Sends the system minute tick that the widget checks its auto-reload interval on.
        mHome.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the fetch started by the last step has reported back to the widget. */
    private void waitForLoad() {
        shadowOf(Looper.getMainLooper()).idle();
        // The progress bar is shown while a fetch runs, so its becoming not visible marks that the
        // results have reached the view; the final idle lets the view finish updating its list and
        // labels.
        ServerWidgets.waitFor("the feeds", () -> mView.findViewById(R.id.pb_progress).getVisibility() != View.VISIBLE);
        HomeHarness.idle();
    }

    private ListView list() {
        return (ListView) mView.findViewById(R.id.lv_rss);
    }

    private TextView row(int position) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible position; row(0) assumes that row is on screen.
        return (TextView) list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private String title() {
        return ServerWidgets.text(mView, R.id.tv_title);
    }

    private String unreadCount() {
        return ServerWidgets.text(mView, R.id.tv_unread_count);
    }
}
