/*
 * Id, display name and URL of one stored feed.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

class Feed {
	public int id;
	public String name;
	public String link;
}
