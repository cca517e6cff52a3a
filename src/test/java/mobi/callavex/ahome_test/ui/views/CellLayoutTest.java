/*
 * Checks CellLayout's cell bookkeeping on a 320 by 400 screen inflated from workspace_screen. It
 * covers touch handling that fills a CellInfo, span searches from that CellInfo, drop acceptance,
 * moving a child by drag and drop, and the occupied-cells grid. Every test starts from the same
 * fixture: a 1x1 icon at cell 1,1 and a 2x1 widget at cell 0,3. Cells are located through
 * cellToRect, so the checks do not depend on pixel sizes.
 */
package mobi.callavex.ahome_test.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.callavex.ahome_test.R;

/**
 * The cell rules the Workspace relies on, on a screen inflated as the Workspace inflates it.
 */
@RunWith(RobolectricTestRunner.class)
public class CellLayoutTest {
    private CellLayout mLayout;
    private View mIcon;
    private View mWidget;

    @Before
    public void setUp() {
        final Context ctx = RuntimeEnvironment.getApplication();
        final FrameLayout workspace = new FrameLayout(ctx);
        // The layout is inflated without a parent and added afterwards. The placeholder view added
        // first puts the layout at child index 1, which the touch test reads back as the screen
        // number.
        mLayout = (CellLayout) LayoutInflater.from(ctx).inflate(R.layout.workspace_screen, null);
        workspace.addView(new View(ctx));
        workspace.addView(mLayout);
        mIcon = new View(ctx);
        // The arguments are cell x, cell y, horizontal span and vertical span, as the assertions
        // on the widget's cellX and spanX confirm.
        mLayout.addView(mIcon, new CellLayout.LayoutParams(1, 1, 1, 1));
        mWidget = new View(ctx);
        mLayout.addView(mWidget, new CellLayout.LayoutParams(0, 3, 2, 1));
        // An exact measure and layout must happen before cellToRect and touch lookups give real
        // coordinates.
        mLayout.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        mLayout.layout(0, 0, 320, 400);
    }

    private float[] cell(int x, int y) {
        final RectF r = new RectF();
        mLayout.cellToRect(x, y, 1, 1, r);
        // Indexes 0 and 1 are the cell's centre, used for touches. Indexes 2 and 3 are a point
        // three pixels inside its top-left corner, used as the drop position.
        return new float[] { r.centerX(), r.centerY(), r.left + 3, r.top + 3 };
    }

    private CellInfo touch(int x, int y) {
        final float[] c = cell(x, y);
        final MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c[0], c[1], 0);
        // A down event is only recorded, not intercepted, so children still receive it. The
        // recorded cell is then read through getCellInfo.
        assertFalse(mLayout.onInterceptTouchEvent(ev));
        return mLayout.getCellInfo();
    }

    @Test
    public void touchRecordsTheCellAndItsRoom() {
        final CellInfo empty = touch(2, 1);
        assertNull(empty.cell);
        assertEquals(2, empty.cellX);
        assertEquals(1, empty.cellY);
        assertEquals(1, empty.screen);
        assertTrue(empty.valid);

        final int[] xy = new int[2];
        // A 1x1 span fits in the touched free cell itself, column 2.
        assertTrue(empty.findCellForSpan(xy, 1, 1));
        assertEquals(2, xy[0]);
        // Row 0 is entirely free, so a 4x1 span starts at 0,0.
        assertTrue(empty.findCellForSpan(xy, 4, 1));
        assertEquals(0, xy[0]);
        assertEquals(0, xy[1]);
        // Every 3x3 area covers the icon at 1,1.
        assertFalse(empty.findCellForSpan(xy, 3, 3));

        final CellInfo onWidget = touch(1, 3);
        assertSame(mWidget, onWidget.cell);
        assertEquals(0, onWidget.cellX);
        assertEquals(2, onWidget.spanX);
        assertTrue(onWidget.valid);
        // Each touch produces a new CellInfo rather than overwriting the earlier one.
        assertNull("an earlier CellInfo is kept unchanged", empty.cell);
    }

    @Test
    public void dropsGoToFreeCellsOnly() {
        float[] c = cell(1, 1);
        // A drop onto the icon's cell is refused unless the dropped view is the icon itself.
        assertFalse(mLayout.acceptChildDrop((int) c[2], (int) c[3], 1, 1, null));
        assertTrue("the dragged view does not block itself", mLayout.acceptChildDrop((int) c[2], (int) c[3], 1, 1, mIcon));
        c = cell(1, 3);
        // At 1,3 the widget occupies the cell. At 2,3 columns 2 and 3 are free, but a 5-wide span
        // is wider than the four columns.
        assertFalse(mLayout.acceptChildDrop((int) c[2], (int) c[3], 2, 1, null));
        c = cell(2, 3);
        assertTrue(mLayout.acceptChildDrop((int) c[2], (int) c[3], 2, 1, null));
        assertFalse(mLayout.acceptChildDrop((int) c[2], (int) c[3], 5, 1, null));

        // onDragChild is called before onDropChild, and after the move cell 1,1 is vacant while
        // cell 3,0 is taken.
        mLayout.onDragChild(mIcon);
        c = cell(3, 0);
        mLayout.onDropChild(mIcon, (int) c[2], (int) c[3]);
        final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) mIcon.getLayoutParams();
        assertEquals(3, lp.cellX);
        assertEquals(0, lp.cellY);
        final boolean[] occupied = mLayout.getOccupiedCells();
        // The grid is row-major with four columns: index 3 is cell 3,0, index 5 is cell 1,1, and
        // index 13 is cell 1,3, held by the widget.
        assertTrue(occupied[3]);
        assertFalse(occupied[1 * 4 + 1]);
        assertTrue(occupied[3 * 4 + 1]);

        final int[] xy = new int[2];
        // Row 0 now has the icon at column 3 and row 3 has the widget, so a 4x2 area must start on
        // row 1.
        assertTrue(mLayout.getVacantCell(xy, 4, 2));
        assertEquals(1, xy[1]);
        assertFalse(mLayout.getVacantCell(xy, 4, 4));
    }
}
