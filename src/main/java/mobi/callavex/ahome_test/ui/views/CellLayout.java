/*
 * Lays desktop items out on a grid whose cell size and gaps are worked out in onMeasure, and maps
 * between pixels and cells for touches and drops. Every touch-down builds a fresh CellInfo
 * snapshot. A drag runs onDragChild, then acceptChildDrop and onDropChild, or else onDropAborted;
 * meanwhile isDragging keeps the moving child's old cells out of every occupancy check. The pixel
 * mappings use the sizes and gaps from the last measure, and every axis choice reads
 * KeyboardHelper.sPortrait at the moment of the call.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.KeyboardHelper;

/**
 * One desktop screen: a grid of cells. Each child sits at the cell and span of its LayoutParams.
 * Portrait puts the short-axis cells across and the long-axis cells down; landscape swaps them.
 * Occupancy arrays are row-major, [y * countX + x].
 */
public class CellLayout extends ViewGroup implements CellInfoProvider {
    /**
     * Sizes from the attributes are an upper bound: onMeasure only ever shrinks the cells, never
     * grows them.
     */
    private int mCellWidth;
    private int mCellHeight;

    /**
     * Paddings belong to the device axes, not to x and y. getStartPaddingX, getStartPaddingY and
     * onMeasure map them through the orientation.
     */
    private int mLongAxisStartPadding;
    private int mLongAxisEndPadding;
    private int mShortAxisStartPadding;
    private int mShortAxisEndPadding;

    private int mShortAxisCells;
    private int mLongAxisCells;

    /**
     * Columns and rows for the current orientation, recomputed by updateAxes in the constructor
     * and on every measure.
     */
    private int mCountX;
    private int mCountY;
    /**
     * Pixels between neighbouring cells. Spare width or height goes here, so cells plus gaps fill
     * the space inside the padding, up to the remainder of integer division.
     */
    private int mWidthGap;
    private int mHeightGap;
    // Cell size in use: the attribute size, or less on a screen too small for it.
    private int mUsedCellWidth;
    private int mUsedCellHeight;

    private final Rect mRect = new Rect();
    /**
     * One scratch array is shared by the hit test, findAllVacantCells, onDropChild and
     * acceptChildDrop, so a result must be read before the next of these calls overwrites it.
     */
    private final int[] mTempCell = new int[2];

