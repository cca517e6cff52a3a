/*
 * Callback through which WidgetDownloader's worker thread delivers the parsed widget list, or
 * null.
 */
package mobi.callavex.ahome_test.ui;

import java.util.List;

public interface WidgetDownloaderListener {
	void widgetUpdated(List<WidgetDownloader.Widget> widgets);
}
