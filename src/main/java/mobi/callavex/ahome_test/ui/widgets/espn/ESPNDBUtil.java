/*
 * Reads and writes ESPN widget data through ESPNProvider: one Config row per instance, plus news
 * and score rows tagged with the owning instanceId. Writers turn model objects into ContentValues
 * via their onAddToDatabase, and readers map cursor columns back to fields and close the cursor in
 * finally. The list readers return null rather than an empty list. The list writers leave stored
 * rows untouched when given nothing.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.utils.PrefUtil;

public class ESPNDBUtil {
	/**
	 * Returns null when no row matches the instance. The projection order fixes the column indexes
	 * read below, so both must change together.
	 */
	public static Config getConfig(Context context, int instanceId) {
		Config info = null;

		ContentResolver cr = context.getContentResolver();

		// The selection is by instanceId; if several rows share it, only the first is read.
		Cursor configCursor = cr.query(ESPNProvider.CONFIG_CONTENT_URI,
				new String[] { 
					"_id", 
					"instanceId", 
					"league",
					"currentPanel",
					"bgcolor", 
					"textColor", 
					"height",
					"lastUpdateTime",
					"autoReload", 
					"autoReloadInterval", 
				},//all columns
				"instanceId=?",
				new String[] { String.valueOf(instanceId) },
				null);

		try {
			if (configCursor.moveToFirst()) {
				info = new Config();
				info.id = configCursor.getInt(0);
				info.instanceId = configCursor.getInt(1);
				info.league = configCursor.getString(2);
				info.panel = configCursor.getInt(3);
				info.bgColor = configCursor.getInt(4);
				info.textColor = configCursor.getInt(5);
				info.height = configCursor.getInt(6);
				info.lastUpdateTime = configCursor.getLong(7);
				// Booleans are stored as integers, and only 1 reads as true.
				info.autoReload = configCursor.getInt(8) == 1;
				info.autoReloadInterval = configCursor.getInt(9);
				
				// A stored height outside 1..4, such as 0 or 5, falls back to the preference
				// default.
				if (info.height <=0 || info.height > 4) {
					info.height = PrefUtil.getDefaultESPNWidgetHeight();
				}
			}
		} catch (IllegalArgumentException iae) {
			// return whatever was read so far
		} finally {
			if (configCursor != null) {
				configCursor.close();
			}
		}

		return info;
	}

	/**
	 * Inserts a new row; with an id of -1 the provider chooses _id.
	 */
	public static void insertConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
		info.onAddToDatabase(cv);

		cr.insert(ESPNProvider.CONFIG_CONTENT_URI, cv);
	}

	/**
	 * Updates the instance's row without writing _id, unlike saveConfig, which also writes _id
	 * whenever id is not -1.
	 */
	public static void restoreConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();

		ContentValues cv = new ContentValues();
		info.onAddToDatabase(cv);
		cv.remove("_id");

		cr.update(
				ESPNProvider.CONFIG_CONTENT_URI, 
				cv,
				"instanceId=?",
				new String[] { String.valueOf(info.instanceId) });
	}

	public static void saveConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();

		ContentValues cv = new ContentValues();
		info.onAddToDatabase(cv);

		cr.update(
				ESPNProvider.CONFIG_CONTENT_URI, 
				cv,
				"instanceId=?",
				new String[] { String.valueOf(info.instanceId) });
	}

	/**
	 * Removes the instance's Config row; news and scores have their own delete methods.
	 */
	public static void deleteConfig(Context context, int instanceId) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(
				ESPNProvider.CONFIG_CONTENT_URI, 
				"instanceId=?", 
				new String[] { String.valueOf(instanceId) });
	}

	/**
	 * True only when the provider reports one insert per supplied row.
	 */
	public static boolean insertAll(Context context, ContentValues[] cvs) {
		ContentResolver cr = context.getContentResolver();

		int count = cr.bulkInsert(ESPNProvider.CONFIG_CONTENT_URI, cvs);

		return count == cvs.length;
	}

	public static boolean deleteAll(Context context) {
		ContentResolver cr = context.getContentResolver();

		int count = cr.delete(
				ESPNProvider.CONFIG_CONTENT_URI, 
				null, 
				null);

		// Any non-negative count, including zero rows deleted, counts as success.
		return count >= 0;
	}
	
	/**
	 * A null or empty list leaves the stored news as it is. Otherwise the instance's old rows are
	 * deleted, and the new ones are inserted in one bulk call.
	 */
	public static void updateNews(Context context
			, List<News> newsList, Config config) {
		if (newsList == null || newsList.isEmpty()) {
			return;
		}
		
		ContentResolver cr = context.getContentResolver();
		cr.delete(ESPNProvider.NEWS_CONTENT_URI,
				"instanceId=?", 
				new String[] { String.valueOf(config.instanceId) });
		
		int size = newsList.size();
		ContentValues[] news = new ContentValues[size];
		
		for (int i = 0; i < size; i++) {
			News n = newsList.get(i);
			news[i] = new ContentValues();
			n.onAddToDatabase(news[i]);
			// Tagging each row with the instance lets getNewsList and deleteNews select it later.
			news[i].put("instanceId", config.instanceId);
		}
		
		cr.bulkInsert(ESPNProvider.NEWS_CONTENT_URI, news);
	}
	
	public static void deleteNews(Context context, Config config) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(ESPNProvider.NEWS_CONTENT_URI, 
				"instanceId=?", 
				new String[] { String.valueOf(config.instanceId) });
	}
	
	public static void deleteScores(Context context, Config config) {
		ContentResolver cr = context.getContentResolver();

		cr.delete(ESPNProvider.SCORE_CONTENT_URI, 
				"instanceId=?", 
				new String[] { String.valueOf(config.instanceId) });
	}
	
	/**
	 * Uses the same replace pattern as updateNews, applied to scores.
	 */
	public static void updateScores(Context context
			, List<Score> scoreList, Config config) {
		if (scoreList == null || scoreList.isEmpty()) {
			return;
		}
		
		ContentResolver cr = context.getContentResolver();

		cr.delete(ESPNProvider.SCORE_CONTENT_URI, 
				"instanceId=?", 
				new String[] { String.valueOf(config.instanceId) });
		
		int size = scoreList.size();

		ContentValues[] scores = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			Score s = scoreList.get(i);
			scores[i] = new ContentValues();
			s.onAddToDatabase(scores[i]);
			scores[i].put("instanceId", config.instanceId);
		}
		
		cr.bulkInsert(ESPNProvider.SCORE_CONTENT_URI, scores);
	}

	public static List<News> getNewsList(Context context, Config config) {
		List<News> newsList = new ArrayList<News>();
		
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(ESPNProvider.NEWS_CONTENT_URI, null, 
				"instanceId=?",
				new String[] { String.valueOf(config.instanceId) }, 
				null);
		
		try {
			if (c.moveToFirst()) {
				// Column indexes are looked up once. A missing column throws before any row is
				// read, so the method returns null.
				int ihHeadline = c.getColumnIndexOrThrow("headline");
				int ihLink = c.getColumnIndexOrThrow("link");
				
				while (!c.isAfterLast()) {
					News n = new News();
					n.headline = c.getString(ihHeadline);
					n.link = c.getString(ihLink);
					
					// Rows lacking a headline or link are skipped, so the stored rows can yield
					// fewer items.
					if (!TextUtils.isEmpty(n.headline) && !TextUtils.isEmpty(n.link)) {
						newsList.add(n);
					}
					
					
					c.moveToNext();
				}
			}
		} catch (IllegalArgumentException iae) {
			// return whatever was read so far
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return newsList.isEmpty() ? null : newsList;
	}
	
	public static List<Score> getScoreList(Context context, Config config) {
		List<Score> scoreList = new ArrayList<Score>();
		
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(ESPNProvider.SCORE_CONTENT_URI, null, 
				"instanceId=?",
				new String[] { String.valueOf(config.instanceId) }, 
				null);
		
		try {
			if (c.moveToFirst()) {
				int ihGameId = c.getColumnIndexOrThrow("gameId");
				int ihHomeTeam = c.getColumnIndexOrThrow("homeTeam");
				int ihHomeScore = c.getColumnIndexOrThrow("homeScore");
				int ihAwayTeam = c.getColumnIndexOrThrow("awayTeam");
				int ihAwayScore = c.getColumnIndexOrThrow("awayScore");
				int ihStatusId = c.getColumnIndexOrThrow("statusId");
				int ihStatus = c.getColumnIndexOrThrow("status");
				int ihStatusLine = c.getColumnIndexOrThrow("statusLine");
				
				// Unlike getNewsList, every row is kept, even when its fields are empty.
				while (!c.isAfterLast()) {
					Score s = new Score();
					
					s.gameId = c.getString(ihGameId);
					s.homeTeam = c.getString(ihHomeTeam);
					s.homeScore = c.getString(ihHomeScore);
					s.awayTeam = c.getString(ihAwayTeam);
					s.awayScore = c.getString(ihAwayScore);
					s.statusId = c.getString(ihStatusId);
					s.status = c.getString(ihStatus);
					s.statusLine = c.getString(ihStatusLine);
					
					scoreList.add(s);
					
					c.moveToNext();
				}
			}
		} catch (IllegalArgumentException iae) {
			// return whatever was read so far
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return scoreList.isEmpty() ? null : scoreList;
	}

}
