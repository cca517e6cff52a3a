/*
 * A parsed channel: its items and the pubDate used for change checks.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import java.util.ArrayList;
import java.util.List;

class RSSChannel extends RSSObject {
	public List<RSSItem> items = new ArrayList<RSSItem>();
	public String pubDate;
}
