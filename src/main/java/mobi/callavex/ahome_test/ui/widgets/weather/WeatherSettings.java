/*
 * Edits the weather widget settings for one widget instance, whose id comes from the launching
 * intent, by loading its Config from WeatherDBUtil and changing that copy in memory. Preference
 * listeners and dialog callbacks update the Config and set mSettingsChanged. Nothing is stored
 * until onDestroy, which saves the Config and broadcasts a reload for the instance. City search
 * runs as a chain: the keyword input dialog starts AccuweatherClient.updateCity behind a progress
 * dialog, cityUpdated shows either a city list or a warning, and choosing a city copies it into
 * the Config.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.util.List;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialog;
import mobi.callavex.ahome_test.ui.views.ColorClickWheel;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.Utilities;

public class WeatherSettings extends PreferenceActivity implements
		DialogUtil.InputDialogListener, ColorClickWheel.OnColorChangedListener,
		AccuweatherListener, DialogUtil.ProgressDialogListener, DialogUtil.ListDialogListener2 {

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and in every dialog callback,
	 * so each value must be distinct.
	 */
	private static final int DIALOG_INPUT_CITY_KEYWORD = 1;
	private static final int DIALOG_SEARCHING_CITY = 2;
	private static final int DIALOG_FAILED_TO_GET_CITIES = 3;
	private static final int DIALOG_SELECT_CITY = 4;
	private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 5;
	private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 6;
	private static final int DIALOG_INTERVAL_INVALID = 7;

	/**
	 * Widget instance being edited; -1 means the intent carried no id, and the activity closes.
	 */
	private int mInstanceId;
	private Config mConfig;
	/**
	 * Set by every edit; onDestroy saves and broadcasts only when this is true.
	 */
	private boolean mSettingsChanged = false;
	/**
	 * Set only when a city is chosen; it adds KEY_RELOAD_WEATHER to the broadcast.
	 */
	private boolean mReloadWeather = false;
	/**
	 * Tells the shared colorChanged callback which Config colour to write; each picker sets it
	 * just before it opens.
	 */
	private int mColorTarget;
	/**
	 * Search results used to build the city selection dialog.
	 */
	private List<City> mCities;
	/**
	 * Non-null only while a city search is pending; it is detached and cleared on completion, on
	 * cancel or in onDestroy, so late results are not delivered here.
	 */
	private AccuweatherClient mClient;
	
	private static final String P_USE_CELSIUS = "pref.use.celsius";
	private static final String P_SCREEN_COUNTRY = "pref.screen.country.city";
	private static final String P_AUTO_RELOAD = "pref.auto.reload";
	private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";
	private static final String P_BG_COLOR = "pref.background.color";
	private static final String P_TEXT_COLOR = "pref.text.color";
	
	private static final int COLOR_TARGET_BG_COLOR = 1;
	private static final int COLOR_TARGET_TEXT_COLOR = 2;
	
	public static final String KEY_CITY_NAME = "city_name";
	public static final String KEY_COUNTRY_NAME = "country_name";
	public static final String KEY_COUNTRY_CODE = "country_code";
	public static final String KEY_CITY_LONGTITUDE = "city_longtitude";
	public static final String KEY_CITY_LATITUDE = "city_latitude";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.weather_settings);

		mInstanceId = getIntent().getIntExtra(WeatherView.KEY_INSTANCE_ID, -1);
		if (mInstanceId == -1) {
			finish();
			return;
		}

		// Both early exits come before any preference is wired up, so the listeners below can
		// assume mConfig is non-null.
		mConfig = WeatherDBUtil.getConfig(this, mInstanceId);
		if (mConfig == null) {
			finish();
			return;
		}
		
		CheckBoxPreference useCelsiusPref = (CheckBoxPreference) findPreference(P_USE_CELSIUS);
		useCelsiusPref.setChecked(WeatherDBUtil.isUseCelsius(this, mInstanceId));
		useCelsiusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean useCelsius = (Boolean) newValue;
				mSettingsChanged = true;
				// Stored unit system: checked maps to "SI", unchecked maps to "US".
				mConfig.unitSystem = useCelsius ? "SI" : "US";
				return true;
			}
		});
		
		PreferenceScreen countryScreen = (PreferenceScreen) findPreference(P_SCREEN_COUNTRY);
		updateCountryScreenSummary(mConfig);
		
		countryScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_INPUT_CITY_KEYWORD);
				return true;
			}
		});
		
		Preference colorPref = findPreference(P_BG_COLOR);
		colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Must be set before the picker is shown, because colorChanged reads it to choose
				// which field to update.
				mColorTarget = COLOR_TARGET_BG_COLOR;
				new ColorPickerDialog(WeatherSettings.this, WeatherSettings.this, mConfig.bgColor, 0xEB191919).show();
				return true;
			}
		});
		
		Preference textColorPref = findPreference(P_TEXT_COLOR);
		textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_TEXT_COLOR;
				new ColorPickerDialog(WeatherSettings.this, WeatherSettings.this, mConfig.textColor, Color.WHITE).show();
				return true;
			}
		});
		
		CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference(P_AUTO_RELOAD);
		autoReloadPref.setChecked(mConfig.autoReload);
		autoReloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				mConfig.autoReload = (Boolean) newValue;
				mSettingsChanged = true;
				// Enabling keeps the new value and also shows a battery warning; disabling shows
				// nothing.
				if (mConfig.autoReload) {
					showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);
				}
				return true;
			}
		});
		
		Preference autoReloadIntervalPref = findPreference(P_AUTO_RELOAD_INTERVAL);
		autoReloadIntervalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_INPUT_AUTO_RELOAD_INVERVAL);
				return true;
			}
		});
	}
	
	/**
	 * Summary is "country, city", falling back to "country, zipcode" and then to the country
	 * alone; with no country the summary is left as it was. Example: country "France", empty city,
	 * zip "75001" gives "France, 75001".
	 */
	private void updateCountryScreenSummary(Config info) {
		PreferenceScreen screen = (PreferenceScreen) findPreference(P_SCREEN_COUNTRY);
		
		if (!TextUtils.isEmpty(info.countryName)) {
			if (!TextUtils.isEmpty(info.cityName)) {
				screen.setSummary(info.countryName + ", " + info.cityName);
			} else {
				if (!TextUtils.isEmpty(info.cityZipcode)) {
					screen.setSummary(info.countryName + ", " + info.cityZipcode);
				} else {
					screen.setSummary(info.countryName);
				}
			}
		}
	}

	@Override
	public void colorChanged(int color) {
		// Any other target value, such as 0 before any picker has opened, is ignored and marks
		// nothing changed.
		switch (mColorTarget) {
		case COLOR_TARGET_BG_COLOR:
			mSettingsChanged = true;
			mConfig.bgColor = color;
			break;
		case COLOR_TARGET_TEXT_COLOR:
			mSettingsChanged = true;
			mConfig.textColor = color;
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_INPUT_CITY_KEYWORD:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_search_city), null, false, this);
			break;
		case DIALOG_SEARCHING_CITY:
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
					getString(R.string.hint_searching_city),
					true, this);
			break;
		case DIALOG_FAILED_TO_GET_CITIES:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_failed_to_get_cities), null);
			break;
		case DIALOG_SELECT_CITY:
			// cityUpdated sets mCities before showing this dialog. An activity recreated with the
			// dialog open (a rotation) has no list, so the dialog is not restored.
			dialog = mCities == null ? null : DialogUtil.createListDialog2(this, id,
					getString(R.string.hint_select_city),
					mCities.toArray(new Object[mCities.size()]), 0, this);
			break;
		case DIALOG_AUTO_RELOAD_DRAIN_BATTERY:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_auto_reload_may_drain_battery), null);
			break;
		case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
			// Prefills the field with the current interval only when it is positive; a stored 0
			// gives an empty field.
			dialog = DialogUtil.createInputDialog(this, id, getString(R.string.hint_input_auto_reload_interval_in_hours), 
					mConfig.autoReloadInterval > 0 ? String.valueOf(mConfig.autoReloadInterval) : null, false, this);
			break;
		case DIALOG_INTERVAL_INVALID:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_auto_reload_interval_invalid), null);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onListDialogCancel2(int id, Object[] info) {
	}
	
	@Override
	public void onListDialogOK2(int id, Object[] info, int which) {
		switch (id) {
		case DIALOG_SELECT_CITY:
			// which indexes the array that onCreateDialog built from mCities, so it lines up with
			// the list shown.
			City city = (City) info[which];
			mConfig.countryName = city.country;
			mConfig.cityName = city.name;
			mConfig.cityZipcode = city.zipcode;
			mSettingsChanged = true;
			mReloadWeather = true;
			updateCountryScreenSummary(mConfig);
			break;
		}
	}
	
	@Override
	public void onProgressDialogCancel(int id) {
		switch (id) {
		case DIALOG_SEARCHING_CITY:
			// Detaching the listener means a later cityUpdated result is no longer delivered to
			// this activity.
			if (mClient != null) {
				mClient.setListener(null);
				mClient = null;
			}
			break;
		}
	}

	@Override
	public void onInputDialogCancel(int id) {
		switch (id) {
		case DIALOG_INPUT_CITY_KEYWORD:
			// Reloads the stored location, so a city picked earlier in this session is reverted,
			// while mSettingsChanged stays as it was.
			restoreConfig();
			break;
		}
	}
	
	/**
	 * Copies back only the three location fields, keeping unit, colour and reload edits made in
	 * this session.
	 */
	private void restoreConfig() {
		Config info = WeatherDBUtil.getConfig(this, mInstanceId);
		mConfig.countryName = info.countryName;
		mConfig.cityName = info.cityName;
		mConfig.cityZipcode = info.cityZipcode;
	}

	@Override
	public void onInputDialogOK(int id, String value) {
		switch (id) {
		case DIALOG_INPUT_CITY_KEYWORD:
			// A client still held from a search in progress is reused, and its listener is already
			// this activity.
			if (mClient == null) {
				mClient = new AccuweatherClient();
				mClient.setListener(this);
			}
			// The progress dialog is shown before the request starts, so cityUpdated always has a
			// dialog to remove.
			showDialog(DIALOG_SEARCHING_CITY);
			mClient.updateCity(value);
			break;
		case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
			int oldInterval = mConfig.autoReloadInterval;
			// A value of 0 or less shows the invalid warning and keeps the old interval. Example:
			// with an old interval of 3, input "3" changes nothing and input "6" stores 6 and
			// marks the settings changed.
			int newInterval = Utilities.getInt(value);
			if (newInterval <= 0) {
				showDialog(DIALOG_INTERVAL_INVALID);
			} else if (oldInterval != newInterval) {
				mConfig.autoReloadInterval = newInterval;
				mSettingsChanged = true;
			}
			break;
		}
	}
	
	protected void onDestroy() {
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
		
		mCities = null;
		
		// Changes reach storage only here; the broadcast carries the instance id so the receiver
		// can tell which widget changed.
		if (mSettingsChanged) {
			WeatherDBUtil.saveConfig(this, mConfig);
			Intent intent = new Intent(WeatherView.BROADCAST_RELOAD_WEATHER);
			intent.putExtra(WeatherView.KEY_INSTANCE_ID, mInstanceId);
			if (mReloadWeather) {
				intent.putExtra(WeatherView.KEY_RELOAD_WEATHER, true);
			}
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	@Override
	public void cityUpdated(final List<City> cities) {
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
		// Dialog work is posted through runOnUiThread, because the client decides which thread
		// this callback runs on.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// removeDialog, rather than dismissal, discards the progress dialog so the next
				// search builds a new one.
				removeDialog(DIALOG_SEARCHING_CITY);
				if (cities != null && !cities.isEmpty()) {
					// mCities must be assigned before showDialog, because onCreateDialog builds
					// the list from it; a null or empty result shows the failure warning instead.
					mCities = cities;
					showDialog(DIALOG_SELECT_CITY);
				} else {
					showDialog(DIALOG_FAILED_TO_GET_CITIES);
				}
			}
		});
	}

	@Override
	public void weatherUpdated(List<Weather> weathers) {
	}
}
