/*
 * Wraps one AHome run for the tests. The constructor wipes the shared model and preferences,
 * start() resolves the HOME intent and builds whichever activity answers it, and waitForLoaders,
 * waitFor and idle pump the main looper until background loading and draw-driven animation settle.
 * After start(), home and controller are set, and the view helpers read or drive its screens, dock
 * and drag layer. finish() tears the activity down. Touch events of one gesture share mDownTime.
 */
package mobi.callavex.ahome_test.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import mobi.callavex.ahome_test.provider.AHomeProvider;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.ui.views.CellLayout;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * Test-side helper of the AHome tests and the start example: installs apps on the stand-in
 * device, starts AHome through the HOME intent, waits for the loaders, touches the drag layer and
 * reads what the screens, the dock and ahome.db hold.
 */
public class HomeHarness {
    /**
     * Set by start() and null before it, which finish() checks.
     */
    public ActivityController<? extends Activity> controller;
    public AHome home;
    /**
     * Down time of the current gesture: set on ACTION_DOWN and reused by every later event until
     * the next down.
     */
    private long mDownTime;

    public HomeHarness() {
        // The model and the preferences are process-wide; every run starts clean.
        PrefUtil.clear();
        AHome.getModel().clearAll();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installApp(String pkg, String cls, String label) {
        // Registers the activity and gives it a MAIN/LAUNCHER filter, which is what makes it show
        // up in launcher app queries. addActivityIfNotPresent keeps an existing entry, so a second
        // call only overwrites the label.
        final ShadowPackageManager spm = shadowOf(context().getPackageManager());
        final ComponentName cn = new ComponentName(pkg, cls);
        spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, filter);
    }

    public static void uninstallApp(String pkg, String cls) {
        final ShadowPackageManager spm = shadowOf(context().getPackageManager());
        // Undoes installApp in reverse order: filter, activity, then package.
        spm.clearIntentFilterForActivity(new ComponentName(pkg, cls));
        spm.removeActivity(new ComponentName(pkg, cls));
        spm.removePackage(pkg);
    }

    /** The apps favorites.xml names, installed with plain labels. */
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
        // Resolves the HOME intent instead of naming AHome, so the manifest's home filter is
        // exercised. The resolved component is set on the intent so the activity receives the same
        // intent a real launch would give it.
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo ri = context().getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        try {
            // Class.forName turns the resolved name into the class to build. The cast to AHome
            // below fails if some other activity answers HOME.
            controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(ri.activityInfo.name),
                    intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        home = (AHome) controller.get();
        waitForLoaders();
        return home;
    }

