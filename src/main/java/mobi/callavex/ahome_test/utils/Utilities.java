/*
 * Static helpers for a home screen. They load theme assets from one of two sources: resources of
 * an installed package, or PNG entries inside an archive named by a URI whose "path" query
 * parameter picks a folder inside it. When the theme has no such asset, most loaders fall back to
 * bundled drawables. The class also scales icons and bitmaps to the platform app-icon size,
 * copies, saves and deletes files, and reads older SQLite files into ContentValues arrays that
 * replace the current rows through the per-widget DB helpers. It also has small parsers and
 * formatters for numbers, versions, sizes and colors. Shared static state ties these together:
 * sFile and sJarFile keep one archive open across lookups until another file is asked for or
 * clearCacheFile runs, and sIconWidth/sIconHeight are filled lazily on the first thumbnail call.
 * Every drawing helper reuses the one sCanvas by pointing it at a fresh bitmap with setBitmap
 * before drawing.
 */
package mobi.callavex.ahome_test.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.widgets.analogclock.ACDBUtil;
import mobi.callavex.ahome_test.ui.widgets.digitalclock.DCDBUtil;
import mobi.callavex.ahome_test.ui.widgets.espn.ESPNDBUtil;
import mobi.callavex.ahome_test.ui.widgets.rssreader.RSSReaderDBUtil;
import mobi.callavex.ahome_test.ui.widgets.stock.StockDBUtil;
import mobi.callavex.ahome_test.ui.widgets.weather.WeatherDBUtil;

public class Utilities {
    /**
     * The archive file whose JarFile is currently cached in sJarFile. It is compared with
     * File.equals to decide whether the open archive can be reused.
     */
    private static File sFile;
    /**
     * The cached open archive shared by the jar lookups. It is null when nothing is open, after
     * clearCacheFile, or after a failed open, and a null value forces a reopen on the next lookup.
     */
    private static JarFile sJarFile;
    /**
     * The target thumbnail size, where -1 means not computed yet. The first call to
     * createIconThumbnail or createBitmapThumbnail reads android.R.dimen.app_icon_size and stores
     * it in both this field and sIconHeight, so the target is square.
     */
    private static int sIconWidth = -1;
    private static int sIconHeight = -1;    
    /**
     * Scratch paint used only by the private createBitmapThumbnail, which sets its dither and
     * filter flags again on every call because the object is shared.
     */
    private static final Paint sPaint = new Paint();
    /**
     * Scratch destination rectangle for bitmap thumbnails. sOldBounds below holds either an icon's
     * saved bounds or a bitmap's full source rectangle, depending on the caller.
     */
    private static final Rect sBounds = new Rect();
    private static final Rect sOldBounds = new Rect();
    /**
     * One canvas reused by every drawing helper here. Each one rebinds it with setBitmap before
     * drawing and never unbinds it, so it keeps pointing at the last bitmap drawn.
     */
    private static Canvas sCanvas = new Canvas();

    static {
        // PaintFlagsDrawFilter clears the first flag set and adds the second, so every draw
        // through sCanvas runs without dithering and with bitmap filtering, whatever the paint
        // passed in asks for.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Bitmaps smaller than the raw size in either dimension are padded with the window background
     * color into a new RGB_565 bitmap, which loses transparency. Otherwise the same instance is
     * returned.
     */
    public static Bitmap centerToFit(Bitmap bitmap, int rawWidth, int rawHeight, Context ctx) {
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();
        
        if (orgWidth < rawWidth || orgHeight < rawHeight) {
            // The window background color fills the whole new bitmap first, so the margins left
            // around the centered original show that color.
            int color = ctx.getResources().getColor(R.color.window_background);
            
            Bitmap.Config config = Bitmap.Config.RGB_565;
            // Each dimension grows only up to the raw size and never shrinks. For example, a
            // 300x500 bitmap with raw size 480x400 gives a 480x500 result.
            int width = orgWidth < rawWidth ? rawWidth : orgWidth;
            int height = orgHeight < rawHeight ? rawHeight : orgHeight;
            Bitmap centered = Bitmap.createBitmap(width, height, config);

            Canvas canvas = new Canvas(centered);
            canvas.drawColor(color);

            // Offsets split the padding evenly. Continuing the 300x500 example, (480-300)/2 = 90
            // and (500-500)/2 = 0, so the original is drawn at (90, 0).
            canvas.drawBitmap(bitmap, (width - orgWidth) / 2.0f, (height - orgHeight) / 2.0f, null);

            return centered;
        }

        return bitmap;
    }

    /**
     * Only space, '[', ']' and '|' are percent-encoded, and every other character passes through
     * unchanged. For example, "a b|c" becomes "a%20b%7Cc", while an existing "%" is left as it is.
     * A null argument throws NullPointerException.
     */
    public static String escapeSpecialCharForUrlSegments(String str) {
        str = str.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("|", "%7C");
        
        return str;
    }

    /**
     * Maps an intent to the drawable name a theme uses for that app's icon. An intent with a
     * component always gets a name. An intent without one gets a name only for ACTION_VIEW intents
     * matching one of three fixed cases, and otherwise null.
     */
    public static String getThemeIconName(Intent intent) {
        // packageName + component class name
        ComponentName co = intent.getComponent();
        String iconName = null;
        if (co == null) {
            String action = intent.getAction();
            if(Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if(uri != null) {
                    String auth = uri.getAuthority();
                    String scheme = uri.getScheme();
                    // The contacts authority is tested before the scheme, so a contacts URI gets
                    // the contacts name even if its scheme would match the browser case.
                    if("contacts".equals(auth)) {
                        iconName = "com_android_contacts_com_android_contacts_dialtactscontactsentryactivity";
                    } else if("http".equals(scheme) || "https".equals(scheme)) {
                        iconName = "com_android_browser_com_android_browser_browseractivity";
                    } 
                } 
                // The MIME type is checked only when the URI produced no name, which includes the
                // case where the intent carries no data at all.
                if(iconName == null) {
                    String type = intent.getType();
                    if(type != null && "vnd.android.cursor.dir/playlist".equals(type)) {
                        iconName = "com_android_music_com_android_music_musicbrowseractivity";
                    }
                }
            }
        } else {
            // Dots become underscores and the result is lowercased. For example, package com.foo
            // with class com.foo.Main gives "com_foo_com_foo_main".
            iconName = new StringBuilder(co.getPackageName().replace('.', '_')).append('_')
                .append(co.getClassName().replace('.', '_')).toString()
                .toLowerCase();
        }
        
        return iconName;
    }
    
    /**
     * Returns the theme's "dock_bg" image, or null when no theme package is set, the source value
     * matches neither constant, the drawable is absent, or loading throws. For archive themes,
     * portrait selects the drawable-port folder (orientation 0) and landscape selects
     * drawable-land (orientation 1).
     */
    public static Bitmap loadDockThemeBackground(PackageManager pm, boolean portrait) {
        final String pkg = PrefUtil.getThemePackage();
        final int source = PrefUtil.getThemeSource();
        
        if (!TextUtils.isEmpty(pkg)) {
            // source 0: installed theme package, source 1: theme jar file
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    // getIdentifier returns 0 when the package has no drawable of that name, and
                    // in that case control falls through to the final null.
                    int resId = res.getIdentifier("dock_bg", "drawable", pkg);
                    if (resId != 0) {
                        return BitmapFactory.decodeResource(res, resId);
                    }
                } catch (Exception e) {
                    // Any failure here, such as the package no longer being installed, gives up at
                    // once and does not try other sources.
                    return null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                return loadBitmapFromJar(pkg, "dock_bg", portrait ? 0 : 1);
            }
        }
        
        return null;
    }
    
