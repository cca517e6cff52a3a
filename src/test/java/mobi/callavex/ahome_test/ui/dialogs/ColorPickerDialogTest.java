/*
 * Drives the colour picker dialog from the digital clock settings screen and checks what it saves.
 * A clock config is stored for instance 7 and the settings activity is opened for it. The
 * background and text colour preferences are clicked to open the picker, and the picker's seek
 * bar, wheel and default button are worked. The saved values are read back from the database only
 * after the activity is torn down. clickPreference is also used by the clock widget tests.
 */
package mobi.callavex.ahome_test.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.views.ColorClickWheel;
import mobi.callavex.ahome_test.ui.widgets.digitalclock.Config;
import mobi.callavex.ahome_test.ui.widgets.digitalclock.DCDBUtil;
import mobi.callavex.ahome_test.ui.widgets.digitalclock.DigitalClockSettings;

/** The colour picker as the digital clock settings use it. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    /** Clicks the preference with this key in the settings list. */
    public static void clickPreference(PreferenceActivity a, String key) {
        // Scans the adapter's items rather than the visible rows, so a preference that is off
        // screen is still found. The first item whose key matches is the one clicked.
        ListView lv = a.getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object item = ad.getItem(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                lv.performItemClick(null, i, ad.getItemId(i));
                // Idling the main looper runs the work the click posted, such as showing the
                // picker dialog or starting an activity, before the caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void touch(ColorClickWheel w, int action, float x, float y) {
        // Down time and event time are the same instant, so each event stands on its own.
        long t = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void pickedColourKeepsTransparencyAndDefaultGivesDefault() {
        Config c = new Config();
        c.instanceId = 7;
        c.timeZoneId = "Europe/Paris";
        c.textColor = 0xFF00FF00;
        DCDBUtil.insertConfig(RuntimeEnvironment.getApplication(), c);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DigitalClockSettings.class)
                .putExtra("instance_id", 7);
        ActivityController<DigitalClockSettings> ctl =
                Robolectric.buildActivity(DigitalClockSettings.class, i).setup();

        // Background: red from the ring, transparency 64 of 255, confirmed in the centre.
        clickPreference(ctl.get(), "pref.background.color");
        Dialog d = ShadowDialog.getLatestDialog();
        SeekBar sb = (SeekBar) d.findViewById(R.id.sb_transparence);
        // The seek bar shows transparency, the inverse of alpha. A stored alpha of 0xEB opens the
        // bar at 255 - 0xEB = 20.
        assertEquals(255 - 0xEB, sb.getProgress());
        // A progress of 64 out of 255 is about 25%, which the label shows. It leaves alpha 255 -
        // 64 = 191, or 0xBF, which the saved colour below is expected to carry.
        sb.setProgress(64);
        assertEquals("Transparency: 25%",
                ((TextView) d.findViewById(R.id.tv_transparence)).getText().toString());
        ColorClickWheel wheel = (ColorClickWheel) d.findViewById(R.id.ccw_color);
        // Measuring with unspecified specs gives the wheel its own size. Half of that width is
        // used as the radius for aiming touches.
        wheel.measure(0, 0);
        float r = wheel.getMeasuredWidth() / 2f;
        // A point five pixels inside the right edge, at mid height, lands on the ring, and the
        // test expects it to pick red.
        touch(wheel, MotionEvent.ACTION_DOWN, 2 * r - 5, r);
        touch(wheel, MotionEvent.ACTION_UP, 2 * r - 5, r);
        // A tap on the centre confirms the choice and closes the dialog.
        touch(wheel, MotionEvent.ACTION_DOWN, r, r);
        touch(wheel, MotionEvent.ACTION_UP, r, r);
        assertEquals(false, d.isShowing());

        // Text colour: "default" hands back the caller's default.
        clickPreference(ctl.get(), "pref.text.color");
        // The default button sets the text colour to the default the settings supply, not to the
        // green stored in the config above.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_default).performClick();

        // The database is read only after the settings activity has gone through pause, stop and
        // destroy. Alpha 0xBF with red gives the 0xBFFF0000 expected for the background.
        ctl.pause().stop().destroy();
        Config saved = DCDBUtil.getConfig(RuntimeEnvironment.getApplication(), 7);
        assertEquals(0xBFFF0000, saved.bgColor);
        assertEquals(0xFFFFFFFF, saved.textColor);
    }
}
