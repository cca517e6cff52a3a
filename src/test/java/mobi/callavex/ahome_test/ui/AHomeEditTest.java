/*
 * Drives a started AHome through HomeHarness with synthetic touches, long clicks and faked
 * activity results, then checks both the views on each screen and the rows stored in ahome.db. The
 * helpers turn a cell of the current screen into touch coordinates and long-press an empty cell to
 * open the add dialog. Others drag a view to a point and answer the next activity started for a
 * result. Each test calls start itself after setUp has installed the default apps, and tearDown
 * finishes the harness. In the expected row strings the container comes first: -2 for desktop rows
 * and -3 for dock rows, as the container_id queries show.
 */
package mobi.callavex.ahome_test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.ui.views.CellLayout;

/**
 * Editing jobs of the desktop (issue 7), each through a started AHome, checking the screen and
 * ahome.db. The default layout puts the search and digital clock widgets on rows 0 and 1 of
 * screen 0, Browser and Settings on row 3, and Phone and Contacts in the dock.
 */
@RunWith(RobolectricTestRunner.class)
public class AHomeEditTest {
    private HomeHarness h;

    @Before
    public void setUp() throws Exception {
        h = new HomeHarness();
        // The default layout's apps are installed before any test starts AHome, so its icons have
        // packages to resolve.
        HomeHarness.installDefaultApps();
    }

    @After
    public void tearDown() throws Exception {
        h.finish();
    }

    /**
     * Returns the centre of cell (x, y) on the current screen. The cell rectangle is relative to
     * the screen, so the screen's left edge minus the workspace scroll shifts it to where the
     * screen is visible. Example: with screen 1 current, its left edge and the scroll are both one
     * screen width, so they cancel and only the cell's own offset is left.
     */
    private float[] cell(int x, int y) {
        final RectF r = new RectF();
        final CellLayout screen = h.home.getWorkspace().getCurrentScreen();
        screen.cellToRect(x, y, 1, 1, r);
        return new float[] { screen.getLeft() - h.home.getWorkspace().getScrollX() + r.centerX(),
                screen.getTop() + r.centerY() };
    }

    /**
     * The touch down comes first so the screen has a touch point on the cell when its long click
     * fires; the up ends the gesture, and the idle runs what the long click posted, such as the
     * add dialog.
     */
    private void longPressEmptyCell(int x, int y) {
        final float[] c = cell(x, y);
                h.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        h.home.getWorkspace().getCurrentScreen().performLongClick();
        h.touch(MotionEvent.ACTION_UP, c[0], c[1]);
        HomeHarness.idle();
    }

    /**
     * The long press starts dragging v, and dropAt finishes the drag at the given point.
     */
    private void dragTo(View v, float[] to) {
        h.longPress(v);
        h.dropAt(to[0], to[1]);
    }