    // Taken anew on every ACTION_DOWN, so a holder of an earlier one keeps it unchanged.
    private CellInfo mCellInfo = new CellInfo();

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Each dimension falls back to 10 pixels and each axis to 4 cells when its attribute is
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
        mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 10);
        mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 10);
        mLongAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 10);
        mLongAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 10);
        mShortAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 10);
        mShortAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 10);
        mShortAxisCells = a.getInt(R.styleable.CellLayout_shortAxisCells, 4);
        mLongAxisCells = a.getInt(R.styleable.CellLayout_longAxisCells, 4);
        a.recycle();

        // Until the first measure the used sizes equal the attribute sizes and both gaps are zero,
        // so an early hit test maps points with those values.
        mUsedCellWidth = mCellWidth;
        mUsedCellHeight = mCellHeight;
        updateAxes();
        setAlwaysDrawnWithCacheEnabled(false);
    }

    private void updateAxes() {
        // Example: 4 short-axis and 5 long-axis cells give 4 columns by 5 rows in portrait and 5
        // by 4 in landscape.
        if (KeyboardHelper.sPortrait) {
            mCountX = mShortAxisCells;
            mCountY = mLongAxisCells;
        } else {
            mCountX = mLongAxisCells;
            mCountY = mShortAxisCells;
        }
    }

    private int getStartPaddingX() {
        return KeyboardHelper.sPortrait ? mShortAxisStartPadding : mLongAxisStartPadding;
    }

    private int getStartPaddingY() {
        return KeyboardHelper.sPortrait ? mLongAxisStartPadding : mShortAxisStartPadding;
    }

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    @Override
    public CellInfo getCellInfo() {
        return mCellInfo;
    }

    /**
     * Records the touched child or empty cell on ACTION_DOWN and never intercepts.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final CellInfo cellInfo = new CellInfo();
            final Rect frame = mRect;
            // Adding the scroll offset puts the touch in the same coordinates as the children's
            // hit rectangles.
            final int x = (int) ev.getX() + getScrollX();
            final int y = (int) ev.getY() + getScrollY();

            boolean found = false;
            // The walk starts at the last child, which is drawn on top, so overlapping children
            // resolve to the topmost one. A child that is still animating counts even when it is
            // not visible.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE || child.getAnimation() != null) {
                    child.getHitRect(frame);
                    if (frame.contains(x, y)) {
                        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                        cellInfo.cell = child;
                        cellInfo.cellX = lp.cellX;
                        cellInfo.cellY = lp.cellY;
                        cellInfo.spanX = lp.cellHSpan;
                        cellInfo.spanY = lp.cellVSpan;
                        cellInfo.valid = true;
                        found = true;
                        break;
                    }
                }
            }

            // The grid snapshot is taken whether a child was hit or not, so the holder can always
            // search for room, and the empty-cell branch below indexes it.
            fillGrid(cellInfo, null);
            if (!found) {
                final int[] cell = mTempCell;
                // A touch in the padding gives -1, or a cell past the last column or row. The
                // range checks in valid come first and short-circuit before the occupancy array is
                // indexed.
                pointToCellExact(x, y, cell);
                cellInfo.cell = null;
                cellInfo.cellX = cell[0];
                cellInfo.cellY = cell[1];
                cellInfo.spanX = 1;
                cellInfo.spanY = 1;
                cellInfo.valid = cell[0] >= 0 && cell[1] >= 0 && cell[0] < mCountX && cell[1] < mCountY
                        && !cellInfo.occupied[cell[1] * mCountX + cell[0]];
            }
            // The field is replaced only once the object is complete, so getCellInfo never hands
            // out a half-filled one.
            mCellInfo = cellInfo;
        }
        return false;
    }

    /**
     * A child that takes focus asks for its rectangle on screen, so the Workspace snaps to this
     * screen when the D-pad moves the focus onto it.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child != null) {
            final Rect r = new Rect();
            child.getDrawingRect(r);
            requestRectangleOnScreen(r);
        }
    }

    private void fillGrid(CellInfo cellInfo, boolean[] occupied) {
        cellInfo.countX = mCountX;
        cellInfo.countY = mCountY;
        // The caller's array is cloned, so later changes to that array, or to the children, leave
        // the snapshot unchanged.
        if (occupied == null) {
            cellInfo.occupied = getOccupiedCells();
        } else {
            cellInfo.occupied = occupied.clone();
        }
        // screen is this layout's index among its parent's children. It is -1 when the parent is
        // not a ViewGroup or does not hold this layout.
        cellInfo.screen = getParent() instanceof ViewGroup ? ((ViewGroup) getParent()).indexOfChild(this) : -1;
    }

    /**
     * The cell under a point, or -1 on an axis where the point is before the first cell.
     */
    void pointToCellExact(int x, int y, int[] result) {
        final int hStart = getStartPaddingX();
        final int vStart = getStartPaddingY();
        // Example: start padding 10, used width 60 and gap 20 give a step of 80, so x = 175 maps
        // to (175-10)/80 = 2 and x = 5 maps to -1. There is no upper clamp, and Math.max(1, ...)
        // keeps the division away from zero once cells shrink to nothing.
        result[0] = x < hStart ? -1 : (x - hStart) / Math.max(1, mUsedCellWidth + mWidthGap);
        result[1] = y < vStart ? -1 : (y - vStart) / Math.max(1, mUsedCellHeight + mHeightGap);
    }

    /**
     * The nearest cell for the top-left corner of an item of the given span, kept inside the grid.
     */
    private void pointToCellForSpan(int x, int y, int spanX, int spanY, int[] result) {
        final int stepX = Math.max(1, mUsedCellWidth + mWidthGap);
        final int stepY = Math.max(1, mUsedCellHeight + mHeightGap);
        // Adding half a step rounds to the nearest cell start, and floor rounds negative values
        // down. Example: step 80, padding 10 and x = 120 give floor(150/80) = 1.
        final int cellX = (int) Math.floor((x - getStartPaddingX() + stepX / 2f) / stepX);
        final int cellY = (int) Math.floor((y - getStartPaddingY() + stepY / 2f) / stepY);
        // Clamping keeps the whole span inside the grid: span 2 on 4 columns caps the result at 2.
        // A span wider than the grid ends at 0, which is why acceptChildDrop rejects that case
        // first.
        result[0] = Math.max(0, Math.min(cellX, mCountX - spanX));
        result[1] = Math.max(0, Math.min(cellY, mCountY - spanY));
    }

    public void cellToRect(int cellX, int cellY, int cellHSpan, int cellVSpan, RectF rect) {
        // Same arithmetic as LayoutParams.setup, without margins. Example: used width 60, gap 20
        // and padding 10 give cell 1 with span 2 a left of 90 and a width of 2*60+20 = 140.
        final int x = getStartPaddingX() + cellX * (mUsedCellWidth + mWidthGap);
        final int y = getStartPaddingY() + cellY * (mUsedCellHeight + mHeightGap);
        final int width = cellHSpan * mUsedCellWidth + (cellHSpan - 1) * mWidthGap;
        final int height = cellVSpan * mUsedCellHeight + (cellVSpan - 1) * mHeightGap;
        rect.set(x, y, x + width, y + height);
    }

    /**
     * Marks every cell covered by a child. Children being dragged and open folders are left out.
     */
    public void findOccupiedCells(boolean[] occupied) {
        final int countX = mCountX;
        final int countY = mCountY;
        // The array is cleared first because callers reuse it. Its length must be at least countX
        // * countY.
        for (int i = 0; i < occupied.length; i++) {
            occupied[i] = false;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child instanceof Folder) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isDragging) {
                continue;
            }
            // Spans are clipped to the grid and negative positions raised to 0, so a child placed
            // partly outside marks only the cells inside and never writes out of range.
            final int right = Math.min(countX, lp.cellX + lp.cellHSpan);
            final int bottom = Math.min(countY, lp.cellY + lp.cellVSpan);
            for (int x = Math.max(0, lp.cellX); x < right; x++) {
                for (int y = Math.max(0, lp.cellY); y < bottom; y++) {
                    occupied[y * countX + x] = true;
                }
            }
        }
    }

    public boolean[] getOccupiedCells() {
        final boolean[] occupied = new boolean[mCountX * mCountY];
        findOccupiedCells(occupied);
        return occupied;
    }

    /**
     * A new CellInfo for this screen with no cell under it. cellX/cellY is the first vacant cell
     * (-1 if none), and valid tells whether there is one. With occupied null the grid is read
     * from the children, otherwise a copy of the caller's array is kept.
     */
    public CellInfo findAllVacantCells(boolean[] occupied) {
        final CellInfo cellInfo = new CellInfo();
        fillGrid(cellInfo, occupied);
        cellInfo.cell = null;
        cellInfo.spanX = 1;
        cellInfo.spanY = 1;
        // cellX is still -1 at this point, so findCellForSpan skips the recorded-cell attempt and
        // does a plain top-down scan.
        cellInfo.valid = cellInfo.findCellForSpan(mTempCell, 1, 1);
        cellInfo.cellX = cellInfo.valid ? mTempCell[0] : -1;
        cellInfo.cellY = cellInfo.valid ? mTempCell[1] : -1;
        return cellInfo;
    }

    /**
     * The first vacant area of spanX by spanY cells, rows top-down and cells left to right.
     */
    public boolean getVacantCell(int[] vacant, int spanX, int spanY) {
        // Occupancy is read from the children now, not from the last touch. Every free area starts
        // on a vacant cell, so none can start before the recorded first vacant cell, and trying
        // that cell first gives the same answer as a row-by-row scan.
        return findAllVacantCells(null).findCellForSpan(vacant, spanX, spanY);
    }

    /**
     * While the mark is set, findOccupiedCells and acceptChildDrop ignore the child's old cells.
     * Only onDropChild or onDropAborted clear it.
     */
    public void onDragChild(View child) {
        ((LayoutParams) child.getLayoutParams()).isDragging = true;
    }

    /**
     * x and y are the top-left of the dropped view in this layout. The child goes to the nearest
     * cell for its span.
     */
    public void onDropChild(View child, int x, int y) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        final int[] cell = mTempCell;
        // This is the mapping acceptChildDrop uses, so a drop lands where acceptance was tested.
        // Occupancy is not checked here.
        pointToCellForSpan(x, y, lp.cellHSpan, lp.cellVSpan, cell);
        lp.cellX = cell[0];
        lp.cellY = cell[1];
        lp.isDragging = false;
        // The pixel frame comes from setup in onMeasure, so the new cellX and cellY take effect
        // only after a new measure.
        requestLayout();
        invalidate();
    }

    /**
     * True when the cells the item would take, by the same mapping as onDropChild, are inside the
     * grid and free. The dragged view itself does not count.
     */
    public boolean acceptChildDrop(int x, int y, int cellHSpan, int cellVSpan, View cell) {
        // This check runs before the mapping because pointToCellForSpan cannot fit a span wider or
        // taller than the grid inside it.
        if (cellHSpan > mCountX || cellVSpan > mCountY) {
            return false;
        }
        final int[] target = mTempCell;
        pointToCellForSpan(x, y, cellHSpan, cellVSpan, target);
        final int left = target[0];
        final int top = target[1];

        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child == cell || child instanceof Folder) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isDragging) {
                continue;
            }
            // Overlap test of half-open cell rectangles. Example: a target at (1,0) with span 2x1
            // and a child at (2,0) with span 1x1 overlap, since 2 < 3, 1 < 3, 0 < 1 and 0 < 1.
            if (lp.cellX < left + cellHSpan && left < lp.cellX + lp.cellHSpan
                    && lp.cellY < top + cellVSpan && top < lp.cellY + lp.cellVSpan) {
                return false;
            }
        }
        return true;
    }

    public void onDropAborted(View child) {
        if (child != null) {
            ((LayoutParams) child.getLayoutParams()).isDragging = false;
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // The cell size and gaps are derived from the exact spec size; in any other mode that size
        // would only be a limit.
        if (widthSpecMode != MeasureSpec.EXACTLY || heightSpecMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("CellLayout can only be used in EXACTLY mode.");
        }

        updateAxes();
        final boolean portrait = KeyboardHelper.sPortrait;
        final int hPadding = portrait ? mShortAxisStartPadding + mShortAxisEndPadding
                : mLongAxisStartPadding + mLongAxisEndPadding;
        final int vPadding = portrait ? mLongAxisStartPadding + mLongAxisEndPadding
                : mShortAxisStartPadding + mShortAxisEndPadding;

        // Cells shrink to fit a screen too small for them; the space left over goes into the
        // gaps between cells.
        final int cellWidth = Math.min(mCellWidth, Math.max(0, (widthSpecSize - hPadding) / mCountX));
        final int cellHeight = Math.min(mCellHeight, Math.max(0, (heightSpecSize - vPadding) / mCountY));
        mUsedCellWidth = cellWidth;
        mUsedCellHeight = cellHeight;
        // Example: width 480, horizontal padding 20, 4 columns and an attribute width of 100 give
        // (480-20)/4 = 115, so cells stay 100 and the gap is (460-400)/3 = 20.
        mWidthGap = mCountX > 1 ? Math.max(0, (widthSpecSize - hPadding - mCountX * cellWidth) / (mCountX - 1)) : 0;
        // A single row or column gets no gap, which also keeps the divisor away from zero.
        mHeightGap = mCountY > 1 ? Math.max(0, (heightSpecSize - vPadding - mCountY * cellHeight) / (mCountY - 1)) : 0;

        final int hStart = getStartPaddingX();
        final int vStart = getStartPaddingY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Every child, GONE ones included, gets its frame here; onLayout only reads these
            // frames.
            lp.setup(cellWidth, cellHeight, mWidthGap, mHeightGap, hStart, vStart);
            child.measure(MeasureSpec.makeMeasureSpec(lp.pixelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.pixelHeight, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The passed bounds are ignored; each child is placed at the frame setup stored.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                child.layout(lp.x, lp.y, lp.x + lp.pixelWidth, lp.y + lp.pixelHeight);
            }
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        // The cancel is passed on to every child, each of which tracks its own long press.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).cancelLongPress();
        }
    }

    // Public so that Workspace can switch the drawing cache of its screens while scrolling.
    @Override
    public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
        super.setChildrenDrawnWithCacheEnabled(enabled);
    }

    @Override
    public void setChildrenDrawingCacheEnabled(boolean enabled) {
        super.setChildrenDrawingCacheEnabled(enabled);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Every measure, layout, hit test and occupancy pass casts children's params to this
        // class, so no other kind is accepted.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params keep their width and height but start at cell (0,0) with span 1.
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A default child takes cell (0,0) only. Its MATCH_PARENT size is never read, because
        // onMeasure measures from the cell frame.
        return new LayoutParams(0, 0, 1, 1);
    }

    /**
     * The params of every desktop and dock item view; the Dock keeps its slot in cellX and its
     * drop preview slot in phantomCellX.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        public int phantomCellX = -1;
        public int phantomCellY = -1;

        /**
         * Set and cleared only through onDragChild, onDropChild and onDropAborted.
         */
        boolean isDragging;

        // Pixel frame in the CellLayout, computed by setup().
        int x;
        int y;
        int pixelWidth;
        int pixelHeight;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        void setup(int cellWidth, int cellHeight, int widthGap, int heightGap, int hStartPadding, int vStartPadding) {
            // Margins shrink the frame inside its cells and shift its origin. Example: span 2,
            // cell 100, gap 20 and 5-pixel side margins give width 210 and x = start + cellX*120 +
            // 5.
            pixelWidth = cellHSpan * cellWidth + (cellHSpan - 1) * widthGap - leftMargin - rightMargin;
            pixelHeight = cellVSpan * cellHeight + (cellVSpan - 1) * heightGap - topMargin - bottomMargin;
            x = hStartPadding + cellX * (cellWidth + widthGap) + leftMargin;
            y = vStartPadding + cellY * (cellHeight + heightGap) + topMargin;
        }
    }
}
