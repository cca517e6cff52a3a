/*
 * Draws one analog clock widget instance: a shared dial with hour and minute hand drawables,
 * shrunk to fit the view, plus optional rounded label bubbles for the date at the top and the city
 * name at the bottom. On attach it registers for minute ticks, time changes and a reload
 * broadcast, then loads this instance's Config, creating a default from the device time zone when
 * the stored one is invalid. Each refresh reads the current time in the config's zone into mHour,
 * mMinutes and mDateString and invalidates, so onDraw repaints. The config is looked up by the id
 * from setInstanceId.
 */
package mobi.callavex.ahome_test.ui.widgets.analogclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import mobi.callavex.ahome_test.api.MultiInstanceSupport;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.utils.PrefUtil;

public class AnalogClockView extends View implements MultiInstanceSupport {
	
	/**
	 * Extra key that carries the instance id, both in reload broadcasts and in the intent that
	 * opens the settings screen.
	 */
	static final String KEY_INSTANCE_ID = "instance_id";	
	static final String BROADCAST_RELOAD_ANALOG_CLOCK = "mobi.callavex.ahome_test.broadcast.RELOAD_ANALOG_CLOCK";
	
	private static final int PADDING_V 		= 1;
	private static final int PADDING_H 		= 5;
	private static final int CORNER_RADIUS 	= 8;

	/**
	 * The dial is drawn at this nominal size and is scaled down only when the view is smaller than
	 * it.
	 */
	private static int sDialWidth = 146;
	private static int sDialHeight = 146;

	private Config mConfig;

	/**
	 * Hour of day with the minutes as a fraction, from 0 to just under 24; for example, 15:30
	 * gives 15.5, and onDraw maps it onto a 12-hour turn.
	 */
	private float mHour;
	private float mMinutes;

	private String mDateString;

	private int mId;

	/**
	 * Runs on mHandler's thread, as set at registration. A reload broadcast acts only when its
	 * instance id matches this view; it then re-reads the config before the time, so a new time
	 * zone takes effect. A reload meant for another instance is ignored. Any other action, a
	 * minute tick or a time change, only refreshes the time.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(BROADCAST_RELOAD_ANALOG_CLOCK)) {
        		int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
        		if (id == mId) {
        			post(new Runnable() {
        				public void run() {
        					loadOrCreateConfig();
        					reloadAnalogClock();
        				}
        			});
        		}
			} else {
				post(new Runnable() {
					public void run() {
						reloadAnalogClock();
					}
				});
			}
        }
    };
    
	/**
	 * Reused for every label bubble, so drawing allocates no rect.
	 */
	private RectF mRect = new RectF();

	private final Handler mHandler = new Handler(); 
	
	/**
	 * Guards against registering twice, or unregistering twice, across attach and detach cycles.
	 */
	private boolean mBroadcastRegistered = false;
	/**
	 * Set after the first load, so a later re-attach keeps the loaded config instead of reading it
	 * again.
	 */
	private boolean mDataLoaded = false;

	/**
	 * The calendar and formatter take their time zone from the config in loadOrCreateConfig; until
	 * then they use the device default.
	 */
	private Calendar mCalendar = GregorianCalendar.getInstance();
	/**
	 * Produces text such as "Mon, Jan 05".
	 */
	private SimpleDateFormat mFormatter = new SimpleDateFormat("EEE, MMM dd");
	private TextPaint mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

	public AnalogClockView(Context context) {
		this(context, null);
	}
	