    /**
     * Searches depth-first for the first ExpandableListView under v and returns null when there is
     * none; the manage-desktop test uses it on a dialog's decor view.
     */
    private static android.widget.ExpandableListView findList(View v) {
        if (v instanceof android.widget.ExpandableListView) {
            return (android.widget.ExpandableListView) v;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views, so the
        // cast only runs on view groups.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            final android.widget.ExpandableListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fails right away when no alert dialog has been shown, instead of with a NullPointerException
     * later.
     */
    private static AlertDialog latestAlert() {
        final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return d;
    }

    /** The label reads dark on the light background the dialogs force. */
    private static void assertDarkText(TextView label) {
        final int c = label.getCurrentTextColor();
        // The sum of the three channels stays under 3 * 0x80 only for colours darker than mid-grey
        // on average. Black gives 0 and passes, white gives 765 and fails. The message carries the
        // label and its colour in hex.
        assertTrue(label.getText() + " " + Integer.toHexString(c), Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 0x80);
    }

    /**
     * Takes the next intent the activity started for a result and hands it back with this code and
     * data, as if the started activity had finished, then runs the posted work. A chain of pickers
     * therefore needs one answer per step, in order.
     */
    private void answer(int resultCode, Intent data) {
        final Intent started = shadowOf(h.home).getNextStartedActivityForResult().intent;
        shadowOf(h.home).receiveResult(started, resultCode, data);
        HomeHarness.idle();
    }

    @Test
    public void longPressOnEmptyCellAddsAnAppShortcutThere() throws Exception {
        h.start();
        longPressEmptyCell(1, 2);
        final android.widget.ListView rows = latestAlert().getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            assertDarkText((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.title));
        }
        // The first answer names the applications group and the second gives the calendar activity
        // as the chosen app, which lands on the long-pressed cell 1,2.
        shadowOf(latestAlert()).clickOnItem(0);
        answer(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME,
                h.home.getString(R.string.group_applications)));
        answer(Activity.RESULT_OK, new Intent().setComponent(new ComponentName("com.android.calendar",
                "com.android.calendar.AllInOneActivity")));
        assertTrue(h.screen(0).contains("1,2:Calendar"));
        assertTrue(HomeHarness.rows("itemType=?", "0").contains("-2/0/1,2:Calendar"));
        // Finishing the add releases the lock the add dialog put on the workspace.
        assertFalse(h.home.isWorkspaceLocked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addShortcutFromAnotherAppsCreateShortcut() throws Exception {
        h.start();
        longPressEmptyCell(2, 2);
        shadowOf(latestAlert()).clickOnItem(0);
        // The first answer chooses another app's create-shortcut activity; the second is that
        // activity's result, with the call intent, a name and a 192 by 96 bitmap as icon.
        answer(Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(new ComponentName("com.android.contacts", "com.android.contacts.ShortcutPicker")));
        final Intent call = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:123"));
        final Bitmap icon = Bitmap.createBitmap(192, 96, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        answer(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Ann").putExtra(Intent.EXTRA_SHORTCUT_ICON, icon));
        assertTrue(h.screen(0).contains("2,2:Call Ann"));
        assertEquals(Arrays.asList("-2/0/2,2:Call Ann"), HomeHarness.rows("itemType=?", "1"));
        // the wide icon is shrunk to the icon size keeping its shape: red across the middle half
        final Bitmap shown = ((BitmapDrawable) ((TextView) h.find("Call Ann")).getCompoundDrawables()[1]).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 5 / 8));
    }

    @Test
    public void longPressOnAnAppShowsFloatingButtonsAndDeleteRemovesIt() throws Exception {
        h.start();
        h.longPress(h.find("Browser"));
        assertEquals(View.VISIBLE, h.home.findViewById(R.id.btn_rename).getVisibility());
        assertEquals(View.VISIBLE, h.home.findViewById(R.id.btn_uninstall).getVisibility());
        final float[] c = h.centre(h.home.findViewById(R.id.btn_delete));
        // The up at 0,0 releases the long press first, so the down and up on the delete button
        // that follow form a separate tap.
        h.touch(MotionEvent.ACTION_UP, 0, 0);
        HomeHarness.idle();
        h.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        h.touch(MotionEvent.ACTION_UP, c[0], c[1]);
        HomeHarness.idle();
        assertFalse(h.screen(0).contains("0,3:Browser"));
        assertFalse(HomeHarness.rows(null).contains("-2/0/0,3:Browser"));
    }

    @Test
    public void renameStoresTheNewName() throws Exception {
        h.start();
        h.longPress(h.find("Settings"));
        // The long press is released the same way as in the delete test; renameLongClickedItem
        // then acts on the item that long press recorded.
        h.touch(MotionEvent.ACTION_UP, 0, 0);
        h.home.renameLongClickedItem();
        final AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("Setup");
        // The positive button stores the edited text, and the item keeps its cell 3,3 under the
        // new title.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeHarness.idle();
        assertTrue(h.screen(0).contains("3,3:Setup"));
        assertTrue(HomeHarness.rows(null).contains("-2/0/3,3:Setup"));
    }

    @Test
    public void uninstallStartsTheSystemUninstaller() throws Exception {
        h.start();
        h.longPress(h.find("Browser"));
        h.touch(MotionEvent.ACTION_UP, 0, 0);
        // Only the started intent is checked, since Robolectric records the ACTION_DELETE request
        // instead of running an uninstaller.
        h.home.uninstallLongClickedItem();
        final Intent intent = shadowOf(h.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.android.browser", intent.getDataString());
    }

    @Test
    public void movesOnTheScreenAndIntoAndOutOfTheDockAreSaved() throws Exception {
        h.start();
        dragTo(h.find("Browser"), cell(2, 2));
        assertTrue(h.screen(0).contains("2,2:Browser"));
        assertTrue(HomeHarness.rows(null).contains("-2/0/2,2:Browser"));

        final float[] dock = h.centre(h.home.mDock);
        // A drop 10 pixels short of the dock's right end appends Settings after the two dock apps,
        // and its row moves to the dock container -3.
        dragTo(h.find("Settings"), new float[] { h.home.mDock.getWidth() - 10, dock[1] });
        assertEquals(Arrays.asList("Phone", "Contacts", "Settings"), h.dock());
        assertTrue(HomeHarness.rows(null).contains("-3/-1/2,2:Settings"));

        // Taking Phone out of the dock shifts the remaining dock rows, so the stored position of
        // Contacts changes as well.
        dragTo(h.find("Phone"), cell(0, 2));
        assertEquals(Arrays.asList("Contacts", "Settings"), h.dock());
        assertTrue(HomeHarness.rows(null).containsAll(Arrays.asList("-2/0/0,2:Phone", "-3/-1/0,1:Contacts")));

        h.longPress(h.find("Browser"));
        // Two moves near x 300 while Browser is dragged make the workspace scroll to screen 1; the
        // two idles let that scroll finish before the drop.
        h.touch(MotionEvent.ACTION_MOVE, 300, 200);
        h.touch(MotionEvent.ACTION_MOVE, 315, 200);
        HomeHarness.idle();
        HomeHarness.idle();
        assertEquals(1, h.home.getWorkspace().getCurrentScreenIndex());
        h.dropAt(cell(3, 1)[0], cell(3, 1)[1]);
        assertTrue(h.screen(1).contains("3,1:Browser"));
        assertTrue(HomeHarness.rows(null).contains("-2/1/3,1:Browser"));
    }

    @Test
    public void dropOnTheDockEdgeBeforeItsRowTakesTheFirstSlot() throws Exception {
        h.start();
        // A drop at x 2, before the first dock slot, puts Settings first and shifts Phone and
        // Contacts one slot on.
        dragTo(h.find("Settings"), new float[] { 2, h.centre(h.home.mDock)[1] });
        assertEquals(Arrays.asList("Settings", "Phone", "Contacts"), h.dock());
        assertTrue(HomeHarness.rows(null).contains("-3/-1/0,0:Settings"));
    }

    @Test
    public void dragFromTheDrawerAddsANewIconAndARow() throws Exception {
        h.start();
        // Opening the drawer and idling lays out its grid, so it has child views to touch.
        h.home.getAppDrawer().open();
        HomeHarness.idle();
        final GridView grid = (GridView) h.home.findViewById(R.id.aag_apps_content);
        final View item = grid.getChildAt(1);
        final ItemInfo drawerItem = (ItemInfo) grid.getAdapter().getItem(1);
        final float[] c = h.centre(item);
        h.touchMode(item);
        h.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        // The grid's long-click listener is called directly for position 1, as the grid would call
        // it after a long press on that child; the down before it gives the drag its start point.
        grid.getOnItemLongClickListener().onItemLongClick(grid, item, 1, 1);
        h.dropAt(cell(1, 2)[0], cell(1, 2)[1]);
        assertTrue(h.screen(0).contains("1,2:Browser"));
        assertTrue(HomeHarness.rows(null).contains("-2/0/1,2:Browser"));
        // The drawer's own item keeps container -1, so the desktop icon is a new copy with its own
        // row. Browser therefore has two rows: the default one on 0,3 and this one.
        assertEquals(-1, drawerItem.container);
        assertEquals(2, HomeHarness.rows("title=?", "Browser").size());
    }

    @Test
    public void addUserFolderDropAnAppOnItAndDragItOut() throws Exception {
        h.start();
        longPressEmptyCell(1, 2);
        // Row 2 of the add dialog leads to folders; the answer picks the plain folder by its
        // shortcut_folder name.
        shadowOf(latestAlert()).clickOnItem(2);
        answer(Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME,
                h.home.getString(R.string.shortcut_folder)));
        assertTrue(h.screen(0).contains("1,2:Folder"));
        final String folderRow = "-2/0/1,2:Folder";
        assertTrue(HomeHarness.rows("itemType=?", "2").contains(folderRow));

        dragTo(h.find("Browser"), h.centre(h.find("Folder")));
        assertFalse(h.screen(0).contains("0,3:Browser"));
        final List<String> inFolder = HomeHarness.rows("title=?", "Browser");
        assertEquals(1, inFolder.size());
        // The pattern's leading \d+ cannot match the desktop's -2, so the row's container is now a
        // positive id, the folder's.
        assertTrue(inFolder.get(0).matches("\\d+/0/0,0:Browser"));

        h.find("Folder").performClick();
        HomeHarness.idle();
        final android.widget.AbsListView content = (android.widget.AbsListView) h.home.getWorkspace()
                .getOpenFolder().findViewById(R.id.content);
        // Opening the folder lays out its content list, whose first child is Browser; it is
        // dragged out with the same down-then-listener steps as in the drawer test.
        final float[] c = h.centre(content.getChildAt(0));
        h.touchMode(content);
        h.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        content.getOnItemLongClickListener().onItemLongClick(content, content.getChildAt(0), 0, 0);
        h.dropAt(cell(2, 2)[0], cell(2, 2)[1]);
        assertTrue(h.screen(0).contains("2,2:Browser"));
        // A single Browser row is left, back on the desktop at 2,2, so dragging out of the folder
        // moved the row rather than copying it.
        assertEquals(Arrays.asList("-2/0/2,2:Browser"), HomeHarness.rows("title=?", "Browser"));
    }

    @Test
    public void addLiveFolderFromAnotherAppsProvider() throws Exception {
        // One note is stored in the test live-folder provider first, so the opened live folder has
        // exactly one entry to list.
        final android.content.ContentValues note = new android.content.ContentValues();
        note.put("title", "Shopping");
        note.put("url", "http://notes.example/1");
        org.robolectric.Robolectric.setupContentProvider(livefolders.NotesLiveFolderProvider.class,
                livefolders.NotesLiveFolderProvider.AUTHORITY).insert(livefolders.NotesLiveFolderProvider.CONTENT_URI, note);
        h.start();
        longPressEmptyCell(2, 2);
        shadowOf(latestAlert()).clickOnItem(2);
        // The first answer names another app's create-live-folder activity; the second is its
        // result, with the provider's URI, a name and the list display mode.
        answer(Activity.RESULT_OK, new Intent(android.provider.LiveFolders.ACTION_CREATE_LIVE_FOLDER)
                .setComponent(new ComponentName("com.example.notes", "com.example.notes.NotesFolder")));
        answer(Activity.RESULT_OK, new Intent().setData(livefolders.NotesLiveFolderProvider.CONTENT_URI)
                .putExtra(android.provider.LiveFolders.EXTRA_LIVE_FOLDER_NAME, "Notes")
                .putExtra(android.provider.LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE,
                        android.provider.LiveFolders.DISPLAY_MODE_LIST));
        assertTrue(h.screen(0).contains("2,2:Notes"));
        assertEquals(Arrays.asList("-2/0/2,2:Notes"), HomeHarness.rows("itemType=?", "4"));
        h.find("Notes").performClick();
        HomeHarness.idle();
        assertEquals(1, ((android.widget.AbsListView) h.home.getWorkspace().getOpenFolder()
                .findViewById(R.id.content)).getAdapter().getCount());
    }

    @Test
    public void addBuiltInWidgetGivesTheViewItsRowIdBeforeAttach() throws Exception {
        h.start();
        longPressEmptyCell(0, 2);
        // Row 1 opens the widget list; the loop keeps the index of the built-in analog clock.
        shadowOf(latestAlert()).clickOnItem(1);
        final AlertDialog widgets = latestAlert();
        int analog = -1;
        for (int i = 0; i < widgets.getListView().getAdapter().getCount(); i++) {
            if (((Widget) widgets.getListView().getAdapter().getItem(i)).subType == Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK) {
                analog = i;
            }
        }
        shadowOf(widgets).clickOnItem(analog);
        HomeHarness.idle();
        // A 2x2 clock at 0,2 would cover Browser on 0,3, so it lands on 1,2 and covers columns 1
        // and 2 of rows 2 and 3, which are free.
        assertTrue(h.screen(0).contains("1,2:AnalogClockView"));
        final View clock = h.home.getWorkspace().getCurrentScreen().getChildAt(
                h.home.getWorkspace().getCurrentScreen().getChildCount() - 1);
        // The newest child of the screen is the clock just added. Its tag's id selects exactly its
        // stored row, which shows that the view carried the row id.
        final int id = ((ItemInfo) clock.getTag()).id;
        assertEquals(Arrays.asList("-2/0/1,2:type3 2x2"), HomeHarness.rows("_id=?", String.valueOf(id)));
    }

    @Test
    public void addAppWidgetOfAnotherPackageStoresAnAppWidgetRow() throws Exception {
        final AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.example.notes", "com.example.notes.NoteWidget");
        provider.label = "Note";
        provider.minWidth = 140;
        provider.minHeight = 60;
        final AppWidgetManager awm = AppWidgetManager.getInstance(HomeHarness.context());
        // The provider of another package is registered with the shadow manager, and binding is
        // allowed, so the bind succeeds directly.
        shadowOf(awm).addInstalledProvider(provider);
        shadowOf(awm).setAllowedToBindAppWidgets(true);
        h.start();
        longPressEmptyCell(0, 2);
        shadowOf(latestAlert()).clickOnItem(1);
        final AlertDialog widgets = latestAlert();
        int note = -1;
        for (int i = 0; i < widgets.getListView().getAdapter().getCount(); i++) {
            if ("Note".equals(((Widget) widgets.getListView().getAdapter().getItem(i)).title)) {
                note = i;
            }
        }
        shadowOf(widgets).clickOnItem(note);
        HomeHarness.idle();
        final CellLayout screen = h.home.getWorkspace().getCurrentScreen();
        final View hostView = screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(hostView instanceof AppWidgetHostView);
        // The 140-wide minimum gives a span of two cells across, and the 2x1 widget fits at the
        // long-pressed cell 0,2 because 0,2 and 1,2 are both free.
        assertEquals(2, ((CellLayout.LayoutParams) hostView.getLayoutParams()).cellHSpan);
        assertEquals(Arrays.asList("-2/0/0,2:type3 2x1"),
                HomeHarness.rows("itemType=? and subType=?", "3", "8"));
    }

    @Test
    public void wallpaperAndThemeRowsStartTheirPickers() throws Exception {
        h.start();
        longPressEmptyCell(0, 2);
        // Row 3 of the add dialog starts a chooser around ACTION_SET_WALLPAPER; after a fresh long
        // press, row 4 opens a theme dialog whose item 1 starts SDCardThemePicker.
        shadowOf(latestAlert()).clickOnItem(3);
        final Intent chooser = shadowOf(h.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        longPressEmptyCell(0, 2);
        shadowOf(latestAlert()).clickOnItem(4);
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(SDCardThemePicker.class.getName(),
                shadowOf(h.home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeWidgetSizeBroadcastResizesTheDigitalClock() throws Exception {
        h.start();
        // Child 1 of screen 0 is taken to be the digital clock that the default layout puts on row
        // 1.
        final View clock = h.home.getWorkspace().getCurrentScreen().getChildAt(1);
        final int id = ((ItemInfo) clock.getTag()).id;
        // The broadcast names the widget by its row id and asks for 2 by 2 cells. The view is
        // looked up again through its info, since the resized clock is a different view with the
        // square layout.
        HomeHarness.context().sendBroadcast(new Intent(Constants.BROADCAST_CHANGE_WIDGET_SIZE)
                .putExtra(Constants.BC_KEY_INSTANCE_ID, id).putExtra(Constants.BC_KEY_WIDTH, 2)
                .putExtra(Constants.BC_KEY_HEIGHT, 2));
        HomeHarness.idle();
        final View square = h.home.getWorkspace().getViewForInfo((ItemInfo) clock.getTag());
        assertEquals(2, ((CellLayout.LayoutParams) square.getLayoutParams()).cellVSpan);
        assertEquals(R.layout.widget_square_digital_clock, ((Widget) square.getTag()).layoutResource);
        // The row keeps its cell 0,1 and now records a 2 by 2 size.
        assertTrue(HomeHarness.rows("_id=?", String.valueOf(id)).contains("-2/0/0,1:type3 2x2"));
    }

    @Test
    public void aFullScreenRefusesAnAddWithOutOfSpace() throws Exception {
        h.start();
        longPressEmptyCell(0, 2);
        // The ESPN widget does not fit in the space left on the screen, so only the out-of-space
        // toast shows and the widget rows stay at the 4 stored before.
        h.home.addWidget(Widget.makeESPN());
        HomeHarness.idle();
        assertEquals(h.home.getString(R.string.out_of_space), ShadowToast.getTextOfLatestToast());
        assertEquals(4, HomeHarness.rows("itemType=?", "3").size());
    }

    @Test
    public void manageDesktopRunsEachOperation() throws Exception {
        h.start();
        // The workspace is locked first so the test can see that an operation run from the dialog
        // unlocks it again.
        h.home.getWorkspace().lock();
        h.home.showDialog(5);
        final android.widget.ExpandableListView ops = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        final android.widget.ExpandableListAdapter groups = ops.getExpandableListAdapter();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            assertDarkText((TextView) groups.getGroupView(g, false, null, ops));
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                assertDarkText((TextView) groups.getChildView(g, c, false, null, ops));
            }
        }
        // With only group 1 expanded, flat position 0 is group 0, 1 is group 1 and 2 to 6 are its
        // children. Position 6 is therefore child 4 of group 1, the operation that empties the
        // dock.
        ops.expandGroup(1);
        ops.performItemClick(null, 6, 0);
        HomeHarness.idle();
        assertEquals(0, h.dock().size());
        assertEquals(0, HomeHarness.rows("container_id=?", "-3").size());
        assertFalse(h.home.isWorkspaceLocked());

        // Rows 0 and 1 hold the two widgets, so packing moves Browser and Settings from row 3 into
        // the first free cells, 0,2 and 1,2.
        h.home.manageDesktop(Constants.DESKTOP_OP_PACK_ICON_OF_CURRENT);
        assertTrue(h.screen(0).containsAll(Arrays.asList("0,2:Browser", "1,2:Settings")));
        assertTrue(HomeHarness.rows(null).contains("-2/0/1,2:Settings"));

        h.home.manageDesktop(Constants.DESKTOP_OP_CLEAR_WIDGET_OF_CURRENT);
        h.home.manageDesktop(Constants.DESKTOP_OP_CLEAR_ICON_FROM_CURRENT);
        HomeHarness.idle();
        // Clearing widgets and then icons leaves screen 0 with no children, and two rows are left
        // in the whole table.
        assertEquals(0, h.home.getWorkspace().getScreenAt(0).getChildCount());
        assertEquals(2, HomeHarness.rows(null).size());

        // Placing all apps fills screen 0 from cell 0,0 and leaves six app rows in the table.
        h.home.manageDesktop(Constants.DESKTOP_OP_PLACE_ALL_APP_FROM_CURRENT);
        assertEquals(6, HomeHarness.rows("itemType=?", "0").size());
        assertTrue(h.screen(0).contains("0,0:aHome console"));
    }
}
