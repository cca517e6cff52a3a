/*
 * Settings of one RSS reader widget instance. feedIds is a comma-separated list of ids, built by
 * addFeedId and split by getFeedIds. onAddToDatabase copies each field into its column and leaves
 * out _id while id is -1, so the database can assign one.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.content.ContentValues;
import android.text.TextUtils;

import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

public class Config {
	public int id = -1;
	public int instanceId;
	public int bgColor = 0xeb191919;
	public int textColor = 0xffffffff;
	public boolean autoReload = false;
	public int autoReloadInterval;
	public int height = PrefUtil.getDefaultRSSReaderWidgetHeight();
	public long lastUpdateTime;
	public String feedIds;
	
	public boolean hasFeed() {
		return !TextUtils.isEmpty(feedIds);
	}
	
	public int[] getFeedIds() {
		if (!TextUtils.isEmpty(feedIds)) {
			// For example, "3,7" splits into {"3", "7"}, and each part is converted with
			// Utilities.getInt.
			String[] ids = feedIds.split(",");
			int result[] = new int[ids.length];
			int index = 0;
			for (String id : ids) {
				result[index++] = Utilities.getInt(id);
			}
			return result;
		} else {
			return new int[0];
		}
	}
	
	public void addFeedId(int id) {
		if (TextUtils.isEmpty(feedIds)) {
			feedIds = String.valueOf(id);
		} else {
			feedIds = feedIds + "," + id;
		}
	}
	
	public void onAddToDatabase(ContentValues values) {
		if (id != -1)
			values.put("_id", id);
		values.put("instanceId", instanceId);
		values.put("bgcolor", bgColor);
		values.put("textColor", textColor);
		values.put("autoReload", autoReload);
		values.put("autoReloadInterval", autoReloadInterval);
		values.put("height", height);
		values.put("lastUpdateTime", lastUpdateTime);
		values.put("feedIds", feedIds);
	}
}
