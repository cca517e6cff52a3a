/*
 * Callbacks through which the downloader reports fonts, transfer progress and completion.
 */
package mobi.callavex.ahome_test.ui;

import java.util.List;

public interface FontDownloaderListener {
	void fontUpdated(List<FontDownloader.Font> fonts);

	boolean fontDataReceived(int received);

	void fontDownloaded(FontDownloader.Font f);

}
