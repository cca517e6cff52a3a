/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by the string
 * constants below. init() must run before any access: it binds the first Context passed and caches
 * that context's default preferences in the shared static pref field, and clear() drops both so a
 * later init() can bind again. Every getter and setter first checks pref; when it is null, a
 * getter logs an error and returns its fallback, and a setter logs and writes nothing. Setters
 * open an editor, put one or more values and commit them together. The two restore methods reset a
 * group of desktop or drawer keys in one commit.
 */
package mobi.callavex.ahome_test.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import mobi.callavex.ahome_test.Constants;

/**
 * Static access to the default SharedPreferences. Each getter uses the same fallback value for
 * both cases: init() not yet called (or clear() called), and key not stored.
 */
public class PrefUtil {
	/**
	 * Key strings under which each setting is stored. Renaming one leaves values saved under the
	 * old string unreadable, so getters fall back to their defaults.
	 */
	public static final String P_MAIN_SCREEN = "pref.main.screen";
	public static final String P_WALLPAPER_SCROLLING = "pref.wallpaper.scrolling";
	public static final String P_THEME_PACKAGE = "pref.theme.package";
	public static final String P_THEME_SOURCE = "pref.theme.source";

	public static final String P_DRAWER_BACKGROUND_COLOR = "pref.drawer.background.color";
	public static final String P_DESKTOP_ICON_BUBBLE_COLOR = "pref.icon.bubble.color";
	public static final String P_DESKTOP_ICON_FOCUS_COLOR = "pref.desktop.icon.focus.color";
	public static final String P_DESKTOP_ICON_LABEL_COLOR = "pref.icon.label.color";
	public static final String P_DRAWER_ICON_FOCUS_COLOR = "pref.drawer.icon.focus.color";
	public static final String P_DRAWER_ICON_LABEL_COLOR = "pref.drawer.icon.label.color";
	
	public static final String P_DESKTOP_ICON_LABEL_FONT_SIZE = "pref.desktop.icon.label.font.size";
	public static final String P_DRAWER_ICON_LABEL_FONT_SIZE = "pref.drawer.icon.label.font.size";
	public static final String P_DRAWER_ICON_LABEL_FONT_PACKAGE = "pref.drawer.icon.label.font.package";
	public static final String P_DRAWER_ICON_LABEL_FONT_PATH = "pref.drawer.icon.label.font.path";
	public static final String P_DESKTOP_ICON_LABEL_FONT_PACKAGE = "pref.desktop.icon.label.font.package";
	public static final String P_DESKTOP_ICON_LABEL_FONT_PATH = "pref.desktop.icon.label.font.path";
	
	public static final String P_DESKTOP_ICON_LABEL_FONT_SOURCE = "pref.desktop.icon.label.font.source";
	public static final String P_DRAWER_ICON_LABEL_FONT_SOURCE = "pref.drawer.icon.label.font.source";
	
	
	
	public static final String P_GOOGLE_SEARCH_BG_COLOR = "pref.google.search.bg.color";
	
	public static final String P_SHOW_IMPORT_EXPORT = "pref.show.import.export";
	
	public static final String P_SHOW_MANAGE_DESKTOP = "pref.show.manage.desktop";
	public static final String P_SHOW_AHOME_CONSOLE = "pref.show.ahome.console";
	public static final String P_SHOW_ADD_ITEM = "pref.show.add.item";
	public static final String P_SHOW_WALLPAPER_ITEM = "pref.show.wallpaper.item";
	public static final String P_SHOW_THEME_ITEM = "pref.show.theme.item";
	public static final String P_SHOW_SEARCH_ITEM = "pref.show.search.item";
	public static final String P_SHOW_NOTIFICATIONS_ITEM = "pref.show.notifications.item";
	public static final String P_SHOW_SYSTEM_SETTINGS_ITEM = "pref.show.system.settins.item";
	
	public static final String P_AUTO_CLEAR_ICON = "pref.auto.clear.icon";

	public static final String P_DEFAULT_ESPN_WIDGET_HEIGHT = "pref.default.epsn.widget.height";
	public static final String P_DEFAULT_RSS_READER_WIDGET_HEIGHT = "pref.default.rss.reader.widget.height";
	public static final String P_DEFAULT_STOCK_WIDGET_HEIGHT = "pref.default.stock.widget.height";
	
