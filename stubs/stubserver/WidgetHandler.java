// Stand-in for the widget catalogue server www.widgets.example.
package stubserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the widget catalogue server www.widgets.example (ui.WidgetDownloader).
 * GET /ahome/widgets/app_widgets.xml lists the widgets of data/app_widgets.txt (name, package,
 * trusted). Nothing is downloaded from this server. Anything else is 404.
 */
public class WidgetHandler implements HttpHandler {

    static final String CATALOGUE = "/ahome/widgets/app_widgets.xml";

    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(CATALOGUE)) {
            StubServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><widgets>");
        for (String[] row : StubServer.readData("app_widgets.txt")) {
            sb.append("<widget name=\"").append(StubServer.xml(row[0]))
                    .append("\" package=\"").append(StubServer.xml(row[1]))
                    .append("\" trusted=\"").append(StubServer.xml(row[2])).append("\"/>");
        }
        StubServer.send(exchange, 200, "text/xml", sb.append("</widgets>").toString());
    }
}
