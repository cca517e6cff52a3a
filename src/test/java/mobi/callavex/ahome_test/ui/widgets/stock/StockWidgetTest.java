/*
 * Exercises a stock widget added through ServerWidgets. Each test waits until the widget's title
 * reports the loaded state. The tests check the quote rows against what StockDBUtil stored, the
 * add-symbol flow of AddRemoveStock, edits kept across a recreate, and what StockSettings changes.
 * Every menu choice taps the first quote row and picks an entry by position. The started activity
 * is then driven through its ActivityController and destroyed, and only after that do the tests
 * wait for or read the widget and the database.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.clickItem;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.input;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.instanceId;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.items;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.message;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.search;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.started;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.string;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.text;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialogTest;
import mobi.callavex.ahome_test.ui.views.CellLayout;
import mobi.callavex.ahome_test.ui.widgets.ServerWidgets;

/** A stock widget added from the widget list, against the stub quote and symbol servers. */
@RunWith(RobolectricTestRunner.class)
public class StockWidgetTest {
    private ServerWidgets mHome;
    private StockView mWidget;
    private ListView mList;

    @Before
    public void setUp() {
        mHome = new ServerWidgets();
        mWidget = mHome.addWidget(5, StockView.class);
        mList = (ListView) mWidget.findViewById(R.id.lv_quotes);
        // The wait makes sure the first fetch has finished before any row or stored quote is read.
        waitFor("quotes", () -> text(mWidget, R.id.tv_title).equals(string(R.string.title_stock_loaded)));
    }

    @After
    public void tearDown() {
        mHome.finish();
    }

    /**
     * Builds row i straight from the adapter, not from the ListView's children, so it works
     * without a layout pass; each call makes a fresh view.
     */
    private View row(int i) {
        return mList.getAdapter().getView(i, null, mList);
    }

    /** Taps the first quote and picks an entry of the widget's menu. */
    private void menu(int item) {
        // Positions used by the tests: 3 opens AddRemoveStock and 4 opens StockSettings, as the
        // started calls after them show.
        mList.performItemClick(row(0), 0, 0);
        clickItem(item);
    }

    private void assertRowShowsStoredQuote(int i, String symbol) {
        Quote q = StockDBUtil.getQuote(mHome.harness.home, symbol);
        assertEquals(symbol, q.symbol);
        // Throws if the stored price is not a number, so the price's format is checked without
        // fixing a value that depends on the stub server.
        Float.parseFloat(q.price);
        // The row must show the stored strings unchanged, with no reformatting of price or change.
        assertEquals(symbol, text(row(i), R.id.tv_quote));
        assertEquals(q.price, text(row(i), R.id.tv_price));
        assertEquals(q.change, text(row(i), R.id.tv_up_down));
    }

    @Test
    public void widgetStoresAndShowsTheQuotesOfItsSymbols() {
        // The widget starts with two symbols, ^DJI then ^IXIC.
        assertEquals(2, mList.getAdapter().getCount());
        assertRowShowsStoredQuote(0, "^DJI");
        assertRowShowsStoredQuote(1, "^IXIC");
        assertEquals("Dow Jones Industrial Average", StockDBUtil.getQuote(mHome.harness.home, "^DJI").name);
    }

    @Test
    public void addedSymbolIsFetchedAndShown() {
        menu(3);
        ActivityController<AddRemoveStock> edit = started(mHome.harness.home, AddRemoveStock.class);
        edit.get().findViewById(R.id.btn_add_stock).performClick();
        // search types the query into the symbol dialog; items returns the listed entries joined
        // by "|".
        assertEquals("MSFT - Microsoft Corporation", items(search("micro")));
        // A second search in the same visit lists its own matches.
        ServerWidgets.cancel();
        edit.get().findViewById(R.id.btn_add_stock).performClick();
        assertEquals("MSFT - Microsoft Corporation|IBM - International Business Machines Corporation"
                + "|INTC - Intel Corporation|NOK - Nokia Corporation", items(search("corp")));
        // Picking the first match adds MSFT.
        clickItem(0);
        edit.pause().stop().destroy();
        // The wait needs three rows, the loaded title and a stored MSFT price together, so a row
        // shown before its quote arrives does not pass.
        waitFor("the new quote", () -> mList.getAdapter().getCount() == 3
                && text(mWidget, R.id.tv_title).equals(string(R.string.title_stock_loaded))
                && StockDBUtil.getQuote(mHome.harness.home, "MSFT").price != null);
        // MSFT goes to the third row, after the two starting symbols.
        assertRowShowsStoredQuote(2, "MSFT");
    }