    /**
     * Builds an icon through a fallback chain: the theme's drawable named by getThemeIconName,
     * then the icon of the activity the intent resolves to, then the package manager's default
     * activity icon. Whichever is found is passed through createIconThumbnail, so themed and stock
     * icons come out at the same size.
     */
    public static Drawable loadAppThemeIcon(Context ctx, Intent intent) {
        int source = PrefUtil.getThemeSource();
        String pkg = PrefUtil.getThemePackage();
        
        Drawable icon = null;
        
        PackageManager pm = ctx.getPackageManager();
        
        if (source == Constants.SOURCE_PACKAGE) {
            if (!TextUtils.isEmpty(pkg)) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    // A null name (an intent getThemeIconName cannot map) skips the theme lookup
                    // and goes straight to the fallbacks.
                    String iconName = getThemeIconName(intent);
                    if(iconName != null) {
                        int iconId = res.getIdentifier(iconName, "drawable", pkg);
                        if (iconId != 0) {
                            icon = res.getDrawable(iconId);
                        }
                    }
                } catch (Exception e) {
                    icon = null;
                }
            }
        } else if(source == Constants.SOURCE_ZIP_FILE) {
            // Orientation -1 selects the plain drawable/ folder of the archive. An empty package
            // string is rejected inside loadInputStreamFromJar, which then yields null.
            icon = loadIconFromJar(pkg, getThemeIconName(intent), -1);
        }
        
        if (icon == null) {
            // Resolution uses flags 0. If nothing handles the intent, control moves on to the
            // default activity icon.
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                icon = resolveInfo.activityInfo.loadIcon(pm);
            }
        }
        
        if (icon == null) {
            icon = pm.getDefaultActivityIcon();
        }
        
        if (icon != null) {
            // createIconThumbnail hands back the same drawable when it already fits the target
            // size, and otherwise returns a new bitmap drawable.
            icon = createIconThumbnail(icon, ctx);
        }
        
        return icon;
    }
    
    /**
     * Drops the cached archive so the next jar lookup reopens it. The field is cleared before
     * close is called, so a failing close still leaves no stale reference. Close errors are
     * ignored.
     */
    public static void clearCacheFile() {
        if(sFile != null) {
            sFile = null;
        }
        if(sJarFile != null) {
            JarFile jar = sJarFile;
            sJarFile = null;
            try {
                jar.close();
            } catch (IOException e) {
            }
        }
    }
    
    private static Drawable loadIconFromJar(String pkg, String iconName, int orientation) {
        // The result is null when the entry is missing or the bytes cannot be decoded, so callers
        // can fall back on null.
        Bitmap bmp = loadBitmapFromJar(pkg, iconName, orientation);
        return bmp != null ? new FastBitmapDrawable(bmp) : null;
    }
    
    /**
     * Reports whether the archive holds "<path>/res/<folder>/<iconName>.png". The archive file is
     * taken from the URI path and the folder prefix from its "path" query parameter. For example,
     * "/x/t.zip?path=theme" with icon "folder" and orientation -1 looks for
     * "theme/res/drawable/folder.png". Orientation 0 picks drawable-port/, and any value other
     * than -1 or 0 picks drawable-land/. It returns false on an empty package, a missing file, a
     * missing "path" parameter, or any exception, and it shares the archive cache with
     * loadInputStreamFromJar.
     */
    public static boolean hasIconInJar(String pkg, String iconName, int orientation) {
        if(!TextUtils.isEmpty(pkg)) {
            Uri uri = Uri.parse(pkg);
            File file = new File(uri.getPath());
            if(file.exists()) {
                String parent = uri.getQueryParameter("path");
                if(!TextUtils.isEmpty(parent)) {
                    try {
                        // The open archive is cached and reopened only when a different file is
                        // requested or the last open failed. The old JarFile is detached from the
                        // field before it is closed.
                        if(!file.equals(sFile) || sJarFile == null) {
                            sFile = file;
                            if(sJarFile != null) {
                                JarFile jarFile = sJarFile;
                                sJarFile = null;
                                jarFile.close();
                            }
                            // If this constructor throws, sFile already names the new file but
                            // sJarFile stays null, so the next call tries to open it again instead
                            // of reusing a broken handle.
                            sJarFile = new JarFile(file);
                        }
                        StringBuilder buf = new StringBuilder();
                        buf.append(parent);
                        buf.append("/res/");
                        
                        if(orientation == -1) {
                            buf.append("drawable/");
                        } else if(orientation == 0) {
                            buf.append("drawable-port/");
                        } else {
                            buf.append("drawable-land/");
                        }
                        
                        String path = buf.toString();
                        JarEntry item = sJarFile.getJarEntry(new StringBuilder(path).append(iconName).append(".png").toString());
                        return item != null;
                    } catch (Exception e) {
                    }
                    
                }
            }
        }
        
        return false;
    }
    
    /**
     * Resolves an entry with the same URI and folder rules as hasIconInJar and returns an open
     * stream to it, or null on any miss or exception. The method is synchronized on the class, so
     * two callers of it cannot reopen the shared archive at the same time. The caller must close
     * the stream. Because ZipFile.close also closes streams it handed out, the stream stops
     * working once clearCacheFile runs or another archive is requested before it is fully read.
     */
    public static synchronized InputStream loadInputStreamFromJar(String pkg, String iconName, int orientation) {
        if(!TextUtils.isEmpty(pkg)) {
            Uri uri = Uri.parse(pkg);
            File file = new File(uri.getPath());
            if(file.exists()) {
                String parent = uri.getQueryParameter("path");
                if(!TextUtils.isEmpty(parent)) {
                    try {
                        if(!file.equals(sFile) || sJarFile == null) {
                            sFile = file;
                            if(sJarFile != null) {
                                JarFile jarFile = sJarFile;
                                sJarFile = null;
                                jarFile.close();
                            }
                            sJarFile = new JarFile(file);
                        }
                        StringBuilder buf = new StringBuilder();
                        buf.append(parent);
                        buf.append("/res/");
                        
                        if(orientation == -1) {
                            buf.append("drawable/");
                        } else if(orientation == 0) {
                            buf.append("drawable-port/");
                        } else {
                            buf.append("drawable-land/");
                        }
                        
                        String path = buf.toString();
                        // Entry names inside a JarFile use '/' separators whatever the platform,
                        // which is why the path is joined with literal slashes.
                        JarEntry item = sJarFile.getJarEntry(new StringBuilder(path).append(iconName).append(".png").toString());
                        if(item != null) {
                            InputStream is = sJarFile.getInputStream(item);
                            return is;
                        }
                    } catch (Exception e) {
                        
                    }
                    
                }
            }
        }
        
        return null;
    }
    
    /**
     * Decodes a PNG entry found by loadInputStreamFromJar. The stream is closed in the finally
     * block even if decoding throws, and decodeStream returns null for data it cannot decode.
     */
    public static Bitmap loadBitmapFromJar(String pkg, String iconName, int orientation) {
        InputStream is = loadInputStreamFromJar(pkg, iconName, orientation);
        Bitmap bmp = null;
        if(is != null) {
            try {
                bmp = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bmp;
    }
    
    /**
     * Returns the theme's "folder" drawable exactly as the theme provides it, or the bundled
     * shortcut_folder as a fallback. Only the fallback is resized through createIconThumbnail.
     */
    public static Drawable loadCloseFolderThemeIcon(AHome ah) {
        final String pkg = PrefUtil.getThemePackage();

        PackageManager pm = ah.getPackageManager();
        Drawable icon = null;

        int source = PrefUtil.getThemeSource();
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int iconId = res.getIdentifier("folder", "drawable", pkg);
                    if (iconId != 0) {
                        icon = res.getDrawable(iconId);
                    }
                } catch (Exception e) {
                    icon = null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                // For archive themes, an empty package string just yields null inside the jar
                // loader, so the bundled icon is used instead.
                icon = loadIconFromJar(pkg, "folder", -1);
            }
        }

        if (icon == null) {            
            Drawable temp = ah.getResources().getDrawable(R.drawable.shortcut_folder);
            icon = createIconThumbnail(temp, ah);
        }

        return icon;
    }
    
    /**
     * Returns the theme's "clock_dial" drawable or the bundled clock_dial. Neither is resized, so
     * the dial is used at whatever size the drawable has. Lookup failures from either theme source
     * fall back quietly.
     */
    public static Drawable loadAnalogClockDialThemeIcon(Context ctx) {
        final String pkg = PrefUtil.getThemePackage();
        
        PackageManager pm = ctx.getPackageManager();
        Drawable icon = null;
        
        int source = PrefUtil.getThemeSource();
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int iconId = res.getIdentifier("clock_dial", "drawable", pkg);
                    if (iconId != 0) {
                        icon = res.getDrawable(iconId);
                    }
                } catch (Exception e) {
                    icon = null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                icon = loadIconFromJar(pkg, "clock_dial", -1);
            }
        }
        
        if (icon == null) {
            icon = ctx.getResources().getDrawable(R.drawable.clock_dial);
        }
        
        return icon;
    }
    
    /**
     * Same lookup pattern as the dial, with the theme drawable "clock_hour" and the bundled
     * clock_hour as the fallback.
     */
    public static Drawable loadAnalogClockHourHandThemeIcon(Context ctx) {
        final String pkg = PrefUtil.getThemePackage();
        
        PackageManager pm = ctx.getPackageManager();
        Drawable icon = null;
        
        int source = PrefUtil.getThemeSource();
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int iconId = res.getIdentifier("clock_hour", "drawable", pkg);
                    if (iconId != 0) {
                        icon = res.getDrawable(iconId);
                    }
                } catch (Exception e) {
                    icon = null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                icon = loadIconFromJar(pkg, "clock_hour", -1);
            }
        }
        
        if (icon == null) {
            icon = ctx.getResources().getDrawable(R.drawable.clock_hour);
        }
        
        return icon;
    }
    
    /**
     * Same lookup pattern as the dial, with the theme drawable "clock_minute" and the bundled
     * clock_minute as the fallback.
     */
    public static Drawable loadAnalogClockMinuteHandThemeIcon(Context ctx) {
        final String pkg = PrefUtil.getThemePackage();
        
        PackageManager pm = ctx.getPackageManager();
        Drawable icon = null;
        
        int source = PrefUtil.getThemeSource();
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int iconId = res.getIdentifier("clock_minute", "drawable", pkg);
                    if (iconId != 0) {
                        icon = res.getDrawable(iconId);
                    }
                } catch (Exception e) {
                    icon = null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                icon = loadIconFromJar(pkg, "clock_minute", -1);
            }
        }
        
        if (icon == null) {
            icon = ctx.getResources().getDrawable(R.drawable.clock_minute);
        }
        
        return icon;
    }
    
    /**
     * Same lookup pattern, with the theme drawable "app_drawer" and the bundled all_apps as the
     * fallback. The result is not resized.
     */
    public static Drawable loadAppDrawerThemeIcon(Context ctx) {
        final String pkg = PrefUtil.getThemePackage();
        
        PackageManager pm = ctx.getPackageManager();
        Drawable icon = null;
        
        int source = PrefUtil.getThemeSource();
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int iconId = res.getIdentifier("app_drawer", "drawable", pkg);
                    if (iconId != 0) {
                        icon = res.getDrawable(iconId);
                    }
                } catch (Exception e) {
                    icon = null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                icon = loadIconFromJar(pkg, "app_drawer", -1);
            }
        }
        
        if (icon == null) {
            icon = ctx.getResources().getDrawable(R.drawable.all_apps);
        }
        
        return icon;
    }
    
    /**
     * Same lookup pattern, with the theme drawable "widget_drawer" and the bundled all_widgets as
     * the fallback. The result is not resized.
     */
    public static Drawable loadWidgetDrawerThemeIcon(Context ctx) {
        final String pkg = PrefUtil.getThemePackage();
        
        PackageManager pm = ctx.getPackageManager();
        Drawable icon = null;
        
        int source = PrefUtil.getThemeSource();
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int iconId = res.getIdentifier("widget_drawer", "drawable", pkg);
                    if (iconId != 0) {
                        icon = res.getDrawable(iconId);
                    }
                } catch (Exception e) {
                    icon = null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                icon = loadIconFromJar(pkg, "widget_drawer", -1);
            }
        }
        
        if (icon == null) {
            icon = ctx.getResources().getDrawable(R.drawable.all_widgets);
        }
        
        return icon;
    }
    
    /**
     * Returns an open stream to the theme's raw "wallpaper" image, and the caller must close it.
     * It returns null when no theme is set, the drawable is missing, or the source value matches
     * neither constant. This method has no bundled fallback, and its package branch catches only
     * NameNotFoundException, so other runtime exceptions from the resource calls reach the caller.
     */
    public static InputStream loadWallpaperInputStream(AHome ah) {
        
        final String pkg = PrefUtil.getThemePackage();

        PackageManager pm = ah.getPackageManager();
        InputStream is = null;

        int source = PrefUtil.getThemeSource();
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int wallpaperId = res.getIdentifier("wallpaper", "drawable",
                            pkg);
                    if (wallpaperId != 0) {
                        is = res.openRawResource(wallpaperId);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    is = null;
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                is = loadInputStreamFromJar(pkg, "wallpaper", -1);
            }
        }

        return is;
    }
    
    /**
     * Fills the static AHome.sFolderClose and AHome.sFolderOpen instead of returning a value. A
     * theme package without one of the two names leaves that field as it was. An archive theme
     * overwrites both fields, possibly with null. After that, any field still null gets the
     * bundled closed or opened folder drawable.
     */
    public static void loadFolderThemeIcon(AHome ah) {
        final String pkg = PrefUtil.getThemePackage();
        final int source = PrefUtil.getThemeSource();
        
        PackageManager pm = ah.getPackageManager();
        
        if (!TextUtils.isEmpty(pkg)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Resources res = pm.getResourcesForApplication(pkg);
                    int iconId = res.getIdentifier("folder", "drawable", pkg);
                    if (iconId != 0) {
                        AHome.sFolderClose = res.getDrawable(iconId);
                    }
                    
                    iconId = res.getIdentifier("folder_open", "drawable", pkg);
                    if (iconId != 0) {
                        AHome.sFolderOpen = res.getDrawable(iconId);
                    }
                    
                } catch (Exception e) {
                }
            } else if (source == Constants.SOURCE_ZIP_FILE) {
                AHome.sFolderClose = loadIconFromJar(pkg, "folder", -1);
                AHome.sFolderOpen = loadIconFromJar(pkg, "folder_open", -1);
            }
        }
        
        // The fallback is applied only to null fields, so a drawable set by an earlier call
        // survives when the current theme lacks that image.
        if (AHome.sFolderClose == null) {
            AHome.sFolderClose = ah.getResources().getDrawable(R.drawable.shortcut_folder);
        }
        
        if(AHome.sFolderOpen == null) {
            AHome.sFolderOpen = ah.getResources().getDrawable(R.drawable.shortcut_opened_folder);
        }
    }
    
    /**
     * Loads the desktop label font from an asset path inside another installed package, reached
     * through createPackageContext with CONTEXT_IGNORE_SECURITY. Only SOURCE_PACKAGE loads a font.
     * A missing package or path, any other source value, or any failure yields Typeface.DEFAULT,
     * so the result is never null.
     */
    public static Typeface loadDesktopTypeface(AHome ah) {
        final String pkg = PrefUtil.getDesktopIconLabelFontPackage();
        final String assetPath = PrefUtil.getDesktopIconLabelFontPath();
        final int source = PrefUtil.getDesktopIconLabelFontSource();
        
        Typeface tf = null;
        
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(assetPath)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Context ctx = ah.createPackageContext(pkg, 
                            Context.CONTEXT_IGNORE_SECURITY);
                    AssetManager am = ctx.getAssets();
                    tf = Typeface.createFromAsset(am, assetPath);
                } catch (Exception e) {
                    tf = null;
                }
            }
        }
        
        if (tf == null) {
            tf = Typeface.DEFAULT;
        }
        
        return tf;
    }
    
    /**
     * Same rules as loadDesktopTypeface, but it reads the drawer font's package, path and source
     * preferences.
     */
    public static Typeface loadDrawerTypeface(AHome ah) {
        final String pkg = PrefUtil.getDrawerIconLabelFontPackage();
        final String assetPath = PrefUtil.getDrawerIconLabelFontPath();
        final int source = PrefUtil.getDrawerIconLabelFontSource();
        
        Typeface tf = null;
        
        if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(assetPath)) {
            if (source == Constants.SOURCE_PACKAGE) {
                try {
                    Context ctx = ah.createPackageContext(pkg, 
                            Context.CONTEXT_IGNORE_SECURITY);
                    AssetManager am = ctx.getAssets();
                    tf = Typeface.createFromAsset(am, assetPath);
                } catch (Exception e) {
                    tf = null;
                }
            }
        }
        
        if (tf == null) {
            tf = Typeface.DEFAULT;
        }
        
        return tf;
    }

    /**
     * Fits an icon into a square of the app-icon size. Larger icons are scaled and centered. Icons
     * smaller in both dimensions are centered at their own size on a transparent ARGB_8888 bitmap.
     * Any other icon, such as one matching the target in one dimension, is returned unchanged. A
     * PaintDrawable gets the target set as its intrinsic size, but only after the old intrinsic
     * size has been read, so this call still decides from the old values.
     */
    public static Drawable createIconThumbnail(Drawable icon, Context ctx) {
        if(sIconWidth == -1) {
            final Resources resources = ctx.getResources();
            sIconWidth = sIconHeight = (int) resources.getDimension(
                    android.R.dimen.app_icon_size);
        }

        int width = sIconWidth;
        int height = sIconHeight;
        
        final int iconWidth = icon.getIntrinsicWidth();
        final int iconHeight = icon.getIntrinsicHeight();

        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }

        if (width > 0 && height > 0) {
            // A larger icon is scaled down keeping its aspect ratio and centered.
            if (width < iconWidth || height < iconHeight) {
                // Only the longer side is held at the target. For example, a 96x64 icon on a 48x48
                // target has ratio 1.5, so height becomes 48/1.5 = 32 and width stays 48. A square
                // icon keeps both sides at the target.
                final float ratio = (float) iconWidth / iconHeight;

                if (iconWidth > iconHeight) {
                    height = (int) (width / ratio);
                } else if (iconHeight > iconWidth) {
                    width = (int) (height * ratio);
                }

                // Any icon that is not fully opaque gets an ARGB_8888 bitmap so its transparency
                // and the centering margins survive. Opaque icons use the smaller RGB_565 format.
                final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                final Canvas canvas = sCanvas;
                canvas.setBitmap(thumb);
                // The icon's bounds are saved and restored around the draw, so the caller's
                // drawable keeps the bounds it had. Only the returned bitmap reflects the new
                // layout.
                sOldBounds.set(icon.getBounds());
                // Continuing the 96x64 example, x = (48-48)/2 = 0 and y = (48-32)/2 = 8, so the
                // icon fills the band from y=8 to y=40.
                final int x = (sIconWidth - width) / 2;
                final int y = (sIconHeight - height) / 2;
                icon.setBounds(x, y, x + width, y + height);
                icon.draw(canvas);
                icon.setBounds(sOldBounds);
                icon = new FastBitmapDrawable(thumb);
            } else if (iconWidth < width && iconHeight < height) {
                final Bitmap.Config c = Bitmap.Config.ARGB_8888;
                final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                final Canvas canvas = sCanvas;
                canvas.setBitmap(thumb);                
                sOldBounds.set(icon.getBounds());
                // Here width and height still equal the target, because only the scaling branch
                // changes them. For example, a 32x32 icon on 48x48 gets x = y = 8 and is drawn
                // unscaled.
                final int x = (width - iconWidth) / 2;
                final int y = (height - iconHeight) / 2;
                icon.setBounds(x, y, x + iconWidth, y + iconHeight);
                icon.draw(canvas);
                icon.setBounds(sOldBounds);
                icon = new FastBitmapDrawable(thumb);
            }
        }

        return icon;
    }

    /**
     * Public entry that makes sure the app-icon target size is known before delegating to the
     * sized overload.
     */
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context ctx) {
        if(sIconWidth == -1) {
            final Resources resources = ctx.getResources();
            sIconWidth = sIconHeight = (int) resources.getDimension(
                    android.R.dimen.app_icon_size);
        }
        
        return createBitmapThumbnail(bitmap, sIconWidth, sIconHeight);
    }

    public static Bitmap createWallpaperThumbnail(Bitmap bitmap) {
        // Wallpaper previews use a fixed non-square 107x80 target instead of the app-icon size.
        return createBitmapThumbnail(bitmap, 107, 80);
    }
    
    /**
     * Only shrinks: if the bitmap already fits, or a target side is not positive, the same
     * instance is returned. Otherwise the longer side is held at the target and the other follows
     * the ratio. For example, 600x800 into 107x80 gives width (int)(80*0.75) = 60, centered at x =
     * (107-60)/2 = 23. A square source changes neither side and is stretched to the full target,
     * so 200x200 becomes 107x80.
     */
    private static Bitmap createBitmapThumbnail(Bitmap bitmap, int width, int height) {
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        final int thumbWidth = width;
        final int thumbHeight = height;

        if (width > 0 && height > 0 && (width < bitmapWidth || height < bitmapHeight)) {
            final float ratio = (float) bitmapWidth / bitmapHeight;

            if (bitmapWidth > bitmapHeight) {
                height = (int) (width / ratio);
            } else if (bitmapHeight > bitmapWidth) {
                width = (int) (height * ratio);
            }

            // The source's config is kept only when the scaled image fills the whole target. When
            // margins remain, ARGB_8888 is used so they stay transparent. For example, 800x600
            // into 107x80 gives height (int)(107/1.333) = 80, which fills the target and keeps the
            // source config.
            final Bitmap.Config c = (width == thumbWidth && height == thumbHeight) ?
                    bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            final Bitmap thumb = Bitmap.createBitmap(thumbWidth, thumbHeight, c);
            final Canvas canvas = sCanvas;
            final Paint paint = sPaint;
            canvas.setBitmap(thumb);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            final int x = (thumbWidth - width) / 2;
            final int y = (thumbHeight - height) / 2;
            sBounds.set(x, y, x + width, y + height);
            // sOldBounds is reused here as the full source rectangle, so the whole bitmap is
            // scaled into sBounds.
            sOldBounds.set(0, 0, bitmapWidth, bitmapHeight);
            canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);
            return thumb;
        }

        return bitmap;
    }
    
    /**
     * Reads a whole raw resource into memory in 1 KB chunks. Any Throwable, including a missing
     * resource or running out of memory, logs the resource id and returns null. The input stream
     * is closed in the finally block on every path that opened it.
     */
    public static byte[] dataOfRawResource(Context context, int resId) {
        InputStream in = null;
        byte[] data = null;
        try {
            in = context.getResources().openRawResource(resId);
            int bufSize = 1024;
            byte[] buf = new byte[bufSize];
            int numOfReadBytes = 0;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            numOfReadBytes = in.read(buf);
            while (numOfReadBytes != -1) {
                outStream.write(buf, 0, numOfReadBytes);
                numOfReadBytes = in.read(buf);
            }
            // The bytes are copied out before flush and close, which is fine because closing a
            // ByteArrayOutputStream has no effect on data already written.
            data = outStream.toByteArray();
            outStream.flush();
            outStream.close();
        } catch (Throwable e) {
            Log.e("aHome", "Can't read the raw resource: "+resId);
            return null;
        } finally { 
            if (in != null) { 
                try { 
                    in.close();
                } catch (IOException e) {
                } 
            } 
        }
        
        return data;
    }
    
    /**
     * Writes the bytes to the file and returns false when the data is null, the file exists
     * without override, the old file cannot be deleted, the parent folder cannot be created, or
     * the write fails. The old file is deleted before writing, so a failed write leaves no file at
     * all. The file must have a parent path, because getParentFile is dereferenced.
     */
    public static boolean saveFile(byte[] data, File file, boolean override) {
        if(data == null) {
            return false;
        }
        
        if(file.exists() && !override) {
            return false;
        } else {
            if(file.exists() && !file.delete()) {
                return false;
            } else {
                File dir = file.getParentFile();
                if(!dir.exists()) {
                    if(!dir.mkdirs()) {
                        return false;
                    }
                }
            }
        }
        
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
        } catch (Exception e) {
            return false;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }
    
    /**
     * Same checks and delete-then-write order as the byte overload, but it copies the stream in 4
     * KB chunks. The input stream is closed only once copying starts. The early false returns
     * leave it open for the caller.
     */
    public static boolean saveFile(InputStream in, File file, boolean override) {
        if(in == null) {
            return false;
        }
        
        if(file.exists() && !override) {
            return false;
        } else {
            if(file.exists() && !file.delete()) {
                return false;
            } else {
                File dir = file.getParentFile();
                if(!dir.exists()) {
                    if(!dir.mkdirs()) {
                        return false;
                    }
                }
            }
        }
        
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            int bufSize = 1024 * 4;
            byte[] buf = new byte[bufSize];
            int numOfReadBytes = 0;
            numOfReadBytes = in.read(buf);
            while (numOfReadBytes != -1) {
                out.write(buf, 0, numOfReadBytes);
                numOfReadBytes = in.read(buf);
            }
            out.flush();
        } catch (Exception e) {
            return false;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }
    
    /**
     * Drains the stream into a byte array in 1 KB chunks and closes it. It returns null for a null
     * stream or when reading throws, since any Throwable is swallowed before data is set.
     */
    public static byte[] dataOfInputStream(InputStream in) {
        byte[] data = null;
        if(in != null) {
            try {
                int bufSize = 1024;
                byte[] buf = new byte[bufSize];
                int numOfReadBytes = 0;
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                numOfReadBytes = in.read(buf);
                while (numOfReadBytes != -1) {
                    outStream.write(buf, 0, numOfReadBytes);
                    numOfReadBytes = in.read(buf);
                }
                data = outStream.toByteArray();
                outStream.flush();
                outStream.close();
            } catch (Throwable e) {
            } finally {
                try {
                    if(in != null)
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        
        return data;
    }
    
    /**
     * A null array gives an empty string instead of throwing.
     */
    public static String getUTF8String(byte[] data) {
        if (data == null)
            return "";
        return getUTF8String(data, 0, data.length);
    }

    /**
     * Offset and length must lie within the array: an out-of-range pair throws an uncaught
     * IndexOutOfBoundsException. UTF-8 is a required charset, so the encoding catch is not
     * expected to run.
     */
    public static String getUTF8String(byte[] data, int offset, int length) {
        String str = "";
        try {
            str = data == null ? "" : new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return str;
    }
    
    /**
     * Returns the text after the last separator, after removing one trailing slash. For example,
     * "/a/b/" gives "b", "name" gives "name", and "" or "/" gives "". Only one slash is removed,
     * so "a//" gives "". A null path throws NullPointerException.
     */
    public static String lastPathComponent(String path) {
        String str = "";
        if (path.length() >= 1 && !"/".equals(path)) {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            int pos = path.lastIndexOf(File.separatorChar);
            if (pos == -1) {
                str = path;
            } else {
                str = path.substring(pos + 1);
            }
        }

        return str;
    }
    
    /**
     * Overwrites the file unconditionally and creates missing parent folders, ignoring the mkdirs
     * result, which differs from saveFile's override check. It returns true only after write and
     * flush succeed, and an IOException is logged with the absolute path and returns false.
     */
    public static boolean saveToFile(File aFile,byte[] data) {
        if (!aFile.getParentFile().exists()) {
            aFile.getParentFile().mkdirs();
        }

        boolean success = false;
        FileOutputStream out = null;
        try {
            if (!aFile.exists()) {
                aFile.createNewFile();
            }
            out = new FileOutputStream(aFile);
            out.write(data);
            out.flush();
            success = true;
        } catch (IOException e) {
            Log.e("aHome", "Failed to write to file: "+aFile.getAbsolutePath());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return success;
    }
    
    public static int getInt(int radix, String str, int defValue) {
       int n = defValue;
       try {
           // The text is parsed as a long and then cast, so values past the int range wrap instead
           // of failing. For example, "ffffffff" in radix 16 is 4294967295 and becomes -1.
           // Surrounding whitespace is trimmed, and a "0x" prefix or any other bad text gives the
           // default.
           n = str == null ? defValue : (int) Long.parseLong(str.trim(), radix);
       } catch(NumberFormatException e) {}
       return n;
   }

   /**
    * Same as the three-argument form with 0 as the default.
    */
   public static int getInt(int radix, String str) {
       return getInt(radix, str, 0);
   }

   /**
    * Base 10 with a caller-chosen default.
    */
   public static int getInt(String str, int defValue) {
       return getInt(10, str, defValue);
   }

   /**
    * Trimmed float parse, where null or unparsable text gives 0.
    */
   public static float getFloat(String str) {
       float n = 0;
       try {
           n = str == null ? 0 : Float.parseFloat(str.trim());
       } catch(NumberFormatException e) {}
       return n;
   }

   /**
    * Base 10 with 0 as the default, and it inherits the wrap-around for values past the int range.
    */
   public static int getInt(String str) {
       return getInt(10, str);
   }
   
   /**
    * Trimmed base-10 long parse, where null or unparsable text gives 0.
    */
   public static long getLong(String str) {
       long n = 0;
       try {
           n = str == null ? 0 : Long.parseLong(str.trim());
       } catch(NumberFormatException e) {}
       return n;
   }
   
   /**
    * Compares dot-separated version strings part by part as integers and returns the difference of
    * the first unequal pair. If all shared parts match, the longer string is greater. For example,
    * "1.10" vs "1.9" gives 10-9 = 1, and "1.0" vs "1" gives 1. A non-numeric part counts as 0, so
    * "1.a" equals "1.0". Only the sign of the result matters, not its size. Null arguments throw.
    */
   public static int compareVersion(String v1, String v2) {
       String[] s1 = v1.split("\\.");
       String[] s2 = v2.split("\\.");
       
       int min = s1.length < s2.length ? s1.length : s2.length, w1 = 0, w2 = 0;
       
       for(int i = 0; i < min; i++) {
           w1 = getInt(s1[i]);
           w2 = getInt(s2[i]);
           if(w1 != w2) {
               return w1-w2;
           }
       }
       
       return s1.length - s2.length;
    }
   
   /**
    * Returns the activities that can handle the intent under MATCH_DEFAULT_ONLY. The list is
    * trimmed and re-sorted in place, and only when it holds more than one entry. A null, empty or
    * single-entry list is returned untouched.
    */
   public static List<ResolveInfo> findTargetsForIntent(Intent intent, PackageManager pm) {
       List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
       if(list != null) {
           int count = list.size();
           if(count > 1) {
               ResolveInfo info = list.get(0);
               ResolveInfo mi;
               // Only the leading run of entries is kept, meaning those whose priority and
               // isDefault both equal the first entry's. From the first mismatch onward, every
               // remaining entry is removed, even if later ones would match again.
               for(int i=1; i<count;) {
                   mi = list.get(i);
                   if(info.priority != mi.priority || info.isDefault != mi.isDefault) {
                       while (i < count) {
                           list.remove(i);
                           count--;
                       }
                       break;
                   } else {
                       i++;
                   }
               }
               
               // Sorting by display label happens after trimming, so the entry that set the
               // reference priority may not end up first.
               Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
           }
       }
       
       return list;
    }
   
   /**
    * Copies a file or a folder tree, refusing to replace an existing destination unless override
    * is set. An existing destination is first renamed to "<name>.bak" in the same folder. On
    * success the backup is deleted, and on failure the partial copy is removed and the backup
    * renamed back. Folder children are copied recursively with the same override flag, and copying
    * stops at the first failed child.
    */
   public static boolean copyFile(File src, File dst, boolean override) {
       if(dst.exists() && !override) {
           return false;
       }
       
       File dstBackup = null;
       boolean success = true; 
       
       if(dst.exists()) {
           dstBackup = new File(dst.getParentFile(), dst.getName()+".bak");
           if(!dst.renameTo(dstBackup)) {
               return false;
           }
       }
       
       if(src.isFile()) {
           success = internalCopyFile(src, dst);
       } else {
           // mkdirs returns false if the folder cannot be created. After the rename above, the
           // destination no longer exists, so this creates it fresh.
           success = dst.mkdirs();
           if(success) {
               File[] fl = src.listFiles();
               int len = fl.length;
               for(int i=0; i<len; i++) {
                   success = copyFile(fl[i], new File(dst, fl[i].getName()), override);
                   if(!success) {
                       break;
                   }
               }
           }
       }
       
       if(success) {
           // When there was no backup, deleteFileRecursively receives null and just returns false.
           deleteFileRecursively(dstBackup);
       } else {
           deleteFileRecursively(dst);
           if(dstBackup != null) {
               dstBackup.renameTo(dst);
           }
       }
       
       return success;
   }
   
   /**
    * True only for the read-write mounted state. A read-only mount reports a different state and
    * returns false.
    */
   public static boolean hasExternalStorage() {
       String s = Environment.getExternalStorageState();
       return Environment.MEDIA_MOUNTED.equals(s);
   }
   
   /**
    * Deletes depth-first and stops at the first child that cannot be deleted, leaving the rest in
    * place and returning false. A null argument returns false.
    */
   public static boolean deleteFileRecursively(File file) {
       if(file == null) {
           return false;
       }
       
       if (file.isDirectory()) {
           File[] files = file.listFiles();
           for (File f: files) {
             if(!deleteFileRecursively(f)) {
                 return false;
             }
           }
           
           return file.delete();
       }
       
       return file.delete();
   }
   
   /**
    * Copies one file through a 65535-byte buffer, creating parent folders and the destination
    * first. Both streams are closed in the finally block. On an IOException the method returns
    * false and removes the partly written destination.
    */
   private static boolean internalCopyFile(File src, File dst) {
       FileInputStream fis = null;
       FileOutputStream fos = null;
       boolean success = false;
       try {
           if(!dst.exists()) {
               File parent = dst.getParentFile();
               parent.mkdirs();
               dst.createNewFile();
           }
           
           fis = new FileInputStream(src);
           fos = new FileOutputStream(dst);
           
           byte[] buf = new byte[65535];
           int num = 0;
           
           num = fis.read(buf);
           while(num != -1) {
               fos.write(buf, 0, num);
               num = fis.read(buf);
           }
           
           fos.flush();
           success = true;
       } catch (IOException e) {
       } finally {
           if(fis != null) {
               try {
                   fis.close();
               } catch (IOException e) {
               }
           }
           if(fos != null) {
               try {
                   fos.close();
               } catch (IOException e) {
               }
           }
       }
       
       // The cleanup runs after both streams are closed, so the partial file is no longer held
       // open when it is deleted.
       try {
           if(!success && dst.exists()) {
               dst.delete();
           }
       } catch (RuntimeException re) {
       }
       
       return success;
   }
   
   public static boolean importAHomeDatabase(Context ctx, File dbFile) {
       Cursor cursor = null;
       SQLiteDatabase sqldb = null;
       
       try {
           // The source file is read whole before the current rows are cleared, so a runtime
           // failure while reading it returns false with the old rows kept.
           if(dbFile.exists()) {
               sqldb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
               
               int version = sqldb.getVersion();
               
                cursor = sqldb.query("items",
                    new String[] { "_id", "title", "intent", "container_id", "screen",
                        "cellX", "cellY", "spanX", "spanY", "itemType", "subType",
                        "iconType", "iconPackage", "iconResource", "icon", "uri",
                        (version > 1) ? "displayMode" : "screen",
                        (version > 2) ? "appWidgetId" : "container_id" }, 
                    null, null, null, null, null);
                
                int count = cursor.getCount();
                
                ContentValues[] cv = new ContentValues[count];
                
                boolean moved = cursor.moveToFirst();
                
                int index = 0, i;
                
                while(moved) {
                    ContentValues values=new ContentValues();
                    
                    i = 0;
                    // Reads go by position, so the order of these reads must match the projection
                    // above exactly. Adding a column means changing both places.
                    values.put("_id", cursor.getInt(i++));
                    values.put("title", cursor.getString(i++));
                    values.put("intent", cursor.getString(i++));
                    values.put("container_id", cursor.getInt(i++));
                    values.put("screen", cursor.getInt(i++));
                    values.put("cellX", cursor.getInt(i++));
                    values.put("cellY", cursor.getInt(i++));
                    values.put("spanX", cursor.getInt(i++));
                    values.put("spanY", cursor.getInt(i++));
                    values.put("itemType", cursor.getInt(i++));
                    values.put("subType", cursor.getInt(i++));
                    values.put("iconType", cursor.getInt(i++));
                    values.put("iconPackage", cursor.getString(i++));
                    values.put("iconResource", cursor.getString(i++));
                    values.put("icon", cursor.getBlob(i++));
                    values.put("uri", cursor.getString(i++));
                    if(version > 1) values.put("displayMode", cursor.getInt(i++));
                    if(version > 2) values.put("appWidgetId", cursor.getInt(i++));
          
                    cv[index++] = values;
          
                    moved = cursor.moveToNext();
                }
                
                // insertAll runs only when deleteAll reports success, because && stops at the
                // first false.
                return DBUtil.deleteAll(ctx) && DBUtil.insertAll(ctx, cv);
           }
       } catch (RuntimeException re) {
       } finally {
           if(cursor != null) {
               cursor.close();
           }
           if(sqldb != null) {
               sqldb.close();
           }
       }
       return false;
   }
   
   /**
    * Imports the weather widget's "config" table by the same pattern. Version above 3 adds
    * text_color, and above 4 adds autoReload and autoReloadInterval. Lower versions fill those
    * projection slots with existing columns that are never read.
    */
   public static boolean importWeatherDatabase(Context ctx, File dbFile) {
       Cursor cursor = null;
       SQLiteDatabase sqldb = null;
       
       try {
           if(dbFile.exists()) {
               sqldb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
               
               int version = sqldb.getVersion();
               
               cursor = sqldb.query("config", new String[] {
                 "_id", "instance_id", "color", "unit_system", "country_name", "city_name",
                 "city_zipcode", (version > 3) ? "text_color" : "color", (version > 4) ? "autoReload" : "instance_id", 
                     (version > 4) ? "autoReloadInterval" : "instance_id"
               }, null, null, null, null, null);
               
               int count = cursor.getCount();
               
               ContentValues[] cv = new ContentValues[count];
                
               boolean moved = cursor.moveToFirst();
                
               int index = 0, i;
                
               while(moved) {
                  ContentValues values=new ContentValues();
                    
                  i = 0;
                  values.put("_id", cursor.getInt(i++));
                  values.put("instance_id", cursor.getInt(i++));
                  values.put("color", cursor.getInt(i++));
                  values.put("unit_system", cursor.getString(i++));
                  values.put("country_name", cursor.getString(i++));
                  values.put("city_name", cursor.getString(i++));
                  values.put("city_zipcode", cursor.getString(i++));
                  if(version > 3)  values.put("text_color", cursor.getInt(i++));
                  if(version > 4) {
                      // The flag is stored as a Boolean, and only the integer 1 maps to true. For
                      // example, a stored 2 becomes false.
                      values.put("autoReload", cursor.getInt(i++) == 1);
                      values.put("autoReloadInterval", cursor.getInt(i++));
                  }

                  cv[index++] = values;

                  moved = cursor.moveToNext();
                }
                
                return WeatherDBUtil.deleteAll(ctx) && WeatherDBUtil.insertAll(ctx, cv);
           }
       } catch (RuntimeException re) {
       } finally {
           if(cursor != null) {
               cursor.close();
           }
           if(sqldb != null) {
               sqldb.close();
           }
       }
       return false;
   }
   
   
   /**
    * Imports the digital clock's "config" table. Each version step adds one column: above 1
    * text_color, above 2 square_style, above 3 timeZoneId. On older files those slots repeat
    * existing columns and are skipped by the reads below.
    */
   public static boolean importDigitalClockDatabase(Context ctx, File dbFile) {
       Cursor cursor = null;
       SQLiteDatabase sqldb = null;
       
       try {           
           if(dbFile.exists()) {
               sqldb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
               
               int version = sqldb.getVersion();
               
               cursor = sqldb.query("config", new String[] {
                 "_id", "instance_id", "_24_hours", "color", "country_name", "city_name", 
                 (version > 1) ? "text_color" : "color",
                 (version > 2) ? "square_style" : "_24_hours",
                 (version > 3) ? "timeZoneId" : "country_name"
               }, null, null, null, null, null);
               
               int count = cursor.getCount();
                
               ContentValues[] cv = new ContentValues[count];
               
               boolean moved = cursor.moveToFirst();
                
               int index = 0, i;
                
               while(moved) {
                  ContentValues values = new ContentValues();
                    
                  i = 0;
                  values.put("_id", cursor.getInt(i++));
                  values.put("instance_id", cursor.getInt(i++));
                  values.put("_24_hours", cursor.getInt(i++));
                  values.put("color", cursor.getInt(i++));
                  values.put("country_name", cursor.getString(i++));
                  values.put("city_name", cursor.getString(i++));
                  
                  if(version > 1) values.put("text_color", cursor.getInt(i++));
                  if(version > 2) values.put("square_style", cursor.getInt(i++));
                  if(version > 3) values.put("timeZoneId", cursor.getString(i++));

                  cv[index++] = values;

                  moved = cursor.moveToNext();
                }
                
                return DCDBUtil.deleteAll(ctx) && DCDBUtil.insertAll(ctx, cv);
           }
       } catch (RuntimeException re) {
       } finally {
           if(cursor != null) {
               cursor.close();
           }
           if(sqldb != null) {
               sqldb.close();
           }
       }
       return false;
   }
    
   
    /**
     * Imports the analog clock's "config" table. The two label flags become Booleans, true only
     * for 1, and timeZoneId is read only above version 1.
     */
    public static boolean importAnalogClockDatabase(Context ctx, File dbFile) {
       Cursor cursor = null;
       SQLiteDatabase sqldb = null;
       
       try {
           if(dbFile.exists()) {
               sqldb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
               
               int version = sqldb.getVersion();
               
               cursor = sqldb.query("config", new String[] {
                 "_id", "instance_id", "country_name", "city_name", "show_date_label", "show_time_zone_label",
                 (version > 1) ? "timeZoneId" : "country_name"
               }, null, null, null, null, null);
               
               int count = cursor.getCount();
                
               ContentValues[] cv = new ContentValues[count];
               
               boolean moved = cursor.moveToFirst();
                
               int index = 0, i;
                
               while(moved) {
                  ContentValues values = new ContentValues();
                    
                  i = 0;
                  values.put("_id", cursor.getInt(i++));
                  values.put("instance_id", cursor.getInt(i++));
                  values.put("country_name", cursor.getString(i++));
                  values.put("city_name", cursor.getString(i++));
                  values.put("show_date_label", cursor.getInt(i++) == 1);
                  values.put("show_time_zone_label", cursor.getInt(i++) == 1);
                  
                  if(version > 1) values.put("timeZoneId", cursor.getString(i++));

                  cv[index++] = values;

                  moved = cursor.moveToNext();
                }
                
                return ACDBUtil.deleteAll(ctx) && ACDBUtil.insertAll(ctx, cv);
           }
       } catch (RuntimeException re) {
       } finally {
           if(cursor != null) {
               cursor.close();
           }
           if(sqldb != null) {
               sqldb.close();
           }
       }
       return false;
   }
    
    /**
     * Imports the stock widget's "config" table with a fixed ten-column projection and no version
     * check. A file lacking any of these columns fails the query, which is caught as a
     * RuntimeException and returns false.
     */
    public static boolean importStockDatabase(Context ctx, File dbFile) {
       Cursor cursor = null;
       SQLiteDatabase sqldb = null;
       
       try {
           if(dbFile.exists()) {
               sqldb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
               
               cursor = sqldb.query("config", new String[] {
                 "_id", "instanceId", "bgcolor", "textColor", "symbols", "showChangePercent",
                 "showStockName", "autoReload", "autoReloadInterval", "height"
               }, null, null, null, null, null);
               
               int count = cursor.getCount();
                
               ContentValues[] cv = new ContentValues[count];
               
               boolean moved = cursor.moveToFirst();
                
               int index = 0, i;
                
               while(moved) {
                  ContentValues values = new ContentValues();
                    
                  i = 0;
                  values.put("_id", cursor.getInt(i++));
                  values.put("instanceId", cursor.getInt(i++));
                  values.put("bgcolor", cursor.getInt(i++));
                  values.put("textColor", cursor.getInt(i++));
                  values.put("symbols", cursor.getString(i++));
                  values.put("showChangePercent", cursor.getInt(i++) == 1);
                  values.put("showStockName", cursor.getInt(i++) == 1);
                  values.put("autoReload", cursor.getInt(i++) == 1);
                  values.put("autoReloadInterval", cursor.getInt(i++));
                  values.put("height", cursor.getInt(i++));

                  cv[index++] = values;

                  moved = cursor.moveToNext();
                }
                
                return StockDBUtil.deleteAll(ctx) && StockDBUtil.insertAll(ctx, cv);
           }
       } catch (RuntimeException re) {
       } finally {
           if(cursor != null) {
               cursor.close();
           }
           if(sqldb != null) {
               sqldb.close();
           }
       }
       return false;
   }
    
    /**
     * Imports the sports widget's "config" table. Above version 1 it also reads lastUpdateTime as
     * a long plus the two reload settings, and older files repeat instanceId in those slots. The
     * trailing comma in the projection array is legal Java and adds no element.
     */
    public static boolean importESPNDatabase(Context ctx, File dbFile) {
       Cursor cursor = null;
       SQLiteDatabase sqldb = null;
       
       try {
           if(dbFile.exists()) {
               sqldb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
               
               int version = sqldb.getVersion();
               
               cursor = sqldb.query("config", new String[] {
                 "_id", "instanceId", "league", "currentPanel","bgcolor", "textColor", "height",
                 (version > 1) ? "lastUpdateTime" : "instanceId",
                 (version > 1) ? "autoReload" : "instanceId",
                 (version > 1) ? "autoReloadInterval" : "instanceId",
               }, null, null, null, null, null);
               
               int count = cursor.getCount();
                
               ContentValues[] cv = new ContentValues[count];
               
               boolean moved = cursor.moveToFirst();
                
               int index = 0, i;
                
               while(moved) {
                  ContentValues values = new ContentValues();
                    
                  i = 0;
                  values.put("_id", cursor.getInt(i++));
                  values.put("instanceId", cursor.getInt(i++));
                  values.put("league", cursor.getString(i++));
                  values.put("currentPanel", cursor.getInt(i++));
                  values.put("bgcolor", cursor.getInt(i++));
                  values.put("textColor", cursor.getInt(i++));
                  values.put("height", cursor.getInt(i++));
                  if(version > 1) {
                      values.put("lastUpdateTime", cursor.getLong(i++));
                      values.put("autoReload", cursor.getInt(i++) == 1);
                      values.put("autoReloadInterval", cursor.getInt(i++));
                  }

                  cv[index++] = values;

                  moved = cursor.moveToNext();
                }
                
                return ESPNDBUtil.deleteAll(ctx) && ESPNDBUtil.insertAll(ctx, cv);
           }
       } catch (RuntimeException re) {
       } finally {
           if(cursor != null) {
               cursor.close();
           }
           if(sqldb != null) {
               sqldb.close();
           }
       }
       return false;
   }
    
    /**
     * Imports the RSS reader's "config" table with a fixed nine-column projection and no version
     * check. Booleans are true only for 1, and lastUpdateTime is kept as a long.
     */
    public static boolean importRSSReaderDatabase(Context ctx, File dbFile) {
       Cursor cursor = null;
       SQLiteDatabase sqldb = null;
       
       try {
           if(dbFile.exists()) {
               sqldb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
               
               cursor = sqldb.query("config", new String[] {
                 "_id", "instanceId", "bgcolor", "textColor", "autoReload", "autoReloadInterval", "height", "lastUpdateTime", "feedIds"
               }, null, null, null, null, null);
               
               int count = cursor.getCount();
                
               ContentValues[] cv = new ContentValues[count];
               
               boolean moved = cursor.moveToFirst();
                
               int index = 0, i;
                
               while(moved) {
                  ContentValues values = new ContentValues();
                    
                  i = 0;
                  values.put("_id", cursor.getInt(i++));
                  values.put("instanceId", cursor.getInt(i++));
                  values.put("bgcolor", cursor.getInt(i++));
                  values.put("textColor", cursor.getInt(i++));
                  values.put("autoReload", cursor.getInt(i++) == 1);
                  values.put("autoReloadInterval", cursor.getInt(i++));
                  values.put("height", cursor.getInt(i++));
                  values.put("lastUpdateTime", cursor.getLong(i++));
                  values.put("feedIds", cursor.getString(i++));

                  cv[index++] = values;

                  moved = cursor.moveToNext();
                }
                
                return RSSReaderDBUtil.deleteAll(ctx) && RSSReaderDBUtil.insertAll(ctx, cv);
           }
       } catch (RuntimeException re) {
       } finally {
           if(cursor != null) {
               cursor.close();
           }
           if(sqldb != null) {
               sqldb.close();
           }
       }
       return false;
   }
   
   /**
    * Works on the canonical path, so relative segments and links are resolved before the extension
    * is taken. It returns "" when canonicalization fails.
    */
   public static final String getExtension(File file) {
       String ext = null;
       try {
           ext = getExtension(file.getCanonicalPath());
       } catch (IOException ex) {
           ext = "";
       }
       return ext;
   }

   /**
    * Takes the text after the last dot of the final path segment. For example, "/x/archive.tar.gz"
    * gives "gz", "/a.b/c" gives "", and "name." gives "". With no separator, a leading dot as in
    * ".bashrc" gives "". With a separator, the searched text starts at the separator, so
    * "/x/.bashrc" gives "bashrc".
    */
   public static final String getExtension(String filename) {
       String ext = null;
       int slashIndex = filename.lastIndexOf(File.separatorChar);

       if (slashIndex == -1) {
           slashIndex = 0;
       }

       int i = filename.substring(slashIndex).lastIndexOf('.');

       if ((i != -1) && (i != 0)) {
           ext = filename.substring(slashIndex + i + 1);
       } else {
           ext = "";
       }

       return ext;
   }
   
   /**
    * Formats a byte count with binary thresholds and at most two decimals, dropping trailing
    * zeros. For example, 1023 gives "1023B", 1536 gives "1.5KB", and 1048576 gives "1MB". Negative
    * sizes fall in the first branch. DecimalFormat uses the default locale's decimal separator,
    * and float division limits precision for very large sizes.
    */
   public static String getSizeString(long size) {
       if (size < 1024) {
           return String.valueOf(size) + "B";
       } else if (size < 1048576) {
           return (new DecimalFormat("###0.##")).format(size / 1024f) + "KB";
       } else if (size < 1073741824) {
           return (new DecimalFormat("###0.##")).format(size / 1048576f) + "MB";
       } else {
           return (new DecimalFormat("#######0.##")).format(size / 1073741824f) + "GB";
       }
   }
   
   /**
    * Derives a pressed-state color by shifting HSV brightness by 0.2 away from the extremes while
    * keeping alpha. A value at or below 0.8 is raised, so 0.5 becomes 0.7, and a higher value is
    * lowered, so 0.9 becomes 0.7. The caller's hsv array, which needs at least three elements, is
    * overwritten as scratch.
    */
   public static int getPressColor(int foreColor, final float[] hsv) {
       int alpha = Color.alpha(foreColor);
       int red = Color.red(foreColor);
       int green = Color.green(foreColor);
       int blue = Color.blue(foreColor);
      
       Color.RGBToHSV(red,green,blue,hsv);
       
       if(hsv[2] <= 0.8) {
           hsv[2] = (float) Math.min(1.0,hsv[2] + 0.2);
       } else {
           hsv[2] = (float) Math.max(0.0,hsv[2] - 0.2);
       }
       
       foreColor = Color.HSVToColor(alpha, hsv);
       return foreColor; 
    }

    /**
     * Builds a selector whose two entries are 80x88 rounded-rectangle vertical gradients derived
     * from the drawer focus color preference: a stronger one for the pressed state and a softer
     * one for the window-focused state. Pressed is added first, so it wins when both states apply.
     * No wildcard entry is added, so in any other state no entry matches. Both bitmaps are drawn
     * through the shared sCanvas.
     */
    public static Drawable createGridSelector() {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = null;
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        RectF rect = new RectF();
        int backColor = PrefUtil.getDrawerIconFocusColor();
        StateListDrawable drawable = new StateListDrawable();
        
        int width = 80;
        // 80*88/80 evaluates to 88, so each bitmap is 80 wide and 88 tall.
        int height = width*88/80;

        // RGB_565 has no alpha channel, so the corners outside the rounded rectangle are opaque in
        // the final bitmaps.
        Bitmap b1 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        canvas=sCanvas;
        canvas.setBitmap(b1);
        boolean whiteColor=false;
        
        int alpha=Color.alpha(backColor);
        int red=Color.red(backColor);
        int green=Color.green(backColor);
        int blue=Color.blue(backColor);
        Color.RGBToHSV(red,green,blue,hsv1);
        Color.RGBToHSV(red,green,blue,hsv2);
        // A focus color with brightness 0.5 or lower counts as dark. In both cases the top of the
        // focused gradient is lighter than the bottom.
        if(hsv1[2] <= 0.5) {
            whiteColor=true;
            // For example, a focus brightness of 0.4 gives a top of 0.7 and a bottom of 0.2, while
            // 0.8 gives a top of 1.0 (from hsv2) and a bottom of 0.5 (from hsv1).
            hsv1[2] = (float) Math.min(1.0,hsv1[2] + 0.3);
        } else {
            hsv1[2] = (float) Math.max(0.0,hsv1[2] - 0.3);
        }
        
        if((whiteColor)){
            hsv2[2] = (float) Math.max(0.0,hsv2[2] - 0.2);
        } else {
            hsv2[2] = (float) Math.min(1.0,hsv2[2] + 0.2);
        }
        int mid1,mid2;
        // The ternaries swap which array supplies the top color depending on the dark or light
        // case, so the lighter array always feeds mid1.
        mid1=Color.HSVToColor(alpha, (whiteColor ? hsv1 : hsv2));
        mid2=Color.HSVToColor(alpha, (whiteColor ? hsv2 : hsv1));
        
        // The gradient spans exactly the bitmap height, so MIRROR tiling never comes into play
        // inside the drawn rectangle.
        LinearGradient gradient = new LinearGradient(0, 0, 0, height, new int[] {
            mid1, mid2
        }, null, Shader.TileMode.MIRROR);
        paint.setShader(gradient);
        rect.set(0,0,width, height);
        canvas.drawRoundRect(rect, 4, 4, paint);
        paint.setShader(null);

        Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // The local canvas variable is the same object as sCanvas, so the next drawRoundRect
        // through canvas lands in b2.
        sCanvas.setBitmap(b2);

        // This widens the contrast for the pressed image. Brightness 0.4 gives 0.9 over 0.4, and
        // 0.8 gives 1.0 over 0.3. The unclamped steps stay within 0 to 1: in the dark case hsv1 is
        // at most 0.5+0.3+0.2, and in the light case it is at least 0.5-0.3-0.2.
        if(whiteColor){
            hsv1[2] += 0.2;
            hsv2[2] = (float) Math.min(1.0,hsv2[2] + 0.2);
        }else{
            hsv1[2] -= 0.2;
            hsv2[2] = (float) Math.max(0.0,hsv2[2] - 0.2);
        }
         mid1=Color.HSVToColor(alpha, (whiteColor ? hsv1 : hsv2));
         mid2=Color.HSVToColor(alpha, (whiteColor ? hsv2 : hsv1));

        gradient = new LinearGradient(0, 0, 0, height, new int[] {
            mid1, mid2
        }, null, Shader.TileMode.MIRROR);
        paint.setShader(gradient);
        canvas.drawRoundRect(rect, 4, 4, paint);
        paint.setShader(null);

        // The second, higher-contrast bitmap becomes the pressed image, and the first becomes the
        // window-focused image below.
        Drawable d = new FastBitmapDrawable(b2);
        drawable.addState(new int[] {
            android.R.attr.state_pressed
        }, d);

        Drawable d2 = new FastBitmapDrawable(b1);

        drawable.addState(new int[] {
            android.R.attr.state_window_focused
        }, d2);

        return drawable;
    }
}
