/*
 * Runs the weather widget that the default layout already holds, found through ServerWidgets. Each
 * test first waits for the widget's first fetch. The tests compare the forecast stored by
 * WeatherDBUtil with the widget's title and condition text. They open the forecast list and the
 * settings from the widget's tap menu, and search cities through the settings dialog. Expected
 * dates come from day, called with the city's GMT offset and a count of days ahead.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.clickItem;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.day;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.instanceId;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.items;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.message;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.search;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.started;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.string;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.text;
import static mobi.callavex.ahome_test.ui.widgets.ServerWidgets.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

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

/** The weather widget of the default layout against the stub weather server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    private ServerWidgets mHome;
    private WeatherView mWidget;

    @Before
    public void setUp() {
        mHome = new ServerWidgets();
        mWidget = mHome.one(WeatherView.class);
        // The default city is Los Angeles (GMT-8); the first fetch runs when the widget appears.
        waitFor("Los Angeles weather", () -> text(mWidget, R.id.tv_title).startsWith("Los Angeles, " + day(-8, 0)));
    }

    @After
    public void tearDown() {
        mHome.finish();
    }

    /** Taps the widget and picks an entry of its menu. */
    private void menu(int item) {
        // Taps the title. Position 1 of the menu opens WeatherForecast and 2 opens
        // WeatherSettings, as the tests show.
        mWidget.findViewById(R.id.tv_title).performClick();
        clickItem(item);
    }

    private ActivityController<WeatherSettings> openSettings() {
        menu(2);
        return started(mHome.harness.home, WeatherSettings.class);
    }

    @Test
    public void widgetStoresAndShowsTodaysWeatherFromTheServer() {
        List<Weather> stored = WeatherDBUtil.getWeatherInfo(mHome.harness.home,
                WeatherDBUtil.getConfig(mHome.harness.home, instanceId(mWidget)));
        // Seven stored days, the first of them today in Los Angeles.
        assertEquals(7, stored.size());
        Weather today = stored.get(0);
        assertEquals(day(-8, 0), today.date);
        // The title joins city, date and weekday with ", ".
        assertEquals("Los Angeles, " + today.date + ", " + today.dayOfWeek, text(mWidget, R.id.tv_title));
        String condition = text(mWidget, R.id.tv_condition);
        assertTrue(condition, condition.startsWith(today.lowTemp + "\u2109 ~ " + today.highTemp + "\u2109, " + today.condition));
    }

    @Test
    public void forecastListsTheComingDays() {
        menu(1);
        ActivityController<WeatherForecast> forecast = started(mHome.harness.home, WeatherForecast.class);
        ListView list = forecast.get().getListView();
        // One row per stored day. Row i must start with the date i days after today, followed by
        // ", ".
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            String date = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_date)).getText().toString();
            assertTrue(date, date.startsWith(day(-8, i) + ", "));
        }
    }

    @Test
    public void settingsPickAFoundCityAndCelsiusAndTheWidgetReloads() {
        ActivityController<WeatherSettings> settings = openSettings();
        // Celsius is switched on before the city is picked, so the reload after destroy shows
        // Celsius.
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.use.celsius");
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.screen.country.city");
        // A second search in the same visit lists its own matches.
        assertEquals("Los Alamos, New Mexico|New York, New York", items(search("new")));
        // cancel closes the result list so the city preference can be opened again for a new
        // search.
        ServerWidgets.cancel();
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.screen.country.city");
        Dialog cities = search("pari");
        assertEquals("Paris, France", items(cities));
        // Picks Paris, the only match.
        clickItem(0);
        settings.pause().stop().destroy();
        // Paris is at GMT+1 in the city list of the stub server.
        waitFor("Paris weather", () -> text(mWidget, R.id.tv_title).startsWith("Paris, " + day(1, 0)));
        assertTrue(text(mWidget, R.id.tv_condition).contains("\u2103, "));
        Config c = WeatherDBUtil.getConfig(mHome.harness.home, instanceId(mWidget));
        // The city is stored as the code the stub server lists for Paris, not as its display name.
        assertEquals("EUR|FR|FR012|PARIS", c.cityZipcode);
        // A fresh seven-day forecast is stored under the new config.
        assertEquals(7, WeatherDBUtil.getWeatherInfo(mHome.harness.home, c).size());
    }

    @Test
    public void citySearchThatMatchesNothingSaysSo() {
        ActivityController<WeatherSettings> settings = openSettings();
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.screen.country.city");
        // A search with no match gives the failed-to-get-cities warning instead of a list.
        assertEquals(string(R.string.warning_failed_to_get_cities), message(search("Atlantis")));
        settings.pause().stop().destroy();
        // Lets any queued work run. The title must still name Los Angeles, so a failed search
        // leaves the city unchanged.
        HomeHarness.idle();
        assertTrue(text(mWidget, R.id.tv_title).startsWith("Los Angeles, "));
    }
}
