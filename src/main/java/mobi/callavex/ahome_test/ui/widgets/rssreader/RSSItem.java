/*
 * One entry of a feed; it adds nothing to RSSObject's title, description and link.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

class RSSItem extends RSSObject {

}
