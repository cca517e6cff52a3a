/*
 * Reads and writes a stock widget's settings and cached quotes through a content provider, using
 * one URI for per-widget config rows keyed by instanceId and another for quote rows keyed by
 * symbol. Config rows are mapped into a Config object, with the stored height range-checked and
 * the pipe-separated symbol string split into a list. Writes build ContentValues through each
 * object's onAddToDatabase. Quotes are replaced by deleting each symbol's old row before a single
 * bulk insert, and lookups return null when no row matches.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.utils.PrefUtil;

public class StockDBUtil {
	/**
	 * Cursor column indexes below follow the order of this projection, so adding or reordering a
	 * column means shifting every index after it.
	 */
	public static Config getConfig(Context context, int instanceId) {
		ContentResolver cr = context.getContentResolver();
		// query db
		Cursor c = cr.query(StockProvider.CONFIG_CONTENT_URI,
				new String[] { "_id", "instanceId", "bgcolor", "textColor", "symbols", "showChangePercent",
						"showStockName", "autoReload", "autoReloadInterval", "height", "lastUpdateTime" },
				"instanceId=?",
				new String[] { String.valueOf(instanceId) }, null);
		Config info = null;
		try {
			// Only the first matching row is read. If an IllegalArgumentException is swallowed
			// after the Config is created, the partly filled object is still returned.
			if (c.moveToFirst()) {
				info = new Config();
				info.id = c.getInt(0);
				info.instanceId = c.getInt(1);
				info.bgColor = c.getInt(2);
                info.textColor = c.getInt(3);
				String symbols = c.getString(4);
				info.showChangePercent = c.getInt(5) == 1;
				info.showStockName = c.getInt(6) == 1;
				info.autoReload = c.getInt(7) == 1;
				info.autoReloadInterval = c.getInt(8);
				info.height = c.getInt(9);
				// Heights outside 1..4, such as a stored 0 or 5, fall back to the shared default
				// height.
				if (info.height <= 0 || info.height > 4) {
					info.height = PrefUtil.getDefaultStockWidgetHeight();
				}
				info.lastUpdateTime = c.getLong(10);
				// parse symbols
				if (!TextUtils.isEmpty(symbols)) {
					info.symbols = new ArrayList<String>();
					// split takes a regex, so the pipe is escaped. Empty pieces are dropped, so
					// "AAPL||MSFT|" yields [AAPL, MSFT]. An empty column leaves symbols as
					// Config's default.
					String[] tmp = symbols.split("\\|");
					for (String sym : tmp) {
						if (!TextUtils.isEmpty(sym)) {
							info.symbols.add(sym);
						}
					}
				}				
			}
		} catch (IllegalArgumentException e) {
			// quiet
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return info;
	}
	
	public static void insertConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.insert(StockProvider.CONFIG_CONTENT_URI, values);
	}
	
	/**
	 * Unlike saveConfig, this removes _id before updating, so the matched row keeps its own
	 * primary key.
	 */
	public static void restoreConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		values.remove("_id");
		cr.update(StockProvider.CONFIG_CONTENT_URI, values, 
				"instanceId=?",
				new String[] { String.valueOf(info.instanceId) });
	}
	
	public static void saveConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.update(StockProvider.CONFIG_CONTENT_URI, values, "instanceId=?",
				new String[] { String.valueOf(info.instanceId) });		
	}

	public static void deleteConfig(Context context, int instanceId) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(StockProvider.CONFIG_CONTENT_URI, "instanceId=?",
				new String[] { String.valueOf(instanceId) });		
	}
	
	public static boolean insertAll(Context context, ContentValues[] values) {
		ContentResolver cr = context.getContentResolver();
		// True only when the provider reports that every value was inserted.
		return cr.bulkInsert(StockProvider.CONFIG_CONTENT_URI, values) == values.length;
	}
	
	public static boolean deleteAll(Context context) {
		ContentResolver cr = context.getContentResolver();
		// A null selection deletes every config row.
		return cr.delete(StockProvider.CONFIG_CONTENT_URI, null, null) >= 0;
	}
	
	public static Quote getQuote(Context context, String symbol) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		Quote quote = null;
		try {
			// Any exception here, including one from a null cursor, turns the result into null.
			c = cr.query(StockProvider.QUOTE_CONTENT_URI,
					new String[] { "name", "symbol", "exchange", "link", "status", "timestamp", "price", "change",
							"changePercent", "open", "high", "low", "volume", "marketCap", "peratio",
							"dividendYield", "yearRange", "averageDailyVolume" },
					"symbol=?",
					new String[] { symbol }, null);
			if (c.moveToFirst()) {
				// create stock instance
				quote = new Quote();
				quote.name = c.getString(0);
				quote.symbol = c.getString(1);
				quote.exchange = c.getString(2);
				quote.link = c.getString(3);
				quote.status = c.getString(4);
				quote.timeStamp = c.getString(5);
				quote.price = c.getString(6);
				quote.change = c.getString(7);
				quote.changePercent = c.getString(8);
				quote.open = c.getString(9);
				quote.high = c.getString(10);
				quote.low = c.getString(11);
				quote.volume = c.getString(12);
				quote.marketCap = c.getString(13);
				quote.peratio = c.getString(14);
				quote.dividendYield = c.getString(15);
				quote.yearRange = c.getString(16);
				quote.averageDailyVolume = c.getString(17);
			}
		} catch (Exception e) {
			quote = null;
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		return quote;		
	}
	
	public static void saveQuotes(Context context, List<Quote> quotes) {
		if (quotes != null && !quotes.isEmpty()) {
			ContentResolver cr = context.getContentResolver();
			final int count = quotes.size();
			// delete existing items
			ContentValues[] values = new ContentValues[count];
			// Each symbol's old row is deleted before the batch insert, leaving one row per
			// symbol. If a symbol appears twice in the list, it is still inserted twice.
			for (int i=0; i<count; i++) {
				Quote quote = quotes.get(i);
				values[i] = new ContentValues();
				quote.onAddToDatabase(values[i]);
				cr.delete(StockProvider.QUOTE_CONTENT_URI, "symbol=?", 
						new String[] { quote.symbol });
			}
			// insert new items into database
			cr.bulkInsert(StockProvider.QUOTE_CONTENT_URI, values);
		}
	}
	
	/**
	 * Inserts without deleting first, so an existing row for the same symbol is not cleared here.
	 */
	public static void saveQuote(Context context, Stock stock) {
		if (stock != null) {
			ContentResolver cr = context.getContentResolver();
			ContentValues value = new ContentValues();
			stock.onAddToDatabase(value);
			cr.insert(StockProvider.QUOTE_CONTENT_URI, value);
		}
	}
	
	/**
	 * Returns the timestamp string of the first matching quote, or null when there is no row or a
	 * runtime error occurs.
	 */
	public static String getQuoteTimeStamp(Context context, String symbol) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(StockProvider.QUOTE_CONTENT_URI, new String[] { "timestamp" }, 
					"symbol=?", new String[] { symbol }, null);
			if (c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (RuntimeException e) {
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return null;
	}
	
}
