/*
 * Shows a home-screen weather widget that keeps a per-instance Config and a cached weather list,
 * fetches new data through AccuweatherClient, and switches a ViewAnimator between a hint text and
 * today's weather. When the view attaches to a window, it registers a receiver for reload
 * broadcasts and minute ticks, loads or creates its config, and then either shows stored weather
 * or starts a fetch. reloadWeather stamps the attempt time and starts the request. weatherUpdated
 * stores the result and posts the display update. Taps open list dialogs, and their choices come
 * back through onListDialogOK to reload, open settings or open the forecast.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.api.LifeCycleSupport;
import mobi.callavex.ahome_test.ui.widgets.LinearWidgetView;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * Implements AccuweatherListener for fetch results, LifeCycleSupport for onDestory, and
 * DialogUtil.ListDialogListener for the two tap menus.
 */
public class WeatherView extends LinearWidgetView implements AccuweatherListener, LifeCycleSupport, DialogUtil.ListDialogListener
{
    /**
     * Action sent to reload or redraw one widget instance; the receiver ignores it unless
     * KEY_INSTANCE_ID matches this view's mId.
     */
    static final String BROADCAST_RELOAD_WEATHER = "mobi.callavex.ahome_test.broadcast.RELOAD_WEATHER";
    /**
     * Boolean extra: true starts a fetch, while false or absent only rereads the config and
     * redraws the cached weather.
     */
    static final String KEY_RELOAD_WEATHER = "reload_weather";
    static final String KEY_INSTANCE_ID = "instance_id";
    static final String KEY_WEATHER_LIST = "weather_list";
    /**
     * Indexed by the icon id of a Weather; any slot the static block leaves unset holds 0.
     */
    static final int[] WEATHER_ICONS;
    
    /**
     * Child indices in mAnimator, so the layout must hold the hint view first and the weather view
     * second.
     */
    private static final int VIEW_HINT = 0;
    private static final int VIEW_WEATHER = 1;
    
    /**
     * Dialog ids passed to DialogUtil and handed back in onListDialogOK to tell the two menus
     * apart.
     */
    private static final int DIALOG_FAIL_OPERATION_LIST = 1;
    private static final int DIALOG_SUCCESS_OPERATION_LIST = 2;
    
    /**
     * True from the start of reloadWeather until the runnable posted by weatherUpdated clears it;
     * it stops overlapping fetches, including one from reloadIfNecessary.
     */
    private boolean mReloading;

    /**
     * The entry at index 0 is what showTodayWeather displays as today.
     */
    private List<Weather> mWeathers;
    
    private Config mConfig;
    
    private AccuweatherClient mClient;
    
    /**
     * Ensures the receiver is registered at most once per attach and unregistered only when it was
     * registered.
     */
    private boolean mBroadcastRegistered = false;
    /**
     * Set after the first config load, so a re-attach reuses mConfig instead of rereading it
     * unless it is null.
     */
    private boolean mDataLoaded = false;
    
    private ViewAnimator mAnimator;
    private TextView mHintView;
    private TextView mConditionView;
    private TextView mTitleView;
    private ImageView mIconView;
    
