// Stand-in for the weather server on wu.apple.com: city search and weather by postal code.
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the weather server on wu.apple.com (AccuweatherClient):
 * GET /adcbin/apple/Apple_find_city.asp?location=WORD lists the cities of data/cities.txt whose
 * name or state contains WORD or whose postal code starts with it (an empty CityList when none
 * does); GET /adcbin/apple/Apple_Weather_Data.asp?zipcode=POSTAL gives the city's GMT offset,
 * current conditions and a forecast of FORECAST_DAYS days starting with the city's local today,
 * computed from the date, the city's climate and data/conditions.txt.
 */
public class WeatherHandler implements HttpHandler {

    static final int FORECAST_DAYS = 7;

    private static final String[] DAY_NAMES = {
        "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
    };
    private static final String[] WIND_DIRECTIONS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/Apple_find_city.asp")) {
            String location = StubServer.query(exchange).get("location");
            StubServer.send(exchange, 200, "text/xml", findCities(location == null ? "" : location));
        } else if (path.endsWith("/Apple_Weather_Data.asp")) {
            String zipcode = StubServer.query(exchange).get("zipcode");
            String[] city = findCity(zipcode == null ? "" : zipcode);
            if (city == null) {
                StubServer.send(exchange, 200, "text/xml",
                        "<?xml version=\"1.0\" encoding=\"utf-8\"?><adc_Database></adc_Database>");
            } else {
                StubServer.send(exchange, 200, "text/xml", weather(city, System.currentTimeMillis()));
            }
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String findCities(String word) throws IOException {
        String w = word.trim().toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_Database>\n<CityList>\n");
        if (w.length() > 0) {
            for (String[] c : StubServer.readData("cities.txt")) {
                if (c[0].toLowerCase(Locale.US).contains(w) || c[1].toLowerCase(Locale.US).contains(w)
                        || c[2].toLowerCase(Locale.US).startsWith(w)) {
                    sb.append("<location city=\"").append(StubServer.xml(c[0]))
                            .append("\" state=\"").append(StubServer.xml(c[1]))
                            .append("\" postal=\"").append(StubServer.xml(c[2])).append("\"/>\n");
                }
            }
        }
        return sb.append("</CityList>\n</adc_Database>\n").toString();
    }

    private static String[] findCity(String zipcode) throws IOException {
        for (String[] c : StubServer.readData("cities.txt")) {
            if (c[2].equalsIgnoreCase(zipcode.trim())) {
                return c;
            }
        }
        return null;
    }

    /** A stable pseudo-random number in [0, n) for a key. */
    private static int pick(String key, int n) {
        int h = key.hashCode() * 0x9E3779B1;
        return ((h ^ (h >>> 15)) & 0x7fffffff) % n;
    }

    private static String weather(String[] city, long now) throws IOException {
        int gmt = Integer.parseInt(city[3]);
        boolean dst = "1".equals(city[4]);
        int janHigh = Integer.parseInt(city[5]);
        int julHigh = Integer.parseInt(city[6]);
        List<String[]> conditions = StubServer.readData("conditions.txt");

        // The city's local time, read on a GMT calendar, as the client's parser does.
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        local.setTimeInMillis(now + (gmt + (dst ? 1 : 0)) * 3600000L);
        int hour = local.get(Calendar.HOUR_OF_DAY);
        boolean night = hour < 6 || hour >= 19;

        StringBuilder days = new StringBuilder();
        String currentIcon = null;
        String currentText = null;
        String currentWind = null;
        String currentDirection = null;
        for (int i = 0; i < FORECAST_DAYS; i++) {
            int month = local.get(Calendar.MONTH) + 1;
            int date = local.get(Calendar.DATE);
            int year = local.get(Calendar.YEAR);
            String obsDate = month + "/" + date + "/" + year;
            String key = city[2] + obsDate;

            // Seasonal high between the January and July highs, plus a daily swing.
            double season = (1 - Math.cos(2 * Math.PI * (local.get(Calendar.DAY_OF_YEAR) - 15) / 365.0)) / 2;
            int high = (int) Math.round(janHigh + (julHigh - janHigh) * season) + pick(key + "h", 11) - 5;
            int low = high - 8 - pick(key + "l", 11);

            List<String[]> fitting = new ArrayList<String[]>();
            for (String[] c : conditions) {
                if (high >= Integer.parseInt(c[3]) && high <= Integer.parseInt(c[4])) {
                    fitting.add(c);
                }
            }
            String[] condition = fitting.isEmpty() ? conditions.get(0) : fitting.get(pick(key, fitting.size()));
            String wind = String.valueOf(pick(key + "w", 20));
            String direction = WIND_DIRECTIONS[pick(key + "d", WIND_DIRECTIONS.length)];
            if (i == 0) {
                currentIcon = night ? condition[1] : condition[0];
                currentText = condition[2];
                currentWind = wind;
                currentDirection = direction;
            }

            days.append("<day number=\"").append(i + 1).append("\">")
                    .append("<ObsDate>").append(obsDate).append("</ObsDate>")
                    .append("<DayCode>").append(DAY_NAMES[local.get(Calendar.DAY_OF_WEEK) - 1]).append("</DayCode>")
                    .append("<TXT_Short>").append(StubServer.xml(condition[2])).append("</TXT_Short>")
                    .append("<WeatherIcon>").append(condition[0]).append("</WeatherIcon>")
                    .append("<High_Temperature>").append(high).append("</High_Temperature>")
                    .append("<Low_Temperature>").append(low).append("</Low_Temperature>")
                    .append("<WindSpeed>").append(wind).append("</WindSpeed>")
                    .append("<WindDirection>").append(direction).append("</WindDirection>")
                    .append("</day>\n");
            local.add(Calendar.DATE, 1);
        }

        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_Database>\n"
                + "<GmtDiff DayLightSavings=\"" + (dst ? 1 : 0) + "\">" + gmt + "</GmtDiff>\n"
                + "<CurrentConditions><Humidity>" + (30 + pick(city[2] + hour, 60)) + "%</Humidity>"
                + "<WeatherIcon>" + currentIcon + "</WeatherIcon>"
                + "<WindSpeed>" + currentWind + "</WindSpeed>"
                + "<WindDirection>" + currentDirection + "</WindDirection>"
                + "<WeatherText>" + StubServer.xml(currentText) + "</WeatherText></CurrentConditions>\n"
                + "<Forecast>\n" + days + "</Forecast>\n</adc_Database>\n";
    }
}
