/*
 * Home-screen widget view that shows either headlines or game scores for one league from LEAGUES,
 * with per-instance settings kept in a Config record that ESPNDBUtil reads and writes. Attaching
 * to the window loads or creates the Config, registers a receiver for the reload broadcast and the
 * system minute tick, and then either shows cached lists or asks ESPNClient for fresh data.
 * newsAndScoresUpdated stores the results and swaps the list adapter. The title bar and list rows
 * open choice dialogs whose picks come back through onListDialogOK. mReloading, mNews and mScores
 * are shared by every reload path.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.api.LifeCycleSupport;
import mobi.callavex.ahome_test.ui.widgets.LinearWidgetView;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

public class ESPNView extends LinearWidgetView implements LifeCycleSupport,
		DialogUtil.ListDialogListener, ESPNClientListener {

	static final String BROADCAST_RELOAD_ESPN = "mobi.callavex.ahome_test.broadcast.RELOAD_ESPN";
	static final String KEY_INSTANCE_ID = "instance_id";
	static final String KEY_RELOAD_ESPN = "reload_espn";
	static final String KEY_RESIZE_ESPN = "resize_espn";

	/**
	 * Entries follow the same league order as LEAGUES.
	 */
	static final String SCORE_URLS[] = new String[] {
			"http://wu.apple.com/mlb/bottomline/xml/scores",
			"http://wu.apple.com/nba/bottomline/xml/scores",
			"http://wu.apple.com/wnba/bottomline/xml/scores",
			"http://wu.apple.com/ncb/bottomline/xml/scores",
			"http://wu.apple.com/ncw/bottomline/xml/scores",
			"http://wu.apple.com/nfl/bottomline/xml/scores",
			"http://wu.apple.com/ncf/bottomline/xml/scores",
			"http://wu.apple.com/nhl/bottomline/xml/scores" };

	/**
	 * Order must match R.array.league_array, because getLeagueName uses an index into LEAGUES to
	 * pick the display name from that resource array. Matching is case-insensitive, so the
	 * upper-case entry still matches a lower-case stored league.
	 */
	static final String LEAGUES[] = new String[] { "mlb", "nba", "WNBA", "ncb",
			"ncw", "nfl", "ncf", "nhl" };

	private Config mConfig;

	/**
	 * These lists are filled lazily from the database, or by a finished fetch, and set back to
	 * null by forceReload and onDestory so they are read again.
	 */
	private List<News> mNews;

	private List<Score> mScores;

	private ESPNClient mClient;

	private ProgressBar mProgressBar;

	private TextView mTitleView;

	private ListView mListView;

	private View.OnLongClickListener mOnLongClickListener;

	private static final int DIALOG_EMPTY_OPERATION_LIST = 1;
	private static final int DIALOG_NEWS_OPERATION_LIST = 2;

	/**
	 * Handles two kinds of broadcast: the reload broadcast, which is acted on only when its
	 * instance id equals this widget's mId, and the minute tick, which may start an auto-reload.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BROADCAST_RELOAD_ESPN)) {
				int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
				if (id == mId) {
					loadOrCreateConfig();
					boolean resize = intent.getBooleanExtra(KEY_RESIZE_ESPN,
							false);
					// A resize request asks the host for a widget 4 cells wide with the configured
					// height, and it skips the view refresh, which the other branch does.
					if (resize) {
						Intent i = new Intent(Constants.BROADCAST_CHANGE_WIDGET_SIZE);
						i.putExtra(Constants.BC_KEY_INSTANCE_ID, mId);
						i.putExtra(Constants.BC_KEY_WIDTH, 4);
						i.putExtra(Constants.BC_KEY_HEIGHT, mConfig.height);
						getContext().sendBroadcast(i);
					} else {
						boolean reloadESPN = intent.getBooleanExtra(
								KEY_RELOAD_ESPN, false);
						reloadViews();
						// A full reload first deletes this config's cached news and scores from
						// the database, so stale rows cannot be read back before the fetch
						// finishes.
						if (reloadESPN) {
							ESPNDBUtil.deleteNews(getContext(), mConfig);
							ESPNDBUtil.deleteScores(getContext(), mConfig);
							forceReload();
						} else if (mListView.getAdapter() != null) {
							// just reload
							((BaseAdapter) mListView.getAdapter())
									.notifyDataSetInvalidated();
						}
						invalidate();
					}
				}
			} else {
				// Posted so the connectivity check and any reload run on the view's UI thread.
				post(new Runnable() {

					@Override
					public void run() {
						if (mConfig != null && mConfig.autoReload
								&& mConfig.autoReloadInterval > 0) {
							ConnectivityManager cm = (ConnectivityManager) getContext()
									.getSystemService(
											Context.CONNECTIVITY_SERVICE);
							if (cm != null) {
								NetworkInfo ni = cm.getActiveNetworkInfo();
								if (ni != null && ni.isConnected()) {
									// A fetch starts only if auto-reload is on, a positive
									// interval is set, a network is connected and enough time has
									// passed since lastUpdateTime.
									long delta = System.currentTimeMillis()
											- mConfig.lastUpdateTime;
									if (delta >= ((mConfig.autoReloadInterval * 59) * 1000)) {
										reloadNewsAndScores();
									}
								}
							}
						}
					}
				});

			}
		}
	};

	/**
	 * Guards against registering the receiver twice across repeated attach calls, and against
	 * unregistering it when it was never registered.
	 */
	private boolean mBroadcastRegistered = false;

	private boolean mDataLoaded = false;

	private boolean mReloading = false;

	public ESPNView(Context context) {
		super(context);
	}

	public ESPNView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initWidget() {
		super.initWidget();
		mReloading = false;
		mClient = new ESPNClient();
	}

	@Override
	protected int getBgColor() {
		// Uses a fixed ARGB colour until a Config has been loaded.
		return mConfig == null ? 0xeb191919 : mConfig.bgColor;
	}

	/**
	 * A stored config without a league is treated as invalid. It is deleted and replaced by a
	 * default one: second LEAGUES entry, default widget colours, news panel.
	 */
	private void loadOrCreateConfig() {
		Context context = getContext();
		mConfig = ESPNDBUtil.getConfig(context, mId);
		if (!validateConfig(mConfig)) {
			ESPNDBUtil.deleteConfig(context, mId);
			mConfig = new Config();
			mConfig.instanceId = mId;
			mConfig.league = LEAGUES[1];
			mConfig.bgColor = PrefUtil.getDefaultWidgetBackground();
			mConfig.textColor = PrefUtil.getDefaultWidgetTextColor();
			mConfig.panel = 0;
			ESPNDBUtil.insertConfig(context, mConfig);
		}
		// The background comes from getBgColor, which reads mConfig, so the view is redrawn after
		// the config changes.
		postInvalidate();
	}

	private boolean validateConfig(Config config) {
		return config == null ? false : !TextUtils.isEmpty(config.league);
	}

	/**
	 * Reload settings from database.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mBroadcastRegistered) {
			IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_ESPN);
			filter.addAction(Intent.ACTION_TIME_TICK);
			getContext().registerReceiver(mBroadcastReceiver, filter);
			mBroadcastRegistered = true;
		}
		// The config is loaded only on the first attach, or again if it was lost, so reattaching
		// does not reread the database each time.
		if (!mDataLoaded || mConfig == null) {
			loadOrCreateConfig();
			reloadViews();
			mDataLoaded = true;
		}
		reloadIfNecessary();
	}

	/**
	 * Fetches from the network when the last update is more than 48 hours old (172,800,000 ms).
	 * Otherwise it fills missing lists from the database and shows the panel chosen in the config.
	 * It fetches anyway if either list is still null. It does nothing while a fetch is already
	 * running.
	 */
	private void reloadIfNecessary() {
		if (mConfig == null || mReloading) {
			return;
		}
		if (System.currentTimeMillis() - mConfig.lastUpdateTime > (48 * 60 * 60 * 1000L))
		{
			reloadNewsAndScores();
		} else {
			if (mNews == null) {
				mNews = ESPNDBUtil.getNewsList(getContext(), mConfig);
			}
			if (mScores == null) {
				mScores = ESPNDBUtil.getScoreList(getContext(), mConfig);
			}
			if (mNews == null || mScores == null) {
				reloadNewsAndScores();
			} else {
				// Panel 0 means news; any other value shows scores.
				if (mConfig.panel == 0) {
					mListView.setAdapter(new NewsAdapter());
				} else {
					mListView.setAdapter(new ScoreAdapter());
				}
			}
		}
	}

	private void reloadViews() {
		updateButtonSelectionStatus();
		mTitleView.setText(getLeagueName(getContext(), mConfig));
	}

	/**
	 * Returns "" when the config is null or its league is not in LEAGUES. Otherwise it returns the
	 * resource string at the same index, for example "WNBA" at index 2.
	 */
	static String getLeagueName(Context context, Config config) {
		int index = indexOfLeague(config);
		String s = "";
		if (index != -1) {
			String[] leagues = context.getResources().getStringArray(
					R.array.league_array);
			s = leagues[index];
		}
		return s;
	}

	static int indexOfLeague(Config config) {
		if (config != null) {
			for (int i = 0; i < LEAGUES.length; ++i) {
				if (LEAGUES[i].equalsIgnoreCase(config.league)) {
					return i;
				}
			}
		}
		return -1;
	}

	private void reloadNewsAndScores() {
		// A fetch that is still running is dropped by detaching this view from its client and
		// starting over with a new ESPNClient.
		if (mReloading && mClient != null) {
			mClient.setListener(null);
			mClient = new ESPNClient();
		}
		mReloading = true;
		mProgressBar.setVisibility(View.VISIBLE);
		// The timestamp is saved before the request starts, so the 48-hour and auto-reload checks
		// count from the start of the request. A fetch that fails does not reset it.
		mConfig.lastUpdateTime = System.currentTimeMillis();
		ESPNDBUtil.saveConfig(getContext(), mConfig);
		mClient.setListener(this);
		mClient.updateNewsAndScores(mConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mBroadcastRegistered) {
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		mOnLongClickListener = l;
		// Child views get the same listener so a long press on the title or the list reaches the
		// host. The listener is also kept for item long presses.
		mTitleView.setOnLongClickListener(l);
		mListView.setOnLongClickListener(l);
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// Children carry the widget's tag so the host can tell which widget instance was pressed.
		mTitleView.setTag(tag);
		mListView.setTag(tag);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
		mTitleView = (TextView) findViewById(R.id.tv_title);
		mTitleView
				.setCompoundDrawablesWithIntrinsicBounds(getContext()
						.getResources().getDrawable(R.drawable.espn_logo),
						null, null, null);
		mTitleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showEmptyOperationList();
			}
		});
		Button newsButton = (Button) findViewById(R.id.btn_news);
		newsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only on a real panel change: it saves the choice, restyles both buttons,
				// then shows the other list from cache or fetches it.
				if (mConfig.panel != 0) {
					mConfig.panel = 0;
					ESPNDBUtil.saveConfig(getContext(), mConfig);
					updateButtonSelectionStatus();
					reloadIfNecessary();
				}
			}
		});
		Button scoresButton = (Button) findViewById(R.id.btn_scores);
		scoresButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mConfig.panel != 1) {
					mConfig.panel = 1;
					ESPNDBUtil.saveConfig(getContext(), mConfig);
					updateButtonSelectionStatus();
					reloadIfNecessary();
				}
			}
		});
		mListView = (ListView) findViewById(R.id.lv_espn);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Each row's tag is the News or Score item set in getView. Only a news row with a
				// non-empty link opens the dialog that offers the browser; score rows open the
				// shorter dialog.
				Object tag = v.getTag();
				if (tag instanceof News) {
					mLink = null;
					String link = ((News) tag).link;
					if (!TextUtils.isEmpty(link)) {
						mLink = link;
						showNewsOperationList();
					} else {
						showEmptyOperationList();
					}
				} else {
					showEmptyOperationList();
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// For the long press, the row gets the widget's tag so the host listener can
				// identify the widget. The row's own item tag is then restored because the click
				// handler depends on it.
				boolean consumed = false;
				if (mOnLongClickListener != null) {
					Object oldTag = v.getTag();
					v.setTag(mTitleView.getTag());
					mOnLongClickListener.onLongClick(v);
					v.setTag(oldTag);
					consumed = true;
				}
				return consumed;
			}
		});
		mListView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmptyOperationList();
			}
		});
	}

	/**
	 * Item order sets the selectedItem values that onListDialogOK handles for this dialog: 0
	 * reload, 1 open in browser, 2 settings.
	 */
	private void showNewsOperationList() {
		Context context = getContext();
		DialogUtil.createListDialog(
				context,
				DIALOG_NEWS_OPERATION_LIST,
				context.getString(R.string.choose_operation),
				new String[] {
						context.getString(R.string.reload),
						context.getString(R.string.view_in_browser),
						context.getString(R.string.settings) }, 0, this)
				.show();
	}

	/**
	 * Items map to selectedItem 0 reload and 1 settings in onListDialogOK.
	 */
	private void showEmptyOperationList() {
		Context context = getContext();
		DialogUtil.createListDialog(
				context,
				DIALOG_EMPTY_OPERATION_LIST,
				context.getString(R.string.choose_operation),
				new String[] { context.getString(R.string.reload),
						context.getString(R.string.settings) }, 0, this).show();
	}

	/**
	 * The selected panel's button gets the "on" background with black text; the other button gets
	 * the "off" background with white text.
	 */
	private void updateButtonSelectionStatus() {
		boolean newsPanel = mConfig.panel == 0;
		Button newsButton = (Button) findViewById(R.id.btn_news);
		newsButton.setBackgroundResource(newsPanel ? R.drawable.btn_white_on
				: R.drawable.btn_white_off);
		newsButton.setTextColor(newsPanel ? 0xff000000 : 0xffffffff);
		Button scoresButton = (Button) findViewById(R.id.btn_scores);
		scoresButton.setBackgroundResource(newsPanel ? R.drawable.btn_white_off
				: R.drawable.btn_white_on);
		scoresButton.setTextColor(newsPanel ? 0xffffffff : 0xff000000);
	}

	@Override
	public void onDestory() {
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
		mScores = null;
		mNews = null;
	}

	/**
	 * Clearing the lists and notifying the adapter makes the list empty while the new fetch runs,
	 * because both adapters read the fields live.
	 */
	private void forceReload() {
		mScores = null;
		mNews = null;
		if (mListView.getAdapter() != null) {
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
		reloadNewsAndScores();
	}

	/**
	 * Link of the last clicked news row, read later when "view in browser" is picked.
	 */
	private String mLink;

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {
	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedItem) {

		switch (id) {
		case DIALOG_EMPTY_OPERATION_LIST:
			switch (selectedItem) {
			case 0:
				forceReload();
				break;
			case 1:
				showSettings();
				break;
			}
			break;
		case DIALOG_NEWS_OPERATION_LIST:
			switch (selectedItem) {
			case 0:
				forceReload();
				break;
			case 1:
				Intent i = new Intent(Intent.ACTION_VIEW);
				// mLink was set by the item click that opened this dialog.
				i.setData(Uri.parse(mLink));
				getContext().startActivity(i);
				break;
			case 2:
				showSettings();
				break;
			}
			break;
		}
	}

	private void showSettings() {
		Intent intent = new Intent(getContext(), ESPNSettings.class);
		// Passes the instance id so the settings screen works on this widget's Config.
		intent.putExtra(KEY_INSTANCE_ID, mId);
		getContext().startActivity(intent);
	}

	@Override
	public void newsAndScoresUpdated(final List<News> news,
			final List<Score> scores) {
		// The listener is detached once a result arrives, so the same client cannot deliver again.
		if (mClient != null) {
			mClient.setListener(null);
		}
		post(new Runnable() {

			@Override
			public void run() {
				// If either list is null, the cached data and adapter stay as they were, but the
				// progress bar is still hidden and mReloading is cleared so later reloads can
				// start.
				if (news != null && scores != null) {
					Context context = getContext();
					ESPNDBUtil.updateNews(context, news, mConfig);
					ESPNDBUtil.updateScores(context, scores, mConfig);
					mNews = news;
					mScores = scores;
					if (mConfig.panel == 0) {
						mListView.setAdapter(new NewsAdapter());
					} else {
						mListView.setAdapter(new ScoreAdapter());
					}
				}
				mProgressBar.setVisibility(View.GONE);
				mReloading = false;
			}
		});
	}

	private final class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the outer mNews on each call, so the count follows forceReload and new results
			// without a new adapter.
			return mNews == null ? 0 : mNews.size();
		}

		@Override
		public Object getItem(int position) {
			return mNews == null ? null : mNews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_textview_small, null);
			}
			News n = (News) getItem(position);
			// The row is tagged with its item for the click and long-click handlers.
			convertView.setTag(n);
			((TextView) convertView).setText(n == null ? "" : n.headline);
			((TextView) convertView).setTextColor(mConfig.textColor);
			return convertView;
		}

	}

	private final class ScoreAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mScores == null ? 0 : mScores.size();
		}

		@Override
		public Object getItem(int position) {
			return mScores == null ? null : mScores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_score, null);
			}
			Score s = (Score) getItem(position);
			convertView.setTag(s);
			boolean nullScore = s == null;
			// Scores are shown only when Utilities.getInt(statusId, 1) gives a value other than 1.
			// Team names and status text are shown for every non-null item.
			boolean hasScore = s == null ? false : (Utilities.getInt(s.statusId,
					1) != 1);
			TextView homeTeamView = (TextView) convertView
					.findViewById(R.id.tv_home_team);
			homeTeamView.setText(nullScore ? "" : s.homeTeam);
			homeTeamView.setTextColor(mConfig.textColor);
			TextView homeScoreView = (TextView) convertView
					.findViewById(R.id.tv_home_score);
			homeScoreView.setText(hasScore ? s.homeScore : "");
			homeScoreView.setTextColor(mConfig.textColor);
			TextView awayTeamView = (TextView) convertView
					.findViewById(R.id.tv_away_team);
			awayTeamView.setText(nullScore ? "" : s.awayTeam);
			awayTeamView.setTextColor(mConfig.textColor);
			TextView awayScoreView = (TextView) convertView
					.findViewById(R.id.tv_away_score);
			awayScoreView.setText(hasScore ? s.awayScore : "");
			awayScoreView.setTextColor(mConfig.textColor);
			TextView statusView = (TextView) convertView
					.findViewById(R.id.tv_status);
			statusView.setText(nullScore ? "" : s.status);
			statusView.setTextColor(mConfig.textColor);
			return convertView;
		}

	}
}
