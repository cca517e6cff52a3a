/*
 * Runs the home screen through HomeHarness with the default zone set to Asia/Kolkata and checks
 * the digital and analog clock widgets it places. It checks the time each clock shows, and that
 * they keep their own zone when the device zone changes or a theme is applied. It also checks that
 * their settings activities pick a zone, broadcast a reload for that clock's instance id and
 * redraw it. Views are found by walking the activity's decor view, and times are compared against
 * a Calendar in the expected zone. The analog hour hand is checked by sampling one pixel of the
 * drawn clock.
 */
package mobi.callavex.ahome_test.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.ui.ThemePicker;
import mobi.callavex.ahome_test.ui.ThemesTest;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialogTest;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.ui.views.CellLayout;
import mobi.callavex.ahome_test.ui.widgets.analogclock.AnalogClockSettings;
import mobi.callavex.ahome_test.ui.widgets.analogclock.AnalogClockView;
import mobi.callavex.ahome_test.ui.widgets.digitalclock.DigitalClockSettings;
import mobi.callavex.ahome_test.ui.widgets.digitalclock.DigitalClockView;
import mobi.callavex.ahome_test.ui.widgets.util.TimeZonePicker;
import mobi.callavex.ahome_test.utils.DBUtil;

/** The clock widgets as the first start puts them on the desktop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetsTest {
    private TimeZone mSavedZone;
    private HomeHarness mHome;

    @Before
    public void setUp() {
        mSavedZone = TimeZone.getDefault();
        // The clocks take the device zone when they are first created.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        mHome = new HomeHarness();
    }

    @After
    public void tearDown() {
        mHome.finish();
        // Restoring the saved zone keeps the change from reaching other tests that run in the same
        // process.
        TimeZone.setDefault(mSavedZone);
    }

    static void idle() {
        HomeHarness.idle();
    }

    private <T extends View> List<T> find(Class<T> cls) {
        List<T> out = new ArrayList<T>();
        collect(mHome.home.getWindow().getDecorView(), cls, out);
        return out;
    }

    /**
     * Walks depth-first with the parent before its children, so every match in the tree is
     * gathered, nested ones included.
     */
    private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    private <T extends View> T one(Class<T> cls) {
        List<T> views = find(cls);
        // Exactly one view of the class must exist, and the class name is the failure message.
        assertEquals(cls.getSimpleName(), 1, views.size());
        return views.get(0);
    }

    /** Now, in the zone. */
    private static Calendar now(String zone) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
        c.setTimeInMillis(System.currentTimeMillis());
        return c;
    }

    /** The time as the digital clock shows it, with its am/pm label. */
    private static String format(Calendar c, boolean use24Hours) {
        int h = c.get(Calendar.HOUR_OF_DAY);
        if (use24Hours) {
            return String.format("%02d:%02d", h, c.get(Calendar.MINUTE));
        }
        // In 12-hour form hour 0 becomes 12 and hours past 12 drop by 12, with AM before noon. For
        // example, 13:05 gives 01:05PM and 00:30 gives 12:30AM, while hour 12 stays 12 and is PM.
        return String.format("%02d:%02d", h == 0 ? 12 : h > 12 ? h - 12 : h, c.get(Calendar.MINUTE))
                + (h < 12 ? "AM" : "PM");
    }

    /** The clock shows the time of the zone, as read at its last refresh a moment ago. */
    private static void assertShowsTime(DigitalClockView v, String zone, boolean use24Hours) {
        // The shown text is the time view followed directly by the am/pm view, so in 24-hour mode
        // it matches only while the am/pm view is empty.
        String shown = digitalText(v);
        Calendar c = now(zone);
        String at = format(c, use24Hours);
        // The clock may have refreshed just before the minute changed, so the time three seconds
        // earlier is accepted too.
        c.add(Calendar.SECOND, -3);
        assertTrue(shown + " / " + at, shown.equals(at) || shown.equals(format(c, use24Hours)));
    }

    private static String digitalText(DigitalClockView v) {
        return ((TextView) v.findViewById(R.id.tv_time)).getText().toString()
                + ((TextView) v.findViewById(R.id.tv_am_pm)).getText();
    }

    /** True when the drawn hour hand of the clock points to the hour of the zone. */
    private static boolean hourHandShows(AnalogClockView v, String zone) {
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        Calendar c = now(zone);
        // Each hour is 30 degrees clockwise from 12, and the minutes move the hand within the
        // hour. For example, 14:30 gives 435 degrees, which sine and cosine treat the same as 75.
        double deg = (c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0) * 30;
        // The sample point is 25 pixels from the centre. That distance is scaled down in
        // proportion when the smaller side is under 146 pixels, and never scaled up.
        float r = 25 * Math.min(1f, Math.min(v.getWidth(), v.getHeight()) / 146f);
        // x grows with the sine and y shrinks with the cosine, because screen y points down and 0
        // degrees points up to 12.
        int px = bm.getPixel((int) Math.round(v.getWidth() / 2.0 + r * Math.sin(Math.toRadians(deg))),
                (int) Math.round(v.getHeight() / 2.0 - r * Math.cos(Math.toRadians(deg))));
        // Both hands are drawn with red 0x20; the dial is light.
        return ((px >> 16) & 0xFF) < 0x60 && (px >>> 24) > 0x80;
    }

    private static int instanceId(View v) {
        // The widget's tag is its ItemInfo, whose id is the instance id that the reload broadcasts
        // carry.
        return ((ItemInfo) v.getTag()).id;
    }

    private <T extends Activity> ActivityController<T> startedFrom(Activity from, Class<T> cls) {
        // Takes the next intent from the shadow's queue of started activities, so each call
        // consumes one.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    private static Intent lastBroadcast(String action) {
        Intent found = null;
        // Scans every broadcast sent so far and keeps the last one with the action, so earlier
        // broadcasts of the same kind are passed over.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    @Test
    public void clocksShowTheTimeOfTheirZone() {
        mHome.start();
        // The device moves to another zone; the clocks keep the one they were set up with.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // A time tick makes the clocks refresh, so what they show afterwards reflects the zone
        // they hold rather than the new default.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        DigitalClockView digital = one(DigitalClockView.class);
        assertShowsTime(digital, "Asia/Kolkata", false);
        // The date line ends with the city of the clock's zone.
        assertTrue(((TextView) digital.findViewById(R.id.tv_date)).getText().toString()
                .endsWith(", Kolkata"));
        assertTrue(hourHandShows(one(AnalogClockView.class), "Asia/Kolkata"));
    }

    @Test
    public void analogClockKeepsItsHandsWhenAThemeIsApplied() {
        mHome.start();
        assertTrue(hourHandShows(one(AnalogClockView.class), "Asia/Kolkata"));
        ThemesTest.installThemePackage("com.example.theme.sunset", "Sunset");
        // The home activity is paused while the theme picker is in front and resumed afterwards.
        // The theme is then applied, and the test waits for that.
        mHome.controller.pause();
        ThemePicker picker = Robolectric.buildActivity(ThemePicker.class).setup().get();
        shadowOf(picker.getListView()).performItemClick(1);
        mHome.controller.resume();
        // The static flag clearing is the signal that applying the theme has finished and the
        // clock can be checked again.
        HomeHarness.waitFor(() -> !AHome.sApplyingTheme);
        assertTrue(hourHandShows(one(AnalogClockView.class), "Asia/Kolkata"));
    }

    @Test
    public void tapOpensSettingsWhoseZoneComesFromThePickerAndReloadsTheClock() {
        mHome.start();
        AnalogClockView clock = one(AnalogClockView.class);
        clock.performClick();
        ActivityController<AnalogClockSettings> settings =
                startedFrom(mHome.home, AnalogClockSettings.class);
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.time.zone");

        // The zone preference starts TimeZonePicker for a result. The same intent is reused below
        // as the request the result answers.
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals(TimeZonePicker.class.getName(), pick.getComponent().getClassName());
        ActivityController<TimeZonePicker> picker = Robolectric.buildActivity(TimeZonePicker.class, pick).setup();
        ExpandableListView list = picker.get().getExpandableListView();
        // The picker's adapter appears only after some delay. The loop idles the looper and sleeps
        // up to 100 times, about two seconds in all, until the adapter is there.
        for (int i = 0; i < 100 && list.getExpandableListAdapter() == null; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // Group 2 must be Asia, which is asserted before anything depends on it.
        int asia = 2;
        assertEquals("Asia", a.getGroup(asia));
        list.expandGroup(asia);
        for (int c = 0; c < a.getChildrenCount(asia); c++) {
            if (((TimeZone) a.getChild(asia, c)).getID().equals("Asia/Tokyo")) {
                // A child row is a TextView showing the city of the zone.
                View row = a.getChildView(asia, c, false, null, list);
                assertEquals("Tokyo", ((TextView) row).getText().toString());
                // performItemClick takes a flat position counted over the visible groups and
                // children. The packed group and child position is therefore converted after the
                // group has been expanded.
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(asia, c));
                list.performItemClick(row, flat, a.getChildId(asia, c));
            }
        }
        assertTrue(picker.get().isFinishing());
        // The picker's result intent is handed to the settings activity as the answer to the
        // original request.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        assertEquals("Asia/Tokyo",
                ((PreferenceScreen) settings.get().findPreference("pref.time.zone")).getSummary());

        // The reload broadcast is looked for only after the settings activity is torn down and the
        // looper idled.
        settings.pause().stop().destroy();
        idle();
        assertEquals(instanceId(clock),
                lastBroadcast("mobi.callavex.ahome_test.broadcast.RELOAD_ANALOG_CLOCK").getIntExtra("instance_id", -1));
        assertTrue(hourHandShows(one(AnalogClockView.class), "Asia/Tokyo"));
    }

    @Test
    public void digitalSettingsReloadThatClock() {
        mHome.start();
        DigitalClockView clock = one(DigitalClockView.class);
        clock.performClick();
        ActivityController<DigitalClockSettings> settings =
                startedFrom(mHome.home, DigitalClockSettings.class);
        PreferenceActivity s = settings.get();
        // Clicking this preference switches the clock to 24-hour time, as the final time check
        // expects.
        ColorPickerDialogTest.clickPreference(s, "pref.24.hours");
        ColorPickerDialogTest.clickPreference(s, "pref.text.color");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sb_transparence)).setProgress(128);
        // Transparency 128 leaves alpha 255 - 128 = 127, or 0x7F. Only the centre is touched, with
        // action 0 as down and 1 as up, so the dialog is confirmed without a ring pick. The colour
        // part stays white, as the 0x7FFFFFFF assertion below expects.
        View wheel = ShadowDialog.getLatestDialog().findViewById(R.id.ccw_color);
        wheel.measure(0, 0);
        float r = wheel.getMeasuredWidth() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, r, r, 0));
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, r, r, 0));
        ColorPickerDialogTest.clickPreference(s, "pref.time.zone");
        // The picker's answer, as the analog clock test gets it from TimeZonePicker.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(TimeZonePicker.KEY_TIME_ZONE, TimeZone.getTimeZone("Asia/Tokyo")));

        settings.pause().stop().destroy();
        idle();
        assertEquals(instanceId(clock),
                lastBroadcast("mobi.callavex.ahome_test.broadcast.RELOAD_DIGITAL_CLOCK").getIntExtra("instance_id", -1));
        assertShowsTime(clock, "Asia/Tokyo", true);
        TextView time = (TextView) clock.findViewById(R.id.tv_time);
        assertEquals(0x7FFFFFFF, time.getCurrentTextColor());
        assertTrue(((TextView) clock.findViewById(R.id.tv_date)).getText().toString().endsWith(", Tokyo"));
    }

    @Test
    public void squareStyleResizesTheClock() {
        // A desktop with only a wide clock, so that the square one has room below it.
        DBUtil.addItem(HomeHarness.context(), Widget.makeDigitalClock(), -2, 0, 0, 0, false);
        mHome.start();
        DigitalClockView clock = one(DigitalClockView.class);
        clock.performClick();
        ActivityController<DigitalClockSettings> settings =
                startedFrom(mHome.home, DigitalClockSettings.class);
        // Switching to the square style makes the settings, once closed, broadcast a size change
        // for this clock's instance.
        ColorPickerDialogTest.clickPreference(settings.get(), "pref.square.style");
        settings.pause().stop().destroy();
        idle();
        Intent size = lastBroadcast("mobi.callavex.ahome_test.broadcast.CHNAGE_WIDGET_SIZE");
        assertEquals(instanceId(clock), size.getIntExtra("instance_id", -1));
        // The clock is looked up again after the resize, and it must now span 2 by 2 cells.
        DigitalClockView square = one(DigitalClockView.class);
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) square.getLayoutParams();
        assertEquals(2, lp.cellHSpan);
        assertEquals(2, lp.cellVSpan);
    }
}
