/*
 * Stores each widget type's per-instance config and fetched data through its DBUtil and reads it
 * back, using the same call sequence the widget views and settings screens use: check for a row,
 * insert defaults, read, change, save and read again. Every test shares one application context,
 * whose database files all the DBUtil calls write to. The clock, weather, stock and ESPN tests
 * check that rows are keyed by instance id and that each new fetch replaces the old one. The
 * import test copies the six database files aside, deletes the configs, imports the copies through
 * Utilities and checks that the saved state returns.
 */
package mobi.callavex.ahome_test.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.callavex.ahome_test.ui.widgets.analogclock.ACDBUtil;
import mobi.callavex.ahome_test.ui.widgets.digitalclock.DCDBUtil;
import mobi.callavex.ahome_test.ui.widgets.espn.ESPNDBUtil;
import mobi.callavex.ahome_test.ui.widgets.espn.News;
import mobi.callavex.ahome_test.ui.widgets.espn.Score;
import mobi.callavex.ahome_test.ui.widgets.rssreader.RSSReaderDBUtil;
import mobi.callavex.ahome_test.ui.widgets.stock.Quote;
import mobi.callavex.ahome_test.ui.widgets.stock.Stock;
import mobi.callavex.ahome_test.ui.widgets.stock.StockDBUtil;
import mobi.callavex.ahome_test.ui.widgets.weather.Config;
import mobi.callavex.ahome_test.ui.widgets.weather.Weather;
import mobi.callavex.ahome_test.ui.widgets.weather.WeatherDBUtil;
import mobi.callavex.ahome_test.utils.Utilities;

