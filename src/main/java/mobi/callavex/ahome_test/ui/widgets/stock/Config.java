/*
 * Settings of one stock widget instance. onAddToDatabase flattens them into ContentValues, joining
 * the symbols into a single '|'-separated string, and addSymbol creates the list on first use.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.utils.PrefUtil;

public class Config {
	/**
	 * -1 means the config is not yet stored, and onAddToDatabase then leaves out _id.
	 */
	public int id = -1;
	public int instanceId;
	public int bgColor = 0xeb191919;

	public int textColor = 0xffffffff;
	public List<String> symbols;
	public boolean showChangePercent = false;
	public boolean showStockName = false;
	public boolean autoReload = false;
	public int autoReloadInterval;
	public int height = PrefUtil.getDefaultStockWidgetHeight();
	public long lastUpdateTime;

	private String getSymbolString() {
		if (symbols != null) {
			StringBuilder buf = new StringBuilder();
			for (String sym : symbols) {
				// Joins with '|' and then drops the final separator: ["AAA", "BBB"] gives
				// "AAA|BBB", and an empty list gives "".
				buf.append(sym).append('|');
			}

			if (buf.length() > 0) {
				buf.deleteCharAt(buf.length() - 1);
			}
			return buf.toString();
		} else {
			return "";
		}
	}

	public void addSymbol(String symbol) {
		if (symbols == null) {
			symbols = new ArrayList<String>();
		}
		// Duplicates are not checked, so the same symbol can be added twice.
		symbols.add(symbol);
	}

	public void onAddToDatabase(ContentValues values) {
		if (id != -1) {
			values.put("_id", id);
		}
		values.put("instanceId", instanceId);
		values.put("bgcolor", bgColor);
		values.put("textColor", textColor);
		values.put("symbols", getSymbolString());
		values.put("showChangePercent", showChangePercent);
		values.put("showStockName", showStockName);
		values.put("autoReload", autoReload);
		values.put("autoReloadInterval", autoReloadInterval);
		values.put("height", height);
		values.put("lastUpdateTime", lastUpdateTime);
	}

}
