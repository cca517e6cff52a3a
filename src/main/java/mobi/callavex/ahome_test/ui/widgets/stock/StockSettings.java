package mobi.callavex.ahome_test.ui.widgets.stock;

import android.app.Dialog;
import android.content.Intent;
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
 * Edits the Config of one widget instance in memory; changes are written and broadcast only from
 * onDestroy.
 */
public class StockSettings extends PreferenceActivity implements ColorClickWheel.OnColorChangedListener,
		DialogUtil.InputDialogListener {
	private static final String P_BG_COLOR = "pref.background.color";
    private static final String P_TEXT_COLOR = "pref.text.color";
	private static final String P_SHOW_STOCK_NAME = "pref.show.stock.name";
	private static final String P_SHOW_CHANGE_AS_PERCENTAGE = "pref.show.change.as.percentage";
	private static final String P_HEIGHT = "pref.stock.widget.height";
	private static final String P_AUTO_RELOAD = "pref.auto.reload";
	private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";
	
	private static final int COLOR_TARGET_BG_COLOR = 1;
    private static final int COLOR_TARGET_TEXT_COLOR = 2;
	private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 1;
	private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 2;
	private static final int DIALOG_INTERVAL_INVALID = 3;
	
	private int mInstanceId;
	private Config mConfig;
	private int mColorTarget;             // which color item to update
	private boolean mReloadStock;         // true if configuration has been changed which require to reload all stock items
	private boolean mResizeStock;
	private boolean mExitSettings;        // true if the settings activity can be destroyed
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.stock_setting);
		// get instanceId
		mInstanceId = getIntent().getIntExtra("instance_id", -1);
        // -1 means the intent carried no instance id, so there is nothing to edit.
        if (mInstanceId == -1) {
            finish();
        } else {
        	// get config from database, quit if failed
        	mConfig = StockDBUtil.getConfig(this, mInstanceId);
        	if (mConfig == null) {
        		finish();
        	} else {
        		// background color setting
        		Preference colorPref = findPreference(P_BG_COLOR);
        		colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Both color pickers report to the same colorChanged, so this records
						// which field the picked color belongs to.
						mColorTarget = COLOR_TARGET_BG_COLOR;
						new ColorPickerDialog(StockSettings.this, StockSettings.this, 
								mConfig.bgColor, 0xEB191919).show();
						return true;
					}
				});

                // text color setting
                Preference textColorPref = findPreference(P_TEXT_COLOR);
                textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        mColorTarget = COLOR_TARGET_TEXT_COLOR;
                        new ColorPickerDialog(StockSettings.this, StockSettings.this,
                                mConfig.textColor, 0xFFFFFFFF).show();
                        return true;
                    }
                });

        		// show stock name
        		CheckBoxPreference showStockNamePref = (CheckBoxPreference)findPreference(P_SHOW_STOCK_NAME);
        		showStockNamePref.setChecked(mConfig.showStockName);
        		showStockNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object value) {
						mConfig.showStockName = (Boolean)value;
						mReloadStock = true;
						return true;
					}
				});
        		
        		// show change as percentage
        		CheckBoxPreference showPercentagePref = (CheckBoxPreference)findPreference(P_SHOW_CHANGE_AS_PERCENTAGE);
        		showPercentagePref.setChecked(mConfig.showChangePercent);
                showPercentagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object value) {
						mConfig.showChangePercent = (Boolean)value;
						mReloadStock = true;
						return true;
					}
				});

                // widget height
                ListPreference heightPref = (ListPreference)findPreference(P_HEIGHT);
                heightPref.setValue(String.valueOf(mConfig.height));
                heightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // This height also becomes the default that getConfig falls back to when a
                        // stored height is outside 1..4.
                        mConfig.height = Utilities.getInt((String)newValue, 2);
                        mReloadStock = true;
                        // Makes onDestroy add the resize_stock extra to the reload broadcast.
                        mResizeStock = true;
                        PrefUtil.setDefaultStockWidgetHeight(mConfig.height);
                        return true;
                    }
                });
        		
        		// auto reload stock
        		CheckBoxPreference autoReloadPref = (CheckBoxPreference)findPreference(P_AUTO_RELOAD);
        		autoReloadPref.setChecked(mConfig.autoReload);
                autoReloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object value) {
						mConfig.autoReload = (Boolean)value;
						// Any toggle triggers a reload, but the battery warning is shown only when
						// enabling.
						mReloadStock = true;                // reload stock anyway
						if (mConfig.autoReload) {
							// show warning "may drain battery"
							showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);
						}
						return true;
					}
				});
        		
        		// auto reload interval
        		Preference autoReloadIntervalPref = findPreference(P_AUTO_RELOAD_INTERVAL);
        		autoReloadIntervalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// show input dialog
						showDialog(DIALOG_INPUT_AUTO_RELOAD_INVERVAL);
						return true;
					}
				});
        	}
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_AUTO_RELOAD_DRAIN_BATTERY:// warning for auto reload stock
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_auto_reload_may_drain_battery), null);
			break;
		case DIALOG_INPUT_AUTO_RELOAD_INVERVAL: // input dialog for auto reload interval
			// The input is prefilled only when a positive interval is already set.
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_auto_reload_interval_in_minutes),
					mConfig.autoReloadInterval > 0 ? String.valueOf(mConfig.autoReloadInterval) : null,
							false, this);
			break;
		case DIALOG_INTERVAL_INVALID:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_auto_reload_interval_invalid), null);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public void onInputDialogCancel(int id) {
		// do nothing
	}

	@Override
	public void onInputDialogOK(int id, String value) {
		switch (id) {
		case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:  // set the reload interval if value is valid
			// get current value
			int oldInterval = mConfig.autoReloadInterval;
			// get new value
			int newInterval = Utilities.getInt(value);
			// Zero or negative input is rejected with a warning and leaves the config unchanged;
			// re-entering the current value does not mark a reload.
			if (newInterval <= 0) {
                // show error message if new value is invalid
                showDialog(DIALOG_INTERVAL_INVALID);
            } else if (oldInterval != newInterval) {
                // update config
                mConfig.autoReloadInterval = newInterval;
                mReloadStock = true;      // reload all stock
            }
			break;
		}
	}

	@Override
	public void colorChanged(int color) {
        // A color arriving with no target set is ignored.
        switch (mColorTarget) {
            case COLOR_TARGET_BG_COLOR:
                mReloadStock = true;
                mConfig.bgColor = color;
                break;
            case COLOR_TARGET_TEXT_COLOR:
                mReloadStock = true;
                mConfig.textColor = color;
                break;
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared again in onSaveInstanceState, so the flag stays true only if no state save
		// happened since the last start.
		mExitSettings = true;     // set flag, killed when user exits the menu
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A state save alone does not commit; onDestroy commits when the user leaves or the
		// activity is recreated.
		mExitSettings = false;    // set flag, this activity is not killed
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Saves and broadcasts only when the user has really left or the activity is recreated (a
		// rotation), and something changed; otherwise the database is left untouched.
		if ((mExitSettings || isChangingConfigurations()) && mReloadStock) {   // reload stock
			// save config
			StockDBUtil.saveConfig(this, mConfig);
			// broadcast to reload all stock
			Intent intent = new Intent("mobi.callavex.ahome_test.broadcast.RELOAD_STOCK");
			// Receivers use instance_id to decide which widget instance reloads.
			intent.putExtra("instance_id", mInstanceId);
            if (mResizeStock) {
                intent.putExtra("resize_stock", true);
            }
			sendBroadcast(intent);
		}
		super.onDestroy();
	}
}
