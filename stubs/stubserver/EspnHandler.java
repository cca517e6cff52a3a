// Stand-in for the ESPN bottom-line news and score feeds on wu.apple.com.
package stubserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the ESPN bottom-line feeds on wu.apple.com (ESPNClient):
 * GET /espn/bottomline/xml/news?news=LEAGUE gives the league's headlines of data/news.txt plus a
 * recap of each final game; GET /LEAGUE/bottomline/xml/scores gives the league's games of
 * data/games.txt with status and score computed from the current UTC time of day.
 */
public class EspnHandler implements HttpHandler {

    /** The path prefixes of the score feeds, one per league. */
    static final String[] SCORE_PATHS = {
        "/mlb/", "/nba/", "/wnba/", "/ncb/", "/ncw/", "/nfl/", "/ncf/", "/nhl/"
    };

    private static final String GAME_URL = "http://wu.apple.com/espn/game/";

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        long now = System.currentTimeMillis();
        if (path.equals("/espn/bottomline/xml/news")) {
            String league = StubServer.query(exchange).get("news");
            StubServer.send(exchange, 200, "text/xml", news(league == null ? "" : league, now));
        } else if (path.endsWith("/bottomline/xml/scores")) {
            String league = path.substring(1, path.indexOf('/', 1));
            StubServer.send(exchange, 200, "text/xml", scores(league, now));
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** A game's state at a time: {status id, status text, away score, home score}. */
    private static String[] state(String[] game, long now) {
        String[] hm = game[4].split(":");
        int start = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
        int length = Integer.parseInt(game[5]);
        int top = Integer.parseInt(game[6]);
        int minute = (int) ((now / 60000L) % 1440);
        // Minutes since today's (or, shortly after midnight, yesterday's) start.
        int elapsed = (minute - start + 1440) % 1440;
        // Unlike a live feed, the game's status comes only from the UTC minute of day. More than
        // 12 hours past its length, the game reads as scheduled again, so the cycle repeats daily.
        if (elapsed >= length + 12 * 60) {
            return new String[] { "1", game[4] + " UTC", "0", "0" };
        }
        // Scores are not real. They are computed from the game id and team name, and fall between
        // two thirds of the top value and the top value: a top of 120 gives 80 to 120. Ties are
        // broken by giving home one more point, which can exceed the top.
        int away = score(game[1] + game[2], top);
        int home = score(game[1] + game[3], top);
        if (home == away) {
            home++;
        }
        if (elapsed >= length) {
            return new String[] { "3", "Final", String.valueOf(away), String.valueOf(home) };
        }
        int quarter = elapsed * 4 / length + 1;
        return new String[] { "2", "In Progress - Q" + quarter,
                String.valueOf(away * elapsed / length), String.valueOf(home * elapsed / length) };
    }

    private static int score(String key, int top) {
        int h = key.hashCode() * 0x9E3779B1;
        int low = top * 2 / 3;
        return low + ((h ^ (h >>> 15)) & 0x7fffffff) % (top - low + 1);
    }

    private static String scores(String league, long now) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SCORES>\n");
        for (String[] g : StubServer.readData("games.txt")) {
            if (!g[0].equalsIgnoreCase(league)) {
                continue;
            }
            String[] s = state(g, now);
            sb.append("<GAME><GAMEID>").append(g[1]).append("</GAMEID>")
                    .append("<URL>").append(GAME_URL).append(g[1]).append("</URL>")
                    .append("<AWAY><TEAM>").append(StubServer.xml(g[2])).append("</TEAM><SCORE>").append(s[2])
                    .append("</SCORE></AWAY>")
                    .append("<HOME><TEAM>").append(StubServer.xml(g[3])).append("</TEAM><SCORE>").append(s[3])
                    .append("</SCORE></HOME>")
                    .append("<STATUSID>").append(s[0]).append("</STATUSID>")
                    .append("<STATUS>").append(StubServer.xml(s[1])).append("</STATUS>")
                    .append("<STATUSLINE><DATA>").append(StubServer.xml(s[1])).append("</DATA></STATUSLINE>")
                    .append("</GAME>\n");
        }
        return sb.append("</SCORES>\n").toString();
    }

    private static String news(String league, long now) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Generator>\n<Session>\n");
        // The group id echoes the requested league, as the client matches it ignoring case.
        sb.append("<Group groupId=\"").append(StubServer.xml(league)).append("\">\n");
        for (String[] g : StubServer.readData("games.txt")) {
            String[] s = g[0].equalsIgnoreCase(league) ? state(g, now) : null;
            if (s != null && "3".equals(s[0])) {
                boolean homeWon = Integer.parseInt(s[3]) > Integer.parseInt(s[2]);
                String headline = homeWon
                        ? g[3] + " beat " + g[2] + " " + s[3] + "-" + s[2]
                        : g[2] + " win at " + g[3] + " " + s[2] + "-" + s[3];
                node(sb, headline, GAME_URL + g[1]);
            }
        }
        for (String[] n : StubServer.readData("news.txt")) {
            if (n[0].equalsIgnoreCase(league)) {
                node(sb, n[1], "http://wu.apple.com/espn/story/" + n[2]);
            }
        }
        return sb.append("</Group>\n</Session>\n</Generator>\n").toString();
    }

    private static void node(StringBuilder sb, String headline, String url) {
        sb.append("<Node><Headline>").append(StubServer.xml(headline)).append("</Headline><URL>")
                .append(StubServer.xml(url)).append("</URL></Node>\n");
    }
}
