/*
 * Lets RSSClient get a Context for database access and report whether an update worked.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.content.Context;

public interface RSSClientListener {
	public void rssUpdated(boolean success);

	public Context getOwnerContext();
}
