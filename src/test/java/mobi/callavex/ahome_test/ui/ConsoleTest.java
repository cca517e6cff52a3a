/*
 * Builds two activities with setup(), so creation through resume has run before any view is
 * touched. The console must start a given screen for each of its five buttons, and the FAQ list's
 * group and child rows must match string resources.
 */
package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import mobi.callavex.ahome_test.R;

/** The aHome console and the FAQ screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    @Test
    public void consoleOpensEachScreenAndStartOpensAHome() {
        AHomeConsole console = Robolectric.buildActivity(AHomeConsole.class).setup().get();
        ShadowActivity shadow = shadowOf(console);
        // buttons and screens are parallel arrays: clicking the button at index i must start the
        // activity at index i, so their order has to stay in step.
        int[] buttons = { R.id.btn_ahome_faq_and_change_log, R.id.btn_theme_downloader,
                R.id.btn_font_downloader, R.id.btn_widget_downloader, R.id.btn_start_ahome };
        Class<?>[] screens = { AHomeFAQ.class, ThemeDownloader.class, FontDownloader.class,
                WidgetDownloader.class, AHome.class };
        for (int i = 0; i < buttons.length; i++) {
            // This runs before every click, so a console that finished on an earlier button fails
            // here on the next pass. The start button is last, so its finishing is checked only
            // after the loop.
            assertFalse(console.isFinishing());
            console.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes one recorded intent per call, so each click is
            // matched against exactly the activity it started.
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // only "start" closes the console
        assertTrue(console.isFinishing());
    }

    @Test
    public void faqListsTheQuestionsAndShowsTheirAnswers() {
        AHomeFAQ faq = Robolectric.buildActivity(AHomeFAQ.class).setup().get();
        ExpandableListView list = faq.getExpandableListView();
        ExpandableListAdapter adapter = faq.getExpandableListAdapter();

        // Group 0 holds the change log and group 9 shows faq_9, so question n sits at group n.
        assertEquals(10, adapter.getGroupCount());
        TextView first = (TextView) adapter.getGroupView(0, false, null, list);
        assertEquals(faq.getString(R.string.change_log), first.getText().toString());
        TextView q9 = (TextView) adapter.getGroupView(9, false, null, list);
        assertEquals(faq.getString(R.string.faq_9), q9.getText().toString());

        list.expandGroup(3);
        // expandGroup only changes the list's state; idling the main looper lets it lay out rows,
        // so getChildAt reflects the expansion.
        shadowOf(Looper.getMainLooper()).idle();
        // the expanded question's answer row is on the list, right under it
        assertEquals(faq.getString(R.string.faq_3), ((TextView) list.getChildAt(3)).getText().toString());
        // Flat rows 0 to 3 are groups 0 to 3, so group 3's answer is row 4 when only group 3 is
        // expanded.
        assertEquals(faq.getString(R.string.answer_3), ((TextView) list.getChildAt(4)).getText().toString());
        // Group 0 is not expanded, so its child view is built straight from the adapter.
        assertEquals(faq.getString(R.string.change_log_content),
                ((TextView) adapter.getChildView(0, 0, true, null, list)).getText().toString());
    }
}
