/*
 * Runs RSSReaderDBUtil through a widget's feed list and unread items in the order AddRemoveFeed
 * and RSSClient use it: insert a config, add and rename feeds, save the config, store a fetched
 * channel, then read, delete and count items. Feed ids are kept in the config's comma-separated
 * feedIds. Items are counted and listed per config. Each step checks the state the next one relies
 * on.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * RSS feeds and unread items, kept through RSSReaderDBUtil as AddRemoveFeed and RSSClient call it.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSReaderStorageTest {

    @Test
    public void feedsAndItemsAreKept() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(RSSReaderDBUtil.getConfig(ctx, 12));
        Config config = new Config();
        config.instanceId = 12;
        RSSReaderDBUtil.insertConfig(ctx, config);

        // AddRemoveFeed adds two feeds, renames one and saves the config with their ids.
        config = RSSReaderDBUtil.getConfig(ctx, 12);
        // addFeed returns the new feed's id and appends it to the in-memory config; feedIds is
        // only stored by the saveConfig call below.
        int news = RSSReaderDBUtil.addFeed(ctx, config, "News", "http://feeds.example/news.xml");
        int tech = RSSReaderDBUtil.addFeed(ctx, config, "Tech", "http://feeds.example/tech.rdf");
        // A null link renames the feed and keeps its link, as the getFeedLink check below shows;
        // true means the feed existed.
        assertTrue(RSSReaderDBUtil.updateFeed(ctx, tech, "Technology", null));
        RSSReaderDBUtil.saveConfig(ctx, config);
        config = RSSReaderDBUtil.getConfig(ctx, 12);
        // Ids are joined with commas in the order the feeds were added, e.g. "1,2".
        assertEquals(news + "," + tech, config.feedIds);
        List<Feed> feeds = RSSReaderDBUtil.getFeedList(ctx, config);
        assertEquals("Technology", feeds.get(1).name);
        assertEquals("http://feeds.example/tech.rdf", RSSReaderDBUtil.getFeedLink(ctx, tech));

        // RSSClient saves a fetched channel with its date.
        RSSChannel channel = new RSSChannel();
        channel.title = "News";
        channel.pubDate = "Mon, 14 Dec 2026 08:00:00 GMT";
        for (int i = 0; i < 3; i++) {
            RSSItem item = new RSSItem();
            item.title = "Story " + i;
            item.link = "http://feeds.example/story" + i;
            channel.items.add(item);
        }
        // Stores the channel's three items under this config and the News feed, and records the
        // channel's pubDate for that feed.
        RSSReaderDBUtil.saveItems(ctx, channel, config, news);
        assertEquals(channel.pubDate, RSSReaderDBUtil.getFeedPubDate(ctx, news));
        assertEquals(3, RSSReaderDBUtil.getUnreadItemCount(ctx, config));

        // Opening an item reads its link and removes it from the unread list.
        Cursor c = RSSReaderDBUtil.getUnreadItemCursor(ctx, config);
        assertTrue(c.moveToFirst());
        int itemId = c.getInt(c.getColumnIndexOrThrow("_id"));
        assertEquals("News", c.getString(c.getColumnIndexOrThrow("channelTitle")));
        c.close();
        assertEquals("http://feeds.example/story0", RSSReaderDBUtil.getItemLink(ctx, itemId));
        RSSReaderDBUtil.deleteItem(ctx, itemId);
        assertEquals(2, RSSReaderDBUtil.getUnreadItemCount(ctx, config));

        assertTrue(RSSReaderDBUtil.deleteFeed(ctx, tech));
        // A second delete of the same feed finds nothing and returns false.
        assertFalse(RSSReaderDBUtil.deleteFeed(ctx, tech));
        // The in-memory config still lists both ids, so getFeedList skips ids that no longer have
        // a feed row.
        assertEquals(1, RSSReaderDBUtil.getFeedList(ctx, config).size());
        RSSReaderDBUtil.deleteItems(ctx, config);
        assertEquals(0, RSSReaderDBUtil.getUnreadItemCount(ctx, config));
    }
}
