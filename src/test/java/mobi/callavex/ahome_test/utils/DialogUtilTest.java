/*
 * Drives DialogUtil's list and input dialogs through the screens that use them: the tap menu of a
 * weather widget with no city, and the reload-interval preference of WeatherSettings. Each dialog
 * is taken as the latest one Robolectric recorded, after the main looper has run. The tests check
 * what the chosen item or typed text leads to: the settings activity started for the right widget,
 * and the interval stored through WeatherDBUtil.
 */
package mobi.callavex.ahome_test.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.ui.dialogs.ColorPickerDialogTest;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.widgets.ServerWidgets;
import mobi.callavex.ahome_test.ui.widgets.weather.Config;
import mobi.callavex.ahome_test.ui.widgets.weather.WeatherDBUtil;
import mobi.callavex.ahome_test.ui.widgets.weather.WeatherSettings;
import mobi.callavex.ahome_test.ui.widgets.weather.WeatherView;

/** DialogUtil's dialogs, as the weather widget and its settings use them. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

    private static AlertDialog latest() {
        // Idling first lets a dialog posted to the looper appear before it is fetched. The cast
        // expects the latest dialog to be an AlertDialog.
        HomeHarness.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listDialogHandsBackTheChosenItem() {
        HomeHarness h = new HomeHarness();
        h.start();
        View weather = ServerWidgets.find(h.home.getWindow().getDecorView(), WeatherView.class);
        // A weather widget without a city offers "Reload" and "Settings" from its hint.
        weather.findViewById(R.id.tv_hint).performClick();
        ListView list = latest().getListView();
        assertEquals(2, list.getCount());
        // Position 1 is Settings. It must start WeatherSettings with the widget's ItemInfo id as
        // instance_id; -1 is what a missing extra would read as.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent started = shadowOf(h.home).getNextStartedActivity();
        assertEquals(WeatherSettings.class.getName(), started.getComponent().getClassName());
        assertEquals(((ItemInfo) weather.getTag()).id, started.getIntExtra("instance_id", -1));
        h.finish();
    }

    @Test
    public void inputDialogHandsBackTheTextAndCancelNothing() {
        Config c = new Config();
        c.instanceId = 3;
        c.autoReloadInterval = 2;
        // The config for instance 3 is stored before the activity starts, and the dialog is
        // expected to show its interval, 2.
        WeatherDBUtil.insertConfig(RuntimeEnvironment.getApplication(), c);
        ActivityController<WeatherSettings> s = Robolectric.buildActivity(WeatherSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), WeatherSettings.class).putExtra("instance_id", 3)).setup();

        ColorPickerDialogTest.clickPreference(s.get(), "pref.auto.reload.interval");
        AlertDialog d = latest();
        EditText input = (EditText) d.findViewById(R.id.et_input);
        assertEquals("2", input.getText().toString());
        input.setText("5");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ColorPickerDialogTest.clickPreference(s.get(), "pref.auto.reload.interval");
        d = latest();
        ((EditText) d.findViewById(R.id.et_input)).setText("7");
        // The negative button is pressed with 7 typed. The stored value stays 5 after destroy, so
        // cancel discards the text.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        s.pause().stop().destroy();
        assertEquals(5, WeatherDBUtil.getConfig(RuntimeEnvironment.getApplication(), 3).autoReloadInterval);
    }
}
