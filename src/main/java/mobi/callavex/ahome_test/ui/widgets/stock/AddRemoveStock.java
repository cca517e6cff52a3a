/*
 * Screen that lists the stock symbols of one widget instance and lets the user add or delete them.
 * The instance id from the intent loads a Config, and without either the activity closes at once.
 * Adding runs a chain of dialogs: text input, then a progress dialog while StockClient searches on
 * a worker thread, then a warning or a pick list chosen in stockUpdated. Adding and deleting
 * change the Config only in memory and set mStockChanged. onDestroy writes it back and broadcasts
 * a reload under the rule kept by onStart, onSaveInstanceState and isChangingConfigurations.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.DialogUtil;

public class AddRemoveStock extends ListActivity implements DialogUtil.InputDialogListener,
		StockClientListener, DialogUtil.ListDialogListener2, DialogUtil.ProgressDialogListener {
	private static final int DIALOG_INPUT_STOCK = 1;
	private static final int DIALOG_FAILED_TO_GET_STOCKS = 2;
	private static final int DIALOG_SELECT_STOCK = 3;
	private static final int DIALOG_GETTING_STOCKS = 4;
	private static final int DIALOG_NO_STOCK_FOUND = 5;

	private static final int MENU_ITEM_DELETE = Menu.FIRST;

	/**
	 * -1 marks a missing extra and makes onCreate finish.
	 */
	private int mInstanceId;
	private Config mConfig;
	private boolean mExitSettings = false;
	/**
	 * Set by any add or delete; it gates the save and the reload broadcast in onDestroy.
	 */
	private boolean mStockChanged = false;
	/**
	 * Non-null only while a search is pending. It is cleared when results arrive, on cancel and on
	 * destroy, and each time this listener is detached first.
	 */
	private StockClient mClient;
	/**
	 * Results of the last search, read when the select dialog is created.
	 */
	private List<Stock> mStocks;

	/**
	 * Symbol of the row whose context menu is open, kept from menu creation until the delete item
	 * is chosen.
	 */
	private String mSelectedSymbol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_remove_stock);
		mInstanceId = getIntent().getIntExtra("instance_id", -1);
		if (mInstanceId == -1) {
			finish();
		} else {
			mConfig = StockDBUtil.getConfig(this, mInstanceId);
			if (mConfig == null) {
				finish();
			} else {

				Button btn = (Button) findViewById(R.id.btn_add_stock);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(DIALOG_INPUT_STOCK);
					}
				});
				setListAdapter(new QuoteAdapter());
				// Registers the list for long-press context menus, which are handled by
				// onCreateContextMenu and onContextItemSelected.
				getListView().setOnCreateContextMenuListener(this);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_INPUT_STOCK:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_stock), null, false, this);
			break;
		case DIALOG_FAILED_TO_GET_STOCKS:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_failed_to_get_stocks), null);
			break;
		case DIALOG_NO_STOCK_FOUND:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_no_stock_found), null);
			break;
		case DIALOG_SELECT_STOCK:
			// stockUpdated sets mStocks before showing this dialog. An activity recreated with the
			// dialog open (a rotation) has no list, so the dialog is not restored.
			dialog = mStocks == null ? null : DialogUtil.createListDialog2(this, id,
					getString(R.string.select_stock), mStocks.toArray(new Object[mStocks.size()]), 0, this);
			break;
		case DIALOG_GETTING_STOCKS:
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
					getString(R.string.hint_getting_stocks), true, this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (mConfig.symbols != null) {
			// The list position matches the adapter row, because the adapter serves this same
			// symbols list in order.
			mSelectedSymbol = mConfig.symbols.get(acmi.position);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			onMenuItemDelete();
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	private void onMenuItemDelete() {
		if (mConfig.symbols != null) {
			// Removes by value, so if a symbol appears twice the first equal entry is removed, not
			// necessarily the pressed row.
			mConfig.symbols.remove(mSelectedSymbol);
			((BaseAdapter) getListAdapter()).notifyDataSetInvalidated();
			mStockChanged = true;
		}
	}

	@Override
	public void onProgressDialogCancel(int id) {
		// Detaching the listener leaves a late search result with nowhere to go, so no dialog
		// opens after cancel.
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
	}

	@Override
	public void onListDialogCancel2(int id, Object[] items) {
	}

	@Override
	public void onListDialogOK2(int id, Object[] items, int selectedItem) {
		switch (id) {
		case DIALOG_SELECT_STOCK:
			// The list dialog labels each item with Stock.toString, which gives "symbol - name".
			Stock stock = (Stock) items[selectedItem];
			mConfig.addSymbol(stock.symbol);
			// The quote row is stored now so the adapter can show the name next to the symbol.
			StockDBUtil.saveQuote(this, stock);
			mStockChanged = true;
			((BaseAdapter) getListAdapter()).notifyDataSetInvalidated();
			break;

		default:
			break;
		}
	}

	@Override
	public void onInputDialogCancel(int id) {
	}

	@Override
	public void onInputDialogOK(int id, String value) {
		switch (id) {
		case DIALOG_INPUT_STOCK:
			// The progress dialog is shown first so that stockUpdated always has one to remove;
			// one client is reused while a search is pending.
			showDialog(DIALOG_GETTING_STOCKS);
			if (mClient == null) {
				mClient = new StockClient();
			}
			mClient.setListener(this);
			mClient.getStocks(value);
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on every start and cleared when state is saved. onDestroy persists only if no save
		// happened since the last start, or the activity is recreated.
		mExitSettings = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mExitSettings = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
		mStocks = null;
		// The config is written and the widget told to reload only when a symbol was added or
		// removed, and the activity is left or recreated (a rotation).
		if ((mExitSettings || isChangingConfigurations()) && mStockChanged) {
			StockDBUtil.saveConfig(this, mConfig);
			Intent intent = new Intent("mobi.callavex.ahome_test.broadcast.RELOAD_STOCK");
			intent.putExtra("instance_id", mInstanceId);
			intent.putExtra("reload_quote", true);
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	@Override
	public void quoteUpdated(List<Quote> quotes) {
	}

	@Override
	public void stockUpdated(final List<Stock> stocks) {
		// Called on the client's worker thread. The listener is detached here, and the dialog work
		// moves to the UI thread.
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_STOCKS);
				// null means a request or parse failure and an empty list means no match; only a
				// non-empty list opens the picker.
				if (stocks == null) {
					showDialog(DIALOG_FAILED_TO_GET_STOCKS);
				} else if (stocks.isEmpty()) {
					showDialog(DIALOG_NO_STOCK_FOUND);
				} else {
					// Set before showDialog, because onCreateDialog reads it to build the list.
					mStocks = stocks;
					showDialog(DIALOG_SELECT_STOCK);
				}
			}
		});
	}

	private final class QuoteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns zero when the config or its symbols are absent, so getItem is never asked
			// for a row.
			return (mConfig != null && mConfig.symbols != null) ? mConfig.symbols
					.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mConfig.symbols.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AddRemoveStock.this).inflate(
						R.layout.list_item_textview_large, null);
			}

			String symbol = (String) getItem(position);
			// Looks up the stored quote on each bind; without one, the row shows only the symbol.
			Quote quote = StockDBUtil.getQuote(AddRemoveStock.this, symbol);
			if (quote != null) {
				((TextView) convertView).setText(symbol + " - " + quote.name);
			} else {
				((TextView) convertView).setText(symbol);
			}
			convertView.setTag(symbol);

			return convertView;
		}

	}
}