	public static final String P_DEFAULT_WIDGET_BACKGROUND = "pref.default.widget.background";
	public static final String P_DEFAULT_WIDGET_TEXT_COLOR = "pref.default.widget.text.color";
	
	public static final String P_SHOW_DOCK = "pref.show.dock";
	public static final String P_SHOW_DOCK_BACKGROUND = "pref.show.dock.background";
	public static final String P_ALLOW_EMPTY_SCREEN = "pref.allow.empty.screen";
	public static final String P_MAX_SCREEN = "pref.max.screen";
	/**
	 * Prefix only: the full key is this prefix followed by the zero-based screen index, built in
	 * getScreenName and setScreenName.
	 */
	public static final String P_SCREEN_NAME_PREFIX = "pref.screen.name.";
	
	public static final String P_SCREEN_INDICATOR = "pref.screen.indicator";
	
	public static final String P_DRAWER_SLIDABLE = "pref.drawer.slidable";
	
	public static final String P_SHOW_ALL_APPS_DRAWER = "pref.show.all.apps.drawer";
	
	public static final String P_SHOW_SECOND_DRAWER = "pref.show.all.widgets.drawer";
	
	public static final String P_SECOND_DRAWER_CONTENT = "pref.second.drawer.content";
	
	/**
	 * Fallback returned by getMaxScreen both when pref is null and when the key is absent.
	 */
	public static final int DEFAULT_MAX_SCREEN = 10;
	
	/**
	 * Non-null after init() and null again after clear(). It serves as the "already initialised"
	 * flag, so only the first context passed to init() is kept.
	 */
	private static Context mContext = null;
	/**
	 * Public and mutable, so code outside this class can read it, or replace it, directly. Each
	 * accessor here rechecks it for null on every call rather than assuming init() has run.
	 */
	public static SharedPreferences pref = null;
	
