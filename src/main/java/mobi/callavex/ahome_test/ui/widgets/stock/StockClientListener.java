/*
 * Callbacks for StockClient results, where a null list signals failure.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import java.util.List;

public interface StockClientListener {

	void stockUpdated(List<Stock> stocks);

	void quoteUpdated(List<Quote> quotes);

}
