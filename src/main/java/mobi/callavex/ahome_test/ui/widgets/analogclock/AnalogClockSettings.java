/*
 * Preference screen that edits the Config of one analog clock instance. The instance id arrives as
 * an intent extra, and the matching row is loaded at creation; if either is missing, the activity
 * finishes at once. Checkbox changes and a time zone chosen in the picker only update the
 * in-memory Config and set a reload flag. When the activity is destroyed with that flag set, the
 * Config is saved and a reload broadcast carrying the instance id is sent.
 */
package mobi.callavex.ahome_test.ui.widgets.analogclock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import java.util.TimeZone;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.widgets.util.TimeZonePicker;

public class AnalogClockSettings extends PreferenceActivity {
    private static final int REQ_SELECT_TIME_ZONE = 1;
    
    static final String P_TIME_ZONE = "pref.time.zone";
    static final String P_SHOW_DATE_LABEL = "pref.show.date.label";
    static final String P_SHOW_TIME_ZONE_LABEL = "pref.show.time.zone.label";
    
    /**
     * Set by any edit. It stays false on the early-finish paths, so onDestroy never saves a Config
     * that was not loaded.
     */
    private boolean mReloadClock = false;
    private Config mConfig;
    private int mInstanceId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.analog_clock_settings);
        
        // A value of -1 marks an absent extra and ends the screen without touching the database.
        mInstanceId = getIntent().getIntExtra(AnalogClockView.KEY_INSTANCE_ID, -1);
        if (mInstanceId == -1) {
            finish();
            return;
        }
        
        mConfig = ACDBUtil.getConfig(this, mInstanceId);
        if (mConfig == null) {
            finish();
            return;
        }
        
        final CheckBoxPreference dateLabelPref = (CheckBoxPreference) findPreference(P_SHOW_DATE_LABEL);
        dateLabelPref.setChecked(mConfig.showDateLabel);
        dateLabelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the checkbox take the new state; the value itself only
                // reaches storage in onDestroy.
                mReloadClock = true;
                mConfig.showDateLabel = (Boolean) newValue;
                
                return true;
            }
        });
        
        final CheckBoxPreference timeZoneLabelPref = (CheckBoxPreference) findPreference(P_SHOW_TIME_ZONE_LABEL);
        timeZoneLabelPref.setChecked(mConfig.showTimeZoneLabel);
        timeZoneLabelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mReloadClock = true;
                mConfig.showTimeZoneLabel = (Boolean) newValue;
                
                return true;
            }
        });
        
        final Preference timeZonePref = findPreference(P_TIME_ZONE);
        setTimeZoneSummary();
        
        timeZonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(AnalogClockSettings.this, TimeZonePicker.class);
                startActivityForResult(i, REQ_SELECT_TIME_ZONE);
                
                return true;
            }
        });
    }
    
    private void setTimeZoneSummary() {
        PreferenceScreen timeZonePref = (PreferenceScreen) findPreference(P_TIME_ZONE);
        timeZonePref.setSummary(mConfig.countryName + "/" + mConfig.cityName);
    }
    
    @Override
    protected void onDestroy() {
        // The row is saved before the broadcast, so a clock that reloads on the broadcast reads
        // the updated values.
        if (mReloadClock) {
            ACDBUtil.saveConfig(this, mConfig);
            
            Intent intent = new Intent(AnalogClockView.BROADCAST_RELOAD_ANALOG_CLOCK);
            intent.putExtra(AnalogClockView.KEY_INSTANCE_ID, mInstanceId);
            sendBroadcast(intent);
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_SELECT_TIME_ZONE:
            if (resultCode == RESULT_OK) {
                TimeZone newTimeZone = (TimeZone) data.getSerializableExtra(TimeZonePicker.KEY_TIME_ZONE);
                if (newTimeZone != null) {
                    final String timeZoneId = newTimeZone.getID();
                    // The zone id is split at its first slash. America/Argentina/Buenos_Aires
                    // gives country America and city Argentina/Buenos Aires, and an id without a
                    // slash, such as UTC, becomes the country with no city.
                    final int indexOfSlash = timeZoneId.indexOf('/');
                    if (indexOfSlash == -1) {
                        mConfig.countryName = timeZoneId;
                        mConfig.cityName = null;
                    }
                    else {
                        mConfig.countryName = timeZoneId.substring(0, indexOfSlash);
                        mConfig.cityName = timeZoneId.substring(indexOfSlash + 1).replace('_', ' ');
                    }
                    // The full id is stored unchanged alongside the display names derived above.
                    mConfig.timeZoneId = timeZoneId;
                    mReloadClock = true;
                    // The summary is refreshed and the list adapter invalidated, so the preference
                    // list redraws with the new text.
                    setTimeZoneSummary();
                    ((BaseAdapter)getListView().getAdapter()).notifyDataSetInvalidated();
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
}