    /**
     * Receives both BROADCAST_RELOAD_WEATHER and Intent.ACTION_TIME_TICK, as set up in
     * onAttachedToWindow; any action other than the reload action is handled as a tick.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(BROADCAST_RELOAD_WEATHER))
            {
                // A missing extra yields -1, which is ignored unless mId also happens to be -1.
                int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
                if (id != mId)
                {
                    return;
                }
                
                // Rereads the config from the database first, so stored changes take effect before
                // the redraw or the fetch.
                loadOrCreateConfig();
                
                boolean reload = intent.getBooleanExtra(KEY_RELOAD_WEATHER, false);
                if (reload)
                {
                    reloadWeather();
                }
                else if (mWeathers != null && !mWeathers.isEmpty())
                {
                    // Redraws from cached data using the new config, such as a new text color or
                    // temperature unit, without a network request.
                    showTodayWeather(mWeathers.get(0));
                }
                
                invalidate();
            }
            else
            {
                // Time tick: auto reload when the interval has passed and a network is connected
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs from the view's message queue and skips the check when no config is
                        // loaded, auto reload is off or the interval is not positive.
                        if (mConfig != null && mConfig.autoReload && mConfig.autoReloadInterval > 0)
                        {
                            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (cm != null)
                            {
                                NetworkInfo ni = cm.getActiveNetworkInfo();
                                if (ni != null && ni.isConnected())
                                {
                                    long delta = System.currentTimeMillis() - mConfig.lastWeatherUpdateTime;
                                    // The interval is in hours, each counted as 3590 seconds, so
                                    // the reload fires 10 seconds per hour early: an interval of 2
                                    // gives 2 * 3590 * 1000 = 7,180,000 ms. Because
                                    // lastWeatherUpdateTime is stamped at the start of every
                                    // attempt, a failed fetch is retried only after another full
                                    // interval.
                                    if (delta >= mConfig.autoReloadInterval * (60 * 60 - 10) * 1000)
                                    {
                                        reloadWeather();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };
    
    static
    {
        // Size 45 covers ids 0 to 44. Ids 0, 9, 10, 27 and 28 stay 0, and showTodayWeather also
        // uses 0 for ids outside this range, which leaves the icon without an image.
        WEATHER_ICONS = new int[45];
        
        // Accuweather icon ids mapped to drawables
        WEATHER_ICONS[1] = R.drawable.weather_sun;
        WEATHER_ICONS[2] = R.drawable.weather_sun;
        WEATHER_ICONS[3] = R.drawable.weather_partlycloudy;
        WEATHER_ICONS[4] = R.drawable.weather_partlycloudy;
        WEATHER_ICONS[5] = R.drawable.weather_haze;
        WEATHER_ICONS[6] = R.drawable.weather_partlycloudy;
        WEATHER_ICONS[7] = R.drawable.weather_cloudy;
        WEATHER_ICONS[8] = R.drawable.weather_cloudy;
        WEATHER_ICONS[11] = R.drawable.weather_fog;
        WEATHER_ICONS[12] = R.drawable.weather_rain;
        WEATHER_ICONS[13] = R.drawable.weather_rain;
        WEATHER_ICONS[14] = R.drawable.weather_rain_sun;
        WEATHER_ICONS[15] = R.drawable.weather_lightening;
        WEATHER_ICONS[16] = R.drawable.weather_lightening;
        WEATHER_ICONS[17] = R.drawable.weather_lightening;
        WEATHER_ICONS[18] = R.drawable.weather_rain;
        WEATHER_ICONS[19] = R.drawable.weather_snow;
        WEATHER_ICONS[20] = R.drawable.weather_snow;
        WEATHER_ICONS[21] = R.drawable.weather_snow;
        WEATHER_ICONS[22] = R.drawable.weather_snow;
        WEATHER_ICONS[23] = R.drawable.weather_snow;
        WEATHER_ICONS[24] = R.drawable.weather_snow;
        WEATHER_ICONS[25] = R.drawable.weather_hail;
        WEATHER_ICONS[26] = R.drawable.weather_hail;
        WEATHER_ICONS[29] = R.drawable.weather_hail;
        WEATHER_ICONS[30] = R.drawable.weather_hot;
        WEATHER_ICONS[31] = R.drawable.weather_cold;
        WEATHER_ICONS[32] = R.drawable.weather_sun;
        WEATHER_ICONS[33] = R.drawable.weather_moon;
        WEATHER_ICONS[34] = R.drawable.weather_moon;
        WEATHER_ICONS[35] = R.drawable.weather_moon_partlycloudy;
        WEATHER_ICONS[36] = R.drawable.weather_moon_partlycloudy;
        WEATHER_ICONS[37] = R.drawable.weather_moon_haze;
        WEATHER_ICONS[38] = R.drawable.weather_moon_partlycloudy;
        WEATHER_ICONS[39] = R.drawable.weather_rain;
        WEATHER_ICONS[40] = R.drawable.weather_rain;
        WEATHER_ICONS[41] = R.drawable.weather_lightening;
        WEATHER_ICONS[42] = R.drawable.weather_lightening;
        WEATHER_ICONS[43] = R.drawable.weather_snow;
        WEATHER_ICONS[44] = R.drawable.weather_snow;
    }
    
    public WeatherView(Context context)
    {
        super(context);
    }

    public WeatherView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void initWidget()
    {
        super.initWidget();
        
        // 初始化
        mReloading = false;
    }
    
    @Override
    protected int getBgColor()
    {
        // Before loadOrCreateConfig has run there is no config, so a fixed color is returned;
        // after that, the configured background color is used.
        return mConfig == null ? 0xEB191919 : mConfig.bgColor;
    }
    
    @Override
    public void setOnLongClickListener(OnLongClickListener l)
    {
        // The children have their own click listeners and handle touches themselves, so passing
        // them the same long-click listener lets a long press anywhere on the widget reach it.
        // Must be called after onFinishInflate, because the child fields are assigned there.
        super.setOnLongClickListener(l);
        
        mHintView.setOnLongClickListener(l);
        mConditionView.setOnLongClickListener(l);
        mTitleView.setOnLongClickListener(l);
        mIconView.setOnLongClickListener(l);
    }
    
    public void setTag(Object tag)
    {
        // Copies the tag to the children, so a listener that receives a child view reads the same
        // tag it would read from the widget itself.
        super.setTag(tag);
        
        mHintView.setTag(tag);
        mConditionView.setTag(tag);
        mTitleView.setTag(tag);
        mIconView.setTag(tag);
    }
    
    @Override
    public void onDestory()
    {
        // Unhooks this view as the client's listener and drops the client; a later reloadWeather
        // creates a new one.
        if (mClient != null)
        {
            mClient.setListener(null);
            mClient = null;
        }
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        // These ids must exist in the inflated layout, since every later method uses the fields
        // without null checks.
        mAnimator = (ViewAnimator) findViewById(R.id.va_animator);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mConditionView = (TextView) findViewById(R.id.tv_condition);
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mIconView = (ImageView) findViewById(R.id.iv_weather_icon);
        
        // Tapping the hint (loading or failure text) offers only reload and settings, because no
        // weather is shown to forecast from.
        OnClickListener hintListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Context context = getContext();
                String title = context.getString(R.string.choose_operation);
                String[] items = new String[2];
                items[0] = context.getString(R.string.reload);
                items[1] = context.getString(R.string.settings);
                DialogUtil.createListDialog(context, DIALOG_FAIL_OPERATION_LIST, title, items, 0, WeatherView.this).show();
            }
        };
        
        // Tapping the shown weather offers reload, forecast and settings; the item order must
        // match the cases under DIALOG_SUCCESS_OPERATION_LIST.
        OnClickListener operationListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Context context = getContext();
                String title = context.getString(R.string.choose_operation);
                String[] items = new String[3];
                items[0] = context.getString(R.string.reload);
                items[1] = context.getString(R.string.view_forecast);
                items[2] = context.getString(R.string.settings);
                DialogUtil.createListDialog(context, DIALOG_SUCCESS_OPERATION_LIST, title, items, 0, WeatherView.this).show();
            }
        };
        
        mHintView.setOnClickListener(hintListener);
        mConditionView.setOnClickListener(operationListener);
        mTitleView.setOnClickListener(operationListener);
        mIconView.setOnClickListener(operationListener);
    }
    
    @Override
    public void onListDialogOK(int id, CharSequence[] items, int selectedItem)
    {
        // selectedItem indexes the items array built by the click listener that used the same
        // dialog id.
        switch (id)
        {
            case DIALOG_FAIL_OPERATION_LIST:
            {
                switch (selectedItem)
                {
                    case 0:
                    {
                        reloadWeather();
                        
                        break;
                    }
                    
                    case 1:
                    {
                        // The instance id tells the settings screen which widget's config to edit.
                        Intent intent = new Intent(getContext(), WeatherSettings.class);
                        intent.putExtra(KEY_INSTANCE_ID, mId);
                        getContext().startActivity(intent);
                        
                        break;
                    }
                }
                
                break;
            }
            
            case DIALOG_SUCCESS_OPERATION_LIST:
            {
                switch (selectedItem)
                {
                    case 0:
                    {
                        reloadWeather();
                        
                        break;
                    }
                    
                    case 1:
                    {
                        Intent intent = new Intent(getContext(), WeatherForecast.class);
                        intent.putExtra(KEY_INSTANCE_ID, mId);
                        // The cast throws unless mWeathers is an ArrayList at runtime.
                        intent.putExtra(KEY_WEATHER_LIST, (ArrayList<Weather>) mWeathers);
                        getContext().startActivity(intent);
                        
                        break;
                    }
                    
                    case 2:
                    {
                        Intent intent = new Intent(getContext(), WeatherSettings.class);
                        intent.putExtra(KEY_INSTANCE_ID, mId);
                        getContext().startActivity(intent);
                        
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onListDialogCancel(int id, CharSequence[] items)
    {
        // Do nothing.
    }
    
    private void reloadWeather()
    {
        // A second request while one is pending returns at once; only the runnable posted by
        // weatherUpdated clears mReloading.
        if (mReloading)
        {
            return;
        }
        
        mReloading = true;
        
        // Needs mConfig to be loaded, both here and in showHintView, which reads its text color.
        showHintView(getContext().getString(R.string.hint_loading));
        
        // 更新检查时间
        mConfig.lastWeatherUpdateTime = System.currentTimeMillis();
        // Stored before the request is made, so both the tick check and reloadIfNecessary measure
        // from the last attempt, whether or not it succeeded.
        WeatherDBUtil.saveConfig(getContext(), mConfig);
        
        if (mClient == null)
        {
            mClient = new AccuweatherClient();
        }
        
        // Set on every call, so this view is the callback target even when an existing client is
        // reused.
        mClient.setListener(this);
        mClient.updateWeather(mConfig);
    }
    
    private void reloadIfNecessary()
    {
        // Returns early while a fetch is pending, because that fetch will update the display
        // anyway.
        if (mConfig == null || mReloading)
        {
            return;
        }
        
        // Stored weather older than four days is reloaded
        if (System.currentTimeMillis() - mConfig.lastWeatherUpdateTime > 4L * 24 * 60 * 60 * 1000)
        {
            // Four days is 4 * 24 * 60 * 60 * 1000 = 345,600,000 ms, counted from the last attempt
            // time.
            reloadWeather();
        }
        else
        {
            // 加载数据库的天气信息，并显示出来
            Context context = getContext();
            // The cached list survives re-attaches, so the database is read only when nothing is
            // cached.
            if (mWeathers == null || mWeathers.isEmpty())
            {
                mWeathers = WeatherDBUtil.getWeatherInfo(context, mConfig);
            }
            
            // An empty database result also starts a fetch; the list returned by getWeatherInfo is
            // used without a null check.
            if (mWeathers.isEmpty())
            {
                reloadWeather();
            }
            else
            {
                showTodayWeather(mWeathers.get(0));
            }
        }
    }
    
    private void loadOrCreateConfig()
    {
        Context context = getContext();
        mConfig = WeatherDBUtil.getConfig(context, mId);
        // A null config, or one with an empty zipcode, is deleted and replaced by defaults:
        // resource names, zipcode 90001 and PrefUtil colors. It is then inserted so the next
        // getConfig finds it.
        if (!validateConfig(mConfig))
        {
            WeatherDBUtil.deleteConfig(context, mId);
            
            mConfig = new Config();
            mConfig.instanceId = mId;
            mConfig.countryName = context.getString(R.string.united_states);
            mConfig.cityName = context.getString(R.string.los_angeles);
            mConfig.cityZipcode = "90001";
            mConfig.bgColor = PrefUtil.getDefaultWidgetBackground();
            mConfig.textColor = PrefUtil.getDefaultWidgetTextColor();
            
            WeatherDBUtil.insertConfig(context, mConfig);
            
            // Shows the loading hint because a new config has no stored weather yet.
            showHintView(getContext().getString(R.string.hint_loading));
        }
        
        // postInvalidate queues the redraw rather than requiring the caller to be on the UI
        // thread.
        postInvalidate();
    }
    
    private boolean validateConfig(Config config)
    {
        return config != null && !TextUtils.isEmpty(config.cityZipcode);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (!mBroadcastRegistered)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_WEATHER);
            filter.addAction(Intent.ACTION_TIME_TICK);
            getContext().registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }
        
        if (!mDataLoaded || mConfig == null)
        {
            loadOrCreateConfig();
            mDataLoaded = true;
        }
        
        // Runs on every attach, so a widget that returns after more than four days, or with
        // nothing cached, fetches again.
        reloadIfNecessary();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        if (mBroadcastRegistered)
        {
            // Unregistering and clearing the flag lets the next attach register the receiver
            // again.
            getContext().unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
        
        super.onDetachedFromWindow();
    }
    
    private void showHintView(String hint)
    {
        // Sets the color on every call because the configured text color can change between calls.
        mHintView.setTextColor(mConfig.textColor);
        mHintView.setText(hint);
        mAnimator.setDisplayedChild(VIEW_HINT);
    }
    
    /**
     * Only weather results are used here, so city results are ignored.
     */
    @Override
    public void cityUpdated(List<City> cities)
    {
    }

