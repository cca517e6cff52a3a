/*
 * Shared harness for tests of the widgets that fetch data from StubServer. Constructing it starts
 * the stub server and then the home activity, and finish ends the home activity. addWidget clears
 * the current screen's widgets and adds one through the add dialog, while waitFor polls the main
 * looper as the widgets' own threads do their network work. The static helpers find views, read
 * dialog contents, type into input dialogs and click list entries. The dialog helpers always act
 * on the dialog shown last, so calls must follow the order in which the widgets open their
 * dialogs.
 */
package mobi.callavex.ahome_test.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.ui.models.WidgetsAdapter;
import mobi.callavex.ahome_test.ui.views.CellLayout;
import stubserver.StubServer;

/**
 * Test-side helper for the widgets that talk to the stub server (weather, stock, ESPN): starts the
 * server and AHome, adds a widget through Add > Widget, waits for the widgets' own HTTP threads and
 * works the dialogs they open.
 */
public class ServerWidgets {
    public final HomeHarness harness = new HomeHarness();

    public ServerWidgets() {
        StubServer.start();
        harness.start();
    }

    /** Runs the main looper until the condition holds; the HTTP work runs on the widgets' threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Waits up to 300 passes of 50 ms, about 15 seconds. Each pass first runs posted
        // main-thread work, so results the widget threads post back are delivered before the
        // condition is read.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Clears the widgets of the first screen (Manage desktop) to make room, then adds a built-in
     * widget there the way a user does: long press, Add, Widget.
     */
    public <T extends View> T addWidget(int subType, Class<T> cls) {
        harness.home.manageDesktop(Constants.DESKTOP_OP_CLEAR_WIDGET_OF_CURRENT);
        CellLayout screen = harness.home.getWorkspace().getCurrentScreen();
        // The vacant cells are computed after the clear, so they include the cells just freed.
        harness.home.showAddDialog(screen.findAllVacantCells(null));
        HomeHarness.idle();
        clickItem(1); // Add > Widget
        ListAdapter widgets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < widgets.getCount(); i++) {
            // Rows are matched by subType. The adapter must be a WidgetsAdapter, so a list of
            // another kind fails the test instead of being clicked.
            if (((Widget) widgets.getItem(i)).subType == subType) {
                assertEquals(WidgetsAdapter.class, widgets.getClass());
                clickItem(i);
                HomeHarness.idle();
                // Returns the first view of that class found depth-first in the window.
                return one(cls);
            }
        }
        throw new AssertionError("no widget " + subType + " in the drawer list");
    }

    public <T extends View> T one(Class<T> cls) {
        T found = find(harness.home.getWindow().getDecorView(), cls);
        assertNotNull(cls.getSimpleName(), found);
        return found;
    }

    /** The first view of that class in the tree under v, or null. */
    public static <T extends View> T find(View v, Class<T> cls) {
        // The search is preorder depth-first: a view is checked before its children, and the
        // search stops at the first match.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static int instanceId(View widget) {
        return ((ItemInfo) widget.getTag()).id;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The activity the given one started last, created and resumed. */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** Clicks an entry of the list dialog shown last. */
    public static void clickItem(int index) {
        // Idling after the click runs what the click posted, such as opening the next dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the dialog shown last as the back key does. */
    public static void cancel() {
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The entries of the list dialog shown last. */
    public static String items(Dialog d) {
        ListAdapter a = ((AlertDialog) d).getListView().getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            // Entries are joined with a bar and no separator before the first, so entries a, b and
            // c give a|b|c.
            sb.append(i == 0 ? "" : "|").append(a.getItem(i));
        }
        return sb.toString();
    }

    /** Types the text into the input dialog shown last and presses OK. */
    public static void input(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(text);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the OK handler before the caller looks for the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types a search word into the input dialog shown last, presses OK and waits for the dialog
     * that follows the progress dialog: the server's answer.
     */
    public static Dialog search(String word) {
        // The dialog count is taken before typing. A progress dialog and then the answer dialog
        // make two more, so the wait ends once both have been shown.
        final int before = ShadowDialog.getShownDialogs().size();
        input(word);
        waitFor("the search result", () -> ShadowDialog.getShownDialogs().size() >= before + 2);
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog d) {
        // String.valueOf turns a missing message into the text null rather than throwing.
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** A date as the weather server writes it (M/D/YYYY), days after today at the GMT offset. */
    public static String day(int gmtOffset, int daysAhead) {
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The offset in hours and the days ahead are added to the current time, and the result is
        // printed in GMT. This gives the date as seen at that offset: with offset -5 and one day
        // ahead, it is tomorrow as seen five hours behind GMT. Months and days have no leading
        // zeros, and the long literals keep the products from overflowing int.
        return f.format(new Date(System.currentTimeMillis() + gmtOffset * 3600000L + daysAhead * 86400000L));
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public void finish() {
        harness.finish();
    }
}
