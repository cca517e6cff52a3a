/*
 * Builds the launcher settings screen from R.xml.ahome_settings and ties each row to the reaction
 * the home screen needs. Toggles and list values go through onPreferenceChange. Colour rows open a
 * ColorPickerDialog whose result returns through colorChanged. Font rows list the font assets of
 * provider packages in a list dialog answered by onListDialogOK2, and restore rows ask for
 * confirmation answered by onWarningDialogOK. Each path writes through PrefUtil, refreshes the two
 * font preview rows and then broadcasts; the only state kept between calls is mColorTarget.
 */
package mobi.callavex.ahome_test.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.DevConfig;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.preference.DesktopFontPreviewPreference;
import mobi.callavex.ahome_test.preference.DrawerFontPreviewPreference;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialog;
import mobi.callavex.ahome_test.ui.views.ColorClickWheel;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

/**
 * The aHome settings screen (R.xml.ahome_settings). CheckBox and List preferences persist
 * themselves under the PrefUtil keys; colours, label fonts and the restore rows are written here
 * through PrefUtil. Every change the home screen must see is announced to AHome with
 * RESET_HOME_LAYOUT, RESET_DRAWER or CLEAR_DRAWING_CACHE.
 */
public class AHomeSettings extends PreferenceActivity implements
        ColorClickWheel.OnColorChangedListener, Preference.OnPreferenceChangeListener,
        DialogUtil.WarningDialogListener, DialogUtil.ListDialogListener2 {

    /**
     * Ids of the activity-managed dialogs. The SELECT ids also go to the list dialog so
     * onListDialogOK2 can tell a desktop pick (4) from a drawer pick (5), and the RESTORE ids tell
     * onWarningDialogOK which default to restore.
     */
    private static final int DIALOG_NO_FONT_PROVIDER = 1;
    private static final int DIALOG_RESTORE_DESKTOP_FONT = 2;
    private static final int DIALOG_RESTORE_DRAWER_FONT = 3;
    private static final int DIALOG_SELECT_DESKTOP_FONT = 4;
    private static final int DIALOG_SELECT_DRAWER_FONT = 5;

    /**
     * Keys of rows in R.xml.ahome_settings that are not PrefUtil values; each must exist there,
     * since findPreference's result is used without a null check.
     */
    private static final String P_DESKTOP_FONT_PREVIEW = "pref.desktop.font.preview";
    private static final String P_DRAWER_FONT_PREVIEW = "pref.drawer.font.preview";
    private static final String P_DESKTOP_FONT = "pref.screen.desktop.icon.label.font";
    private static final String P_DRAWER_FONT = "pref.screen.drawer.icon.label.font";
    private static final String P_RESTORE_DESKTOP_FONT = "pref.restore.desktop.font.color";
    private static final String P_RESTORE_DRAWER_FONT = "pref.restore.drawer.font.color";

    /** Preferences whose change only needs the home layout to be laid out again. */
    private static final String[] HOME_LAYOUT_KEYS = {
            PrefUtil.P_SHOW_DOCK, PrefUtil.P_SHOW_DOCK_BACKGROUND, PrefUtil.P_SCREEN_INDICATOR,
            PrefUtil.P_SHOW_ALL_APPS_DRAWER, PrefUtil.P_SHOW_SECOND_DRAWER
    };

    /** The int colour preferences, each opened in a ColorPickerDialog. */
    private static final String[] COLOR_KEYS = {
            PrefUtil.P_DESKTOP_ICON_LABEL_COLOR, PrefUtil.P_DESKTOP_ICON_BUBBLE_COLOR,
            PrefUtil.P_DESKTOP_ICON_FOCUS_COLOR, PrefUtil.P_GOOGLE_SEARCH_BG_COLOR,
            PrefUtil.P_DRAWER_ICON_LABEL_COLOR, PrefUtil.P_DRAWER_ICON_FOCUS_COLOR,
            PrefUtil.P_DRAWER_BACKGROUND_COLOR, PrefUtil.P_DEFAULT_WIDGET_BACKGROUND,
            PrefUtil.P_DEFAULT_WIDGET_TEXT_COLOR
    };

    /** The key of the colour preference whose picker is open. */
    private String mColorTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PrefUtil is set up before the rows are inflated and listeners attached, since every
        // handler in this class reads or writes through it.
        PrefUtil.init(this);

        addPreferencesFromResource(R.xml.ahome_settings);

        // Every key listed here and below must be in the XML; a missing one makes findPreference
        // return null and onCreate throw.
        for (String key : HOME_LAYOUT_KEYS) {
            findPreference(key).setOnPreferenceChangeListener(this);
        }
        findPreference(PrefUtil.P_SECOND_DRAWER_CONTENT).setOnPreferenceChangeListener(this);
        findPreference(PrefUtil.P_DRAWER_SLIDABLE).setOnPreferenceChangeListener(this);
        findPreference(PrefUtil.P_DESKTOP_ICON_LABEL_FONT_SIZE).setOnPreferenceChangeListener(this);
        findPreference(PrefUtil.P_DRAWER_ICON_LABEL_FONT_SIZE).setOnPreferenceChangeListener(this);

        // key is final, so each anonymous listener keeps its own key; a click opens a picker
        // seeded with the stored colour and its fallback.
        for (final String key : COLOR_KEYS) {
            findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The target is set before the picker opens; colorChanged writes to it.
                    mColorTarget = key;
                    new ColorPickerDialog(AHomeSettings.this, AHomeSettings.this,
                            getColor(key), getDefaultColor(key)).show();
                    return true;
                }
            });
        }

        // Provider packages are scanned again on every click, so a newly installed provider shows
        // up without reopening the screen.
        findPreference(P_DESKTOP_FONT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                selectFont(DIALOG_SELECT_DESKTOP_FONT);
                return true;
            }
        });
        findPreference(P_DRAWER_FONT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                selectFont(DIALOG_SELECT_DRAWER_FONT);
                return true;
            }
        });
        // Restore rows only open a confirmation; the reset itself happens in onWarningDialogOK.
        findPreference(P_RESTORE_DESKTOP_FONT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_RESTORE_DESKTOP_FONT);
                return true;
            }
        });
        findPreference(P_RESTORE_DRAWER_FONT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_RESTORE_DRAWER_FONT);
                return true;
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets each preference persist newValue itself; this method only chooses
        // the notice: second-drawer content resets the drawer with contentChanged true, a desktop
        // font size clears the drawing cache, a drawer font size resets the drawer, and anything
        // else (the HOME_LAYOUT_KEYS) resets the home layout.
        String key = preference.getKey();
        if (PrefUtil.P_SECOND_DRAWER_CONTENT.equals(key)) {
            sendResetDrawer(false, true, false);
        } else if (PrefUtil.P_DRAWER_SLIDABLE.equals(key)) {
            // AHome locks or unlocks the drawer handles.
            sendResetDrawer(false, false, false);
        } else if (PrefUtil.P_DESKTOP_ICON_LABEL_FONT_SIZE.equals(key)) {
            // Written now, so that the preview and the broadcast see the new size.
            PrefUtil.setDesktopIconLabelFontSize((String) newValue);
            // The previews read the size the setter just wrote, so this call must come after it.
            updatePreviews();
            sendBroadcast(new Intent(Constants.BROADCAST_CLEAR_DRAWING_CACHE));
        } else if (PrefUtil.P_DRAWER_ICON_LABEL_FONT_SIZE.equals(key)) {
            PrefUtil.setDrawerIconLabelFontSize((String) newValue);
            updatePreviews();
            sendResetDrawer(false, false, false);
        } else {
            sendBroadcast(new Intent(Constants.BROADCAST_RESET_HOME_LAYOUT));
        }
        return true;
    }

    /**
     * Maps a colour key to its PrefUtil getter. Any unmatched key falls through to the default
     * widget text colour, so a new COLOR_KEYS entry needs its own branch here, in getDefaultColor
     * and in colorChanged.
     */
    private int getColor(String key) {
        if (PrefUtil.P_DESKTOP_ICON_LABEL_COLOR.equals(key)) {
            return PrefUtil.getDesktopIconLabelColor();
        } else if (PrefUtil.P_DESKTOP_ICON_BUBBLE_COLOR.equals(key)) {
            return PrefUtil.getDesktopIconBubbleColor();
        } else if (PrefUtil.P_DESKTOP_ICON_FOCUS_COLOR.equals(key)) {
            return PrefUtil.getDesktopIconFocusColor();
        } else if (PrefUtil.P_GOOGLE_SEARCH_BG_COLOR.equals(key)) {
            return PrefUtil.getGoogleSearchBgColor();
        } else if (PrefUtil.P_DRAWER_ICON_LABEL_COLOR.equals(key)) {
            return PrefUtil.getDrawerIconLabelColor();
        } else if (PrefUtil.P_DRAWER_ICON_FOCUS_COLOR.equals(key)) {
            return PrefUtil.getDrawerIconFocusColor();
        } else if (PrefUtil.P_DRAWER_BACKGROUND_COLOR.equals(key)) {
            return PrefUtil.getDrawerBackgroundColor();
        } else if (PrefUtil.P_DEFAULT_WIDGET_BACKGROUND.equals(key)) {
            return PrefUtil.getDefaultWidgetBackground();
        }
        return PrefUtil.getDefaultWidgetTextColor();
    }

    /** The PrefUtil fallback of each colour, offered as the picker's default. */
    private static int getDefaultColor(String key) {
        // Every key not named in a branch (desktop focus, search background, drawer background and
        // widget background) shares the last value.
        if (PrefUtil.P_DESKTOP_ICON_BUBBLE_COLOR.equals(key)) {
            return -1306978023;
        } else if (PrefUtil.P_DRAWER_ICON_FOCUS_COLOR.equals(key)) {
            return -342330045;
        } else if (PrefUtil.P_DESKTOP_ICON_LABEL_COLOR.equals(key)
                || PrefUtil.P_DRAWER_ICON_LABEL_COLOR.equals(key)
                || PrefUtil.P_DEFAULT_WIDGET_TEXT_COLOR.equals(key)) {
            return -1;
        }
        return -350676711;
    }

    /**
     * Writes the picked colour to the key saved in mColorTarget, then notifies by where the colour
     * shows: desktop colours clear the drawing cache, drawer label and background reset the
     * drawer, the drawer focus colour resets it with selectorChanged true, and widget defaults
     * send nothing. A null or unknown target returns before any write, broadcast or preview
     * refresh.
     */
    public void colorChanged(int color) {
        String key = mColorTarget;
        if (PrefUtil.P_DESKTOP_ICON_LABEL_COLOR.equals(key)) {
            PrefUtil.setDesktopIconLabelColor(color);
        } else if (PrefUtil.P_DESKTOP_ICON_BUBBLE_COLOR.equals(key)) {
            PrefUtil.setDesktopIconBubbleColor(color);
        } else if (PrefUtil.P_DESKTOP_ICON_FOCUS_COLOR.equals(key)) {
            PrefUtil.setDesktopIconFocusColor(color);
        } else if (PrefUtil.P_GOOGLE_SEARCH_BG_COLOR.equals(key)) {
            PrefUtil.setGoogleSearchBackgroundColor(color);
        } else if (PrefUtil.P_DRAWER_ICON_LABEL_COLOR.equals(key)) {
            PrefUtil.setDrawerIconLabelColor(color);
            sendResetDrawer(false, false, false);
        } else if (PrefUtil.P_DRAWER_ICON_FOCUS_COLOR.equals(key)) {
            PrefUtil.setDrawerIconFocusColor(color);
            sendResetDrawer(false, false, true);
        } else if (PrefUtil.P_DRAWER_BACKGROUND_COLOR.equals(key)) {
            PrefUtil.setDrawerBackgroundColor(color);
            sendResetDrawer(false, false, false);
        } else if (PrefUtil.P_DEFAULT_WIDGET_BACKGROUND.equals(key)) {
            // Defaults for widgets added later: nothing on the home screen changes now.
            PrefUtil.setDefaultWidgetBackground(color);
        } else if (PrefUtil.P_DEFAULT_WIDGET_TEXT_COLOR.equals(key)) {
            PrefUtil.setDefaultWidgetTextColor(color);
        } else {
            return;
        }
        if (PrefUtil.P_DESKTOP_ICON_LABEL_COLOR.equals(key) || PrefUtil.P_DESKTOP_ICON_BUBBLE_COLOR.equals(key)
                || PrefUtil.P_DESKTOP_ICON_FOCUS_COLOR.equals(key) || PrefUtil.P_GOOGLE_SEARCH_BG_COLOR.equals(key)) {
            sendBroadcast(new Intent(Constants.BROADCAST_CLEAR_DRAWING_CACHE));
        }
        // Reached for every known key, so the previews always show the stored colours.
        updatePreviews();
    }

    /**
     * Sends one RESET_DRAWER broadcast carrying the three flags as boolean extras; a drawer focus
     * colour change, for example, sends false, false, true.
     */
    private void sendResetDrawer(boolean fontChanged, boolean contentChanged, boolean selectorChanged) {
        Intent intent = new Intent(Constants.BROADCAST_RESET_DRAWER);
        intent.putExtra(Constants.BC_KEY_FONT_CHANGED, fontChanged);
        intent.putExtra(Constants.BC_KEY_GRID_CONTENT_CHANGED, contentChanged);
        intent.putExtra(Constants.BC_KEY_GRID_SELECTOR_COLOR_CHANGED, selectorChanged);
        sendBroadcast(intent);
    }

    /**
     * A desktop font change goes out as CLEAR_DRAWING_CACHE with the font flag set; a drawer one
     * goes out as RESET_DRAWER with fontChanged true.
     */
    private void sendFontChanged(boolean desktop) {
        if (desktop) {
            Intent intent = new Intent(Constants.BROADCAST_CLEAR_DRAWING_CACHE);
            intent.putExtra(Constants.BC_KEY_FONT_CHANGED, true);
            sendBroadcast(intent);
        } else {
            sendResetDrawer(true, false, false);
        }
    }

    /**
     * Both casts assume the rows under the preview keys are of these preference types.
     */
    private void updatePreviews() {
        ((DesktopFontPreviewPreference) findPreference(P_DESKTOP_FONT_PREVIEW)).updatePreview();
        ((DrawerFontPreviewPreference) findPreference(P_DRAWER_FONT_PREVIEW)).updatePreview();
    }

    /** A font of a font provider package: an asset path inside that package. */
    static final class FontEntry {
        /**
         * The package holding the font asset and the asset path inside it, the two values passed
         * to PrefUtil when the font is chosen.
         */
        final String packageName;
        final String path;
        final String label;

        FontEntry(String packageName, String path, String label) {
            this.packageName = packageName;
            this.path = path;
            this.label = label;
        }

        /**
         * Returns the label so that the entry appears as its label wherever a list renders it as
         * text.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Lists the font assets (.ttf/.otf, at the asset root or one folder down) of every package
     * with an activity for Constants.ACTION_FONT_PROVIDER.
     */
    private List<FontEntry> findFonts() {
        // Providers are scanned in resolve order, so fonts come grouped by provider and then in
        // asset listing order.
        List<FontEntry> fonts = new ArrayList<FontEntry>();
        PackageManager pm = getPackageManager();
        List<ResolveInfo> providers = pm.queryIntentActivities(new Intent(Constants.ACTION_FONT_PROVIDER), 0);
        // Several activities of one package can answer the action; the seen list keeps a package
        // from being scanned twice.
        List<String> seen = new ArrayList<String>();
        for (ResolveInfo ri : providers) {
            String pkg = ri.activityInfo.packageName;
            if (seen.contains(pkg)) {
                continue;
            }
            seen.add(pkg);
            // The label of the package's first resolved activity prefixes every font name from
            // that package.
            CharSequence label = ri.loadLabel(pm);
            try {
                Context ctx = createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
                AssetManager am = ctx.getAssets();
                // Root entries that are fonts are added directly; every other entry is listed as a
                // folder and its font children are added with a "folder/child" path. For example,
                // asset fonts/a.ttf gives path "fonts/a.ttf" and label "<label> - a.ttf". Deeper
                // folders are not searched.
                for (String name : am.list("")) {
                    if (isFontFile(name)) {
                        fonts.add(new FontEntry(pkg, name, label + " - " + name));
                    } else {
                        for (String child : am.list(name)) {
                            if (isFontFile(child)) {
                                fonts.add(new FontEntry(pkg, name + "/" + child, label + " - " + child));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A package that cannot be opened or listed is logged and skipped; fonts already
                // added from it stay, and the scan goes on with the next package.
                Log.w(DevConfig.LOG_TAG, "no fonts read from " + pkg, e);
            }
        }
        return fonts;
    }

    /**
     * Matches the extension without regard to case, so "A.TTF" and "b.otf" both count.
     */
    private static boolean isFontFile(String name) {
        String ext = Utilities.getExtension(name);
        return "ttf".equalsIgnoreCase(ext) || "otf".equalsIgnoreCase(ext);
    }

    /**
     * The SELECT id is given to the list dialog so onListDialogOK2 receives it back; with no fonts
     * found, the no-provider warning shows instead and nothing is written.
     */
    private void selectFont(int dialogId) {
        List<FontEntry> fonts = findFonts();
        if (fonts.isEmpty()) {
            showDialog(DIALOG_NO_FONT_PROVIDER);
            return;
        }
        DialogUtil.createListDialog2(this, dialogId, getString(R.string.select_font_from),
                fonts.toArray(new Object[fonts.size()]), -1, this).show();
    }

    public void onListDialogOK2(int id, Object[] items, int selectedItem) {
        // items is the FontEntry array built in selectFont, so the cast holds.
        FontEntry font = (FontEntry) items[selectedItem];
        boolean desktop = id == DIALOG_SELECT_DESKTOP_FONT;
        if (desktop) {
            PrefUtil.setDesktopLabelFont(font.packageName, font.path);
        } else {
            PrefUtil.setDrawerLabelFont(font.packageName, font.path);
        }
        // Only fonts of installed packages are offered; the typeface loaders honour source 0 only.
        PrefUtil.pref.edit().putInt(desktop ? PrefUtil.P_DESKTOP_ICON_LABEL_FONT_SOURCE
                : PrefUtil.P_DRAWER_ICON_LABEL_FONT_SOURCE, Constants.SOURCE_PACKAGE).commit();
        // The previews refresh only after both the font and its source are stored, and the
        // broadcast goes last, after everything it announces is saved.
        updatePreviews();
        Toast.makeText(this, R.string.hint_font_is_selected, Toast.LENGTH_SHORT).show();
        sendFontChanged(desktop);
    }

    public void onListDialogCancel2(int id, Object[] items) {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The no-provider warning gets no listener; only the two restore dialogs call back into
        // onWarningDialogOK.
        switch (id) {
        case DIALOG_NO_FONT_PROVIDER:
            return DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_no_font_provider_found), null);
        case DIALOG_RESTORE_DESKTOP_FONT:
            return DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_conform_restore_desktop_font_default), this);
        case DIALOG_RESTORE_DRAWER_FONT:
            return DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_conform_restore_drawer_font_default), this);
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Only the restore ids act; any other id returns before the previews, toast and broadcast. The
     * id also picks the notice: a desktop restore clears the drawing cache, a drawer restore
     * resets the drawer.
     */
    public void onWarningDialogOK(int id) {
        switch (id) {
        case DIALOG_RESTORE_DESKTOP_FONT:
            PrefUtil.restoreDefaultDesktopFontColor();
            break;
        case DIALOG_RESTORE_DRAWER_FONT:
            PrefUtil.restoreDefaultDrawerFontColor();
            break;
        default:
            return;
        }
        updatePreviews();
        Toast.makeText(this, R.string.hint_font_restore_to_default, Toast.LENGTH_SHORT).show();
        sendFontChanged(id == DIALOG_RESTORE_DESKTOP_FONT);
    }

    public void onWarningDialogCancel(int id) {
    }
}
