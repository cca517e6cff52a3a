/*
 * Widget view that lists stock quotes for one widget instance, identified by mId. On attach it
 * registers a receiver, loads or creates the instance's Config through StockDBUtil, and reloads
 * quotes if they are stale. The list adapter reads each symbol's cached Quote from the database. A
 * reload shows the progress bar and starts StockClient with this view as listener; quoteUpdated
 * then saves the results and posts the UI refresh. Taps open a list dialog whose choice returns
 * through onListDialogOK. The receiver handles config broadcasts aimed at this instance and
 * per-minute clock ticks for auto-reload.
 */
package mobi.callavex.ahome_test.ui.widgets.stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.api.LifeCycleSupport;
import mobi.callavex.ahome_test.ui.widgets.LinearWidgetView;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

public class StockView extends LinearWidgetView implements LifeCycleSupport, DialogUtil.ListDialogListener, StockClientListener {
	
	/**
	 * Dialog ids passed to DialogUtil and switched on in onListDialogOK; they decide which item
	 * list the selected index refers to.
	 */
	private static final int DIALOG_QUOTE_OPERATION_LIST = 1;
	private static final int DIALOG_EMPTY_OPERATION_LIST = 2;
	/**
	 * Action and extras of the broadcast handled below: KEY_INSTANCE_ID targets one widget,
	 * KEY_RESIZE_STOCK asks for a size change, KEY_RELOAD_QUOTE asks for fresh quotes.
	 */
	static final String BROADCAST_RELOAD_STOCK = "mobi.callavex.ahome_test.broadcast.RELOAD_STOCK";
	static final String KEY_RELOAD_QUOTE = "reload_quote";
	static final String KEY_INSTANCE_ID = "instance_id";
	static final String KEY_RESIZE_STOCK = "resize_stock";
	/**
	 * Keeps register and unregister paired across repeated attach and detach.
	 */
	private boolean mBroadcastRegistered = false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only two actions are registered in onAttachedToWindow, so the else branch handles
			// ACTION_TIME_TICK.
			if (intent.getAction().equals(BROADCAST_RELOAD_STOCK)) {
				// With the default of -1, a broadcast lacking the extra matches only an instance
				// whose mId is -1.
				int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
				if (id == mId) {
					// The config is re-read first so both branches below see what the sender just
					// saved.
					loadOrCreateConfig();
					boolean resize = intent.getBooleanExtra(KEY_RESIZE_STOCK, false);
					if (resize) {
						Intent new_intent = new Intent(Constants.BROADCAST_CHANGE_WIDGET_SIZE);
						new_intent.putExtra(Constants.BC_KEY_INSTANCE_ID, mId);
						// Width is always sent as 4; only the height comes from the config.
						new_intent.putExtra(Constants.BC_KEY_WIDTH, 4);
						new_intent.putExtra(Constants.BC_KEY_HEIGHT, mConfig.height);
						getContext().sendBroadcast(new_intent);
					} else {
						boolean reloadQuote = intent.getBooleanExtra(KEY_RELOAD_QUOTE, false);
						mTitleView.setTextColor(mConfig.textColor);
						((BaseAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
						if (reloadQuote)
							reloadStock();
						invalidate();
					}
				}
			} else {
				post(new Runnable() {
					
					@Override
					public void run() {
						// Auto-reload needs the flag set, a positive interval and an active,
						// connected network.
						if (mConfig != null && mConfig.autoReload && mConfig.autoReloadInterval > 0) {
							ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							if (cm != null) {
								NetworkInfo ni = cm.getActiveNetworkInfo();
								if (ni != null && ni.isConnected()) {
									long now = System.currentTimeMillis();
									long delta = now - mConfig.lastUpdateTime;
									// Example: an interval of 5 needs delta >= 5 * 59000 = 295000
									// ms since the last reload started; reloadStock ignores the
									// call while one is running.
									if (delta >= mConfig.autoReloadInterval * 59000)
										reloadStock();
								}
							}
						}
					}
				});
			}
		}
	};
	