    @Override
    public void weatherUpdated(final List<Weather> weathers)
    {
        // The client is released on every callback, success or failure, so the next reloadWeather
        // starts with a new one.
        if (mClient != null)
        {
            mClient.setListener(null);
            mClient = null;
        }
        
        // On failure the cached list and the database are left unchanged, so the older weather
        // remains for later redraws.
        if (weathers != null && !weathers.isEmpty())
        {
            mWeathers = weathers;
            WeatherDBUtil.updateWeathers(getContext(), mWeathers, mConfig);
        }
        
        // The display change and the mReloading reset run from the view's message queue rather
        // than directly in the client's callback.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (weathers == null || weathers.isEmpty())
                {
                    showHintView(getContext().getString(R.string.hint_failed_to_get_weather));
                }
                else
                {
                    Weather todayInfo = weathers.get(0);
                    
                    showTodayWeather(todayInfo);
                }
                
                mReloading = false;
            }
        });
    }

    private void showTodayWeather(Weather todayInfo)
    {
        int iconId = todayInfo.iconId;
        // Any out-of-range id, including a negative one, maps to 0 instead of indexing outside the
        // array.
        mIconView.setImageResource(iconId >= 0 && iconId < WEATHER_ICONS.length ? WEATHER_ICONS[iconId] : 0);
        
        mConditionView.setTextColor(mConfig.textColor);
        mTitleView.setTextColor(mConfig.textColor);
        mHintView.setTextColor(mConfig.textColor);
        
        // The title is "cityName, date", or "cityName, date, dayOfWeek" when a day code is
        // present.
        if (TextUtils.isEmpty(todayInfo.dayOfWeek))
        {
            mTitleView.setText(String.format("%s, %s",
                    mConfig.cityName,
                    todayInfo.date));
        }
        else
        {
            mTitleView.setText(String.format("%s, %s, %s",
                    mConfig.cityName,
                    todayInfo.date,
                    todayInfo.dayOfWeek));
        }

        int low = todayInfo.lowTemp;
        int high = todayInfo.highTemp;
        // Stored temperatures are Fahrenheit and are converted only for display; with low 50, high
        // 68 and Fahrenheit selected, the text starts "50℉ ~ 68℉".
        if (mConfig.useCelsius())
        {
            low = WeatherUtil.Fah2Cel(low);
            high = WeatherUtil.Fah2Cel(high);
        }
        
        String metric = mConfig.useCelsius() ? "\u2103" : "\u2109";
        // Wind is shown only when both speed and direction are present; the shorter line uses
        // 18sp, and the longer line with "at ... mph" drops to 14sp.
        if (TextUtils.isEmpty(todayInfo.windSpeed) || TextUtils.isEmpty(todayInfo.windDirection))
        {
            mConditionView.setText(String.format("%d%s ~ %d%s, %s",
                    low,
                    metric,
                    high,
                    metric,
                    todayInfo.condition));
            
            mConditionView.setTextSize(18f);
        }
        else
        {
            mConditionView.setText(String.format("%d%s ~ %d%s, %s, %s at %s mph",
                    low,
                    metric,
                    high,
                    metric,
                    todayInfo.condition,
                    todayInfo.windDirection,
                    todayInfo.windSpeed));
            
            mConditionView.setTextSize(14f);
        }
        
        mAnimator.setDisplayedChild(VIEW_WEATHER);
    }
}
