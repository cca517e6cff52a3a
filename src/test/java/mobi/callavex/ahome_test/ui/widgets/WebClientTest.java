package mobi.callavex.ahome_test.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import stubserver.StubServer;

public class WebClientTest {
    /**
     * RSSClient reuses one client for all feeds and leaves failed answers unread; later requests
     * to the same host must still get a connection, and a read body frees its connection.
     */
    @Test(timeout = 60000)
    public void unreadFailedAnswersDoNotBlockTheNextRequests() throws Exception {
        StubServer.start();
        WebClient web = new WebClient();
        DefaultHttpClient client = web.createHttpClient();
        try {
            HttpGet get = new HttpGet("http://wu.apple.com/no/such/feed");
            for (int i = 0; i < 3; i++) {
                assertEquals(404, client.execute(get).getStatusLine().getStatusCode());
            }
            get = new HttpGet("http://wu.apple.com/adcbin/apple/Apple_find_city.asp?location=Los%20Al");
            for (int i = 0; i < 3; i++) {
                HttpResponse r = client.execute(get);
                String body = web.getBodyAsString(r.getEntity());
                assertTrue(body, body.startsWith("<?xml") && body.contains("city=\"Los Alamos\""));
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
