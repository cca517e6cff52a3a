package mobi.callavex.ahome_test.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import mobi.callavex.ahome_test.provider.AHomeProvider;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.views.CellLayout;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * Test-side helper shared by the AHome tests and the start example: it installs ordinary apps on
 * the stand-in device, starts AHome through the HOME intent, waits for the loaders and reads what
 * the screens, the dock and ahome.db hold.
 */
@SuppressWarnings("unchecked")
public class HomeHarness {
    public ActivityController<? extends Activity> controller;
    public AHome home;

    public HomeHarness() {
        // The model, the preferences and the shared look are process-wide; every run starts clean.
        PrefUtil.clear();
        AHome.getModel().clearAll();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a launcher activity (MAIN/LAUNCHER) of another package to the device. */
    public static void installApp(String pkg, String cls, String label) {
        final ShadowPackageManager spm = shadowOf(context().getPackageManager());
        final ComponentName cn = new ComponentName(pkg, cls);
        final ActivityInfo ai = spm.addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        ai.exported = true;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, filter);
    }

    /** Removes an app installed with installApp from the device. */
    public static void uninstallApp(String pkg, String cls) {
        final ShadowPackageManager spm = shadowOf(context().getPackageManager());
        final ComponentName cn = new ComponentName(pkg, cls);
        spm.clearIntentFilterForActivity(cn);
        spm.removeActivity(cn);
        spm.removePackage(pkg);
    }

    /** The apps the default layout (favorites.xml) names, installed with plain labels. */
    public static void installDefaultApps() {
        installApp("com.android.browser", "com.android.browser.BrowserActivity", "Browser");
        installApp("com.android.settings", "com.android.settings.Settings", "Settings");
        installApp("com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar");
        installApp("com.android.dialer", "com.android.dialer.main.impl.MainActivity", "Phone");
        installApp("com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts");
    }

    /** Starts the activity that answers the HOME intent and waits until items and apps are bound. */
    @SuppressWarnings("unchecked")
    public AHome start() {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo ri = context().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        try {
            final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
            intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        home = (AHome) controller.get();
        waitForLoaders();
        return home;
    }

    /** Runs the main looper until the background loaders have posted their results. */
    public void waitForLoaders() {
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return AHome.getModel().isItemsLoaded() && AHome.getModel().getApplicationsAdapter() != null
                        && !home.isWorkspaceLocked();
            }
        });
    }

    /** Runs the main looper until the condition holds (background threads post to it), then draws. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                SystemClock.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        SystemClock.sleep(50);
        idle();
    }

    /** Time and frames for pending UI work to finish. */
    private static android.graphics.Bitmap sFrame;

    /**
     * Runs pending UI work for a second of clock time, drawing a frame of every resumed window
     * every 50 ms as the display would, so scrolls and animations that advance in draw() finish.
     */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            for (android.view.View root : rootViews()) {
                drawFrame(root);
            }
        }
    }

    private static List<android.view.View> rootViews() {
        final List<android.view.View> out = new ArrayList<android.view.View>();
        try {
            final Object global = android.view.WindowManagerGlobal.getInstance();
            final java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
            f.setAccessible(true);
            out.addAll((List<android.view.View>) f.get(global));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    static void drawFrame(android.view.View root) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0 || !root.isShown()) {
            return;
        }
        if (sFrame == null || sFrame.getWidth() != root.getWidth() || sFrame.getHeight() != root.getHeight()) {
            sFrame = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888);
        }
        root.draw(new android.graphics.Canvas(sFrame));
    }

    /** Labels of the items on one screen, as "x,y:label". */
    public List<String> screen(int index) {
        final List<String> out = new ArrayList<String>();
        final CellLayout layout = home.getWorkspace().getScreenAt(index);
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View v = layout.getChildAt(i);
            final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v.getLayoutParams();
            out.add(lp.cellX + "," + lp.cellY + ":" + describe(v));
        }
        return out;
    }

    /** Labels of the dock items, in slot order. */
    public List<String> dock() {
        final List<String> out = new ArrayList<String>();
        final ViewGroup dock = home.mDock;
        for (int slot = 0; slot < dock.getChildCount(); slot++) {
            for (int i = 0; i < dock.getChildCount(); i++) {
                final View v = dock.getChildAt(i);
                if (((ItemInfo) v.getTag()).cellX == slot) {
                    out.add(describe(v));
                }
            }
        }
        return out;
    }

    static String describe(View v) {
        final Object tag = v.getTag();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        return tag == null ? v.getClass().getSimpleName() : tag.getClass().getSimpleName();
    }

    /** Rows of ahome.db, as "container/screen/x,y:title" or the item type for untitled rows. */
    public static List<String> rows(String selection, String... args) {
        final ContentResolver cr = context().getContentResolver();
        final Cursor c = cr.query(AHomeProvider.CONTENT_URI, new String[] { "container_id", "screen", "cellX", "cellY",
                "title", "itemType", "spanX", "spanY" }, selection, args, "_id");
        final List<String> out = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                out.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "," + c.getInt(3) + ":"
                        + (c.getString(4) != null ? c.getString(4) : "type" + c.getInt(5))
                        + (c.getInt(6) > 1 || c.getInt(7) > 1 ? " " + c.getInt(6) + "x" + c.getInt(7) : ""));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** The view on the desktop or in the dock whose label is the given text. */
    public View find(String label) {
        final View v = findIn(home.mDragLayer, label);
        if (v == null) {
            throw new AssertionError("no view labelled " + label);
        }
        return v;
    }

    private static View findIn(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.getTag() instanceof ItemInfo) {
            return v;
        }
        if (v instanceof ViewGroup) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                final View found = findIn(g.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sends one touch event to the drag layer, at drag-layer coordinates. */
    private long mDownTime;

    public void touch(int action, float x, float y) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        final MotionEvent ev = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        home.mDragLayer.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Centre of a view, in drag-layer coordinates. */
    public float[] centre(View v) {
        final int[] loc = new int[2];
        final int[] base = new int[2];
        v.getLocationInWindow(loc);
        home.mDragLayer.getLocationInWindow(base);
        return new float[] { loc[0] - base[0] + v.getWidth() / 2f, loc[1] - base[1] + v.getHeight() / 2f };
    }

    /** Long-presses a view the way a finger does: a touch down on it, then the long click. */
    public void longPress(View v) {
        final float[] c = centre(v);
        v.requestFocusFromTouch();
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        v.performLongClick();
        idle();
    }

    /** Drags what a long press picked up to the given point and lets go there. */
    public void dropAt(float x, float y) {
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