/**
 * Each widget's per-instance config and fetched data, written and read back through its DBUtil
 * the way the widget view and its settings screen call it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStorageTest {
    /**
     * Application context passed to every DBUtil call, so each test works on that application's
     * database files.
     */
    private final Context mCtx = RuntimeEnvironment.getApplication();

    @Test
    public void clockConfigsAreKeptPerInstance() {
        // A new instance has no row, so the view stores its defaults.
        assertNull(ACDBUtil.getConfig(mCtx, 7));
        mobi.callavex.ahome_test.ui.widgets.analogclock.Config ac =
                new mobi.callavex.ahome_test.ui.widgets.analogclock.Config();
        ac.instanceId = 7;
        ac.timeZoneId = "Asia/Tokyo";
        ac.showTimeZoneLabel = true;
        // Mirrors the view clearing any leftover row before storing defaults; the null check above
        // shows there is no row, so this also checks that deleting an absent row does not fail.
        ACDBUtil.deleteConfig(mCtx, 7);
        ACDBUtil.insertConfig(mCtx, ac);
        // The settings screen reads, changes and saves it.
        ac = ACDBUtil.getConfig(mCtx, 7);
        ac.timeZoneId = "Europe/Paris";
        ac.showDateLabel = true;
        ACDBUtil.saveConfig(mCtx, ac);
        ac = ACDBUtil.getConfig(mCtx, 7);
        assertEquals("Europe/Paris", ac.timeZoneId);
        // showTimeZoneLabel was set only at insert, so this checks that saveConfig keeps untouched
        // fields while writing the changed ones.
        assertTrue(ac.showDateLabel && ac.showTimeZoneLabel);
        // Instance 8 was never inserted, so rows are looked up by instance id, not taken as the
        // only row.
        assertNull(ACDBUtil.getConfig(mCtx, 8));

        // The digital clock reuses instance id 7 from the analog clock; its config lives in its
        // own database, so the two do not clash.
        mobi.callavex.ahome_test.ui.widgets.digitalclock.Config dc =
                new mobi.callavex.ahome_test.ui.widgets.digitalclock.Config();
        dc.instanceId = 7;
        dc.squareStyle = true;
        dc.timeZoneId = "UTC";
        DCDBUtil.insertConfig(mCtx, dc);
        dc = DCDBUtil.getConfig(mCtx, 7);
        dc.use24Hours = true;
        DCDBUtil.saveConfig(mCtx, dc);
        dc = DCDBUtil.getConfig(mCtx, 7);
        assertTrue(dc.use24Hours && dc.squareStyle);
        assertEquals("UTC", dc.timeZoneId);
        // bgColor is never set here, so this checks that Config's default value survives both
        // insert and save.
        assertEquals(0xEB191919, dc.bgColor);
    }

    @Test
    public void weatherForecastsAreKeptPerInstance() {
        // Two new weather widgets both start with the default city.
        Config one = weatherConfig(1);
        Config two = weatherConfig(2);
        WeatherDBUtil.updateWeathers(mCtx, forecast(3), one);
        WeatherDBUtil.updateWeathers(mCtx, forecast(2), two);

        List<Weather> read = WeatherDBUtil.getWeatherInfo(mCtx, one);
        assertEquals(3, read.size());
        // forecast(3) builds day0 to day2 with highs 30, 31 and 32, so index 1 reading "day1" and
        // 31 shows that rows come back in the order they were stored.
        assertEquals("day1", read.get(1).date);
        assertEquals(31, read.get(1).highTemp);
        assertEquals(2, WeatherDBUtil.getWeatherInfo(mCtx, two).size());

        // A new fetch replaces the instance's old forecast.
        WeatherDBUtil.updateWeathers(mCtx, forecast(1), one);
        assertEquals(1, WeatherDBUtil.getWeatherInfo(mCtx, one).size());

        // isUseCelsius takes only an instance id, so it reads the stored config: false for the
        // default unit system, and true only after saveConfig stores "SI".
        assertFalse(WeatherDBUtil.isUseCelsius(mCtx, 1));
        one = WeatherDBUtil.getConfig(mCtx, 1);
        one.unitSystem = "SI";
        one.autoReload = true;
        WeatherDBUtil.saveConfig(mCtx, one);
        assertTrue(WeatherDBUtil.isUseCelsius(mCtx, 1));
        assertTrue(WeatherDBUtil.getConfig(mCtx, 1).autoReload);
    }

    @Test
    public void stockListKeepsAddedSymbolsAndQuotes() {
        // A new stock widget stores its default symbols.
        assertNull(StockDBUtil.getConfig(mCtx, 5));
        mobi.callavex.ahome_test.ui.widgets.stock.Config sc =
                new mobi.callavex.ahome_test.ui.widgets.stock.Config();
        sc.instanceId = 5;
        // Symbols are added in order, and the assert below expects that order after a save and a
        // reload.
        sc.addSymbol("^DJI");
        sc.addSymbol("^IXIC");
        StockDBUtil.insertConfig(mCtx, sc);
        // AddRemoveStock adds a found symbol and keeps its name.
        sc = StockDBUtil.getConfig(mCtx, 5);
        sc.addSymbol("GOOG");
        StockDBUtil.saveConfig(mCtx, sc);
        Stock found = new Stock();
        found.symbol = "GOOG";
        found.name = "Google";
        // saveQuote stores the found stock's name under its symbol; getQuote then looks it up by
        // symbol, without an instance id.
        StockDBUtil.saveQuote(mCtx, found);
        assertEquals(Arrays.asList("^DJI", "^IXIC", "GOOG"), StockDBUtil.getConfig(mCtx, 5).symbols);
        assertEquals("Google", StockDBUtil.getQuote(mCtx, "GOOG").name);
        // A fetch replaces the symbol's quote.
        Quote quote = new Quote();
        quote.symbol = "GOOG";
        quote.name = "Google";
        quote.price = "101.50";
        quote.timeStamp = "10:00";
        // saveQuotes overwrites the quote stored for GOOG, so the price and time stamp read back
        // are the fetched ones.
        StockDBUtil.saveQuotes(mCtx, Arrays.asList(quote));
        assertEquals("101.50", StockDBUtil.getQuote(mCtx, "GOOG").price);
        assertEquals("10:00", StockDBUtil.getQuoteTimeStamp(mCtx, "GOOG"));
    }

    @Test
    public void espnNewsAndScoresAreKeptPerInstance() {
        mobi.callavex.ahome_test.ui.widgets.espn.Config ec =
                new mobi.callavex.ahome_test.ui.widgets.espn.Config();
        ec.instanceId = 9;
        ec.league = "NBA";
        ESPNDBUtil.insertConfig(mCtx, ec);
        ec = ESPNDBUtil.getConfig(mCtx, 9);
        ec.panel = 1;
        ec.height = 3;
        // panel and height are changed on the loaded config, and the reads below show league
        // surviving the save alongside them.
        ESPNDBUtil.saveConfig(mCtx, ec);

        News news = new News();
        news.headline = "Late win";
        news.link = "http://wu.apple.com/news/1";
        Score score = new Score();
        score.homeTeam = "Lakers";
        score.homeScore = "101";
        score.awayTeam = "Celtics";
        score.awayScore = "99";
        // The first call stores two headlines and the second one; the count of 1 asserted below
        // shows that each update replaces the instance's news rather than adding to it.
        ESPNDBUtil.updateNews(mCtx, Arrays.asList(news, news), ec);
        ESPNDBUtil.updateNews(mCtx, Arrays.asList(news), ec);
        ESPNDBUtil.updateScores(mCtx, Arrays.asList(score), ec);

        ec = ESPNDBUtil.getConfig(mCtx, 9);
        assertEquals("NBA", ec.league);
        assertEquals(1, ec.panel);
        assertEquals(1, ESPNDBUtil.getNewsList(mCtx, ec).size());
        assertEquals("101", ESPNDBUtil.getScoreList(mCtx, ec).get(0).homeScore);
        // Changing only instanceId on the in-memory config is enough to query another instance;
        // with no rows there, getNewsList returns null rather than an empty list.
        ec.instanceId = 10;
        assertNull(ESPNDBUtil.getNewsList(mCtx, ec));
    }

    @Test
    public void importingSavedWidgetDatabasesRestoresConfigs() throws Exception {
        // Gives instance 3 a config in all six widget databases, so each import below has a row to
        // restore.
        mobi.callavex.ahome_test.ui.widgets.analogclock.Config ac =
                new mobi.callavex.ahome_test.ui.widgets.analogclock.Config();
        ac.instanceId = 3;
        ac.timeZoneId = "Asia/Tokyo";
        ACDBUtil.insertConfig(mCtx, ac);
        mobi.callavex.ahome_test.ui.widgets.digitalclock.Config dc =
                new mobi.callavex.ahome_test.ui.widgets.digitalclock.Config();
        dc.instanceId = 3;
        dc.squareStyle = true;
        DCDBUtil.insertConfig(mCtx, dc);
        Config wc = weatherConfig(3);
        wc.autoReload = true;
        WeatherDBUtil.saveConfig(mCtx, wc);
        mobi.callavex.ahome_test.ui.widgets.stock.Config sc =
                new mobi.callavex.ahome_test.ui.widgets.stock.Config();
        sc.instanceId = 3;
        sc.addSymbol("AAPL");
        StockDBUtil.insertConfig(mCtx, sc);
        mobi.callavex.ahome_test.ui.widgets.espn.Config ec =
                new mobi.callavex.ahome_test.ui.widgets.espn.Config();
        ec.instanceId = 3;
        ec.league = "NHL";
        ESPNDBUtil.insertConfig(mCtx, ec);
        mobi.callavex.ahome_test.ui.widgets.rssreader.Config rc =
                new mobi.callavex.ahome_test.ui.widgets.rssreader.Config();
        rc.instanceId = 3;
        rc.feedIds = "4,6";
        RSSReaderDBUtil.insertConfig(mCtx, rc);

        // File names the DBUtils use under getDatabasePath; the copies in the backup directory are
        // what get imported.
        String[] names = { "analogclock.db", "digitalclock.db", "weather.db", "stock.db",
                "espn.db", "rssreader.db" };
        File dir = new File(mCtx.getCacheDir(), "backup");
        // The result of mkdirs is not checked, and REPLACE_EXISTING lets the copy succeed when a
        // backup file is already there.
        dir.mkdirs();
        for (String name : names) {
            Files.copy(mCtx.getDatabasePath(name).toPath(), new File(dir, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Deleting the rows after the backup means a config can only come back through the import.
        ACDBUtil.deleteConfig(mCtx, 3);
        DCDBUtil.deleteConfig(mCtx, 3);
        WeatherDBUtil.deleteConfig(mCtx, 3);
        StockDBUtil.deleteConfig(mCtx, 3);
        ESPNDBUtil.deleteConfig(mCtx, 3);
        RSSReaderDBUtil.deleteConfig(mCtx, 3);
        // Instance 4 is inserted after the backup, so its absence after import shows that the
        // import replaces the database instead of merging into it.
        weatherConfig(4);

        assertTrue(Utilities.importAnalogClockDatabase(mCtx, new File(dir, names[0])));
        assertTrue(Utilities.importDigitalClockDatabase(mCtx, new File(dir, names[1])));
        assertTrue(Utilities.importWeatherDatabase(mCtx, new File(dir, names[2])));
        assertTrue(Utilities.importStockDatabase(mCtx, new File(dir, names[3])));
        assertTrue(Utilities.importESPNDatabase(mCtx, new File(dir, names[4])));
        assertTrue(Utilities.importRSSReaderDatabase(mCtx, new File(dir, names[5])));
        // A missing source file makes the import return false; the stock config read afterwards
        // still holds AAPL, so a failed import leaves the current database as it was.
        assertFalse(Utilities.importStockDatabase(mCtx, new File(dir, "missing.db")));

        assertEquals("Asia/Tokyo", ACDBUtil.getConfig(mCtx, 3).timeZoneId);
        assertTrue(DCDBUtil.getConfig(mCtx, 3).squareStyle);
        assertTrue(WeatherDBUtil.getConfig(mCtx, 3).autoReload);
        assertNull(WeatherDBUtil.getConfig(mCtx, 4));
        assertEquals(Arrays.asList("AAPL"), StockDBUtil.getConfig(mCtx, 3).symbols);
        assertEquals("NHL", ESPNDBUtil.getConfig(mCtx, 3).league);
        assertEquals("4,6", RSSReaderDBUtil.getConfig(mCtx, 3).feedIds);
    }

    /**
     * Inserts a weather config with the default city for the given instance and returns it, so
     * callers can pass it as the key for forecast and config calls.
     */
    private Config weatherConfig(int instanceId) {
        Config config = new Config();
        config.instanceId = instanceId;
        config.cityName = "Los Angeles";
        config.cityZipcode = "90001";
        WeatherDBUtil.insertConfig(mCtx, config);
        return config;
    }

    /**
     * Builds a forecast of the given length where day i has date "day"+i, low 20+i and high 30+i;
     * for example, days=2 gives day0 (20/30) and day1 (21/31).
     */
    private static List<Weather> forecast(int days) {
        List<Weather> list = new ArrayList<Weather>();
        for (int i = 0; i < days; i++) {
            Weather w = new Weather();
            w.date = "day" + i;
            w.condition = "Sunny";
            w.lowTemp = 20 + i;
            w.highTemp = 30 + i;
            list.add(w);
        }
        return list;
    }
}
