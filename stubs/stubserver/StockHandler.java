// Stand-in for the stock symbol and quote servers wu-stocks.apple.com and wu-quotes.apple.com.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the stock servers wu-stocks.apple.com and wu-quotes.apple.com (StockClient):
 * POST /dgw with an XML request body (sent ISO-8859-1 encoded). A query of type getsymbol lists
 * the symbols of data/symbols.txt matching its phrase (count and offset honoured; an empty list
 * when nothing matches); a query of type getquotes answers one quote per requested symbol that
 * data/prices.txt knows, echoing the symbol as sent, with the price computed from the time of day.
 */
public class StockHandler implements HttpHandler {

    private static final Pattern TYPE = Pattern.compile("<query [^>]*type='([^']*)'");
    private static final Pattern PHRASE = Pattern.compile("<phrase>(.*?)</phrase>");
    private static final Pattern COUNT = Pattern.compile("<count>(\\d+)</count>");
    private static final Pattern OFFSET = Pattern.compile("<offset>(\\d+)</offset>");
    private static final Pattern SYMBOL = Pattern.compile("<symbol>(.*?)</symbol>");

    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "POST only");
            return;
        }
        String body = StubServer.body(exchange, StandardCharsets.ISO_8859_1);
        Matcher type = TYPE.matcher(body);
        if (!type.find()) {
            StubServer.send(exchange, 400, "text/plain", "no query");
        } else if ("getsymbol".equals(type.group(1))) {
            StubServer.send(exchange, 200, "text/xml", symbols(body));
        } else if ("getquotes".equals(type.group(1))) {
            StubServer.send(exchange, 200, "text/xml", quotes(body, System.currentTimeMillis()));
        } else {
            StubServer.send(exchange, 400, "text/plain", "unknown query type");
        }
    }

    private static String symbols(String body) throws IOException {
        String phrase = StubServer.unxml(group(PHRASE, body, "")).trim().toLowerCase(Locale.US);
        int count = Integer.parseInt(group(COUNT, body, "20"));
        int offset = Integer.parseInt(group(OFFSET, body, "0"));
        List<String[]> found = new ArrayList<String[]>();
        if (phrase.length() > 0) {
            for (String[] s : StubServer.readData("symbols.txt")) {
                if (s[0].toLowerCase(Locale.US).startsWith(phrase) || s[1].toLowerCase(Locale.US).contains(phrase)) {
                    found.add(s);
                }
            }
        }
        StringBuilder sb = start();
        for (int i = offset; i < found.size() && i < offset + count; i++) {
            String[] s = found.get(i);
            sb.append("<quote><name>").append(StubServer.xml(s[1])).append("</name><symbol>")
                    .append(StubServer.xml(s[0])).append("</symbol><exchange>").append(StubServer.xml(s[2]))
                    .append("</exchange><link>").append(link(s[0])).append("</link></quote>\n");
        }
        return end(sb);
    }

    private static String quotes(String body, long now) throws IOException {
        List<String[]> symbols = StubServer.readData("symbols.txt");
        List<String[]> prices = StubServer.readData("prices.txt");
        StringBuilder sb = start();
        Matcher m = SYMBOL.matcher(body);
        while (m.find()) {
            String requested = StubServer.unxml(m.group(1));
            String[] symbol = find(symbols, requested);
            String[] price = find(prices, requested);
            if (symbol == null || price == null) {
                continue;
            }
            double close = Double.parseDouble(price[1]);
            double swing = Double.parseDouble(price[2]) / 100;
            double phase = (symbol[0].hashCode() & 0xffff) / 65536.0 * 2 * Math.PI;
            int minute = (int) ((now / 60000L) % 1440);
            double current = priceAt(close, swing, phase, minute);
            double open = priceAt(close, swing, phase, 0);
            double high = Math.max(open, current);
            double low = Math.min(open, current);
            for (int t = 0; t < minute; t += 10) {
                high = Math.max(high, priceAt(close, swing, phase, t));
                low = Math.min(low, priceAt(close, swing, phase, t));
            }
            double change = current - close;
            long volume = Long.parseLong(price[3]);
            sb.append("<quote><name>").append(StubServer.xml(symbol[1])).append("</name>")
                    .append("<symbol>").append(StubServer.xml(requested)).append("</symbol>")
                    .append("<exchange>").append(StubServer.xml(symbol[2])).append("</exchange>")
                    .append("<link>").append(link(symbol[0])).append("</link>")
                    .append("<status>0</status>")
                    .append("<timestamp>").append(now / 1000).append("</timestamp>")
                    .append("<price>").append(fmt(current)).append("</price>")
                    .append("<change>").append(fmt(change)).append("</change>")
                    .append("<changepercent>").append(fmt(change / close * 100)).append("</changepercent>")
                    .append("<open>").append(fmt(open)).append("</open>")
                    .append("<high>").append(fmt(high)).append("</high>")
                    .append("<low>").append(fmt(low)).append("</low>")
                    .append("<volume>").append(volume * minute / 1440).append("</volume>")
                    .append("<marketcap>N/A</marketcap><peratio>N/A</peratio><dividendyield>N/A</dividendyield>")
                    .append("<yearrange>").append(fmt(close * 0.8)).append(" - ").append(fmt(close * 1.15))
                    .append("</yearrange>")
                    .append("<averagedailyvolume>").append(volume).append("</averagedailyvolume>")
                    .append("</quote>\n");
        }
        return end(sb);
    }

    private static double priceAt(double close, double swing, double phase, int minute) {
        return close * (1 + swing * Math.sin(2 * Math.PI * minute / 1440.0 + phase));
    }

    private static String[] find(List<String[]> rows, String symbol) {
        for (String[] r : rows) {
            if (r[0].equalsIgnoreCase(symbol.trim())) {
                return r;
            }
        }
        return null;
    }

    private static String fmt(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    private static String link(String symbol) {
        return "http://wu-quotes.apple.com/q/" + StubServer.xml(symbol.replace("^", "%5E"));
    }

    private static String group(Pattern p, String s, String fallback) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(1) : fallback;
    }

    private static StringBuilder start() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<result>\n<list>\n");
    }

    private static String end(StringBuilder sb) {
        return sb.append("</list>\n</result>\n</response>\n").toString();
    }
}
