/*
 * Draws a home-screen clock widget that shows the time, an AM/PM marker and a date with a city
 * name over a rounded gradient background. Each instance is tied to a stored Config found by its
 * instance id. When attached, it registers for minute ticks, clock changes and a reload broadcast,
 * then loads or creates its Config once and renders the text; detaching unregisters. Config
 * loading sets the time zone of the shared calendar and formatter, so rendering must follow it.
 */
package mobi.callavex.ahome_test.ui.widgets.digitalclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.api.MultiInstanceSupport;
import mobi.callavex.ahome_test.utils.PrefUtil;

public class DigitalClockView extends RelativeLayout implements MultiInstanceSupport {
	
	/**
	 * Only the view whose id equals this broadcast's KEY_INSTANCE_ID extra reloads its Config from
	 * storage.
	 */
	static final String BROADCAST_RELOAD_DIGITAL_CLOCK = "mobi.callavex.ahome_test.broadcast.RELOAD_DIGITAL_CLOCK";
	static final String BROADCAST_CHANGE_WIDGET_SIZE = "mobi.callavex.ahome_test.broadcast.CHNAGE_WIDGET_SIZE";
	static final String KEY_HEIGHT = "height";
	static final String KEY_WIDTH = "width";
	
	static final String KEY_INSTANCE_ID = "instance_id";
	
	private TextView mTimeView;
	private TextView mDateView;
	private TextView mAmPmView;
	
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinutes;
	private int mSecond;
	
	/**
	 * Storage key for this view's Config. It stays 0 until setInstanceId runs, which must happen
	 * before attach because attaching loads the Config by this id.
	 */
	private int mId;
	
	private Config mConfig;

	/**
	 * Reload broadcasts for another instance, or without the id extra (read as -1), are ignored.
	 * Tick and time-change broadcasts only re-render with the current Config. The work is posted
	 * to the view's queue rather than run inside onReceive.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BROADCAST_RELOAD_DIGITAL_CLOCK)) {
				int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
				if (id == mId) {
					post(new Runnable() {
						
						@Override
						public void run() {
							loadOrCreateConfig();
							reloadDigitalClock();
						}
					});
				}
			} else {
				post(new Runnable() {
					
					@Override
					public void run() {
						reloadDigitalClock();
					}
				});
			}
		}
		
	};
	
	private boolean mBroadcastRegistered = false;
	private boolean mDataLoaded = false;

	private float[] brightHsv = new float[3];
	private float[] darkHsv = new float[3];
	
	public DigitalClockView(Context context) {
		this(context, null);
	}
	
	public DigitalClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mPaint.setDither(false);
		mPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mTimeView = (TextView) findViewById(R.id.tv_time);
		mDateView = (TextView) findViewById(R.id.tv_date);
		mAmPmView = (TextView) findViewById(R.id.tv_am_pm);
		
		// mId is read when the tap happens, so the settings screen opens for the instance id
		// current at that moment.
		final OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), DigitalClockSettings.class);
				i.putExtra(KEY_INSTANCE_ID, mId);
				getContext().startActivity(i);
			}
		};
		
		setOnClickListener(clickListener);
		mTimeView.setOnClickListener(clickListener);
		mDateView.setOnClickListener(clickListener);
		mAmPmView.setOnClickListener(clickListener);
	}
	
	/**
	 * The text views also get the listener. They are null until onFinishInflate, so this and
	 * setTag must only be called after inflation.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		
		mTimeView.setOnLongClickListener(l);
		mDateView.setOnLongClickListener(l);
		mAmPmView.setOnLongClickListener(l);
	}
	
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		
		mTimeView.setTag(tag);
		mDateView.setTag(tag);
		mAmPmView.setTag(tag);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!mBroadcastRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(BROADCAST_RELOAD_DIGITAL_CLOCK);
			
			getContext().registerReceiver(mBroadcastReceiver, filter);
			mBroadcastRegistered = true;
		}
		
		// After the first load, a re-attach keeps the loaded Config and waits for the next tick to
		// refresh the text.
		if (!mDataLoaded || mConfig == null) {
			loadOrCreateConfig();
			reloadDigitalClock();
			
			mDataLoaded = true;
		}
		
	}
	
	/**
	 * Their time zone is set in loadOrCreateConfig, so reloadDigitalClock must run after it to
	 * show the Config's zone.
	 */
	private Calendar mCalendar = GregorianCalendar.getInstance();
	private SimpleDateFormat mFormatter = new SimpleDateFormat("EEE, MMM dd, yyyy");
	