    public void waitForLoaders() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All three conditions must hold: items loaded, the apps adapter built and the
                // workspace unlocked. Checking fewer could let a test read the screens while
                // binding is still under way.
                return AHome.getModel().isItemsLoaded() && AHome.getModel().getApplicationsAdapter() != null
                        && !home.isWorkspaceLocked();
            }
        });
    }

    /** Runs the main looper until the condition holds (background loaders post to it). */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 20,000 ms of wall-clock time. Each pass idles the looper and then sleeps
        // 20 ms so background threads can post, which allows roughly a thousand passes.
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
            // The timeout AssertionError is an Error, so it passes the catch unchanged; only
            // exceptions thrown by the condition are wrapped here.
            throw new AssertionError(e);
        }
        // After the condition holds, a short sleep and a full idle() let the loaders' last posts
        // and any animations finish before the caller asserts.
        SystemClock.sleep(50);
        idle();
    }

    /**
     * A second of clock time, with a frame drawn every 50 ms as the display would, so scrolls and
     * animations that advance in draw() finish.
     */
    @SuppressWarnings("unchecked")
    public static void idle() {
        // Twenty steps of 50 ms advance the looper clock by 1000 ms in total, with a draw pass
        // after each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // WindowManagerGlobal's private mViews list holds every attached window root,
                // dialogs included. It is copied so the loop never walks the live list.
                final Object global = android.view.WindowManagerGlobal.getInstance();
                final Field f = global.getClass().getDeclaredField("mViews");
                f.setAccessible(true);
                for (View root : new ArrayList<View>((List<View>) f.get(global))) {
                    // Roots that are not laid out or not shown are skipped; Bitmap.createBitmap
                    // rejects a zero width or height.
                    if (root.getWidth() > 0 && root.getHeight() > 0 && root.isShown()) {
                        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                                Bitmap.Config.ARGB_8888)));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The items of one screen, as "x,y:label". */
    public List<String> screen(int index) {
        // Positions come from each child's CellLayout.LayoutParams, so the list reports where the
        // view was placed, in child order and unsorted.
        final List<String> out = new ArrayList<String>();
        final CellLayout layout = home.getWorkspace().getScreenAt(index);
        for (int i = 0; i < layout.getChildCount(); i++) {
            final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) layout.getChildAt(i).getLayoutParams();
            out.add(lp.cellX + "," + lp.cellY + ":" + describe(layout.getChildAt(i)));
        }
        return out;
    }

    /** The dock items, in slot order. */
    public List<String> dock() {
        final List<String> out = new ArrayList<String>();
        // For each slot index, scans all dock children for a model cellX equal to that slot. A
        // child whose cellX is outside 0 to childCount-1 is left out, and two children with the
        // same cellX both appear.
        for (int slot = 0; slot < home.mDock.getChildCount(); slot++) {
            for (int i = 0; i < home.mDock.getChildCount(); i++) {
                if (((ItemInfo) home.mDock.getChildAt(i).getTag()).cellX == slot) {
                    out.add(describe(home.mDock.getChildAt(i)));
                }
            }
        }
        return out;
    }

    /**
     * A TextView with empty text falls through to the tag-based name below.
     */
    private static String describe(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        // a built-in widget by its view (Search, DigitalClockView, ...), other items by their model
        return v.getTag() == null || v.getTag().getClass() == Widget.class ? v.getClass().getSimpleName()
                : v.getTag().getClass().getSimpleName();
    }

    /** Rows of ahome.db, as "container/screen/x,y:title", untitled rows by type, spans if not 1x1. */
    public static List<String> rows(String selection, String... args) {
        // Ordered by _id, so rows come back in insertion order. selection and args go straight to
        // the provider, and a null selection returns every row.
        final Cursor c = context().getContentResolver().query(AHomeProvider.CONTENT_URI, new String[] {
                "container_id", "screen", "cellX", "cellY", "title", "itemType", "spanX", "spanY" }, selection, args, "_id");
        final List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            // For example, an untitled itemType 3 row in container -2, screen 2, cell 0,1 with
            // span 4x1 becomes "-2/2/0,1:type3 4x1". A titled 1x1 row gets no span suffix.
            out.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "," + c.getInt(3) + ":"
                    + (c.getString(4) != null ? c.getString(4) : "type" + c.getInt(5))
                    + (c.getInt(6) > 1 || c.getInt(7) > 1 ? " " + c.getInt(6) + "x" + c.getInt(7) : ""));
        }
        c.close();
        return out;
    }

    /** The item view on the desktop or in the dock with this label. */
    public View find(String label) {
        // Walks the whole drag layer depth-first, so items in the dock or in an open folder panel
        // are found too. When labels repeat, the first match in that order wins. The ItemInfo tag
        // check skips text views that are not items.
        final List<View> views = new ArrayList<View>();
        collect(home.mDragLayer, views);
        for (View v : views) {
            if (v instanceof TextView && v.getTag() instanceof ItemInfo && label.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no view labelled " + label);
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** One touch event on the drag layer, 16 ms after the previous one. */
    public void touch(int action, float x, float y) {
        // Each event lands 16 ms later on the uptime clock than the previous one, and callbacks
        // due in between run before it is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        // Every event after the down keeps the gesture's down time while its event time advances;
        // meta state is 0.
        final MotionEvent ev = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        home.mDragLayer.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Centre of a view, in drag-layer coordinates. */
    public float[] centre(View v) {
        // Subtracting the drag layer's window position from the view's gives the view's offset in
        // the layer. For example, an 80x100 view at window (40,300) in a layer at (0,50) has its
        // centre at (80,300).
        final int[] loc = new int[2];
        final int[] base = new int[2];
        v.getLocationInWindow(loc);
        home.mDragLayer.getLocationInWindow(base);
        return new float[] { loc[0] - base[0] + v.getWidth() / 2f, loc[1] - base[1] + v.getHeight() / 2f };
    }

    /** Touch mode, as a finger sets it; events sent to views directly do not pass that step. */
    public void touchMode(View v) {
        // Sets the private mInTouchMode flag on the AttachInfo the view shares with its window.
        // For a detached view that info is null, and the resulting NullPointerException becomes an
        // AssertionError.
        try {
            final Field attach = View.class.getDeclaredField("mAttachInfo");
            attach.setAccessible(true);
            final Object info = attach.get(v);
            final Field touch = info.getClass().getDeclaredField("mInTouchMode");
            touch.setAccessible(true);
            touch.setBoolean(info, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A touch down on the view, then its long click. */
    public void longPress(View v) {
        // The down event comes first so the drag layer has a press to track. performLongClick then
        // starts the pick-up at once rather than waiting out the long-press timeout.
        final float[] c = centre(v);
        touchMode(v);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        v.performLongClick();
        idle();
    }

    /** Moves what a long press picked up to the point and lets go. */
    public void dropAt(float x, float y) {
        // Two moves to the same point, then the up. All three share the down time that longPress
        // set.
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    public void finish() {
        // Does nothing if start() never ran.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
