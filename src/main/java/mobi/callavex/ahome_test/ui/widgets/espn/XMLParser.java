/*
 * Reads two XML formats from strings with an XmlPullParser: news headlines with links for one
 * group, and game scores. Each method walks the tree one level at a time, with one nested nextTag
 * loop per level. Every element is checked with require for a matching start tag before it is
 * handled and a matching end tag after, so any other nesting throws. Elements the code does not
 * expect are passed over by skipUnknownTag. Each call builds its own parser, so the methods share
 * no state.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

	/**
	 * Moves forward until the first END_TAG with the current element's name, and stops there so
	 * the caller's require(END_TAG) for that name passes.
	 */
	private static void skipUnknownTag(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		while (parser.next() > 0) {
			if (parser.getEventType() == XmlPullParser.END_TAG
					&& parser.getName().equals(tag)) {
				return;
			}
		}
	}

	/**
	 * Looks up the attribute with no namespace and returns "" when it is missing, so the caller's
	 * equalsIgnoreCase never gets null.
	 */
	private static String getAttributeValue(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue("", name);
		return value == null ? "" : value.trim();
	}

	/**
	 * Expects Generator > Session > Group[groupId] > Node > Headline/URL. Only Groups whose
	 * groupId equals desiredGroupId, ignoring case, are read; other Groups are skipped whole.
	 * desiredGroupId must be non-null.
	 */
	public static List<News> parseNewsList(String body, String desiredGroupId)
			throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(new StringReader(body));
		List<News> result = new ArrayList<News>();
		// Moves past the XML declaration and whitespace to the root element; it throws if the
		// first event is not a tag.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "Generator");
		// The loop ends when nextTag reaches the parent's END_TAG, which the require after the
		// loop then checks.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String nodeName1 = parser.getName();
			parser.require(XmlPullParser.START_TAG, "", nodeName1);
			if ("Session".equals(nodeName1)) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String nodeName2 = parser.getName();
					parser.require(XmlPullParser.START_TAG, "", nodeName2);
					if ("Group".equals(nodeName2)) {
						String groupId = getAttributeValue(parser, "groupId");
						if (desiredGroupId.equalsIgnoreCase(groupId)) {
							while (parser.nextTag() == XmlPullParser.START_TAG) {
								String nodeName3 = parser.getName();
								parser.require(XmlPullParser.START_TAG, "",
										nodeName3);
								if ("Node".equals(nodeName3)) {
									News n = new News();
									while (parser.nextTag() == XmlPullParser.START_TAG) {
										String nodeName4 = parser.getName();
										parser.require(XmlPullParser.START_TAG,
												"", nodeName4);
										if ("Headline".equals(nodeName4)) {
											// nextText leaves the parser on the closing tag, which
											// is what the require after the branch expects.
											n.headline = parser.nextText()
													.trim();
										} else if ("URL".equals(nodeName4)) {
											n.link = parser.nextText().trim();
										} else {
											skipUnknownTag(parser);
										}
										parser.require(XmlPullParser.END_TAG,
												"", nodeName4);
									}
									// A Node whose headline or URL is missing or blank after
									// trimming is dropped. For example, a Node with only a
									// Headline adds nothing.
									if (!TextUtils.isEmpty(n.headline)
											&& !TextUtils.isEmpty(n.link)) {
										result.add(n);
									}
								} else {
									skipUnknownTag(parser);
								}
								parser.require(XmlPullParser.END_TAG, "",
										nodeName3);
							}
						} else {
							skipUnknownTag(parser);
						}
					} else {
						skipUnknownTag(parser);
					}
					parser.require(XmlPullParser.END_TAG, "", nodeName2);
				}
			} else {
				skipUnknownTag(parser);
			}
			parser.require(XmlPullParser.END_TAG, "", nodeName1);
		}
		parser.require(XmlPullParser.END_TAG, "", "Generator");
		return result;
	}

	/**
	 * Expects SCORES > GAME with the children GAMEID, URL, AWAY/HOME (TEAM, SCORE), STATUSID,
	 * STATUS and STATUSLINE (DATA*). Unlike the news text, these values are not trimmed.
	 */
	public static List<Score> parseScoreList(String body) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(new StringReader(body));
		List<Score> result = new ArrayList<Score>();
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "SCORES");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String nodeName1 = parser.getName();
			parser.require(XmlPullParser.START_TAG, "", nodeName1);
			if ("GAME".equals(nodeName1)) {
				Score s = new Score();
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String nodeName2 = parser.getName();
					parser.require(XmlPullParser.START_TAG, "", nodeName2);
					if ("GAMEID".equals(nodeName2)) {
						s.gameId = parser.nextText();
					} else if ("URL".equals(nodeName2)) {
						s.link = parser.nextText();
					} else if ("AWAY".equals(nodeName2)) {
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							String nodeName3 = parser.getName();
							parser.require(XmlPullParser.START_TAG, "",
									nodeName3);
							if ("TEAM".equals(nodeName3)) {
								s.awayTeam = parser.nextText();
							} else if ("SCORE".equals(nodeName3)) {
								s.awayScore = parser.nextText();
							} else {
								skipUnknownTag(parser);
							}
							parser.require(XmlPullParser.END_TAG, "", nodeName3);
						}
					} else if ("HOME".equals(nodeName2)) {
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							String nodeName3 = parser.getName();
							parser.require(XmlPullParser.START_TAG, "",
									nodeName3);
							if ("TEAM".equals(nodeName3)) {
								s.homeTeam = parser.nextText();
							} else if ("SCORE".equals(nodeName3)) {
								s.homeScore = parser.nextText();
							} else {
								skipUnknownTag(parser);
							}
							parser.require(XmlPullParser.END_TAG, "", nodeName3);
						}
					} else if ("STATUSID".equals(nodeName2)) {
						s.statusId = parser.nextText();
					} else if ("STATUS".equals(nodeName2)) {
						s.status = parser.nextText();
					} else if ("STATUSLINE".equals(nodeName2)) {
						// The DATA texts are joined with ", ". For example, "Top 3rd" and "1 Out"
						// become "Top 3rd, 1 Out". An empty STATUSLINE gives "".
						StringBuilder buf = new StringBuilder();
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							String nodeName3 = parser.getName();
							parser.require(XmlPullParser.START_TAG, "",
									nodeName3);
							if ("DATA".equals(nodeName3)) {
								if (buf.length() > 0) {
									buf.append(", ");
								}
								buf.append(parser.nextText());
							} else {
								skipUnknownTag(parser);
							}
							parser.require(XmlPullParser.END_TAG, "", nodeName3);
						}
						s.statusLine = buf.toString();
					} else {
						skipUnknownTag(parser);
					}
					parser.require(XmlPullParser.END_TAG, "", nodeName2);
				}
				// Every GAME adds a Score, even if none of its children were found.
				result.add(s);
			} else {
				skipUnknownTag(parser);
			}
			parser.require(XmlPullParser.END_TAG, "", nodeName1);
		}
		parser.require(XmlPullParser.END_TAG, "", "SCORES");
		return result;
	}

}
