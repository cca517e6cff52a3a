/*
 * Quote data for one stock, with every field held as a string, extending Stock with price and
 * market fields. onAddToDatabase writes the Stock columns first and then the quote columns into
 * the same ContentValues.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import android.content.ContentValues;

public class Quote extends Stock {
	public String status;
	public String timeStamp;
	public String price;
	public String change;
	public String changePercent;
	public String open;
	public String high;
	public String low;
	public String volume;
	public String marketCap;
	public String peratio;
	public String dividendYield;
	public String yearRange;
	public String averageDailyVolume;

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);

		values.put("status", status);
		// The column name is the lowercase "timestamp", unlike the field name.
		values.put("timestamp", timeStamp);
		values.put("price", price);
		values.put("change", change);
		values.put("changePercent", changePercent);
		values.put("open", open);
		values.put("high", high);
		values.put("low", low);
		values.put("volume", volume);
		values.put("marketCap", marketCap);
		values.put("peratio", peratio);
		values.put("dividendYield", dividendYield);
		values.put("yearRange", yearRange);
		values.put("averageDailyVolume", averageDailyVolume);
	}
}
