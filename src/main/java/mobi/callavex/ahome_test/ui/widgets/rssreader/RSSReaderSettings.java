/*
 * Preference screen that edits the Config of one widget instance, named by the instance_id extra;
 * it closes at once if the extra is missing or no config row exists. Listeners change the
 * in-memory Config and set flags: mSettingsChanged for colours and height, mResizeRSS for height,
 * and mReloadRSS for the auto-reload switch and interval. Colour picks arrive in colorChanged,
 * routed by mColorTarget, and interval input arrives in onInputDialogOK. Nothing is saved until
 * onDestroy, which writes the Config and broadcasts a reload intent carrying the instance id and
 * the resize and reload flags.
 */
package mobi.callavex.ahome_test.ui.widgets.rssreader;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialog;
import mobi.callavex.ahome_test.ui.views.ColorClickWheel;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

public class RSSReaderSettings extends PreferenceActivity implements ColorClickWheel.OnColorChangedListener,
        DialogUtil.InputDialogListener {
    private static final String P_BG_COLOR = "pref.background.color";
    private static final String P_TEXT_COLOR = "pref.text.color";
    private static final String P_HEIGHT = "pref.stock.widget.height";
    private static final String P_AUTO_RELOAD = "pref.auto.reload";
    private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";
    /**
     * These values go into mColorTarget so that the shared colorChanged callback knows which field
     * the picked colour belongs to.
     */
    private static final int COLOR_TARGET_BG_COLOR = 1;
    private static final int COLOR_TARGET_TEXT_COLOR = 2;
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog.
     */
    private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 1;
    private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 2;
    private static final int DIALOG_INTERVAL_INVALID = 3;
    
    private Config mConfig;
    private int mInstanceId;
    private boolean mSettingsChanged;
    private int mColorTarget;
    private boolean mResizeRSS;
    private boolean mReloadRSS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.rss_reader_setting);
        // -1 marks a missing extra.
        mInstanceId = getIntent().getIntExtra("instance_id", -1);
    
        if(mInstanceId == -1) {
            finish();
            return;
        }
        
        mConfig = RSSReaderDBUtil.getConfig(this, mInstanceId);
        if(mConfig == null){
            finish();
            return;
        }
        
        Preference bgColorPref = findPreference(P_BG_COLOR);
        bgColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The target must be set before the picker opens, because colorChanged switches on
                // it when the result arrives.
                mColorTarget = COLOR_TARGET_BG_COLOR;
                new ColorPickerDialog(RSSReaderSettings.this, RSSReaderSettings.this, mConfig.bgColor,
                        0xeb191919).show();
                return true;
            }
        });
        
        Preference textColorPref = findPreference(P_TEXT_COLOR);
        textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                mColorTarget = COLOR_TARGET_TEXT_COLOR;
                new ColorPickerDialog(RSSReaderSettings.this, RSSReaderSettings.this, mConfig.textColor,
                        Color.WHITE).show();
                return true;
            }
        });
        
        ListPreference heightPref = (ListPreference) findPreference(P_HEIGHT);
        // The current height has already been clamped to 1..4 by getConfig.
        heightPref.setValue(String.valueOf(mConfig.height));
        heightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mConfig.height = Utilities.getInt((String)newValue, 3);
                mSettingsChanged = true;
                mResizeRSS = true;
                
                // The chosen height also becomes the default that getConfig uses for rows with an
                // out-of-range height.
                PrefUtil.setDefaultRSSReaderWidgetHeight(mConfig.height);
                return true;
            }
        });
        
        CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference(P_AUTO_RELOAD);
        autoReloadPref.setChecked(mConfig.autoReload);
        autoReloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                mConfig.autoReload = (Boolean)value;
                // Any toggle sets mReloadRSS. Only switching auto-reload on shows the battery
                // warning; switching it off shows nothing.
                mReloadRSS = true;
                
                if(mConfig.autoReload)
                    showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id){
            case DIALOG_AUTO_RELOAD_DRAIN_BATTERY:
                dialog = DialogUtil.createOKWarningDialog(this,
                        id,
                        getString(R.string.warning_auto_reload_may_drain_battery),
                        null);
                break;
                
            case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
                dialog = DialogUtil.createInputDialog(this,
                        id,
                        getString(R.string.hint_input_auto_reload_interval_in_hours),
                        (mConfig.autoReloadInterval > 0) ? String.valueOf(mConfig.autoReloadInterval) : null,
                        false,
                        this);
                break;
                
            case DIALOG_INTERVAL_INVALID:
                dialog = DialogUtil.createOKWarningDialog(this,
                        id,
                        getString(R.string.warning_auto_reload_interval_invalid),
                        null);
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    @Override
    public void onInputDialogCancel(int id) {
    }

    @Override
    public void onInputDialogOK(int id, String value) {
        switch(id){
            case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
                int oldInverval = mConfig.autoReloadInterval;
                int newInterval = Utilities.getInt(value);
                // A zero or negative value shows the invalid-interval warning and leaves the
                // config unchanged.
                if(newInterval <= 0){
                    showDialog(DIALOG_INTERVAL_INVALID);
                    break;
                }
                
                // Entering the same number does not mark a reload. For example, 6 → 6 changes
                // nothing, while 6 → 12 stores 12 and sets mReloadRSS.
                if(oldInverval != newInterval){
                    mConfig.autoReloadInterval = newInterval;
                    mReloadRSS = true;
                }
                break;
        }
    }
    
    @Override
    public void colorChanged(int color) {
        // If no picker has been opened, mColorTarget is still 0 and the colour is ignored.
        switch(mColorTarget){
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
    protected void onDestroy() {
        // Nothing is written if the user closed the screen without edits. When onCreate finished
        // early, both flags are still false, so the null mConfig is never saved. A height change
        // also sets mSettingsChanged, so a resize request is always sent together with a save.
        if (mSettingsChanged || mReloadRSS) {
            RSSReaderDBUtil.saveConfig(this, mConfig);
            Intent intent = new Intent("mobi.callavex.ahome_test.broadcast.RELOAD_RSS_READER");
            intent.putExtra("instance_id", mInstanceId);
            
            if(mResizeRSS)
                intent.putExtra("resize_rss_reader", true);
            
            if(mReloadRSS)
                intent.putExtra("reload_item", true);
            
            sendBroadcast(intent);
        }
        super.onDestroy();
    }
}
