/*
 * Edits the settings of one ESPN widget instance, identified by the "instance_id" intent extra.
 * Its Config is loaded once and changed in memory by preference listeners, the color picker
 * callback and dialog callbacks. Three flags record what changed: whether anything did, whether
 * the widget needs a resize, and whether it needs a reload. On destroy, a changed Config is saved
 * and a broadcast with matching extras goes to the widget.
 */
package mobi.callavex.ahome_test.ui.widgets.espn;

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

/**
 * Acts as its own color picker listener and input dialog listener, so results come back through
 * colorChanged and onInputDialogOK instead of per-dialog callbacks.
 */
public class ESPNSettings extends PreferenceActivity implements
        ColorClickWheel.OnColorChangedListener,
        DialogUtil.InputDialogListener {

    /**
     * These keys are looked up with findPreference after the espn_setting XML is inflated in
     * onCreate.
     */
    private static final String P_HEIGHT = "pref.stock.widget.height";
    private static final String P_BG_COLOR = "pref.background.color";
    private static final String P_TEXT_COLOR = "pref.text.color";
    private static final String P_SPORT = "pref.sport";
    private static final String P_AUTO_RELOAD = "pref.auto.reload";
    private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";

    /**
     * Ids used with showDialog and onCreateDialog; the input dialog's id is handed back to
     * onInputDialogOK, which switches on it.
     */
    private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 1;
    private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 2;
    private static final int DIALOG_INTERVAL_INVALID = 3;

    private static final int COLOR_TARGET_BG_COLOR = 1;
    private static final int COLOR_TARGET_TEXT_COLOR = 2;

    private int mInstanceId;
    private Config mConfig;
    /**
     * Set by the two color click listeners just before the picker opens, so colorChanged knows
     * which Config field to update.
     */
    private int mColorTarget;
    /**
     * mSettingsChanged decides whether onDestroy saves and broadcasts at all; the other two flags
     * only add extras to that broadcast.
     */
    private boolean mSettingsChanged;
    private boolean mReloadESPN;
    private boolean mResizeESPN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.espn_setting);

        // -1 marks a missing extra; the activity finishes before any listener is wired, since
        // every listener below writes to mConfig.
        mInstanceId = getIntent().getIntExtra("instance_id", -1);
        if (mInstanceId == -1) {
            finish();
            return;
        }

        // A missing stored config also ends the activity, because the code below dereferences
        // mConfig without checks.
        mConfig = ESPNDBUtil.getConfig(this, mInstanceId);
        if (mConfig == null) {
            finish();
            return;
        }

        Preference bgColorPref = findPreference(P_BG_COLOR);
        bgColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mColorTarget = COLOR_TARGET_BG_COLOR;
                // The picker starts from the current background color; its other color argument
                // differs from the one used for text.
                new ColorPickerDialog(ESPNSettings.this, ESPNSettings.this, mConfig.bgColor,
                        0xeb191919).show();
                return true;
            }
        });

        Preference textColorPref = findPreference(P_TEXT_COLOR);
        textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mColorTarget = COLOR_TARGET_TEXT_COLOR;
                new ColorPickerDialog(ESPNSettings.this, ESPNSettings.this, mConfig.textColor,
                        Color.WHITE).show();
                return true;
            }
        });

        // Height choices are strings, so the current int is converted to select the matching
        // entry.
        final ListPreference heightPref = (ListPreference) findPreference(P_HEIGHT);
        heightPref.setValue(String.valueOf(mConfig.height));
        heightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Parses the chosen string with 3 as the second argument. Marks only a resize, not
                // a reload, and also stores the value as the default ESPN widget height.
                mConfig.height = Utilities.getInt((String) newValue, 3);
                mSettingsChanged = true;
                mResizeESPN = true;
                PrefUtil.setDefaultESPNWidgetHeight(mConfig.height);
                return true;
            }
        });

        ListPreference sportPref = (ListPreference) findPreference(P_SPORT);
        // Entry values come from ESPNView.LEAGUES, so the stored league is matched against them
        // when it is selected.
        sportPref.setEntryValues(ESPNView.LEAGUES);
        sportPref.setValue(mConfig.league);
        sportPref.setSummary(ESPNView.getLeagueName(this, mConfig));
        sportPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The league is assigned before the summary is rebuilt, since getLeagueName reads
                // it from mConfig.
                mConfig.league = (String) newValue;
                mSettingsChanged = true;
                mReloadESPN = true;
                preference.setSummary(ESPNView.getLeagueName(ESPNSettings.this, mConfig));
                return true;
            }
        });

        CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference(P_AUTO_RELOAD);
        autoReloadPref.setChecked(mConfig.autoReload);
        autoReloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object value) {
                // Both turning it on and off force a reload; only turning it on shows the battery
                // warning.
                mConfig.autoReload = (Boolean) value;
                mSettingsChanged = true;
                mReloadESPN = true;
                if (mConfig.autoReload)
                    showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);

                return true;
            }
        });

        // The interval has no stored preference value; a click opens a text input and the answer
        // arrives in onInputDialogOK.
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
     * With showDialog, each dialog is built here once and then reused. So the input dialog's
     * prefilled text reflects the interval at first opening, and it is left empty when the
     * interval is not positive.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_AUTO_RELOAD_DRAIN_BATTERY:
                d = DialogUtil.createOKWarningDialog(this, id,
                        getString(R.string.warning_auto_reload_may_drain_battery), null);
                break;

            case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
                d = DialogUtil.createInputDialog(this, id,
                        getString(R.string.hint_input_auto_reload_interval_in_minutes),
                        mConfig.autoReloadInterval > 0 ? String.valueOf(mConfig.autoReloadInterval)
                                : null, false, this);
                break;

            case DIALOG_INTERVAL_INVALID:
                d = DialogUtil.createOKWarningDialog(this, id,
                        getString(R.string.warning_auto_reload_interval_invalid), null);
                break;

            default:
                d = super.onCreateDialog(id);
        }

        return d;
    }

    @Override
    public void onInputDialogCancel(int id) {
    }

    @Override
    public void onInputDialogOK(int id, String text) {
        switch (id) {
            case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
                int oldInterval = mConfig.autoReloadInterval;
                // For example, "15" with an old interval of 10 stores 15 and requests a reload,
                // while "0" or "-5" only shows the invalid warning and leaves the Config
                // unchanged.
                int newInterval = Utilities.getInt(text);
                if (newInterval <= 0) {
                    showDialog(DIALOG_INTERVAL_INVALID);
                    break;
                }

                // Re-entering the same value changes nothing, so no save or broadcast is triggered
                // by it.
                if (oldInterval != newInterval) {
                    mConfig.autoReloadInterval = newInterval;
                    mSettingsChanged = true;
                    mReloadESPN = true;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void colorChanged(int color) {
        // A target of 0, never set by a click, makes the color be ignored.
        switch (mColorTarget) {
            case COLOR_TARGET_BG_COLOR:
                mSettingsChanged = true;
                mConfig.bgColor = color;
                break;

            case COLOR_TARGET_TEXT_COLOR:
                mSettingsChanged = true;
                mConfig.textColor = color;
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A color-only change still saves and broadcasts, but without the resize or reload extras.
        if (mSettingsChanged) {
            ESPNDBUtil.saveConfig(this, mConfig);

            // Tell the widget instance to pick up the new settings
            Intent i = new Intent("mobi.callavex.ahome_test.broadcast.RELOAD_ESPN");
            i.putExtra("instance_id", mInstanceId);
            if (mResizeESPN)
                i.putExtra("resize_espn", true);
            if (mReloadESPN)
                i.putExtra("reload_espn", true);

            sendBroadcast(i);
        }
        super.onDestroy();
    }
}
