/*
 * Gives subclasses a configured Apache HttpClient and a helper that turns a response entity into a
 * string; a caller builds a client with createHttpClient, executes its requests, and passes each
 * response's entity to getBodyAsString.
 */
package mobi.callavex.ahome_test.ui.widgets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import mobi.callavex.ahome_test.utils.Utilities;

/**
 * Base of the widgets' http clients (weather, ESPN, stock, RSS). Each request thread creates its
 * own client and shuts its connection manager down when done.
 */
public class WebClient {

	protected DefaultHttpClient createHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		SocketFactory socketFactory = PlainSocketFactory.getSocketFactory();
		// Only plain http on port 80 is registered with the client.
		registry.register(new Scheme("http", socketFactory, 80));

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		// Connecting gives up after 30 seconds; reads wait Integer.MAX_VALUE milliseconds, so a
		// stalled response can block for about 25 days.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);

		// The thread-safe manager lets one client serve several requests at once.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		DefaultHttpClient client = new DefaultHttpClient(manager, params);
		// Up to 3 retries, but none for a request that was already fully sent.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));

		return client;
	}

	/**
	 * Reads the entity to its end (which frees the pooled connection) and decodes it as UTF-8.
	 * Returns "" on any failure.
	 */
	protected String getBodyAsString(HttpEntity entity) {
		String s = "";

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];

			InputStream in = entity.getContent();
			// c starts at 0, so the first pass writes nothing; the loop then copies up to 2048
			// bytes per read until read returns -1.
			for (int c = 0; c != -1; c = in.read(buf)) {
				bo.write(buf, 0, c);
			}

			s = Utilities.getUTF8String(bo.toByteArray());
		} catch (Exception e) {
			// ignore
		}

		return s;
	}
}
