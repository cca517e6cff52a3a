/*
 * Parses XML responses nested as response > result > list > quote into Quote or Stock objects with
 * an XmlPullParser. Both methods walk the same four levels with nextTag loops. At each level an
 * unrecognized element is skipped whole by skipUnknownTag, and require checks that every element
 * closes where expected, so input of another shape throws an exception instead of returning a
 * list. Fields absent from a quote element stay unset.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
	
	/**
	 * Called on a START_TAG. It advances to the next END_TAG with the same name and leaves the
	 * parser there, so the caller's following require for that end tag passes.
	 */
	private static void skipUnknownTag(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		while (parser.next() > 0 && !(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(tag)));
	}

	public static List<Quote> parseQuoteList(String body) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(body));
		List<Quote> quotes = new ArrayList<Quote>();
		// nextTag skips whitespace and must land on the root response start tag, or require
		// throws.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "response");
		// Each loop ends when nextTag returns END_TAG, meaning the enclosing element has closed.
		// nextTag throws if non-whitespace text sits between elements.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tag = parser.getName();
			parser.require(XmlPullParser.START_TAG, "", tag);
			if ("result".equals(tag)) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String tag1 = parser.getName();
					parser.require(XmlPullParser.START_TAG, "", tag1);
					if ("list".equals(tag1)) {
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							String tag2 = parser.getName();
							parser.require(XmlPullParser.START_TAG, "", tag2);
							if ("quote".equals(tag2)) {
								// One Quote per quote element; it is added even if none of the
								// known fields appeared.
								Quote quote = new Quote();
								while (parser.nextTag() == XmlPullParser.START_TAG) {
									String tag3 = parser.getName();
									parser.require(XmlPullParser.START_TAG, "", tag3);
									// nextText reads the element's text and leaves the parser on
									// its END_TAG, which the require after this chain depends on.
									if ("name".equals(tag3))
										quote.name = parser.nextText();
									else if ("symbol".equals(tag3))
										quote.symbol = parser.nextText();
									else if ("exchange".equals(tag3))
										quote.exchange = parser.nextText();
									else if ("link".equals(tag3))
										quote.link = parser.nextText();
									else if ("status".equals(tag3))
										quote.status = parser.nextText();
									else if ("timestamp".equals(tag3)) {
										// Appending three zeros multiplies the value by 1000, e.g.
										// "1300000000" becomes "1300000000000", which StockView
										// reads as milliseconds.
										quote.timeStamp = parser.nextText() + "000";
									} else if ("price".equals(tag3))
										quote.price = parser.nextText();
									else if ("change".equals(tag3))
										quote.change = parser.nextText();
									else if ("changepercent".equals(tag3))
										quote.changePercent = parser.nextText();
									else if ("open".equals(tag3))
										quote.open = parser.nextText();
									else if ("high".equals(tag3))
										quote.high = parser.nextText();
									else if ("low".equals(tag3))
										quote.low = parser.nextText();
									else if ("volume".equals(tag3))
										quote.volume = parser.nextText();
									else if ("marketcap".equals(tag3))
										quote.marketCap = parser.nextText();
									else if ("peratio".equals(tag3))
										quote.peratio = parser.nextText();
									else if ("dividendyield".equals(tag3))
										quote.dividendYield = parser.nextText();
									else if ("yearrange".equals(tag3))
										quote.yearRange = parser.nextText();
									else if ("averagedailyvolume".equals(tag3))
										quote.averageDailyVolume = parser.nextText();
									else 
										skipUnknownTag(parser);
									parser.require(XmlPullParser.END_TAG, "", tag3);
								}
								quotes.add(quote);
							} else
								skipUnknownTag(parser);
							parser.require(XmlPullParser.END_TAG, "", tag2);
						}
					} else
						skipUnknownTag(parser);
					parser.require(XmlPullParser.END_TAG, "", tag1);
				}
			} else
				skipUnknownTag(parser);
			parser.require(XmlPullParser.END_TAG, "", tag);
		}
		// After the loop the parser must sit on the closing response tag; nothing after it is
		// read.
		parser.require(XmlPullParser.END_TAG, "", "response");
		
		return quotes;
	}
	
	public static List<Stock> parseStockList(String body) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(body));
		List<Stock> stocks = new ArrayList<Stock>();
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "response");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tag = parser.getName();
			parser.require(XmlPullParser.START_TAG, "", tag);
			if ("result".equals(tag)) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String tag1 = parser.getName();
					parser.require(XmlPullParser.START_TAG, "", tag1);
					if ("list".equals(tag1)) {
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							String tag2 = parser.getName();
							parser.require(XmlPullParser.START_TAG, "", tag2);
							if ("quote".equals(tag2)) {
								// Same walk as parseQuoteList, but only name, symbol, exchange and
								// link are kept; price fields are skipped as unknown tags.
								Stock stock = new Stock();
								while (parser.nextTag() == XmlPullParser.START_TAG) {
									String tag3 = parser.getName();
									parser.require(XmlPullParser.START_TAG, "", tag3);
									if ("name".equals(tag3))
										stock.name = parser.nextText();
									else if ("symbol".equals(tag3))
										stock.symbol = parser.nextText();
									else if ("exchange".equals(tag3))
										stock.exchange = parser.nextText();
									else if ("link".equals(tag3))
										stock.link = parser.nextText();
									else 
										skipUnknownTag(parser);
									parser.require(XmlPullParser.END_TAG, "", tag3);
								}
								stocks.add(stock);
							} else
								skipUnknownTag(parser);
							parser.require(XmlPullParser.END_TAG, "", tag2);
						}
					} else
						skipUnknownTag(parser);
					parser.require(XmlPullParser.END_TAG, "", tag1);
				}
			} else
				skipUnknownTag(parser);
			parser.require(XmlPullParser.END_TAG, "", tag);
		}
		parser.require(XmlPullParser.END_TAG, "", "response");
		
		return stocks;
	}

}