	private ListView mListView;
	private TextView mTitleView;
	/**
	 * Null until loadOrCreateConfig runs; getBgColor and QuoteAdapter.getCount allow for that.
	 */
	private Config mConfig;
	/**
	 * Row of the last tap, read later by the quote dialog's detail and browser items.
	 */
	private int mClickedItemPosition;
	/**
	 * Kept so long clicks on list rows can be forwarded to the same listener as the title and the
	 * view itself.
	 */
	private OnLongClickListener mOnLongClickListener;
	private ProgressBar mProgressBar;
	private StockClient mClient;
	/**
	 * True from reloadStock until the posted part of quoteUpdated runs; blocks overlapping
	 * requests.
	 */
	private boolean mReloading;
	/**
	 * Set after the first config load on attach, so reattaching does not re-read it.
	 */
	private boolean mDataLoaded = false;

	public StockView(Context context) {
		super(context);
	}

	public StockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void initWidget() {
		super.initWidget();
		mReloading = false;
		// reloadStock uses mClient without a null check, so it must exist before the view is
		// attached.
		mClient = new StockClient();
	}
	
	@Override
	protected int getBgColor() {
		// A fixed color is used until the config has been loaded.
		return mConfig == null ? 0xeb191919 : mConfig.bgColor;
	}
	
