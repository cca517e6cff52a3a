/*
 * Preference screen for one digital clock instance, opened with that instance's id. onCreate loads
 * the instance's Config and wires each preference to edit it in memory, setting mReloadClock for
 * format, colour and time zone changes and mSizeChanged for the square style. Nothing is saved
 * while the screen is open: onDestroy writes the config once, then broadcasts a reload and, if the
 * style changed, a new widget size. The activity finishes at once when the id is missing or no
 * config is stored.
 */
package mobi.callavex.ahome_test.ui.widgets.digitalclock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import java.util.TimeZone;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialog;
import mobi.callavex.ahome_test.ui.views.ColorClickWheel;
import mobi.callavex.ahome_test.ui.widgets.util.TimeZonePicker;

public class DigitalClockSettings extends PreferenceActivity 
implements ColorClickWheel.OnColorChangedListener {

	/**
	 * Keys of the preferences defined in R.xml.digital_clock_settings.
	 */
	static final String P_24_HOURS				= "pref.24.hours";
	static final String P_SQUARE_STYLE			= "pref.square.style";
	static final String P_BG_COLOR				= "pref.background.color";
	static final String P_TEXT_COLOR			= "pref.text.color";
	static final String P_TIME_ZONE				= "pref.time.zone";
	
	/**
	 * Tells the shared colorChanged callback which colour to update; it is set just before each
	 * picker opens.
	 */
	private static final int COLOR_TARGET_BG_COLOR			= 1;
	private static final int COLOR_TARGET_TEXT_COLOR		= 2;
	
	private static final int REQ_SELECT_TIME_ZONE			= 1;
	
	private int mInstanceId;

	private Config mConfig;
	
	/**
	 * Set by format, colour and time zone changes; it makes onDestroy save the config and send a
	 * reload broadcast.
	 */
	private boolean mReloadClock = false;
	/**
	 * Set by a square style change; it makes onDestroy save the config and send a size broadcast.
	 */
	private boolean mSizeChanged = false;
	
	private int mColorTarget;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.digital_clock_settings);
		
		Intent intent = getIntent();
		mInstanceId = intent.getIntExtra(DigitalClockView.KEY_INSTANCE_ID, -1);
		// Both early finishes leave the flags false, so onDestroy saves and sends nothing.
		if (mInstanceId == -1) {
			finish();
			return;
		}
		
		mConfig = DCDBUtil.getConfig(this, mInstanceId);
		if (mConfig == null) {
			finish();
			return;
		}
		
		CheckBoxPreference hourFormatPref = (CheckBoxPreference) findPreference(P_24_HOURS);
		// The checkboxes are set from the stored config, so each instance shows its own values.
		hourFormatPref.setChecked(mConfig.use24Hours);
		hourFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mReloadClock = true;
				mConfig.use24Hours = (Boolean) newValue;
				return true;
			}
		});
		
		Preference bgColorPref = findPreference(P_BG_COLOR);
		bgColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_BG_COLOR;
				
				// The picker receives both the current background colour and Config's default
				// background colour; its choice comes back through colorChanged.
				ColorPickerDialog d = new ColorPickerDialog(
						DigitalClockSettings.this, 
						DigitalClockSettings.this, 
						mConfig.bgColor, 
						0xEB191919);
				
				d.show();
				return true;
			}
		});
		
		Preference textColorPref = findPreference(P_TEXT_COLOR);
		textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_TEXT_COLOR;
				
				ColorPickerDialog d = new ColorPickerDialog(
						DigitalClockSettings.this, 
						DigitalClockSettings.this, 
						mConfig.textColor, 
						0xFFFFFFFF);
				d.show();
				return true;
			}
		});
		
		CheckBoxPreference squareStyle = (CheckBoxPreference) findPreference(P_SQUARE_STYLE);
		squareStyle.setChecked(mConfig.squareStyle);
		squareStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A style change resizes the widget rather than only redrawing it, so it uses a
				// separate flag.
				mSizeChanged = true;
				mConfig.squareStyle = (Boolean) newValue;
				return true;
			}
		});
		
		Preference timeZonePref = findPreference(P_TIME_ZONE);
		setTimeZoneSummary();
		
		timeZonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(DigitalClockSettings.this, TimeZonePicker.class);
				// The chosen zone comes back in onActivityResult.
				startActivityForResult(intent, REQ_SELECT_TIME_ZONE);
				return true;
			}
		});
	}
	
	private void setTimeZoneSummary() {
		PreferenceScreen timeZonePref = (PreferenceScreen) findPreference(P_TIME_ZONE);
		// Joins the country and city with a slash; for example, "Europe" and "Paris" give
		// "Europe/Paris".
		timeZonePref.setSummary(mConfig.countryName + "/" + mConfig.cityName);
	}

	@Override
	public void colorChanged(int color) {
		switch (mColorTarget) {
		case COLOR_TARGET_BG_COLOR:
			mReloadClock = true;
			mConfig.bgColor = color;
			break;
		case COLOR_TARGET_TEXT_COLOR:
			mReloadClock = true;
			mConfig.textColor = color;
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// A single save covers both kinds of change and runs before the broadcasts go out.
		if (mReloadClock || mSizeChanged) {
			DCDBUtil.saveConfig(this, mConfig);
		}
		
		if (mReloadClock) {
			Intent out = new Intent(DigitalClockView.BROADCAST_RELOAD_DIGITAL_CLOCK);
			out.putExtra(DigitalClockView.KEY_INSTANCE_ID, mInstanceId);
			sendBroadcast(out);
		}
		
		if (mSizeChanged) {
			Intent intent = new Intent(DigitalClockView.BROADCAST_CHANGE_WIDGET_SIZE);
			intent.putExtra(DigitalClockView.KEY_INSTANCE_ID, mInstanceId);
			// Square style asks for a 2 by 2 size, and the other style asks for 4 by 1.
			intent.putExtra(DigitalClockView.KEY_WIDTH, mConfig.squareStyle ? 2 : 4);
			intent.putExtra(DigitalClockView.KEY_HEIGHT, mConfig.squareStyle ? 2 : 1);
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_SELECT_TIME_ZONE:
			if (resultCode == RESULT_OK) {
				// A cancelled picker, or a result without a time zone, leaves the config
				// unchanged.
				TimeZone tz = (TimeZone) data.getSerializableExtra(TimeZonePicker.KEY_TIME_ZONE);
				if (tz != null) {
					String id = tz.getID();
					
					// Splits at the first slash. An id without a slash becomes the country name
					// and clears the city.
					int index = id.indexOf('/');
					if (index == -1) {
						mConfig.countryName = id;
						mConfig.cityName = null;
					} else {
						mConfig.countryName = id.substring(0, index);
						mConfig.cityName = id.substring(index + 1).replace('_', ' ');
					}
					mConfig.timeZoneId = id;
					mReloadClock = true;
					// The list adapter is invalidated right after this, so the list redraws with
					// the new summary.
					setTimeZoneSummary();
					((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
}
