/*
 * Static helpers that read and write the RSS reader widget's data through the Context's
 * ContentResolver, using three provider URIs. Config rows are looked up by instanceId, one per
 * widget instance. Feed rows carry an instanceId, a link and a name. Item rows are tagged with the
 * instanceId and the channel title. Read methods open a cursor, copy what they need and close it
 * in a finally block, and return null, an empty list or zero when nothing matches. saveItems
 * stamps the feed row's pubDate before bulk-inserting the channel's items, and addFeed both
 * inserts a feed row and hands the new id to the Config.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

public class RSSReaderDBUtil {
    /**
     * Columns are read by position, so the order of this projection must match the
     * getInt/getLong/getString indexes below. Returns null when no row has this instanceId.
     */
    public static Config getConfig(Context context, int instanceId) {
        ContentResolver cr = context.getContentResolver();
        Config info = null;
        Cursor c = cr.query(RSSReaderProvider.CONFIG_CONTENT_URI, new String[] {
                "_id", "instanceId", "bgcolor",
                "textColor", "autoReload",
                "autoReloadInterval", "height",
                "lastUpdateTime", "feedIds" }, "instanceId=?",
                new String[] { String.valueOf(instanceId) }, null);
        try {
            if (c.moveToFirst()) {
                info = new Config();
                info.id = c.getInt(0);
                info.instanceId = c.getInt(1);
                info.bgColor = c.getInt(2);
                info.textColor = c.getInt(3);
                // Only a stored value of 1 means true; 0 or any other number gives false.
                info.autoReload = c.getInt(4) == 1;
                info.autoReloadInterval = c.getInt(5);
                info.height = c.getInt(6);
                // Heights outside 1..4 fall back to the stored default. For example, a stored 0 or
                // 5 is replaced, while a stored 2 is kept.
                if (info.height <= 0 || info.height > 4)
                    info.height = PrefUtil.getDefaultRSSReaderWidgetHeight();
                info.lastUpdateTime = c.getLong(7);
                info.feedIds = c.getString(8);
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } finally {
            if (c != null)
                c.close();
        }

        return info;
    }

    /**
     * Config fills the values with its own columns, and they are inserted as a new row without
     * changes.
     */
    public static void insertConfig(Context context, Config info) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        info.onAddToDatabase(values);
        cr.insert(RSSReaderProvider.CONFIG_CONTENT_URI, values);
    }

    public static void restoreConfig(Context context, Config info) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        info.onAddToDatabase(values);
        // _id is dropped so the update cannot rewrite the key of the matched row; rows are found
        // by instanceId only. saveConfig below keeps every value that onAddToDatabase writes.
        values.remove("_id");
        cr.update(RSSReaderProvider.CONFIG_CONTENT_URI, values, "instanceId=?",
                new String[] { String.valueOf(info.instanceId) });
    }

    public static void saveConfig(Context context, Config info) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        info.onAddToDatabase(values);
        cr.update(RSSReaderProvider.CONFIG_CONTENT_URI, values, "instanceId=?",
                new String[] { String.valueOf(info.instanceId) });
    }

    public static void deleteConfig(Context context, int instanceId) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(RSSReaderProvider.CONFIG_CONTENT_URI, "instanceId=?", new String[] {
                String.valueOf(instanceId), });
    }

    /**
     * Returns true only when the provider reports exactly as many inserted rows as values were
     * passed. For example, 3 values with 2 inserted gives false.
     */
    public static boolean insertAll(Context context, ContentValues[] configValues) {
        ContentResolver cr = context.getContentResolver();
        return (cr.bulkInsert(RSSReaderProvider.CONFIG_CONTENT_URI, configValues) == configValues.length);
    }

    public static boolean deleteAll(Context context) {
        ContentResolver cr = context.getContentResolver();
        // A null selection deletes every config row. A count of zero still returns true, so the
        // result is false only for a negative count.
        return cr.delete(RSSReaderProvider.CONFIG_CONTENT_URI, null, null) >= 0;
    }

    public static void saveItems(Context context, RSSChannel channel, Config config, int feedId) {
        // With no items, the feed's pubDate is left untouched as well.
        if (channel == null || channel.items == null || channel.items.isEmpty())
            return;

        ContentResolver cr = context.getContentResolver();

        // save pubDate to database
        ContentValues value = new ContentValues();
        // The channel's pubDate is stored on the feed row whose _id is feedId, which is where
        // getFeedPubDate reads it back.
        value.put("pubDate", channel.pubDate);
        cr.update(RSSReaderProvider.FEED_CONTENT_URI, value, "_id=?", new String[] { String
                .valueOf(feedId) });

        int count = channel.items.size();
        ContentValues[] values = new ContentValues[count];
        RSSItem item;

        for (int i = 0; i < count; i++) {
            item = channel.items.get(i);

            values[i] = new ContentValues();
            item.onAddToDatabase(values[i]);
            // Each item is tagged with the instance and channel title so that deleteItems and the
            // item queries can select it by instanceId.
            values[i].put("instanceId", config.instanceId);
            values[i].put("channelTitle", channel.title);
        }
        // Items are only appended here; any earlier rows for this instance stay until deleteItems
        // removes them.
        cr.bulkInsert(RSSReaderProvider.ITEM_CONTENT_URI, values);
    }

    public static void deleteItems(Context context, Config config) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(RSSReaderProvider.ITEM_CONTENT_URI, "instanceId=?", new String[] { String
                .valueOf(config.instanceId) });
    }

    public static int addFeed(Context context, Config config, String name, String link) {
        ContentResolver cr = context.getContentResolver();

        ContentValues value = new ContentValues();
        value.put("instanceId", config.instanceId);
        value.put("link", link);
        value.put("feedName", name);

        int id;
        // The new row's id is taken from the last path segment of the returned URI and passed to
        // config.addFeedId. The method returns -1 when the insert yields no URI, and then the
        // config is not touched.
        Uri uri = cr.insert(RSSReaderProvider.FEED_CONTENT_URI, value);
        if (uri != null) {
            id = Utilities.getInt(uri.getLastPathSegment());
            config.addFeedId(id);
        } else {
            id = -1;
        }

        return id;
    }

    public static boolean updateFeed(Context context, int id, String name, String link) {
        ContentResolver cr = context.getContentResolver();

        ContentValues value = new ContentValues();
        // A null name or link leaves that column as it is. Returns true only when exactly one feed
        // row was updated.
        if (link != null)
            value.put("link", link);
        if (name != null)
            value.put("feedName", name);

        return cr.update(RSSReaderProvider.FEED_CONTENT_URI, value, "_id=?",
                new String[] { String.valueOf(id) }) == 1;
    }

    public static String getFeedLink(Context context, int id) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(RSSReaderProvider.FEED_CONTENT_URI, null, "_id=?",
                new String[] { String.valueOf(id), }, null);

        try {
            // The _id read back is compared with the requested id before the link is returned.
            // Null is returned when there is no row, the ids differ, or a column is missing, since
            // getColumnIndexOrThrow then throws the IllegalArgumentException caught below.
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndexOrThrow("_id");
                if (id == c.getInt(idIndex)) {
                    int index = c.getColumnIndexOrThrow("link");
                    return c.getString(index);
                }
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    public static String getFeedPubDate(Context context, int id) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(RSSReaderProvider.FEED_CONTENT_URI, null, "_id=?",
                new String[] { String.valueOf(id), }, null);

        try {
            // Same lookup as getFeedLink, but for the pubDate column that saveItems writes.
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndexOrThrow("_id");
                if(id == c.getInt(idIndex)){
                    int index = c.getColumnIndexOrThrow("pubDate");
                    return c.getString(index);
                }
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    public static List<Feed> getFeedList(Context context, Config config) {
        List<Feed> feeds = new ArrayList<Feed>();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(RSSReaderProvider.FEED_CONTENT_URI, new String[] { "_id",
                "feedName", "link" }, "instanceId=?",
                new String[] { String.valueOf(config.instanceId) }, null);
        try {
            if (c.moveToFirst()) {
                // Feeds are added in cursor order; an instance with no feeds gives an empty list,
                // not null.
                do {
                    Feed f = new Feed();
                    f.id = c.getInt(0);
                    f.name = c.getString(1);
                    f.link = c.getString(2);
                    feeds.add(f);
                } while (c.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } finally {
            if (c != null)
                c.close();
        }

        return feeds;
    }

    public static boolean deleteFeed(Context context, int feedId) {
        ContentResolver cr = context.getContentResolver();
        // Returns true only when exactly one row with this _id was removed.
        return cr.delete(RSSReaderProvider.FEED_CONTENT_URI, "_id=?", new String[] { String
                .valueOf(feedId) }) == 1;
    }

    public static Cursor getUnreadItemCursor(Context context, Config config) {
        ContentResolver cr = context.getContentResolver();
        // Returns an open cursor over every item column for the instance, and the caller must
        // close it. The selection filters only by instanceId.
        return cr.query(RSSReaderProvider.ITEM_CONTENT_URI, null, "instanceId=?",
                new String[] { String.valueOf(config.instanceId) }, null);
    }

    public static int getUnreadItemCount(Context context, Config config) {
        int count = 0;

        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            // This is the same query as getUnreadItemCursor, counted and closed here. Any
            // exception, not just IllegalArgumentException, yields 0.
            c = cr.query(RSSReaderProvider.ITEM_CONTENT_URI, null, "instanceId=?",
                new String[] { String.valueOf(config.instanceId) }, null);
            if(c!=null){
                count = c.getCount();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (c != null)
                c.close();
        }

        return count;
    }

    public static String getItemLink(Context context, int itemId) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(RSSReaderProvider.ITEM_CONTENT_URI, null, "_id=?",
                new String[] { String.valueOf(itemId) }, null);

        try {
            // The _id is checked against itemId the same way as in getFeedLink; the method returns
            // null on no row, a mismatch or a missing column.
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndexOrThrow("_id");
                if(itemId == c.getInt(idIndex)){
                    int index = c.getColumnIndexOrThrow("link");
                    return c.getString(index);
                }
            }
        } catch (IllegalArgumentException e) {
            // ignore
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    public static void deleteItem(Context context, int itemId) {
        ContentResolver cr = context.getContentResolver();
        // The number of deleted rows is not checked.
        cr.delete(RSSReaderProvider.ITEM_CONTENT_URI, "_id=?",
                new String[] { String.valueOf(itemId) });
    }
}