	@Override
	public void onDestory() {
		// Clearing the listener stops results of a pending request from reaching this view.
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mListView = (ListView) findViewById(R.id.lv_quotes);
		mListView.setAdapter(new QuoteAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mClickedItemPosition = position;
				// With no symbols there is no quote for the detail or browser items to act on, so
				// the shorter list is shown.
				boolean isEmpty = (mConfig.symbols == null || mConfig.symbols.isEmpty());
				if (isEmpty)
					showEmptyOperationList();
				else
					showQuoteOperationList();
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mOnLongClickListener != null) {
					// The row briefly gets the widget's tag, which setTag copied to mTitleView, so
					// the listener sees the same tag as for any other part of the widget. The
					// row's ViewHolder tag is then restored.
					Object tag = view.getTag();
					view.setTag(mTitleView.getTag());
					mOnLongClickListener.onLongClick(view);
					view.setTag(tag);
					return true;
				}
				
				return false;
			}
		});
		mListView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEmptyOperationList();
			}
		});
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
	}
	
	private void showEmptyOperationList() {
		Context context = getContext();
		DialogUtil.createListDialog(context, DIALOG_EMPTY_OPERATION_LIST, context.getString(R.string.choose_operation),
				new String[] {
					context.getString(R.string.reload_all),
					context.getString(R.string.add_remove_stock),
					context.getString(R.string.settings),
				}, 
				0, this).show();
	}
	
	private void showQuoteOperationList() {
		Context context = getContext();
		DialogUtil.createListDialog(context, DIALOG_QUOTE_OPERATION_LIST, context.getString(R.string.choose_operation),
				new String[] {
					context.getString(R.string.reload_all),
					context.getString(R.string.view_detail),
					context.getString(R.string.view_in_browser),
					context.getString(R.string.add_remove_stock),
					context.getString(R.string.settings),
				}, 
				0, this).show();
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		// Also applied to the title and list so long presses on those children reach the same
		// listener.
		mOnLongClickListener = l;
		mTitleView.setOnLongClickListener(l);
		mListView.setOnLongClickListener(l);
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// Mirrored onto the children so the long-click listener gets the widget's tag whichever
		// child it receives.
		mTitleView.setTag(tag);
		mListView.setTag(tag);
	}

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {
	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedItem) {
		// Selected indices follow the order of the item arrays in showQuoteOperationList and
		// showEmptyOperationList.
		switch (id) {
		case DIALOG_QUOTE_OPERATION_LIST:
			switch (selectedItem) {
			case 0:
				reloadStock();
				break;
			case 1:
				// The tapped row maps one-to-one to symbols, because QuoteAdapter shows
				// mConfig.symbols in order.
				String symbol = mConfig.symbols.get(mClickedItemPosition);
				Quote quote = StockDBUtil.getQuote(getContext(), symbol);
				// Nothing is shown while the symbol has no cached quote.
				if (quote != null)
					DialogUtil.createInfoDialog(getContext(), 0, getQuoteDetailString(quote), null).show();
				break;
			case 2:
				symbol = mConfig.symbols.get(mClickedItemPosition);
				quote = StockDBUtil.getQuote(getContext(), symbol);
				if (quote != null && !TextUtils.isEmpty(quote.link)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(quote.link));
					getContext().startActivity(intent);
				}
				break;
			case 3:
				editStock();
				break;
			case 4:
				showSettings();
				break;
			default:
				break;
			}
			break;
		// The shorter list has no detail or browser items, so indices 1 and 2 mean edit and
		// settings here.
		case DIALOG_EMPTY_OPERATION_LIST:
			switch (selectedItem) {
			case 0:
				reloadStock();
				break;
			case 1:
				editStock();
				break;
			case 2:
				showSettings();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	private void editStock() {
		Intent intent = new Intent(getContext(), AddRemoveStock.class);
		// The instance id tells the launched activity which widget's config to work on.
		intent.putExtra(KEY_INSTANCE_ID, mId);
		getContext().startActivity(intent);
	}
	
	private void showSettings() {
		Intent intent = new Intent(getContext(), StockSettings.class);
		intent.putExtra(KEY_INSTANCE_ID, mId);
		getContext().startActivity(intent);
	}
	
	private String getQuoteDetailString(Quote quote) {
		// Arguments must follow the placeholder order of hint_quote_detail, and each empty field
		// becomes N/A. The timestamp is a millisecond string (XMLParser appends three zeros) that
		// is turned into a local date string.
		return String.format(getContext().getString(R.string.hint_quote_detail), 
				TextUtils.isEmpty(quote.symbol) ? "N/A" : quote.symbol,
				TextUtils.isEmpty(quote.name) ? "N/A" : quote.name,
				TextUtils.isEmpty(quote.exchange) ? "N/A" : quote.exchange,
				TextUtils.isEmpty(quote.timeStamp) ? "N/A" : new Date(Utilities.getLong(quote.timeStamp)).toLocaleString(),
				TextUtils.isEmpty(quote.price) ? "N/A" : quote.price,
				TextUtils.isEmpty(quote.change) ? "N/A" : quote.change,
				TextUtils.isEmpty(quote.changePercent) ? "N/A" : quote.changePercent + '%',
				TextUtils.isEmpty(quote.open) ? "N/A" : quote.open,
				TextUtils.isEmpty(quote.high) ? "N/A" : quote.high,
				TextUtils.isEmpty(quote.low) ? "N/A" : quote.low,
				TextUtils.isEmpty(quote.volume) ? "N/A" : quote.volume,
				TextUtils.isEmpty(quote.marketCap) ? "N/A" : quote.marketCap,
				TextUtils.isEmpty(quote.peratio) ? "N/A" : quote.peratio,
				TextUtils.isEmpty(quote.dividendYield) ? "N/A" : quote.dividendYield
				);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mBroadcastRegistered) {
			IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_STOCK);
			// ACTION_TIME_TICK arrives each minute and drives the auto-reload check in the
			// receiver.
			filter.addAction(Intent.ACTION_TIME_TICK);
			getContext().registerReceiver(mBroadcastReceiver, filter);
			mBroadcastRegistered = true;
		}
		// The config is loaded on the first attach, or again if it is still null.
		if (!mDataLoaded ||  mConfig == null) {
			loadOrCreateConfig();
			mTitleView.setTextColor(mConfig.textColor);
			mDataLoaded = true;
		}
		reloadIfNecessary();
	}
	
	// Reloads when the last update is older than two days or no symbols are configured.
	private void reloadIfNecessary() {
		if (mConfig != null && !mReloading) {
			// 48 * 3600 * 1000 = 172800000 ms, which fits in an int.
			if (System.currentTimeMillis() - mConfig.lastUpdateTime > 48 * 3600 * 1000)
				reloadStock();
			else {
				// Otherwise the rows are only redrawn from cached quotes.
				if (mConfig.symbols == null || mConfig.symbols.isEmpty())
					reloadStock();
				else
					((BaseAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Undoes the registration made in onAttachedToWindow; clearing the flag lets a later
		// attach register again.
		if (mBroadcastRegistered) {
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
		
		super.onDetachedFromWindow();
	}
	
	private void reloadStock() {
		if (!mReloading) {
			mReloading = true;
			mProgressBar.setVisibility(View.VISIBLE);
			mTitleView.setText(R.string.title_stock_loading);
			// The time is saved before the request starts, so a failed fetch still delays the next
			// auto-reload and the 48-hour check.
			mConfig.lastUpdateTime = System.currentTimeMillis();
			StockDBUtil.saveConfig(getContext(), mConfig);
			// The listener is set for each request and cleared in quoteUpdated.
			mClient.setListener(this);
			mClient.updateQuotes(mConfig);
		}
	}
	
	private void loadOrCreateConfig() {
		Context context = getContext();
		mConfig = StockDBUtil.getConfig(context, mId);
		// validateConfig only checks for null, so any stored config is kept as it is.
		if (!validateConfig(mConfig)) {
			StockDBUtil.deleteConfig(context, mId);
			// A new instance gets default colors and two index symbols, and it is inserted so
			// later reads find it.
			mConfig = new Config();
			mConfig.instanceId = mId;
			mConfig.bgColor = PrefUtil.getDefaultWidgetBackground();
			mConfig.textColor = PrefUtil.getDefaultWidgetTextColor();
			mConfig.symbols = new ArrayList<String>();
			mConfig.symbols.add("^DJI");
			mConfig.symbols.add("^IXIC");
			StockDBUtil.insertConfig(context, mConfig);
		}
		// Redraws so getBgColor picks up the loaded config.
		postInvalidate();
	}
	
	private boolean validateConfig(Config config) {
		return config != null;
	}
	
	/**
	 * Binds one list row's three text views to a symbol's cached quote and the config's display
	 * options.
	 */
	private final class ViewHolder {
		
		public TextView quoteView;
		public TextView priceView;
		public TextView upDownView;
		
		ViewHolder(View view) {
			quoteView = (TextView) view.findViewById(R.id.tv_quote);
			priceView = (TextView) view.findViewById(R.id.tv_price);
			upDownView = (TextView) view.findViewById(R.id.tv_up_down);
		}
		
		void updateViews(String symbol) {
			// The raw symbol stays as the label when no quote is cached or showStockName is off.
			quoteView.setText(symbol);
			Quote quote = StockDBUtil.getQuote(getContext(), symbol);
			if (quote != null) {
				if (mConfig.showStockName)
					quoteView.setText(quote.name);
				priceView.setText(quote.price);
				if (mConfig.showChangePercent)
					upDownView.setText(quote.changePercent + '%');
				else
					upDownView.setText(quote.change);
				// A change of zero or more gets the up background, anything below zero the down
				// one.
				if (Utilities.getFloat(quote.change) >= 0)
					upDownView.setBackgroundResource(R.drawable.stock_up);
				else
					upDownView.setBackgroundResource(R.drawable.stock_down);
			} else {
				priceView.setText("");
				upDownView.setText("");
				// Resource 0 clears any background left on a recycled row.
				upDownView.setBackgroundResource(0);
			}
			quoteView.setTextColor(mConfig.textColor);
			upDownView.setTextColor(mConfig.textColor);
			priceView.setTextColor(mConfig.textColor);
		}
	}
	
	private final class QuoteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until the config is loaded.
			return mConfig == null || mConfig.symbols == null ? 0 : mConfig.symbols.size();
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
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_quote, null);
			}
			String symbol = (String) getItem(position);
			
			ViewHolder viewHolder = new ViewHolder(convertView);
			// This tag is the one the long-click handler saves and restores around the listener
			// call.
			convertView.setTag(viewHolder);
			viewHolder.updateViews(symbol);
			
			return convertView;
		}
		
	}

	@Override
	public void stockUpdated(List<Stock> stocks) {
	}

	@Override
	public void quoteUpdated(final List<Quote> quotes) {
		// Detaching first means later callbacks are ignored until the next reloadStock sets the
		// listener again.
		if (mClient != null)
			mClient.setListener(null);
		if (quotes != null) {
			// Quotes are stored before the UI refresh so each row's getQuote sees them. Null means
			// the fetch failed, and the cache is left as it was.
			StockDBUtil.saveQuotes(getContext(), quotes);
		}
		// UI changes and the clearing of mReloading are posted to the view's queue; until this
		// runs, reloadStock stays blocked.
		post(new Runnable() {
			
			@Override
			public void run() {
				if (quotes != null) {
					((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
					mTitleView.setText(R.string.title_stock_loaded);
				} else
					mTitleView.setText(R.string.title_stock_load_failed);
				mProgressBar.setVisibility(View.GONE);
				mReloading = false;
			}
		});
	}

}
