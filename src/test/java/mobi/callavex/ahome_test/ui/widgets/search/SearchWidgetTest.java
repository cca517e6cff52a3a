/*
 * Checks the desktop search widget as the first start places it. The test finds the Search view in
 * the home window, drives its text field and go button, and reads through Robolectric's shadow
 * which activities the home was asked to start. Blank text must keep the button disabled and start
 * nothing, whether sent by a click or by Enter. Typed text must start an ACTION_SEARCH intent that
 * carries the query.
 */
package mobi.callavex.ahome_test.ui.widgets.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.HomeHarness;
import mobi.callavex.ahome_test.ui.widgets.ServerWidgets;

/** The search widget as the first start puts it on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class SearchWidgetTest {

    @Test
    public void sendsTheTypedQueryAndRefusesEmptyText() {
        HomeHarness harness = new HomeHarness();
        AHome home = harness.start();
        Search search = ServerWidgets.find(home.getWindow().getDecorView(), Search.class);
        EditText text = (EditText) search.findViewById(R.id.et_input);
        View go = search.findViewById(R.id.btn_go);

        // Three spaces count as empty, so whitespace-only text must leave the go button disabled.
        text.setText("   ");
        assertFalse(go.isEnabled());
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        go.performClick();
        // getNextStartedActivity takes the next intent off the queue of started ones, so null
        // means neither the click nor Enter started anything.
        assertNull(shadowOf(home).getNextStartedActivity());

        text.setText("robolectric");
        go.performClick();
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals("robolectric", sent.getStringExtra(SearchManager.QUERY));
        // Enter, pressed and let go, sends the query once.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("robolectric", shadowOf(home).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
        // The second read must be null: one Enter press, down then up, starts exactly one search,
        // not one per key event.
        assertNull(shadowOf(home).getNextStartedActivity());
        harness.finish();
    }
}