	public static void init(Context context) {
		// A second init() without a clear() in between is ignored, even if it passes a different
		// context. The preferences stay bound to the first one.
		if (mContext == null) {
			mContext = context;
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
	}
	
	/**
	 * After this, every accessor takes its null branch until init() is called again.
	 */
	public static void clear() {
		mContext = null;
		pref = null;
	}
	
	/**
	 * Same pattern as every getter below: the null check comes first, because calling getBoolean
	 * on a null pref would throw NullPointerException.
	 */
	public static boolean isDrawerSlidable() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return false;
		}
		return  pref.getBoolean(P_DRAWER_SLIDABLE, false);
	}
	
	/**
	 * Returns an int code compared against Constants.SOURCE_PACKAGE. The value is read with
	 * getInt, so it must be written as an int; SharedPreferences throws ClassCastException if the
	 * key holds another type.
	 */
	public static int getDrawerIconLabelFontSource() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return Constants.SOURCE_PACKAGE;
		}
		return pref.getInt(P_DRAWER_ICON_LABEL_FONT_SOURCE, Constants.SOURCE_PACKAGE);
	}
	
	public static int getDesktopIconLabelFontSource() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return Constants.SOURCE_PACKAGE;
		}
		return pref.getInt(P_DESKTOP_ICON_LABEL_FONT_SOURCE, Constants.SOURCE_PACKAGE);
	}
	
	/**
	 * Returns null when nothing has been stored, so callers must handle a missing font package.
	 * The path getter below behaves the same way.
	 */
	public static String getDrawerIconLabelFontPackage() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return null;
		}
		return pref.getString(P_DRAWER_ICON_LABEL_FONT_PACKAGE, null);
	}
	
	public static String getDrawerIconLabelFontPath() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return null;
		}
		return pref.getString(P_DRAWER_ICON_LABEL_FONT_PATH, null);
	}
	
	public static String getDesktopIconLabelFontPackage() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return null;
		}
		return pref.getString(P_DESKTOP_ICON_LABEL_FONT_PACKAGE, null);
	}
	
	public static String getDesktopIconLabelFontPath() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return null;
		}
		return pref.getString(P_DESKTOP_ICON_LABEL_FONT_PATH, null);
	}
	
	/**
	 * Reads the size as a String, not an int, so it must be written with putString.
	 * setDesktopIconLabelFontSize and restoreDefaultDesktopFontColor both do that.
	 */
	public static int getDesktopIconLabelFontSize() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return 14;
		}
		// The font size is stored as a String; a value that does not parse falls back to 14.
		String size = pref.getString(P_DESKTOP_ICON_LABEL_FONT_SIZE, "14");
		return Utilities.getInt(size, 14);
	}
	
	public static int getDrawerIconLabelFontSize() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return 14;
		}
		// Same String storage as the desktop size. For example, a stored "18" gives 18, and an
		// absent key gives "14" and then 14.
		String size = pref.getString(P_DRAWER_ICON_LABEL_FONT_SIZE, "14");
		return Utilities.getInt(size, 14);
	}
	
	public static boolean shouldShowImportExport() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_IMPORT_EXPORT, true);
	}
	
	/**
	 * The same literal serves as the fallback here and as the value written by
	 * restoreDefaultDesktopFontColor. Changing one without the other makes "restore" differ from
	 * "never set".
	 */
	public static int getDesktopIconBubbleColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -1306978023;
		}
		return pref.getInt(P_DESKTOP_ICON_BUBBLE_COLOR, -1306978023);
	}
	
	public static int getDesktopIconLabelColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -1;
		}
		return pref.getInt(P_DESKTOP_ICON_LABEL_COLOR, -1);
	}
	
	public static int getDesktopIconFocusColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -350676711;
		}
		return pref.getInt(P_DESKTOP_ICON_FOCUS_COLOR, -350676711);
	}
	
	public static int getDrawerIconLabelColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -1;
		}
		return pref.getInt(P_DRAWER_ICON_LABEL_COLOR, -1);
	}
	
	public static int getDrawerIconFocusColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -342330045;
		}
		return pref.getInt(P_DRAWER_ICON_FOCUS_COLOR, -342330045);
	}
	
	public static int getGoogleSearchBgColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -350676711;
		}
		return pref.getInt(P_GOOGLE_SEARCH_BG_COLOR, -350676711);
	}
	
	public static boolean shouldShowManageDesktop() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_MANAGE_DESKTOP, true);
	}
	
	public static boolean shouldShowAHomeConsole() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		
		return pref.getBoolean(P_SHOW_AHOME_CONSOLE, true);
	}
	
	public static boolean shouldShowAddItem() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_ADD_ITEM, true);
	}

	public static boolean shouldShowWallpaperItem() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_WALLPAPER_ITEM, true);
	}
	
	public static boolean shouldShowThemeItem() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_THEME_ITEM, true);
	}
	
	public static boolean shouldShowSearchItem() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_SEARCH_ITEM, true);
	}
	
	public static boolean shouldShowNotificationsItem() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_NOTIFICATIONS_ITEM, true);
	}
	
	public static boolean shouldShowSystemSettingsItem() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_SYSTEM_SETTINGS_ITEM, true);
	}
	
	public static boolean shouldAutoClearIcon() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return false;
		}
		return pref.getBoolean(P_AUTO_CLEAR_ICON, false);
	}
	
	public static int getDrawerBackgroundColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -350676711;
		}
		return pref.getInt(P_DRAWER_BACKGROUND_COLOR, -350676711);
	}
	
	/**
	 * The fallback of 3 applies both before init() and when no height has been stored;
	 * setDefaultESPNWidgetHeight writes under the same key.
	 */
	public static int getDefaultESPNWidgetHeight() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return 3;
		}
		return pref.getInt(P_DEFAULT_ESPN_WIDGET_HEIGHT, 3);
	}
	
	public static void setDefaultESPNWidgetHeight(int height) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		// Each setter uses a fresh editor. Values put on it are not visible through pref until
		// commit() runs.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DEFAULT_ESPN_WIDGET_HEIGHT, height);
		// commit() writes synchronously and returns only after the change is applied, so a getter
		// called next sees the new value.
		editor.commit();
	}
	
	public static int getDefaultRSSReaderWidgetHeight() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return 3;
		}
		return pref.getInt(P_DEFAULT_RSS_READER_WIDGET_HEIGHT, 3);
	}
	
	public static void setDefaultRSSReaderWidgetHeight(int height) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DEFAULT_RSS_READER_WIDGET_HEIGHT, height);
		editor.commit();
	}
	
	public static int getDefaultStockWidgetHeight() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return 2;
		}
		return pref.getInt(P_DEFAULT_STOCK_WIDGET_HEIGHT, 2);
	}
	
	public static void setDefaultStockWidgetHeight(int height) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DEFAULT_STOCK_WIDGET_HEIGHT, height);
		editor.commit();
	}
	
	public static int getDefaultWidgetBackground() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -350676711;
		}
		return pref.getInt(P_DEFAULT_WIDGET_BACKGROUND, -350676711);
	}
	
	public static void setDefaultWidgetBackground(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DEFAULT_WIDGET_BACKGROUND, color);
		editor.commit();
	}
	
	public static int getDefaultWidgetTextColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return -1;
		}
		return pref.getInt(P_DEFAULT_WIDGET_TEXT_COLOR, -1);
	}
	
	public static void setDefaultWidgetTextColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DEFAULT_WIDGET_TEXT_COLOR, color);
		editor.commit();
	}
	
	public static boolean shouldShowDock() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_DOCK, true);
	}
	
	/**
	 * Uses the same int source codes as the font source getters, with Constants.SOURCE_PACKAGE as
	 * the fallback.
	 */
	public static int getThemeSource() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return Constants.SOURCE_PACKAGE;
		}
		return pref.getInt(P_THEME_SOURCE, Constants.SOURCE_PACKAGE);
	}
	
	public static boolean shouldAllowEmptyScreen() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return false;
		}
		return pref.getBoolean(P_ALLOW_EMPTY_SCREEN, false);
	}
	
	public static boolean shouldShowDockBackground() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_DOCK_BACKGROUND, true);
	}
	
	/**
	 * The screen index comes back as a String ("0" by default). Callers convert it, and the key
	 * must be written with putString.
	 */
	public static String getMainScreen() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return "0";
		}
		return pref.getString(P_MAIN_SCREEN, "0");
	}
	
	public static boolean shouldScrollWallpaper() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_WALLPAPER_SCROLLING, true);
	}
	
	public static boolean shouldShowAllAppsDrawer() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_ALL_APPS_DRAWER, true);
	}
	
	/**
	 * The indicator is stored as a String form of an int constant. The fallback is built with
	 * String.valueOf, so it matches the stored format, e.g. a constant of 1 yields "1".
	 */
	public static String getScreenIndicator() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return String.valueOf(Constants.SCREEN_INDICATOR_DOTS);
		}
		return pref.getString(P_SCREEN_INDICATOR, String.valueOf(Constants.SCREEN_INDICATOR_DOTS));
	}
	
	public static boolean shouldShowSecondDrawer() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return true;
		}
		return pref.getBoolean(P_SHOW_SECOND_DRAWER, true);
	}
	
	/**
	 * Stored as a String and converted to an int through Utilities.getInt, with 0 as both the
	 * missing-key default and the value passed to the conversion.
	 */
	public static int getSecondDrawerContent() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return 0;
		}
		// The "0" default keeps the conversion input consistent with the fallback returned when
		// pref is null.
		String text = pref.getString(P_SECOND_DRAWER_CONTENT, "0");
		return Utilities.getInt(text, 0);
	}
	
	/**
	 * Null means no theme package has been stored; callers must handle that case.
	 */
	public static String getThemePackage() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return null;
		}
		return pref.getString(P_THEME_PACKAGE, null);
	}
	
	/**
	 * Read with getInt, so whatever writes P_MAX_SCREEN must store an int.
	 */
	public static int getMaxScreen() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return DEFAULT_MAX_SCREEN;
		}
		return pref.getInt(P_MAX_SCREEN, DEFAULT_MAX_SCREEN);
	}
	
	/**
	 * Screen names are stored per index. For example, index 2 reads key "pref.screen.name.2", and
	 * if that key is absent it returns "3", so unnamed screens show one-based numbers.
	 */
	public static String getScreenName(int index) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return String.valueOf(index + 1);
		}
		// The key is built by plain concatenation, so index 1 and a stored key
		// "pref.screen.name.1" refer to the same entry.
		return pref.getString(P_SCREEN_NAME_PREFIX + index, String.valueOf(index + 1));
	}
	
	/**
	 * The argument order is name first, then index. The key is built the same way as in
	 * getScreenName, so a name written here is read back for the same index.
	 */
	public static void setScreenName(String name, int index) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(P_SCREEN_NAME_PREFIX + index, name);
		editor.commit();
	}
	
	public static void setDrawerBackgroundColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DRAWER_BACKGROUND_COLOR, color);
		editor.commit();
	}
	
	public static void setGoogleSearchBackgroundColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_GOOGLE_SEARCH_BG_COLOR, color);
		editor.commit();
	}
	
	public static void setDesktopIconBubbleColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DESKTOP_ICON_BUBBLE_COLOR, color);
		editor.commit();
	}
	
	public static void setDesktopIconLabelColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DESKTOP_ICON_LABEL_COLOR, color);
		editor.commit();
	}
	
	public static void setDesktopIconFocusColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DESKTOP_ICON_FOCUS_COLOR, color);
		editor.commit();
	}
	
	public static void setDrawerIconFocusColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DRAWER_ICON_FOCUS_COLOR, color);
		editor.commit();
	}
	
	public static void setDrawerIconLabelColor(int color) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(P_DRAWER_ICON_LABEL_COLOR, color);
		editor.commit();
	}
	
	/**
	 * Package and path are written on one editor and committed together, so readers never see one
	 * updated without the other.
	 */
	public static void setDrawerLabelFont(String packageName, String path) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		// A null packageName or path is passed straight to putString. In SharedPreferences that
		// removes the key, so the getter then returns its null default.
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(P_DRAWER_ICON_LABEL_FONT_PACKAGE, packageName);
		editor.putString(P_DRAWER_ICON_LABEL_FONT_PATH, path);
		editor.commit();
	}
	
	public static void setDesktopLabelFont(String packageName, String path) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(P_DESKTOP_ICON_LABEL_FONT_PACKAGE, packageName);
		editor.putString(P_DESKTOP_ICON_LABEL_FONT_PATH, path);
		editor.commit();
	}
	
	/**
	 * Takes a String because the getter reads this key with getString. Storing an int here would
	 * make that getString call throw ClassCastException.
	 */
	public static void setDesktopIconLabelFontSize(String size) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(P_DESKTOP_ICON_LABEL_FONT_SIZE, size);
		editor.commit();
	}
	
	public static void setDrawerIconLabelFontSize(String size) {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(P_DRAWER_ICON_LABEL_FONT_SIZE, size);
		editor.commit();
	}
	
	/**
	 * Writes the desktop label and icon keys in one commit, using the same values as the desktop
	 * getters' fallbacks, except that the font package and path are written as empty strings
	 * rather than removed.
	 */
	public static void restoreDefaultDesktopFontColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		
		// Written as a String to keep the type the font-size getter expects.
		editor.putString(P_DESKTOP_ICON_LABEL_FONT_SIZE, "14");
		editor.putString(P_DESKTOP_ICON_LABEL_FONT_PACKAGE, "");
		editor.putString(P_DESKTOP_ICON_LABEL_FONT_PATH, "");
		editor.putInt(P_DESKTOP_ICON_LABEL_FONT_SOURCE, Constants.SOURCE_PACKAGE);
		editor.putInt(P_DESKTOP_ICON_LABEL_COLOR, -1);
		editor.putInt(P_DESKTOP_ICON_BUBBLE_COLOR, -1306978023);
		editor.putInt(P_DESKTOP_ICON_FOCUS_COLOR, -350676711);
		editor.commit();
	}
	
	/**
	 * Resets the drawer label font, its size, source and colour, and the drawer background colour
	 * in one commit. The drawer focus colour key is not written, so it keeps its current value.
	 */
	public static void restoreDefaultDrawerFontColor() {
		if (pref == null) {
			Log.e("aHome", "pref is null!");
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(P_DRAWER_ICON_LABEL_FONT_SIZE, "14");
		editor.putString(P_DRAWER_ICON_LABEL_FONT_PACKAGE, "");
		editor.putString(P_DRAWER_ICON_LABEL_FONT_PATH, "");
		editor.putInt(P_DRAWER_ICON_LABEL_FONT_SOURCE, Constants.SOURCE_PACKAGE);
		editor.putInt(P_DRAWER_ICON_LABEL_COLOR, -1);
		// The drawer background colour is part of this reset and uses the same literal as
		// getDrawerBackgroundColor's fallback.
		editor.putInt(P_DRAWER_BACKGROUND_COLOR, -350676711);
		editor.commit();
	}
	
}
