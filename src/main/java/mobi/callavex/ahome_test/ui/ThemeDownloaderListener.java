package mobi.callavex.ahome_test.ui;

import java.util.List;

/**
 * Callbacks of ThemeDownloader's downloader. They are called on the downloader's HTTP thread,
 * not on the UI thread.
 */
public interface ThemeDownloaderListener {
	/** categories is null when the category list could not be fetched. */
	void categoryUpdated(List<ThemeDownloader.Category> categories);

	/** themes is null when the theme list of the category could not be fetched. */
	void themeUpdated(ThemeDownloader.Category category, List<ThemeDownloader.Theme> themes);

	/** Called after each chunk written; returning false stops the download. */
	boolean themeDataReceived(int received);

	/** theme is null when the download failed. */
	void themeDownloaded(ThemeDownloader.Theme theme);
}
