/*
 * Keeps the launcher's in-memory model: desktop, dock and folder items, system app widgets, the
 * installed applications, the widget catalog and the recent-apps list, together with the adapters
 * that show them. loadUserItems starts an ItemsLoader thread that can seed the provider from the
 * favorites XML, refresh stored labels after a locale change, and sort every provider row into the
 * desktop, dock and folder collections. When that load is not stopped, it then calls
 * home.onItemsLoaded on the UI thread and, unless the reload was forced, loadApplications.
 * loadApplications swaps in fresh lists and adapters and runs an AppLoader thread that fills them
 * and posts onAppReloaded. loadRecentApp does nothing until applications have loaded, because it
 * matches recent tasks against that list.
 */
package mobi.callavex.ahome_test.utils;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.provider.AHomeProvider;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.models.AppWidgetInfo;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.ApplicationsAdapter;
import mobi.callavex.ahome_test.ui.models.ExternalWidget;
import mobi.callavex.ahome_test.ui.models.FolderInfo;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.LiveFolderInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.ui.models.WidgetsAdapter;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance holds one set of lists at a time. The add and remove methods dereference lists
 * that only ItemsLoader.run creates, so they need a finished item load.
 */
public class ModelManager {
    /**
     * Created with the default locale when the class is loaded, and again when applications are
     * reloaded for a locale change; both sort comparators use it.
     */
    private static Collator sCollator = Collator.getInstance();
    /**
     * Upper bound, in milliseconds, on each join that waits for a stopped loader. Once it has
     * passed, the caller goes on and starts or drops loaders while the old thread may still be
     * finishing its current step.
     */
    private static final long APPLICATION_NOT_RESPONDING_TIMEOUT = 5000; // 5 seconds

    /**
     * The loader of the latest item load. It is replaced by every non-fast-path loadUserItems call
     * and dropped by clearAll.
     */
    private ItemsLoader mItemsLoader;
    /**
     * Created fresh by ItemsLoader.run. It receives applications, shortcuts, user and live folders
     * and built-in widgets whose container is the desktop.
     */
    private ArrayList<ItemInfo> mDesktopItems;
    /**
     * Holds only system app widgets (SUB_TYPE_APP_WIDGET). Rows of that kind whose container is
     * not the desktop are logged and left out.
     */
    private ArrayList<AppWidgetInfo> mDesktopAppWidgets;
    /**
     * Holds the items, user folders and live folders whose container is the dock.
     */
    private ArrayList<ItemInfo> mDockItems;

    private AppLoader mAppLoader;
    /**
     * Launcher activities sorted by title. The same list object is wrapped by
     * mApplicationsAdapter, so AppLoader adds into what the adapter shows.
     */
    private ArrayList<ApplicationInfo> mApplications;
    /**
     * Built by loadRecentApp from the same ApplicationInfo objects as mApplications, ordered like
     * the recent tasks, newest first.
     */
    private ArrayList<ApplicationInfo> mRecentApps;

    /**
     * Set only by an ItemsLoader that was not stopped. It is cleared before each new item load and
     * by abortLoaders.
     */
    private boolean mItemsLoaded = false;
    private boolean mAppLoaded = false;
    /**
     * Cleared whenever an AppLoader finishes, so the next loadRecentApp rebuilds the list from the
     * new application objects.
     */
    private boolean mRecentAppLoaded = false;

    /**
     * The built-in widgets plus one ExternalWidget per installed app widget provider, sorted by
     * title.
     */
    private ArrayList<Widget> mWidgets;
    /**
     * Keyed by provider row id. It holds user and live folders, including folders that are created
     * only because an item's container names their id.
     */
    private HashMap<Integer, FolderInfo> mFolders;

    private Thread mItemLoaderThread;
    private Thread mAppLoaderThread;

    /**
     * The adapters are set to null by unbind and clearAll. The load methods build them again over
     * the kept lists.
     */
    private WidgetsAdapter mWidgetsAdapter;
    private ApplicationsAdapter mApplicationsAdapter;
    private ApplicationsAdapter mRecentAppsAdapter;

    /*****
     ***** Population/Unpopulation
     *****/

