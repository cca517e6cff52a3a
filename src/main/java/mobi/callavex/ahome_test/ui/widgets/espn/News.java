/*
 * Plain record of one headline and its link, copied into ContentValues for the database.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import android.content.ContentValues;

public class News {
	public String headline;
	public String link;
	
	public void onAddToDatabase(ContentValues values) {
		values.put("headline", headline);
		values.put("link", link);
	}
}