	private void loadOrCreateConfig() {
		Context context = getContext();
		mConfig = DCDBUtil.getConfig(context, mId);
		
		// A missing Config, or one without a time zone id, is deleted from storage and replaced by
		// defaults. These are the preference widget colors and the device's current zone; the new
		// row is then inserted.
		if (!validateConfig(mConfig)) {
			DCDBUtil.deleteConfig(context, mId);
			
			mConfig = new Config();
			mConfig.instanceId = mId;
			
			mConfig.bgColor = PrefUtil.getDefaultWidgetBackground();
			mConfig.textColor = PrefUtil.getDefaultWidgetTextColor();
			
	        TimeZone tz = TimeZone.getDefault();
	        mCalendar.setTimeZone(tz);
	        mFormatter.setTimeZone(tz);
            String id = tz.getID();
            mConfig.timeZoneId = id;
            // Only the first slash splits the id. "America/Argentina/Buenos_Aires" gives country
            // "America" and city "Argentina/Buenos Aires". An id without a slash, such as "UTC",
            // becomes the city name and leaves the country unset.
            int index = id.indexOf('/');
            if (index == -1) {
                mConfig.cityName = id;
            } else {
                mConfig.countryName = id.substring(0, index);
                mConfig.cityName = id.substring(index + 1).replace('_', ' ');
            }
			
			DCDBUtil.insertConfig(context, mConfig);
		} else {
			TimeZone tz = TimeZone.getTimeZone(mConfig.timeZoneId);
			mCalendar.setTimeZone(tz);
	        mFormatter.setTimeZone(tz);
		}
		
		postInvalidate();
	}
	
	private RectF mRect = new RectF();
	private Paint mPaint = new Paint();
	
	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(mConfig.bgColor);
		
		int pTop = getPaddingTop();
		int pBot = getPaddingBottom();
		int pLef = getPaddingLeft();
		int pRig = getPaddingRight();
		int width = getWidth();
		int height = getHeight();
		
        int alpha = Color.alpha(mConfig.bgColor);
        int red   = Color.red(mConfig.bgColor);
        int green = Color.green(mConfig.bgColor);
        int blue  = Color.blue(mConfig.bgColor);
        
        Color.RGBToHSV(red, green, blue, brightHsv);
        Color.RGBToHSV(red, green, blue, darkHsv);
        
        // The value is moved 0.5 up and down, clamped to 0..1, keeping hue, saturation and alpha:
        // a value of 0.3 gives bright 0.8 and dark 0.0.
        brightHsv[2] = (float)Math.min(1D, brightHsv[2] + .5D); 
        darkHsv[2] = (float)Math.max(0D, darkHsv[2] - .5D);
        
        int bright = Color.HSVToColor(alpha, brightHsv);
        int dark = Color.HSVToColor(alpha, darkHsv);
        
        // The gradient spans the padded area, bright at its top and dark at its bottom.
        LinearGradient gradient = new LinearGradient(0, pTop, 0, height - pBot
        		, new int[] { bright, dark }
        		, null, Shader.TileMode.MIRROR);
        
        mPaint.setShader(gradient);
		mRect.set(pLef, pTop, width - pRig, height - pBot);
		canvas.drawRoundRect(mRect, 4f, 4f, mPaint);
		
		super.onDraw(canvas);
	}
	
	private boolean validateConfig(Config c) {
		if (c == null) {
			return false;
		}
		
		if (TextUtils.isEmpty(c.timeZoneId)) {
			return false;
		}
		
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (mBroadcastRegistered) {
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
	}
	
	private void reloadDigitalClock() {
		long time = System.currentTimeMillis();
		mCalendar.setTimeInMillis(time);
		
		mMinutes = mCalendar.get(Calendar.MINUTE);
		mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		mSecond = mCalendar.get(Calendar.SECOND);
		mYear = mCalendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1.
		mMonth = mCalendar.get(Calendar.MONTH) + 1;
		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		
		mTimeView.setTextColor(mConfig.textColor);
		mAmPmView.setTextColor(mConfig.textColor);
		mDateView.setTextColor(mConfig.textColor);
		
		if (mConfig.use24Hours) {
			mTimeView.setText(String.format("%02d:%02d", mHour, mMinutes));
			mAmPmView.setText("");
		} else {
			// In 12-hour mode, hour 0 shows as 12 AM and 12 stays 12 PM. Hours 13 to 23 drop by
			// 12, so 15:07 reads 03:07 PM.
			boolean bAm = mHour < 12;
			mTimeView.setText(String.format("%02d:%02d"
					, bAm ? mHour < 1 ? 12 : mHour  : mHour > 12 ? mHour - 12 : mHour
					, mMinutes));
			mAmPmView.setText(bAm ? R.string.am : R.string.pm);
		}
		
		// The city name, when present, follows the date after a comma.
		String date = mFormatter.format(time);
		if (!TextUtils.isEmpty(mConfig.cityName)) {
			date += ", " + mConfig.cityName;
		}
		
		mDateView.setText(date);
		
	}

	@Override
	public void setInstanceId(int id) {
		mId = id;
	}

}
