/*
 * Title, description and link shared by channels and items; onAddToDatabase writes them to the
 * columns itemTitle, description and link.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.content.ContentValues;

abstract class RSSObject {
	public String title;
	public String description;
	public String link;

	public void onAddToDatabase(ContentValues values) {
		values.put("itemTitle", title);
		values.put("description", description);
		values.put("link", link);
	}

}
