// Stand-in for the web sites whose RSS feeds a user adds to the RSS reader (feeds.example).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * FeedHandler: stand-in for the web sites whose RSS feeds a user adds to the RSS reader widget
 * (host feeds.example). GET /NAME answers the feed file stubs/data/feeds/NAME as it is; GET /
 * answers the site's HTML front page, which lists the feeds but is no feed itself; any other path
 * is 404.
 */
public class FeedHandler implements HttpHandler {

    public void handle(HttpExchange exchange) throws IOException {
        File dir = new File(StubServer.dataDir(), "feeds");
        String path = exchange.getRequestURI().getPath();
        // Any method but GET, HEAD included, gets 405.
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "GET only");
        } else if (path.equals("/")) {
            StubServer.send(exchange, 200, "text/html", frontPage(dir));
        } else {
            String name = path.substring(1);
            File file = new File(dir, name);
            // Only the plain files of the feeds folder itself are served.
            if (name.indexOf('/') >= 0 || !file.isFile()) {
                StubServer.send(exchange, 404, "text/plain", "no feed " + path);
            } else {
                // The file's bytes are always labelled as UTF-8 XML, whatever they hold.
                StubServer.send(exchange, 200, "text/xml; charset=utf-8",
                        Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static String frontPage(File dir) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><title>feeds.example</title></head><body>\n");
        sb.append("<h1>Feeds</h1>\n<ul>\n");
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                sb.append("<li><a href=\"/").append(StubServer.xml(name)).append("\">")
                        .append(StubServer.xml(name)).append("</a></li>\n");
            }
        }
        sb.append("</ul>\n</body></html>\n");
        return sb.toString();
    }
}
