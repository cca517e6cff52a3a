/*
 * Moves an XmlPullParser forward to start tags. beginDocument goes to the root and checks its
 * name; nextElement goes to each later start tag in document order, at any depth.
 */
package mobi.callavex.ahome_test.utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Small helpers for walking an XmlPullParser element by element.
 */
public class XmlUtils {

    /**
     * Moves to the first start tag and checks that its name is firstElementName.
     */
    public static final void beginDocument(XmlPullParser parser, String firstElementName)
            throws XmlPullParserException, IOException {
        int type;
        // The empty loop body is the point: each next() call advances, and only a start tag or the
        // document end stops it.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        // The name check is exact and case-sensitive.
        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
                    + ", expected " + firstElementName);
        }
    }

    /**
     * Moves to the next start tag, or to the end of the document.
     */
    public static final void nextElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int type;
        // No result is returned; after the call getEventType() is START_TAG or END_DOCUMENT, and
        // callers must check which.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }
    }
}
