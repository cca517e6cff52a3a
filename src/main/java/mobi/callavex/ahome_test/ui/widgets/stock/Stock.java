/*
 * Search result for one stock, with a display label used by list dialogs and a ContentValues
 * writer that Quote extends.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import android.content.ContentValues;

public class Stock {
	public String name;
	public String symbol;
	public String exchange;
	public String link;

	@Override
	public String toString() {
		// A null field prints as "null", for example "ABC - null".
		return symbol + " - " + name;
	}

	public void onAddToDatabase(ContentValues values) {
		values.put("name", name);
		values.put("symbol", symbol);
		values.put("exchange", exchange);
		values.put("link", link);
	}
}
