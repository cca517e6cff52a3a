/*
 * Holds one ESPN widget instance's settings and writes them into ContentValues under the
 * provider's column names, for ESPNDBUtil to insert or update.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import android.content.ContentValues;

import mobi.callavex.ahome_test.utils.PrefUtil;

public class Config {
	public int id = -1;
	public int instanceId;
	public String league;
	public int bgColor = 0xeb191919;
	public int textColor = android.graphics.Color.WHITE;
	public int height = PrefUtil.getDefaultESPNWidgetHeight();
	public boolean autoReload = false;
	public int autoReloadInterval;
	public int panel;//current panel
	public long lastUpdateTime;
    
	public void onAddToDatabase(ContentValues cv) {
		// An id of -1 marks a Config not yet stored, so no _id is written and the provider assigns
		// one.
		if (id != -1) {
			cv.put("_id", id);
		}
		
		cv.put("instanceId", instanceId);
		cv.put("currentPanel", panel);
		cv.put("bgcolor", bgColor);
		cv.put("textColor", textColor);
		cv.put("league", league);
		cv.put("height", height);
		cv.put("lastUpdateTime", lastUpdateTime);
		cv.put("autoReload", autoReload);
		cv.put("autoReloadInterval", autoReloadInterval);
	}
}