	public AnalogClockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnalogClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // This is only the starting size; onDraw resets it from the desktop label preference
        // before each draw.
        mPaint.setTextSize(13);
    }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Tapping the clock opens the settings screen for this instance id.
		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), AnalogClockSettings.class);
				i.putExtra(KEY_INSTANCE_ID, mId);
				getContext().startActivity(i);
			}
		};
		setOnClickListener(l);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!mBroadcastRegistered) {
			mBroadcastRegistered = true;
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(BROADCAST_RELOAD_ANALOG_CLOCK);
			// Passing mHandler makes onReceive run on the thread that created the view.
			getContext().registerReceiver(mBroadcastReceiver, filter, null, mHandler);
		}

		// Loading the config first sets the calendar's time zone, so the time read that follows is
		// in the configured zone.
		if (!mDataLoaded || mConfig == null) {
			loadOrCreateConfig();
			reloadAnalogClock();
			
			mDataLoaded = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (mBroadcastRegistered) {
			// Unregistering here stops ticks while the view is off screen; the next attach
			// registers again.
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Shrink the dial uniformly when either dimension is constrained below its size
		float scale = 1;
		if (wSpecMode != MeasureSpec.UNSPECIFIED && wSpecSize < sDialWidth) {
			// For example, an AT_MOST width of 73 gives a scale of 0.5 and a 73x73 measure. The
			// smaller of the two ratios wins, so the dial stays square.
			scale = wSpecSize / (float) sDialWidth;
		}
		
		if (hSpecMode != MeasureSpec.UNSPECIFIED && hSpecSize < sDialHeight) {
			scale = Math.min(scale, hSpecSize / (float) sDialHeight);
		}
		
		setMeasuredDimension(
                resolveSize((int) (sDialWidth * scale), widthMeasureSpec),
                resolveSize((int) (sDialHeight * scale), heightMeasureSpec));
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Drawable dial = AHome.sDial;
		Drawable hourHand = AHome.sHourHand;
		Drawable minuteHand = AHome.sMinuteHand;
		// Nothing is drawn until the shared dial and hand drawables exist.
		if (dial == null || hourHand == null || minuteHand == null)
			return;
		
		// The drawables are shared by every clock and replaced when a theme is applied, so each
		// pass sets their bounds around this view's centre.
		int availableWidth = getRight() - getLeft();
		int availableHeight = getBottom() - getTop();

		int x = availableWidth / 2;
		int y = availableHeight / 2;

		int w = sDialWidth;
		int h = sDialHeight;
		boolean scaled = false;

		// Scaling about the centre keeps the dial centred. The labels are drawn after the matching
		// restore, so they stay at full size.
		if (availableWidth < w || availableHeight < h) {
			scaled = true;
			float scale = Math.min((float) availableWidth / (float) w,
					(float) availableHeight / (float) h);
			canvas.save();
			canvas.scale(scale, scale, x, y);
		}

		dial.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		dial.draw(canvas);

		canvas.save();
		// Twelve hours make one full turn: 15.5 gives 465 degrees, which is the same as 105, the
		// 3:30 position.
		canvas.rotate(mHour / 12.0f * 360.0f, x, y);
		w = hourHand.getIntrinsicWidth();
		h = hourHand.getIntrinsicHeight();
		hourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		hourHand.draw(canvas);
		canvas.restore();

		canvas.save();
		// Sixty minutes make one full turn, so 30 minutes points straight down at 180 degrees.
		canvas.rotate(mMinutes / 60.0f * 360.0f, x, y);
		w = minuteHand.getIntrinsicWidth();
		h = minuteHand.getIntrinsicHeight();
		minuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
		minuteHand.draw(canvas);
		canvas.restore();

		// Balances the save made for scaling; the saves for the two hands were already restored.
		if (scaled) {
			canvas.restore();
		}
		
		// The labels are measured and drawn in the desktop label typeface and size.
		mPaint.setTypeface(AHome.sDesktopTypeface);
		mPaint.setTextSize(PrefUtil.getDesktopIconLabelFontSize());
		if (mConfig.showTimeZoneLabel) 
		{
	        Paint.FontMetrics fm = mPaint.getFontMetrics();
	        int textHeight = (int) (fm.descent - fm.ascent);
	        
			// Puts the city bubble flush with the bottom edge; the bubble's height is the text
			// height plus the padding above and below.
			int top = availableHeight - PADDING_V - PADDING_V - textHeight;
			drawBubbleTextFromTop(canvas, mConfig.cityName, availableWidth, availableHeight, top);
		}

		if (!TextUtils.isEmpty(mDateString) && mConfig.showDateLabel) 
		{
			// The date bubble sits at the very top of the view.
			drawBubbleTextFromTop(canvas, mDateString, availableWidth, availableHeight, 0);
		}
	}

	/**
	 * Draws text in a rounded bubble centred horizontally and starting at top. Text wider than w
	 * minus both corner radii is ellipsized at the end. The bubble spans the text width plus
	 * PADDING_H on each side, and the text height plus PADDING_V above and below. The paint colour
	 * is left set to the label colour.
	 */
	private void drawBubbleTextFromTop(Canvas canvas, String text, int w, int h,
			int top) 
	{
		int textWidth = (int) mPaint.measureText(text);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		int textHeight = (int) (fm.descent - fm.ascent);
		if (textWidth > w - (CORNER_RADIUS * 2)) 
		{
			text = TextUtils.ellipsize(text, mPaint, w - (CORNER_RADIUS * 2), TextUtils.TruncateAt.END).toString();
			textWidth = (int) mPaint.measureText(text);
		}

		RectF rect = mRect;
		rect.set((w - textWidth) / 2 - PADDING_H, top, w - (w - textWidth) / 2 + PADDING_H, top + PADDING_V + PADDING_V + textHeight);

		mPaint.setColor(PrefUtil.getDesktopIconBubbleColor());
		canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, mPaint);
		mPaint.setColor(PrefUtil.getDesktopIconLabelColor());
		// Ascent is negative, so top + PADDING_V - ascent puts the baseline one padding plus the
		// full ascent below the bubble's top edge.
		canvas.drawText(text, (w - textWidth) / 2, top + PADDING_V - fm.ascent, mPaint);
	}
	
	/**
	 * Reads the stored config for mId. If it fails validateConfig, the stored row is deleted and
	 * replaced with a default built from the device time zone, with the city label on and the date
	 * label off. In both cases the calendar and formatter switch to the config's zone.
	 */
	private void loadOrCreateConfig() 
	{
		Context context = getContext();
		mConfig = ACDBUtil.getConfig(context, mId);
		if (!validateConfig(mConfig)) 
		{
			ACDBUtil.deleteConfig(context, mId);
			mConfig = new Config();
			mConfig.instanceId = mId;
			TimeZone tz = TimeZone.getDefault();
			mCalendar.setTimeZone(tz);
			mFormatter.setTimeZone(tz);
			
			String id = tz.getID();
			mConfig.timeZoneId = id;
			
			// Splits at the first slash. "America/New_York" gives country "America" and city "New
			// York", and "America/Argentina/Buenos_Aires" gives city "Argentina/Buenos Aires". An
			// id with no slash, such as "UTC", becomes the city name alone.
			int index = id.indexOf('/');
			if (index == -1) {
				mConfig.cityName = id;
			} else {
				mConfig.countryName = id.substring(0, index);
				mConfig.cityName = id.substring(index + 1).replace('_', ' ');
			}
			
			mConfig.showDateLabel = false;
			mConfig.showTimeZoneLabel = true;
			
			ACDBUtil.insertConfig(context, mConfig);
		} else {
			TimeZone tz = TimeZone.getTimeZone(mConfig.timeZoneId);
			mCalendar.setTimeZone(tz);
			mFormatter.setTimeZone(tz);
		}
	}
	
	/**
	 * A config needs a non-empty city name and a non-empty time zone id; the country name is not
	 * checked.
	 */
	private boolean validateConfig(Config conf) {
		if (conf == null) 
			return false;
		
		if (TextUtils.isEmpty(conf.cityName))
			return false;
		
		if (TextUtils.isEmpty(conf.timeZoneId))
			return false;
		
		return true;
	}

	/**
	 * Minutes are whole numbers and seconds are ignored, so the minute hand moves only when a
	 * refresh runs.
	 */
	private void reloadAnalogClock() 
	{
		long now = System.currentTimeMillis();
		mCalendar.setTimeInMillis(now);
		
		mMinutes = mCalendar.get(Calendar.MINUTE);
		mHour = mCalendar.get(Calendar.HOUR_OF_DAY) + mMinutes / 60.0f;
		
		mDateString = mFormatter.format(now);
		
		invalidate();
	}

	@Override
	public void setInstanceId(int id) {
		mId = id;
	}
}