    @Test
    public void editsOutlastARotation() {
        menu(3);
        ActivityController<AddRemoveStock> edit = started(mHome.harness.home, AddRemoveStock.class);
        edit.get().findViewById(R.id.btn_add_stock).performClick();
        search("micro");
        clickItem(0);
        // A rotation: the new screen shows the edits so far.
        edit.recreate();
        // Three entries: the two starting symbols plus MSFT, which was picked before the recreate,
        // so the pending list must carry over to the new instance.
        assertEquals(3, edit.get().getListAdapter().getCount());
        edit.pause().stop().destroy();

        menu(4);
        ActivityController<StockSettings> settings = started(mHome.harness.home, StockSettings.class);
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.show.change.as.percentage");
        settings.recreate();
        settings.pause().stop().destroy();
        // The percentage switch, flipped before the recreate, must still reach the stored Config
        // once the settings screen is destroyed.
        assertTrue(StockDBUtil.getConfig(mHome.harness.home, instanceId(mWidget)).showChangePercent);
    }

    @Test
    public void symbolSearchThatMatchesNothingSaysSo() {
        menu(3);
        ActivityController<AddRemoveStock> edit = started(mHome.harness.home, AddRemoveStock.class);
        edit.get().findViewById(R.id.btn_add_stock).performClick();
        // search returns the dialog that opens, and message reads its text; a query with no match
        // gives the no-stock warning instead of a list.
        assertEquals(string(R.string.warning_no_stock_found), message(search("zzzz")));
        edit.pause().stop().destroy();
        // Still two symbols: the failed search must neither add nor drop any.
        assertEquals(2, StockDBUtil.getConfig(mHome.harness.home, instanceId(mWidget)).symbols.size());
    }

    @Test
    public void settingsChangeHeightColourAndIntervalAndTheWidgetResizes() {
        menu(4);
        ActivityController<StockSettings> settings = started(mHome.harness.home, StockSettings.class);
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.show.change.as.percentage");
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.stock.widget.height");
        // Picks the fourth height entry; the asserts below expect it to mean 4 cells.
        clickItem(3);
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.auto.reload.interval");
        // Types 15 into the interval dialog, checked below as autoReloadInterval.
        input("15");
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.text.color");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sb_transparence)).setProgress(128);
        View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.ccw_color);
        // measure(0, 0) gives the wheel a size without a layout pass. Half its measured width is
        // used for both x and y, so the touch lands on its centre.
        wheel.measure(0, 0);
        float r = wheel.getMeasuredWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r, r, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r, r, 0));
        settings.pause().stop().destroy();
        HomeHarness.idle();

        // The widget is looked up again instead of reusing mWidget. Its cellVSpan must match the
        // stored height of 4.
        StockView widget = mHome.one(StockView.class);
        assertEquals(4, ((CellLayout.LayoutParams) widget.getLayoutParams()).cellVSpan);
        Config c = StockDBUtil.getConfig(mHome.harness.home, instanceId(widget));
        assertEquals(4, c.height);
        assertEquals(15, c.autoReloadInterval);
        TextView change = (TextView) row(0).findViewById(R.id.tv_up_down);
        // The change shows as a percentage because the switch was flipped.
        assertTrue(change.getText().toString().endsWith("%"));
        assertEquals(0x7FFFFFFF, change.getCurrentTextColor());
        // Settings only redraw: no new fetch.
        assertFalse(text(widget, R.id.tv_title).equals(string(R.string.title_stock_loading)));
    }
}
