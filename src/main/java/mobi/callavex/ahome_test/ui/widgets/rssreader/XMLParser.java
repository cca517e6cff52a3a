/*
 * Turns an RSS or RDF feed held in one string into an RSSChannel with its items. parseRSS checks
 * the root and hands each child to parseChannel or parseItem. Those loop over nextChildTag and
 * pass each field to readText or skipTag. Every helper that consumes an element leaves the parser
 * on that element's end tag. So the caller's next nextChildTag call moves on to the following
 * sibling, and any END_TAG it meets can only be the parent's own.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for RSS 0.9x/2.0 (rss/channel/item) and RSS 1.0 (rdf:RDF with channel and item as
 * siblings). The factory is namespace-unaware, so prefixed names such as dc:date are compared as
 * written. Malformed XML, or a root that is not a feed, throws.
 */
class XMLParser {

	/**
	 * Never returns null. The channel keeps its title and date (pubDate, else lastBuildDate, else
	 * dc:date), and each item its title, link and description (content:encoded when there is no
	 * description).
	 */
	static RSSChannel parseRSS(String body) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(body));
		// nextTag skips whitespace before the root and lands on its start tag; anything else there
		// makes it throw.
		parser.nextTag();
		String root = parser.getName();
		RSSChannel channel = new RSSChannel();
		if ("rss".equals(root)) {
			while (nextChildTag(parser)) {
				if ("channel".equals(parser.getName())) {
					parseChannel(parser, channel);
				} else {
					skipTag(parser);
				}
			}
		} else if ("RDF".equals(root) || root.endsWith(":RDF")) {
			// RSS 1.0: the items follow the channel element instead of being inside it.
			while (nextChildTag(parser)) {
				String name = parser.getName();
				if ("channel".equals(name)) {
					parseChannel(parser, channel);
				} else if ("item".equals(name)) {
					// Items here are siblings of channel, so they go into the same channel object
					// whether they come before or after the channel element.
					channel.items.add(parseItem(parser));
				} else {
					skipTag(parser);
				}
			}
		} else {
			throw new XmlPullParserException("not an RSS feed: " + root);
		}
		// The loops stop on the root's end tag; anything after it is never read.
		return channel;
	}

	private static void parseChannel(XmlPullParser parser, RSSChannel channel) throws Exception {
		// lastBuildDate is held aside and used only after the loop, so it never overrides a
		// pubDate or dc:date found anywhere in the channel.
		String lastBuildDate = null;
		while (nextChildTag(parser)) {
			String name = parser.getName();
			if ("title".equals(name)) {
				channel.title = readText(parser);
			} else if ("pubDate".equals(name) || "dc:date".equals(name)) {
				// pubDate and dc:date write the same field, so when both are present the one that
				// comes later in the channel wins.
				channel.pubDate = readText(parser);
			} else if ("lastBuildDate".equals(name)) {
				lastBuildDate = readText(parser);
			} else if ("item".equals(name)) {
				channel.items.add(parseItem(parser));
			} else {
				skipTag(parser);
			}
		}
		// An empty pubDate counts as missing too; if lastBuildDate is also absent, pubDate ends up
		// null.
		if (channel.pubDate == null || channel.pubDate.length() == 0)
			channel.pubDate = lastBuildDate;
	}

	private static RSSItem parseItem(XmlPullParser parser) throws Exception {
		RSSItem item = new RSSItem();
		String content = null;
		while (nextChildTag(parser)) {
			String name = parser.getName();
			if ("title".equals(name)) {
				item.title = readText(parser);
			} else if ("link".equals(name)) {
				item.link = readText(parser);
			} else if ("description".equals(name)) {
				item.description = readText(parser);
			} else if ("content:encoded".equals(name)) {
				content = readText(parser);
			} else {
				skipTag(parser);
			}
		}
		// As with the channel date, content:encoded is only a fallback: an empty description is
		// replaced by it, and an item with neither keeps a null description.
		if (item.description == null || item.description.length() == 0)
			item.description = content;
		return item;
	}

	/**
	 * Moves to the next child start tag of the current element and returns true, or returns
	 * false on the element's end tag. Text between the children is passed over.
	 */
	private static boolean nextChildTag(XmlPullParser parser) throws Exception {
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG)
				return true;
			if (type == XmlPullParser.END_TAG)
				return false;
			if (type == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
	}

	/**
	 * Joins the text and CDATA of the current element, including that of nested tags (inline
	 * HTML), and trims it. Leaves the parser on the element's end tag.
	 */
	private static String readText(XmlPullParser parser) throws Exception {
		StringBuilder buf = new StringBuilder();
		// depth counts open tags from the current element; for <title>A <b>B</b></title> it goes
		// 1, 2, 1, 0 and the text joins to "A B" with the markup dropped.
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.TEXT) {
				buf.append(parser.getText());
			} else if (type == XmlPullParser.START_TAG) {
				depth++;
			} else if (type == XmlPullParser.END_TAG) {
				depth--;
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		return buf.toString().trim();
	}

	/**
	 * Skips the current element with everything inside it, ending on its end tag.
	 */
	private static void skipTag(XmlPullParser parser) throws Exception {
		// Same depth count as readText without collecting text, so an unknown element's children
		// are passed over however deep they nest.
		int depth = 1;
		while (depth > 0) {
			int type = parser.next();
			if (type == XmlPullParser.START_TAG) {
				depth++;
			} else if (type == XmlPullParser.END_TAG) {
				depth--;
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
	}
}