    public void clearAll() {
        // Running loaders are stopped and then joined one at a time, each for at most the timeout,
        // before any reference is dropped. An interrupt during a wait only ends that wait.
        if (mItemsLoader != null && mItemsLoader.isRunning()) {
            mItemsLoader.stop();
            try {
                mItemLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        if (mAppLoader != null && mAppLoader.isRunning()) {
            mAppLoader.stop();
            try {
                mAppLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
            } catch (InterruptedException e) {
                // Ignore junk
            }
        }
        // With the loaded flags false, the next loadUserItems and loadApplications start new
        // loaders. loadRecentApp does nothing until a new AppLoader finishes.
        mItemsLoader = null;
        mAppLoader = null;
        mDesktopItems = null;
        mDesktopAppWidgets = null;
        mDockItems = null;
        mApplications = null;
        mRecentApps = null;
        mWidgets = null;
        mFolders = null;
        mItemsLoaded = false;
        mAppLoaded = false;
        mWidgetsAdapter = null;
        mApplicationsAdapter = null;
        mRecentAppsAdapter = null;
    }
    
    /**
     * Only mDesktopItems is scanned, so entries kept in mDesktopAppWidgets are not consulted. This
     * needs a finished item load, because the list is null before one.
     */
    public boolean isScreenEmpty(int screen) {
        for (ItemInfo item : mDesktopItems) {
            if (item.screen == screen) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null until loadApplications runs, and again after unbind or clearAll.
     */
    public ApplicationsAdapter getApplicationsAdapter() {
        return mApplicationsAdapter;
    }

    public WidgetsAdapter getWidgetsAdapter() {
        return mWidgetsAdapter;
    }

    public ApplicationsAdapter getRecentAppsAdapter() {
        return mRecentAppsAdapter;
    }

    /*****
     ***** find
     *****/
    private UserFolderInfo findOrMakeUserFolder(HashMap<Integer, FolderInfo> folders, int id) {
        // A folder is created when the id is missing and also when the stored entry is a live
        // folder, which it replaces. An item row whose container is a folder id can be read before
        // that folder's own row, so the folder is made empty here and its row fills in the title
        // and position later.
        FolderInfo folderInfo = folders.get(id);
        if (folderInfo == null || !(folderInfo instanceof UserFolderInfo)) {
            folderInfo = new UserFolderInfo();
            folders.put(id, folderInfo);
        }

        return (UserFolderInfo) folderInfo;
    }

    /**
     * Mirrors findOrMakeUserFolder: a user folder stored under the same id is replaced by a new
     * live folder.
     */
    private LiveFolderInfo findOrMakeLiveFolder(HashMap<Integer, FolderInfo> folders, int id) {
        FolderInfo folderInfo = folders.get(id);
        if (folderInfo == null || !(folderInfo instanceof LiveFolderInfo)) {
            folderInfo = new LiveFolderInfo();
            folders.put(id, folderInfo);
        }

        return (LiveFolderInfo) folderInfo;
    }

    /**
     * Every application entry and every application-type desktop or dock item gets a fresh themed
     * icon and is marked filtered. A shortcut is reloaded only when its icon did not come from a
     * stored bitmap. Folder contents and widgets are left alone. mApplications, mDesktopItems and
     * mDockItems must all be loaded.
     */
    public void reloadAllIcons(final AHome home) {
        for (ApplicationInfo info : mApplications) {
            info.icon = Utilities.loadAppThemeIcon(home, info.intent);
            info.filtered = true;
        }
        for (ItemInfo info : mDesktopItems) {
            switch (info.itemType) {
                case Constants.ITEM_TYPE_APPLICATION:
                    ((ApplicationInfo)info).icon =
                            Utilities.loadAppThemeIcon(home, ((ApplicationInfo)info).intent);
                    ((ApplicationInfo)info).filtered = true;
                    break;
                case Constants.ITEM_TYPE_SHORTCUT:
                    // customIcon is true only for shortcuts whose icon was decoded from the stored
                    // blob in getShortcut, and that icon is kept.
                    if (!((ApplicationInfo)info).customIcon) {
                        ((ApplicationInfo)info).icon =
                            Utilities.loadAppThemeIcon(home, ((ApplicationInfo)info).intent);
                    }
                    break;
            }
        }
        for (ItemInfo info : mDockItems) {
            switch (info.itemType) {
                case Constants.ITEM_TYPE_APPLICATION:
                    ((ApplicationInfo)info).icon =
                            Utilities.loadAppThemeIcon(home, ((ApplicationInfo)info).intent);
                    ((ApplicationInfo)info).filtered = true;
                    break;
                case Constants.ITEM_TYPE_SHORTCUT:
                    if (!((ApplicationInfo)info).customIcon) {
                        ((ApplicationInfo)info).icon =
                            Utilities.loadAppThemeIcon(home, ((ApplicationInfo)info).intent);
                    }
                    break;
            }
        }
    }


    /**
     * Returns null when the package manager resolves no activity for the intent. ItemsLoader then
     * builds a blank item with the default activity icon. The activity label set here is
     * overwritten by the stored title when ItemsLoader copies the row.
     */
    private ApplicationInfo getApplicationInfo(Context context,
                                        Intent intent) {
        // Resolve the activity and load its themed icon
        final PackageManager manager = context.getPackageManager();
        final ResolveInfo resolveInfo = manager.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            Log.w("aHome", "failed to resolve " + intent);
            return null;
        }

        final ApplicationInfo info = new ApplicationInfo();
        final ActivityInfo activityInfo = resolveInfo.activityInfo;
        info.icon = Utilities.loadAppThemeIcon(context, intent);
        info.filtered = true;

        if (info.title == null || info.title.length() == 0) {
            info.title = activityInfo.loadLabel(manager);
        }
        if (info.title == null) {
            info.title = "";
        }

        // The item type is set so that reloadAllIcons and unbindDrawables treat the item as an
        // application.
        info.itemType = Constants.ITEM_TYPE_APPLICATION;
        return info;
    }

    /**
     * The search order is desktop, then dock, then the contents of each user folder, and the first
     * match wins. Live folder contents and desktop app widgets are not searched. The result is
     * null when nothing matches or nothing is loaded.
     */
    public ItemInfo getItemById(int id) {
        if (mDesktopItems != null) {
            for (ItemInfo info : mDesktopItems) {
                if (info.id == id) {
                    return info;
                }
            }
        }
        if (mDockItems != null) {
            for (ItemInfo info : mDockItems) {
                if (info.id == id) {
                    return info;
                }
            }
        }
        if (mFolders != null) {
            for (FolderInfo folder : mFolders.values()) {
                if (folder instanceof UserFolderInfo) {
                    UserFolderInfo ufInfo = (UserFolderInfo) folder;
                    for (ApplicationInfo info : ufInfo.contents) {
                        if (info.id == id) {
                            return info;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The icon is chosen in four steps: a stored bitmap when the row's icon type is bitmap, then
     * the themed icon for the intent, then, only for resource-type rows that still have no icon,
     * the named resource in the named package, and last the default activity icon. For example, a
     * resource-type row whose themed icon loads never reads its package or resource columns, so
     * iconResource stays unset.
     */
    private ApplicationInfo getShortcut(PackageManager manager,
                                        Cursor c,
                                        final AHome home,
                                        int iconTypeIndex,
                                        int iconPackageIndex,
                                        int iconResourceIndex,
                                        int iconIndex,
                                        Intent intent) {
        final ApplicationInfo info = new ApplicationInfo();
        info.itemType = Constants.ITEM_TYPE_SHORTCUT;

        final int iconType = c.getInt(iconTypeIndex);
        switch (iconType) {
            case Constants.ICON_TYPE_BITMAP:
                // If the blob does not decode, the bitmap is null and the next step tries the
                // themed icon.
                final byte[] data = c.getBlob(iconIndex);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    // The thumbnail marks the icon as custom, so reloadAllIcons keeps it.
                    info.icon = new FastBitmapDrawable(Utilities.createBitmapThumbnail(bitmap, home));
                    info.filtered = true;
                    info.customIcon = true;
                }
                break;
            default:
                break;
        }
        if (info.icon == null) {
            info.icon = Utilities.loadAppThemeIcon(home, intent);
            info.filtered = true;
            info.customIcon = false;
        }

        // The stored resource is consulted only when the themed icon failed.
        if (info.icon == null && iconType == Constants.ICON_TYPE_RESOURCE) {
            final String packageName = c.getString(iconPackageIndex);
            final String resourceName = c.getString(iconResourceIndex);
            PackageManager packageManager = home.getPackageManager();
            try {
                Resources resources = packageManager.getResourcesForApplication(packageName);
                final int id = resources.getIdentifier(resourceName, null, null);
                // An identifier of 0 means the resource name was not found, and the package's
                // default activity icon is used instead.
                if (id != 0) {
                    info.icon = resources.getDrawable(id);
                } else {
                    info.icon = packageManager.getDefaultActivityIcon();
                }
            } catch (Exception e) {
                Log.e("aHome","failed to load icon from "+packageName+":"+resourceName);
            }
            // The icon resource is recorded only when an icon was loaded through this branch.
            if (info.icon != null) {
                info.iconResource = new Intent.ShortcutIconResource();
                info.iconResource.packageName = packageName;
                info.iconResource.resourceName = resourceName;
                info.customIcon = false;
            }
        }
        if (info.icon == null) {
            info.icon = home.getPackageManager().getDefaultActivityIcon();
        }

        return info;
    }

    /**
     * Walks every provider row and looks only at application-type rows whose intent has the MAIN
     * action and an explicit component. The stored title is rewritten to the activity's current
     * label when it differs or is null. Updates go through CONTENT_URI_NO_NOTIFICATION rather than
     * CONTENT_URI.
     */
    private static void updateShortcutLabels(ContentResolver resolver, PackageManager manager) {
        Cursor c = resolver.query(AHomeProvider.CONTENT_URI, new String[] {
                "_id", "title", "intent", "itemType"
            }, null, null, null);

        final int idIndex = c.getColumnIndexOrThrow("_id");
        final int intentIndex = c.getColumnIndexOrThrow("intent");
        final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
        final int titleIndex = c.getColumnIndexOrThrow("title");

        try {
            while (c.moveToNext()) {
                // The try sits inside the loop, so a malformed intent URI or an uninstalled
                // component skips only that row and the walk goes on.
                try {
                    final int itemType = c.getInt(itemTypeIndex);
                    if (itemType != Constants.ITEM_TYPE_APPLICATION) {
                        continue;
                    }
                    final String intentUri = c.getString(intentIndex);
                    if (intentUri != null) {
                        final Intent shortcut = Intent.getIntent(intentUri);
                        if (Intent.ACTION_MAIN.equals(shortcut.getAction())) {
                            final ComponentName name = shortcut.getComponent();
                            if (name != null) {
                                final ActivityInfo activityInfo = manager.getActivityInfo(name, 0);
                                final String title = c.getString(titleIndex);
                                String label = getLabel(manager, activityInfo);
                                // For example, a row stored as "Mail" whose activity now reports
                                // "Correo" is updated by its _id to "Correo". A row that already
                                // matches is not written.
                                if (title == null || !title.equals(label)) {
                                    final ContentValues values = new ContentValues();
                                    values.put("title", label);
                                    resolver.update(AHomeProvider.CONTENT_URI_NO_NOTIFICATION, 
                                            values, "_id=?", new String[] { 
                                            String.valueOf(c.getLong(idIndex))
                                        });
                                }
                            }
                        }
                    }
                } catch (URISyntaxException e) {
                    // Ignore
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Only resource-type icons are handled, and other types leave the folder icon untouched. The
     * icon is set only when the resource resolves to a non-zero id. The package and resource names
     * are recorded even when loading failed, so the folder keeps the reference.
     */
    private static void loadLiveFolderIcon(final AHome home, final Cursor c,
            int iconTypeIndex, int iconPackageIndex, int iconResourceIndex,
            LiveFolderInfo liveFolderInfo) {

        int iconType = c.getInt(iconTypeIndex);
        switch (iconType) {
            case Constants.ICON_TYPE_RESOURCE:
                final String packageName = c.getString(iconPackageIndex);
                final String resourceName = c.getString(iconResourceIndex);
                PackageManager packageManager = home.getPackageManager();
                try {
                    Resources resources = packageManager.getResourcesForApplication(packageName);
                    final int id = resources.getIdentifier(resourceName, null, null);
                    if (id != 0) {
                        liveFolderInfo.icon = resources.getDrawable(id);
                    }
                } catch (Exception e) {
                    // drop this.  we have other places to look for icons
                }
                // the resource
                liveFolderInfo.iconResource = new Intent.ShortcutIconResource();
                liveFolderInfo.iconResource.packageName = packageName;
                liveFolderInfo.iconResource.resourceName = resourceName;
                break;
            default:
                break;
        }

    }

    /**
     * Returns the activity label as a String. updateShortcutLabels compares it with the stored
     * title.
     */
    private static String getLabel(PackageManager manager, ActivityInfo activityInfo) {
        String label = activityInfo.loadLabel(manager).toString();
        if (label == null) {
            label = manager.getApplicationLabel(activityInfo.applicationInfo).toString();
            if (label == null) {
                label = activityInfo.name;
            }
        }
        return label;
    }

    /**
     * Fast path: when items are loaded, no reload is forced and the locale is unchanged, no thread
     * starts. loadApplications runs and onItemsLoaded(false) is called right away on the caller's
     * thread. In every other case any running ItemsLoader is stopped and joined, and a new one is
     * started. initApps makes it seed the provider from the favorites XML first.
     */
    public void loadUserItems(final AHome home, boolean localeChanged,
                              boolean initApps, boolean forceReload) {
        if (!forceReload && mItemsLoaded && !localeChanged) {
            loadApplications(home, localeChanged);
            home.onItemsLoaded(false);
        } else {
            // The previous loader is stopped before the new one starts, so only one of them goes
            // on past its stop check. The join keeps the wait within the timeout.
            if (mItemsLoader != null && mItemsLoader.isRunning()) {
                mItemsLoader.stop();
                try {
                    mItemLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            mItemLoaderThread = null;
            // Cleared before the new thread starts, so isItemsLoaded reports false for the whole
            // load.
            mItemsLoaded = false;
            mItemsLoader = new ItemsLoader(home, localeChanged, initApps, forceReload);
            mItemLoaderThread = new Thread(mItemsLoader, "Items Loader");
            mItemLoaderThread.start();
        }
    }

    /**
     * With applications loaded and no locale change, the existing lists are kept and only new
     * adapters are made over them before onAppReloaded. Otherwise fresh lists and adapters are
     * installed first and then a new AppLoader is started.
     */
    public void loadApplications(final AHome home, boolean localeChanged) {
        if (mAppLoaded && !localeChanged) {
            mApplicationsAdapter = null;
            mApplicationsAdapter = new ApplicationsAdapter(home, mApplications);
            mWidgetsAdapter = null;
            mWidgetsAdapter = new WidgetsAdapter(home, mWidgets);
            home.onAppReloaded();
        } else {
            // The lists and adapters are replaced for every load, so the new AppLoader never adds
            // into lists that a stopped one already partly filled. Each list is assigned inside
            // the adapter constructor call, so the field and the adapter share one instance.
            mApplicationsAdapter = null;
            mApplications = null;
            mWidgetsAdapter = null;
            mWidgets = null;
            mApplicationsAdapter = new ApplicationsAdapter(home,
                    mApplications = new ArrayList<ApplicationInfo>());
            mWidgetsAdapter = new WidgetsAdapter(home, mWidgets = new ArrayList<Widget>());

            // The old AppLoader keeps references to its own earlier lists, so stopping it here
            // cannot reach the lists just created.
            if (mAppLoader != null && mAppLoader.isRunning()) {
                mAppLoader.stop();
                try {
                    mAppLoaderThread.join(APPLICATION_NOT_RESPONDING_TIMEOUT);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            mAppLoaderThread = null;
            // A locale change replaces the shared Collator before the new loader starts, so its
            // sort uses the new locale.
            if (localeChanged) sCollator = Collator.getInstance();
            mAppLoader = new AppLoader(home);
            mAppLoaderThread = new Thread(mAppLoader, "App Loader");
            // Minimum priority, so the package and widget queries compete less with the UI thread.
            mAppLoaderThread.setPriority(Thread.MIN_PRIORITY);
            // Cleared before start, so a loadRecentApp call made during the load does nothing.
            mAppLoaded = false;
            mAppLoaderThread.start();
        }
    }

    /**
     * Nothing happens until applications have loaded. After that, a loaded recent list with no
     * forced reload only gets a new adapter. Otherwise recent tasks are read and matched to
     * launcher entries by a "package/class" key.
     */
    public void loadRecentApp(final AHome home, boolean forceReload) {
        if (mAppLoaded) {
            if (mRecentAppLoaded && !forceReload) {
                mRecentAppsAdapter = null;
                mRecentAppsAdapter = new ApplicationsAdapter(home, mRecentApps);
                home.onRecentAppReloaded();
            } else {
                // topApp is taken from the current first entry. It is the key the newest task is
                // compared against.
                String topApp = null;
                // One builder is reused for every key, so the key format is the same on both sides
                // of each comparison.
                StringBuilder buf = new StringBuilder();
                if (mRecentApps != null && !mRecentApps.isEmpty()) {
                    ApplicationInfo app = mRecentApps.get(0);
                    ComponentName cn = app.intent.getComponent();
                    if (cn != null) {
                        buf.append(cn.getPackageName());
                        buf.append('/');
                        buf.append(cn.getClassName());
                        topApp = buf.toString();
                    }
                }
                // An adapter that unbind dropped is made again over the list it showed, so topApp
                // is still its first entry.
                if (mRecentAppsAdapter == null) {
                    if (mRecentApps == null) mRecentApps = new ArrayList<ApplicationInfo>();
                    mRecentAppsAdapter = new ApplicationsAdapter(home, mRecentApps);
                }
                mRecentAppLoaded = false;
                List<ApplicationInfo> allApps = mApplications;
                List<ApplicationInfo> recentApps = mRecentApps;
                // If the service is missing, the list stays as it was and the loaded flag stays
                // false.
                ActivityManager am = (ActivityManager)home.getSystemService(Context.ACTIVITY_SERVICE);
                if (allApps != null && recentApps != null && am != null) {
                    List<ActivityManager.RecentTaskInfo> recentTasks;
                    // Asks for at most 16 recent tasks with no flags. Only each task's base intent
                    // component is used.
                    recentTasks = am.getRecentTasks(16, 0);
                    if (recentTasks != null && !recentTasks.isEmpty()) {
                        if (!TextUtils.isEmpty(topApp)) {
                            ActivityManager.RecentTaskInfo t = recentTasks.get(0);
                            if (t.baseIntent != null) {
                                ComponentName cn = t.baseIntent.getComponent();
                                if (cn != null) {
                                    buf.delete(0, buf.length());
                                    buf.append(cn.getPackageName());
                                    buf.append('/');
                                    buf.append(cn.getClassName());
                                    // The newest task is still the current first entry, so the
                                    // existing list is kept as it is and shown again.
                                    if (topApp.equals(buf.toString())) {
                                        home.onRecentAppReloaded();
                                        mRecentAppLoaded = true;
                                        return;
                                    }
                                }
                            }
                        }
                        // Maps each launcher entry's "package/class" key to its ApplicationInfo.
                        // Entries without a component are left out, and a later entry with the
                        // same key replaces an earlier one.
                        Map<String, ApplicationInfo> componentsMap = new HashMap<String, ApplicationInfo>();
                        for (ApplicationInfo app : mApplications) {
                            ComponentName cn = app.intent.getComponent();
                            if (cn != null) {
                                buf.delete(0, buf.length());
                                buf.append(cn.getPackageName());
                                buf.append('/');
                                buf.append(cn.getClassName());
                                componentsMap.put(buf.toString(), app);
                            }
                        }

                        // The list is cleared and refilled in place, so the adapter that wraps it
                        // sees the new contents. Tasks are kept newest first, and tasks with no
                        // matching launcher entry are dropped. For example, tasks a.b/a.b.Main,
                        // c.d/c.d.Prefs (no launcher entry) and e.f/e.f.Main give [a.b entry, e.f
                        // entry].
                        recentApps.clear();
                        for (ActivityManager.RecentTaskInfo t : recentTasks) {
                            if (t.baseIntent != null) {
                                ComponentName cn = t.baseIntent.getComponent();
                                if (cn != null) {
                                    buf.delete(0, buf.length());
                                    buf.append(cn.getPackageName());
                                    buf.append('/');
                                    buf.append(cn.getClassName());
                                    ApplicationInfo app = componentsMap.get(buf.toString());
                                    if (app != null) {
                                        recentApps.add(app);
                                    }
                                }
                            }
                        }
                        componentsMap.clear();
                    }
                    // This is also reached when no recent tasks come back. The previous list then
                    // stays as it was and is still marked loaded.
                    home.onRecentAppReloaded();
                    mRecentAppLoaded = true;
                }
            }
        }
    }

    /**
     * Drops the adapters and clears each drawable's callback, so icons no longer hold references
     * to the views that drew them. The lists and the loaded flags are kept, so the next load call
     * takes the fast path and only builds new adapters. Among folders, only live-folder icons are
     * cleared, and user-folder contents are not walked.
     */
    public void unbind() {
        mWidgetsAdapter = null;
        mApplicationsAdapter = null;
        mRecentAppsAdapter = null;
        unbindDrawables(mRecentApps);
        unbindDrawables(mApplications);
        unbindDrawables(mWidgets);
        unbindDrawables(mDesktopItems);
        unbindDrawables(mDockItems);
        if (mFolders != null) {
            for (Map.Entry<Integer, FolderInfo> entry : mFolders.entrySet()) {
                FolderInfo fi = entry.getValue();
                if (fi instanceof LiveFolderInfo) {
                    Drawable d = ((LiveFolderInfo)fi).icon;
                    if (d != null) {
                        d.setCallback(null);
                    }
                }
            }
        }
    }

    /**
     * Only the ItemsLoader is stopped, and there is no join, so this returns at once. Clearing the
     * flag makes the next loadUserItems start a new loader instead of the fast path. A running
     * AppLoader keeps going.
     */
    public void abortLoaders() {
        if (mItemsLoader != null && mItemsLoader.isRunning()) {
            mItemsLoader.stop();
            mItemsLoaded = false;
        }
    }

    /**
     * Only application and shortcut items have icons cleared. Folders and widgets in the list,
     * including every entry of the widget catalog, are passed over.
     */
    private void unbindDrawables(ArrayList<? extends ItemInfo> list) {
        if (list != null) {
            final int count = list.size();
            for (int i = 0; i < count; i++) {
                ItemInfo info = list.get(i);
                switch (info.itemType) {
                    case Constants.ITEM_TYPE_APPLICATION:
                    case Constants.ITEM_TYPE_SHORTCUT:
                        Drawable d = ((ApplicationInfo)info).icon;
                        if (d != null) {
                            d.setCallback(null);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns 0 when applications have not loaded or were cleared.
     */
    public int getApplicationCount() {
        return mApplications==null ? 0 : mApplications.size();
    }

    /**
     * Returns 0 before the first item load and after clearAll.
     */
    public int getDesktopItemCount() {
        return mDesktopItems==null ? 0 : mDesktopItems.size();
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers change the model.
     */
    public ArrayList<ItemInfo> getDesktopItems() {
        return mDesktopItems;
    }

    public ArrayList<AppWidgetInfo> getDesktopAppWidgets() {
        return mDesktopAppWidgets;
    }
    
    public ItemInfo getDesktopItem(int id) {
        if (mDesktopItems != null) {
            for (ItemInfo info : mDesktopItems) {
                if (info.id == id) {
                    return info;
                }
            }
        }
        return null;
    }

    public ArrayList<ItemInfo> getDockItems() {
        return mDockItems;
    }

    public ArrayList<ApplicationInfo> getApplications() {
        return mApplications;
    }

    /**
     * These add and remove methods need a finished item load, because the lists stay null until
     * ItemsLoader.run creates them. Removal matches by equals on the given item.
     */
    public void addDesktopItem(ItemInfo info) {
        mDesktopItems.add(info);
    }

    public void addDesktopAppWidget(AppWidgetInfo info) {
        mDesktopAppWidgets.add(info);
    }

    public void removeDesktopAppWidget(AppWidgetInfo info) {
        mDesktopAppWidgets.remove(info);
    }

    /**
     * Folders are keyed by id, so adding a folder whose id is already present replaces the stored
     * one, and removal needs only the id.
     */
    public void addFolder(FolderInfo info) {
        mFolders.put(info.id, info);
    }

    public void removeFolder(FolderInfo info) {
        mFolders.remove(info.id);
    }

    public void removeDesktopItem(ItemInfo info) {
        mDesktopItems.remove(info);
    }

    public void removeDockItem(ItemInfo info) {
        mDockItems.remove(info);
    }

    public void addDockItem(ItemInfo info) {
        mDockItems.add(info);
    }

    /**
     * Reads the provider row with this id, but only if it is a user or live folder. The in-memory
     * folder is reused or replaced through the findOrMake helpers, and its title and position are
     * then refreshed from the row. The result is null when no such row exists. This writes into
     * mFolders, so the items must be loaded.
     */
    public FolderInfo getFolderById(Context context, final int id) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(AHomeProvider.CONTENT_URI, null, "_id=? and (itemType=? or itemType=?)",
                new String[] { String.valueOf(id), String.valueOf(Constants.ITEM_TYPE_USER_FOLDER),
                        String.valueOf(Constants.ITEM_TYPE_LIVE_FOLDER) }, null);
        final HashMap<Integer, FolderInfo> folders = mFolders;
        try {
            if (c.moveToFirst()) {
                final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                final int titleIndex = c.getColumnIndexOrThrow("title");
                final int containerIndex = c.getColumnIndexOrThrow("container_id");
                final int screenIndex = c.getColumnIndexOrThrow("screen");
                final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                final int cellYIndex = c.getColumnIndexOrThrow("cellY");
                FolderInfo folderInfo = null;
                switch (c.getInt(itemTypeIndex)) {
                    case Constants.ITEM_TYPE_USER_FOLDER:
                        folderInfo = findOrMakeUserFolder(folders, id);
                        break;
                    case Constants.ITEM_TYPE_LIVE_FOLDER:
                        folderInfo = findOrMakeLiveFolder(folders, id);
                        break;
                }
                folderInfo.title = c.getString(titleIndex);
                folderInfo.id = id;
                folderInfo.container = c.getInt(containerIndex);
                folderInfo.screen = c.getInt(screenIndex);
                folderInfo.cellX = c.getInt(cellXIndex);
                folderInfo.cellY = c.getInt(cellYIndex);
                return folderInfo;
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Looks only in the in-memory map and makes no provider query. The result is null when the id
     * is absent.
     */
    public FolderInfo findFolderById(int id) {
        return mFolders.get(id);
    }

    /**
     * The flag alone is not enough: both lists must also exist, because clearAll drops them.
     */
    public boolean isItemsLoaded() {
        return mItemsLoaded && mDesktopAppWidgets != null && mDesktopItems != null;
    }

    /**
     * Matches the title and the intent's toURI string exactly, so an intent counts only if it was
     * stored in that same form, as ItemsLoader does when it seeds favorites. The result is true
     * when at least one row matches.
     */
    public static boolean shortcutExists(Context context, String title, Intent intent) {
        final ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(AHomeProvider.CONTENT_URI,
            new String[] { "title", "intent" },
            "title=? and intent=?",
            new String[] { title, intent.toURI() }, null);
        boolean result = false;
        try {
            result = c.moveToFirst();
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Runs on its own thread. AHome is held through a WeakReference. The two volatile flags are
     * written by the UI thread through stop and read here, and the other way round for isRunning.
     */
    private class ItemsLoader implements Runnable {
        private final WeakReference<AHome> mHome;
        private final boolean mLocaleChanged;
        private final boolean mInitApplications;
        private final boolean mForceReload;
        private volatile boolean mStopped;
        private volatile boolean mRunning;

        /**
         * Element and attribute names read from R.xml.favorites when the provider is seeded.
         */
        private static final String TAG_FAVORITES = "favorites";
        private static final String TAG_FAVORITE = "favorite";
        private static final String ATTRIBUTE_PACKAGE = "package";
        private static final String ATTRIBUTE_CLASS = "class";
        private static final String ATTRIBUTE_SCREEN = "screen";
        private static final String ATTRIBUTE_X = "x";
        private static final String ATTRIBUTE_Y = "y";
        private static final String ATTRIBUTE_SPAN_X = "spanX";
        private static final String ATTRIBUTE_SPAN_Y = "spanY";
        private static final String ATTRIBUTE_TYPE = "type";
        private static final String ATTRIBUTE_SUB_TYPE = "subType";
        private static final String ATTRIBUTE_CONTAINER = "container";

        ItemsLoader(AHome home, boolean localeChanged, boolean initApp, boolean forceReload) {
            mHome = new WeakReference<AHome>(home);
            mLocaleChanged = localeChanged;
            mInitApplications = initApp;
            mForceReload = forceReload;
        }

        void stop() {
            mStopped = true;
        }

        boolean isRunning() {
            return mRunning;
        }

        /**
         * The steps run in a fixed order: optional seeding from favorites, an optional label
         * refresh, then one pass over every provider row into fresh collections, then publishing.
         * The label refresh happens before the rows are read, so the loaded titles already use the
         * new locale.
         */
        public void run() {
            mRunning = true;
            final AHome home = mHome.get();
            final ContentResolver cr = home.getContentResolver();
            final PackageManager manager = home.getPackageManager();

            // Each favorite element becomes one inserted provider row. A widget gets its sub type
            // from the subType attribute, and an unknown sub type leaves that column unset. An
            // application gets a launch intent for its package and class, with
            // FLAG_ACTIVITY_NEW_TASK, and its current label.
            if (mInitApplications) {
                final Map<ComponentName, ComponentName> excludeItems = new HashMap<ComponentName, ComponentName>();
                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // One ContentValues is reused and cleared for each element, so no column carries
                // over from the favorite before.
                ContentValues values = new ContentValues();
                final XmlResourceParser parser = home.getResources().getXml(R.xml.favorites);
                try {
                    XmlUtils.beginDocument(parser, TAG_FAVORITES);
    
                    while (true) {
                        XmlUtils.nextElement(parser);
                        final String tagName = parser.getName();
                        // The loop ends at the first element that is not a favorite, which
                        // includes the end of the document.
                        if (!TAG_FAVORITE.equals(tagName)) {
                            break;
                        }
                        try {
                            values.clear();
                            final String type = parser.getAttributeValue(null, ATTRIBUTE_TYPE);
                            if ("widget".equals(type)) {
                                values.put("itemType", Constants.ITEM_TYPE_WIDGET);
                                final String subType = parser.getAttributeValue(null, ATTRIBUTE_SUB_TYPE);
                                if ("weather".equals(subType)) {
                                    values.put("subType", Constants.SUB_TYPE_WIDGET_WEATHER);
                                } else if ("analog_clock".equals(subType)) {
                                    values.put("subType", Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK);
                                } else if ("digital_clock".equals(subType)) {
                                    values.put("subType", Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK);
                                } else if ("google_search".equals(subType)) {
                                    values.put("subType", Constants.SUB_TYPE_WIDGET_SEARCH);
                                }
                            } else {
                                String cls = parser.getAttributeValue(null, ATTRIBUTE_CLASS);
                                final String pkg = parser.getAttributeValue(null, ATTRIBUTE_PACKAGE);
                                final ComponentName cn = new ComponentName(pkg, cls);
                                // An application that is not installed throws
                                // NameNotFoundException. That favorite is logged and skipped, and
                                // the remaining ones are still inserted.
                                final ActivityInfo info = manager.getActivityInfo(cn, 0);
                                // The same intent object is reused, but toURI below stores a
                                // string for this component, so later changes to the intent do not
                                // alter rows already inserted.
                                mainIntent.setComponent(cn);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                values.put("itemType", Constants.ITEM_TYPE_APPLICATION);
                                values.put("intent", mainIntent.toURI());
                                String label = info.loadLabel(manager).toString();
                                values.put("title", label);
                                excludeItems.put(cn, cn);
                            }
    
                            values.put("cellX", parser.getAttributeValue(null, ATTRIBUTE_X));
                            values.put("cellY", parser.getAttributeValue(null, ATTRIBUTE_Y));
                            values.put("spanX", Utilities.getInt(parser.getAttributeValue(null, ATTRIBUTE_SPAN_X), 1));
                            values.put("spanY", Utilities.getInt(parser.getAttributeValue(null, ATTRIBUTE_SPAN_Y), 1));
                            String c = parser.getAttributeValue(null, ATTRIBUTE_CONTAINER);
                            // Only the value "dock" puts the item in the dock. Any other value, or
                            // no attribute, puts it on the desktop.
                            if ("dock".equals(c)) {
                                values.put("container_id", Constants.CONTAINER_DOCK);
                            } else {
                                values.put("container_id", Constants.CONTAINER_DESKTOP);
                            }
                            values.put("screen", Utilities.getInt(parser.getAttributeValue(null, ATTRIBUTE_SCREEN), -1));

                            cr.insert(AHomeProvider.CONTENT_URI_NO_NOTIFICATION, values);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e("aHome", "Unable to add favorite." + e);
                        }
                    }
                } catch (XmlPullParserException e) {
                    Log.e("aHome", "Got exception parsing favorites.", e);
                } catch (IOException e) {
                    Log.e("aHome", "Got exception parsing favorites.", e);
                } finally {
                    parser.close();
                }
            }

            if (mLocaleChanged) {
                // Update existing shortcut labels
                updateShortcutLabels(cr, manager);
            }
            
            // New collections are published to the fields before they are filled, and the local
            // copies below keep this pass adding into its own lists.
            mDesktopItems = new ArrayList<ItemInfo>();
            mDesktopAppWidgets = new ArrayList<AppWidgetInfo>();
            mDockItems = new ArrayList<ItemInfo>();
            mFolders = new HashMap<Integer, FolderInfo>();

            final ArrayList<ItemInfo> desktopItems = mDesktopItems;
            final ArrayList<AppWidgetInfo> desktopAppWidgets = mDesktopAppWidgets;
            final ArrayList<ItemInfo> dockItems = mDockItems;

            // Every row is read, with no filter or sort order, so the order of the in-memory lists
            // follows the order the provider returns.
            final Cursor c = cr.query(AHomeProvider.CONTENT_URI, null, null, null, null);

            try {
                final int idIndex = c.getColumnIndexOrThrow("_id");
                final int intentIndex = c.getColumnIndexOrThrow("intent");
                final int titleIndex = c.getColumnIndexOrThrow("title");
                final int iconTypeIndex = c.getColumnIndexOrThrow("iconType");
                final int iconIndex = c.getColumnIndexOrThrow("icon");
                final int iconPackageIndex = c.getColumnIndexOrThrow("iconPackage");
                final int iconResourceIndex = c.getColumnIndexOrThrow("iconResource");
                final int containerIndex = c.getColumnIndexOrThrow("container_id");
                final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
                final int subTypeIndex = c.getColumnIndexOrThrow("subType");
                final int screenIndex = c.getColumnIndexOrThrow("screen");
                final int cellXIndex = c.getColumnIndexOrThrow("cellX");
                final int cellYIndex = c.getColumnIndexOrThrow("cellY");
                final int spanXIndex = c.getColumnIndexOrThrow("spanX");
                final int spanYIndex = c.getColumnIndexOrThrow("spanY");
                final int appWidgetIdIndex = c.getColumnIndexOrThrow("appWidgetId");
                final int uriIndex = c.getColumnIndexOrThrow("uri");
                final int displayModeIndex = c.getColumnIndexOrThrow("displayMode");

                Widget widgetInfo = null;
                final HashMap<Integer, FolderInfo> folders = mFolders;

                // The stop flag is checked before each row, so a stopped loader ends after at most
                // one more row.
                while (!mStopped && c.moveToNext()) {
                    // Any exception while reading a row is logged and only that row is skipped.
                    try {
                        final int itemType = c.getInt(itemTypeIndex);
                        switch (itemType) {
                            case Constants.ITEM_TYPE_APPLICATION:
                            case Constants.ITEM_TYPE_SHORTCUT:
                                final String intentDescription = c.getString(intentIndex);
                                Intent intent;
                                try {
                                    // A row whose intent cannot be parsed is skipped entirely.
                                    intent = Intent.getIntent(intentDescription);
                                } catch (URISyntaxException e) {
                                    continue;
                                }

                                ApplicationInfo info;

                                // Should always be not null, but guard from possibly corrupted DB
                                if (itemType == Constants.ITEM_TYPE_APPLICATION) {
                                    info = getApplicationInfo(home, intent);
                                } else {
                                    info = getShortcut(manager, c, home,
                                                       iconTypeIndex, iconPackageIndex,
                                                       iconResourceIndex, iconIndex, intent);
                                }
                                // A row with no resolvable activity still gets an item with the
                                // default activity icon, so it keeps its place.
                                if(info == null) {
                                    info = new ApplicationInfo();
                                    info.icon = manager.getDefaultActivityIcon();
                                }

                                if (info != null) {
                                    // The stored title replaces the label set by
                                    // getApplicationInfo. Any container other than desktop or dock
                                    // is taken as a user folder id. For example, an item with
                                    // container 12 read before folder row 12 creates that folder
                                    // now, and the folder row fills in its title when it arrives.
                                    info.title = c.getString(titleIndex);
                                    info.intent = intent;
                                    info.id = c.getInt(idIndex);
                                    final int container = c.getInt(containerIndex);
                                    info.container = container;
                                    info.screen = c.getInt(screenIndex);
                                    info.cellX = c.getInt(cellXIndex);
                                    info.cellY = c.getInt(cellYIndex);
                                    switch (container) {
                                        case Constants.CONTAINER_DESKTOP:
                                            desktopItems.add(info);
                                            break;
                                        case Constants.CONTAINER_DOCK:
                                            dockItems.add(info);
                                            break;
                                        default:
                                            // Item is in a user folder
                                            UserFolderInfo folderInfo = findOrMakeUserFolder(folders, container);
                                            folderInfo.add(info);
                                            break;
                                    }
                                }
                                break;
                            // A user folder is listed on the desktop or in the dock only when its
                            // own container is one of those two. Otherwise it exists only in
                            // mFolders.
                            case Constants.ITEM_TYPE_USER_FOLDER: {
                                final int id = c.getInt(idIndex);
                                final UserFolderInfo folderInfo = findOrMakeUserFolder(folders, id);

                                folderInfo.title = c.getString(titleIndex);
                                folderInfo.id = id;
                                final int container = c.getInt(containerIndex);
                                folderInfo.container = container;
                                folderInfo.screen = c.getInt(screenIndex);
                                folderInfo.cellX = c.getInt(cellXIndex);
                                folderInfo.cellY = c.getInt(cellYIndex);

                                switch (container) {
                                    case Constants.CONTAINER_DESKTOP:
                                        desktopItems.add(folderInfo);
                                        break;
                                    case Constants.CONTAINER_DOCK:
                                        dockItems.add(folderInfo);
                                        break;
                                }
                                break;
                            }
                            case Constants.ITEM_TYPE_WIDGET:
                                // Stock, RSS reader and ESPN widgets take their spans from the
                                // row, while the other built-in factories keep their own sizes. A
                                // row sub type that matches no case leaves widgetInfo null, so the
                                // row is not added.
                                switch (c.getInt(subTypeIndex)) {
                                    case Constants.SUB_TYPE_WIDGET_WEATHER:
                                        widgetInfo = Widget.makeWeather();
                                        break;
                                    case Constants.SUB_TYPE_WIDGET_STOCK:
                                        widgetInfo = Widget.makeStock();
                                        widgetInfo.spanX = c.getInt(spanXIndex);
                                        widgetInfo.spanY = c.getInt(spanYIndex);
                                        break;
                                    case Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK:
                                        widgetInfo = Widget.makeAnalogClock();
                                        break;
                                    case Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK:
                                        final int w = c.getInt(spanXIndex);
                                        final int h = c.getInt(spanYIndex);
                                        // The span picks the clock's shape: 4 by 1 gives the wide
                                        // digital clock, and any other size, such as 2 by 2, gives
                                        // the square one.
                                        if (w == 4 && h == 1) {
                                            widgetInfo = Widget.makeDigitalClock();
                                        } else {
                                            widgetInfo = Widget.makeSquareDigitalClock();
                                        }
                                        break;
                                    case Constants.SUB_TYPE_WIDGET_SEARCH:
                                        widgetInfo = Widget.makeSearch();
                                        break;
                                    case Constants.SUB_TYPE_WIDGET_RSS_READER:
                                        widgetInfo = Widget.makeRSSReader();
                                        widgetInfo.spanX = c.getInt(spanXIndex);
                                        widgetInfo.spanY = c.getInt(spanYIndex);
                                        break;
                                    case Constants.SUB_TYPE_WIDGET_ESPN:
                                        widgetInfo = Widget.makeESPN();
                                        widgetInfo.spanX = c.getInt(spanXIndex);
                                        widgetInfo.spanY = c.getInt(spanYIndex);
                                        break;
                                    // System app widgets go to mDesktopAppWidgets instead of
                                    // mDesktopItems and skip the shared placement below.
                                    case Constants.SUB_TYPE_APP_WIDGET:
                                    {
                                        final int appWidgetId = c.getInt(appWidgetIdIndex);
                                        final AppWidgetInfo appWidgetInfo =
                                        		new AppWidgetInfo(appWidgetId);
                                        appWidgetInfo.id = c.getInt(idIndex);
                                        appWidgetInfo.screen = c.getInt(screenIndex);
                                        appWidgetInfo.cellX = c.getInt(cellXIndex);
                                        appWidgetInfo.cellY = c.getInt(cellYIndex);
                                        appWidgetInfo.spanX = c.getInt(spanXIndex);
                                        appWidgetInfo.spanY = c.getInt(spanYIndex);
                                        final int container = c.getInt(containerIndex);
                                        if (container != Constants.CONTAINER_DESKTOP) {
                                            Log.e("aHome", "Widget found where container " +
                                                    "!= CONTAINER_DESKTOP -- ignoring!");
                                            continue;
                                        }
                                        appWidgetInfo.container = c.getInt(containerIndex);
                                        desktopAppWidgets.add(appWidgetInfo);
                                    }
                                    break;
                                }

                                // Built-in widgets must sit on the desktop. widgetInfo is reset to
                                // null on both paths, so the next row cannot reuse this instance.
                                if (widgetInfo != null) {
                                    final int container = c.getInt(containerIndex);
                                    if (container != Constants.CONTAINER_DESKTOP) {
                                        Log.e("aHome", "Widget found where container " +
                                                "!= CONTAINER_DESKTOP -- ignoring!");
                                        widgetInfo = null;
                                        continue;
                                    }
                                    widgetInfo.id = c.getInt(idIndex);
                                    widgetInfo.screen = c.getInt(screenIndex);
                                    widgetInfo.container = container;
                                    widgetInfo.cellX = c.getInt(cellXIndex);
                                    widgetInfo.cellY = c.getInt(cellYIndex);
                                    desktopItems.add(widgetInfo);
                                    widgetInfo = null;
                                }
                                break;
                            // The base intent is optional. A missing or unparsable intent leaves
                            // it null without skipping the folder.
                            case Constants.ITEM_TYPE_LIVE_FOLDER:
                                final int liveFolderId = c.getInt(idIndex);
                                final LiveFolderInfo liveFolderInfo = findOrMakeLiveFolder(folders, liveFolderId);
                                Intent baseIntent = null;
                                final String baseIntentDescription = c.getString(intentIndex);
                                if (baseIntentDescription != null) {
                                    try {
                                        baseIntent = Intent.getIntent(baseIntentDescription);
                                    } catch (URISyntaxException e) {
                                        baseIntent = null;
                                    }
                                }

                                liveFolderInfo.title = c.getString(titleIndex);
                                liveFolderInfo.id = liveFolderId;
                                int liveFolderContainer = c.getInt(containerIndex);
                                liveFolderInfo.container = liveFolderContainer;
                                liveFolderInfo.screen = c.getInt(screenIndex);
                                liveFolderInfo.cellX = c.getInt(cellXIndex);
                                liveFolderInfo.cellY = c.getInt(cellYIndex);
                                liveFolderInfo.uri = Uri.parse(c.getString(uriIndex));
                                liveFolderInfo.baseIntent = baseIntent;
                                liveFolderInfo.displayMode = c.getInt(displayModeIndex);

                                // Only resource-type icons are loaded here. Other icon types leave
                                // the folder icon unset.
                                loadLiveFolderIcon(home, c, iconTypeIndex, iconPackageIndex,
                                        iconResourceIndex, liveFolderInfo);

                                // A live folder in any other container is kept only in mFolders.
                                switch (liveFolderContainer) {
                                    case Constants.CONTAINER_DESKTOP:
                                        desktopItems.add(liveFolderInfo);
                                        break;
                                    case Constants.CONTAINER_DOCK:
                                        dockItems.add(liveFolderInfo);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        Log.w("aHome", "Desktop items loading interrupted:", e);
                    }
                }
            } finally {
                c.close();
            }

            // Results are posted only when the loader was not stopped. onItemsLoaded and the
            // follow-up loadApplications then run together in one UI-thread task.
            if (!mStopped) {
                home.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        home.onItemsLoaded(mForceReload);
                        // A forced reload rebuilds only the items. Applications are reloaded only
                        // in the non-forced case, and that call runs on the UI thread too.
                        if (!mForceReload) loadApplications(home, mLocaleChanged);
                    }
                });
            }

            // Set on the loader thread after posting, so the posted task may run before or after
            // this flag becomes true.
            if (!mStopped) mItemsLoaded = true;

            // Cleared last, so a caller of stop and join sees the loader as running until every
            // step above has finished.
            mRunning = false;
        }
    }
    
    /**
     * Runs on a low-priority thread started by loadApplications. It fills the two lists captured
     * at construction, sorts them, and on success posts onAppReloaded.
     */
    private class AppLoader implements Runnable {
        private final WeakReference<AHome> mHome;
        // The lists of this load, taken when it is made, so a stopped loader that has not ended
        // yet never adds into the lists of the load that replaced it.
        private final ArrayList<ApplicationInfo> mApps = mApplications;
        private final ArrayList<Widget> mWidgetList = mWidgets;
        private volatile boolean mRunning;
        private volatile boolean mStopped;

        AppLoader(AHome home) {
            mHome = new WeakReference<AHome>(home);
        }

        void stop() {
            mStopped = true;
        }

        boolean isRunning() {
            return mRunning;
        }

        @Override
        public void run() {
            // Set first so that a loadApplications call arriving during the queries below stops
            // and joins this loader.
            mRunning = true;

            final AHome home = mHome.get();
            final PackageManager manager = home.getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
            
            // A stop requested before the query returns skips the whole application list, and one
            // requested during the loop ends it early. The partial list is still sorted.
            if (apps != null && !mStopped) {
                // The lists loadApplications created just before this loader was made.
                final ArrayList<ApplicationInfo> applications = mApps;
                final int count = apps.size();
                for (int i=0; i < count && !mStopped; i++) {
                    ApplicationInfo application = new ApplicationInfo();
                    ResolveInfo info = apps.get(i);
                    // A null label falls back to the activity class name, so every title is
                    // non-null for the comparator below.
                    application.title = info.loadLabel(manager);
                    if(application.title == null) {
                        application.title = info.activityInfo.name;
                    }
                    
                    ComponentName comp = new ComponentName(
                            info.activityInfo.applicationInfo.packageName,
                            info.activityInfo.name);
                    // The launch intent made here is also the key that loadAppThemeIcon and
                    // loadRecentApp use, through its component.
                    application.setActivity(comp, 
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    application.icon = Utilities.loadAppThemeIcon(home, application.intent);
                    application.filtered = true;
                    applications.add(application);
                }
                
                // Sorted by title with the shared Collator of the locale at the last locale change.
                Collections.sort(applications,
                        new Comparator<ApplicationInfo>() {
                    @Override
                    public final int compare(ApplicationInfo a, ApplicationInfo b) {
                        // Example: with an English collator, "apple" sorts before "Banana" even
                        // though a plain String comparison would put the capital first.
                        return sCollator.compare(a.title.toString(), b.title.toString());
                    }
                });
            }

            // The seven built-in widgets are always added with localized titles, even after a
            // stop. Installed providers follow them, and all are sorted together by title.
            final ArrayList<Widget> widgets = mWidgetList;
            
            Widget widget = Widget.makeAnalogClock();
            widget.title = home.getString(R.string.widget_analog_clock);
            widgets.add(widget);

            widget = Widget.makeDigitalClock();
            widget.title = home.getString(R.string.widget_digital_clock);
            widgets.add(widget);

            widget = Widget.makeESPN();
            widget.title = home.getString(R.string.widget_espn);
            widgets.add(widget);

            widget = Widget.makeRSSReader();
            widget.title = home.getString(R.string.widget_rss_reader);
            widgets.add(widget);

            widget = Widget.makeSearch();
            widget.title = home.getString(R.string.widget_search);
            widgets.add(widget);

            widget = Widget.makeStock();
            widget.title = home.getString(R.string.widget_stock);
            widgets.add(widget);

            widget = Widget.makeWeather();
            widget.title = home.getString(R.string.widget_weather);
            widgets.add(widget);

            // Each installed app widget provider becomes an ExternalWidget tagged with the app
            // widget sub type, so placement code can tell it apart from the built-in widgets.
            final List<AppWidgetProviderInfo> appWidgets =
                AppWidgetManager.getInstance(home).getInstalledProviders();
            if (appWidgets != null && !mStopped) {
                final int count = appWidgets.size();
                for (int i = 0; i < count && !mStopped; i++) {
                    final AppWidgetProviderInfo info = appWidgets.get(i);
                    final ExternalWidget w = new ExternalWidget();
                    w.itemType = Constants.ITEM_TYPE_WIDGET;
                    w.subType = Constants.SUB_TYPE_APP_WIDGET;
                    w.title = info.label;
                    // An icon id of 0 means the provider gave no icon. A non-zero id is loaded
                    // from the provider's package, and a failure is only logged, which leaves the
                    // icon null.
                    if (info.icon != 0) {
                        w.icon = manager.getDrawable(info.provider.getPackageName(), info.icon, null);
                        if (w.icon == null) {
                        	Log.w("aHome", "Can't load icon drawable 0x" + Integer.toHexString(info.icon) 
                        			+ " for provider: " + info.provider);
                        }
                    }
                    // The intent carries only the provider's component, which identifies which
                    // provider the catalog entry stands for.
                    w.intent = new Intent();
                    w.intent = w.intent.setComponent(new ComponentName(info.provider.getPackageName(),
                            info.provider.getClassName()));
                    // Only a loaded icon is scaled to icon size. A widget without one keeps a null
                    // icon.
                    if (w.icon != null) {
                        w.icon = Utilities.createIconThumbnail(w.icon, home);
                    }

                    widgets.add(w);
                }
            }

            Collections.sort(widgets, new Comparator<Widget>() {
                public final int compare(Widget a, Widget b) {
                    return sCollator.compare(a.title.toString(), b.title.toString());
                }
            });

            // onAppReloaded is posted only for a loader that was not stopped. The flags are set
            // here on the loader thread, so the posted task may run before they change.
            if (!mStopped) {
                home.runOnUiThread(new Runnable() {
                    public void run() {
                        home.onAppReloaded();
                    }
                });
                // Clearing mRecentAppLoaded makes the next loadRecentApp rebuild its list from the
                // new ApplicationInfo objects instead of reusing the old ones.
                mAppLoaded = true;
                mRecentAppLoaded = false;
            }

            // Cleared last, so loadApplications and clearAll keep treating this loader as running
            // until both lists are complete.
            mRunning = false;
        }
    }
    
}
