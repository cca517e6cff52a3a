/*
 * Adds an ESPN widget to the home screen through ServerWidgets and drives it against the news and
 * scores feeds the harness serves. setUp waits until the first fetch has filled the list, so every
 * test starts with headlines shown. rows() renders each adapter row to text: news rows are single
 * TextViews, and score rows are composed as "away @ home status". The tests compare those rows
 * with what ESPNDBUtil stored for the widget's instance, and check that changing the sport in
 * ESPNSettings reloads the widget with the new league.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.clickItem;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.instanceId;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.started;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.text;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialogTest;
import mobi.callavex.ahome_test.ui.widgets.ServerWidgets;

/** An ESPN widget added from the widget list, against the stub news and scores feeds. */
@RunWith(RobolectricTestRunner.class)
public class ESPNWidgetTest {
    private ServerWidgets mHome;
    private ESPNView mWidget;
    private ListView mList;

    @Before
    public void setUp() {
        mHome = new ServerWidgets();
        mWidget = mHome.addWidget(9, ESPNView.class);
        mList = (ListView) mWidget.findViewById(R.id.lv_espn);
        // Polls until the adapter has rows, because the first fetch fills the list asynchronously
        // and the tests assume headlines are already shown.
        waitFor("headlines", () -> mList.getAdapter() != null && mList.getAdapter().getCount() > 0);
    }

    @After
    public void tearDown() {
        mHome.finish();
    }

    /** The text of each row the widget's list shows. */
    private List<String> rows() {
        ListAdapter a = mList.getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            // Passing a null convertView builds a fresh row each time, so the text read does not
            // depend on which rows the list has laid out.
            View row = a.getView(i, null, mList);
            out.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : text(row, R.id.tv_away_team) + " @ " + text(row, R.id.tv_home_team) + " " + text(row, R.id.tv_status));
        }
        return out;
    }

    @Test
    public void widgetStoresAndShowsNewsAndScores() {
        Config c = ESPNDBUtil.getConfig(mHome.harness.home, instanceId(mWidget));
        assertEquals("nba", c.league);
        assertTrue(rows().toString(), rows().contains("Lakers extend home winning streak"));
        // The widget shows exactly what it stored, so the number of rows equals the number of
        // stored news items.
        assertEquals(rows().size(), ESPNDBUtil.getNewsList(mHome.harness.home, c).size());

        mWidget.findViewById(R.id.btn_scores).performClick();
        HomeHarness.idle();
        List<Score> scores = ESPNDBUtil.getScoreList(mHome.harness.home, c);
        assertEquals(4, scores.size());
        List<String> rows = rows();
        assertEquals(4, rows.size());
        // Score rows put the away team first, so the first stored game renders as "Boston @ LA
        // Lakers" followed by its status.
        assertTrue(rows.toString(), rows.get(0).startsWith("Boston @ LA Lakers "));
    }

    @Test
    public void settingsChangeTheLeagueAndTheWidgetReloads() {
        mWidget.findViewById(R.id.tv_title).performClick();
        // The title tap opens the operation list; its second entry starts ESPNSettings, which
        // started() checks for and returns.
        clickItem(1);
        ActivityController<ESPNSettings> settings = started(mHome.harness.home, ESPNSettings.class);
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.sport");
        // Picks the eighth entry of the sport list, which the next assert expects to be shown as
        // "NHL".
        clickItem(7);
        assertEquals("NHL", settings.get().findPreference("pref.sport").getSummary());
        // Taking the settings activity through pause, stop and destroy is what the widget reloads
        // after, so the next line polls for an NHL headline.
        settings.pause().stop().destroy();
        waitFor("NHL headlines", () -> rows().contains("Bruins recall forward from Providence"));
        assertTrue(rows().toString(), !rows().contains("Lakers extend home winning streak"));
        // The summary shows "NHL", but the stored league is the lower-case value "nhl", matching
        // the default "nba".
        assertEquals("nhl", ESPNDBUtil.getConfig(mHome.harness.home, instanceId(mWidget)).league);
    }
}
