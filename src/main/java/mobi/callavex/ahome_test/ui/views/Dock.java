/*
 * Lays out dock items as one row of equal cells, placing each child by its ItemInfo.cellX and
 * centring the row along the long axis: left to right when the dock is wider than tall, otherwise
 * stacked upward from the bottom. onMeasure sets the shared KeyboardHelper.sPortrait flag, the
 * slot count and the gap, which layout, drop-index and preview code all read. A drag starts when
 * onInterceptTouchEvent records the touched cell and evaluateDrag hands it to the DragController.
 * While a drag hovers, previewDrop animates the other cells into "phantom" slots and layout stays
 * frozen. onDrop inserts and persists the view, and the completion callbacks shift the other
 * cells' cellX values and clear the preview state.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.DevConfig;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.dnd.DragController;
import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.dnd.DragState;
import mobi.callavex.ahome_test.dnd.DropTarget;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.utils.DBUtil;
import mobi.callavex.ahome_test.utils.KeyboardHelper;
import mobi.callavex.ahome_test.utils.ModelManager;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

public class Dock extends ViewGroup implements DropTarget, DragSource, CellInfoProvider, Draggable,
        DragController.DragListener {

    /**
     * Static, so the background bitmaps are shared by every Dock; dispatchDraw loads them lazily
     * and clearCachedThemeIcon recycles them.
     */
    private static Bitmap sPortraitDockBg;

    private static Bitmap sLandscapeDockBg;

    private int mCellWidth;
    private int mCellHeight;
    /**
     * Spacing between cells along the long axis, recomputed in onMeasure from the space left over
     * after mMaxCell cells.
     */
    private int mCellGap;

    /**
     * The long axis is the row direction, which is width in portrait and height in landscape; here
     * only onMeasure reads these paddings, to size the row.
     */
    private int mLongAxisStartPadding;
    private int mLongAxisEndPadding;
    private int mShortAxisStartPadding;
    private int mShortAxisEndPadding;

    /**
     * Slot the dragged item occupied when a drag from this dock began, set in evaluateDrag and
     * read by previewDrop and onDropCompleted.
     */
    private int mDragIndex;

    /**
     * Number of cells that fit along the long axis, set in onMeasure; it caps acceptance and the
     * row size used for drop math.
     */
    private int mMaxCell;

    private AHome mHome;

    private DragController mDragger;

    private Paint mPaint;

    /**
     * Scratch arrays reused by previewDrop for a child's start and end positions, so no arrays are
     * allocated per hover step.
     */
    private int[] mOrigin = new int[2];

    private int[] mNewOrigin = new int[2];

    /**
     * While true, onLayout returns early so a relayout cannot snap children away from their
     * preview positions.
     */
    private boolean mDragOver = false;

    /**
     * Whether the current drag is accepted, decided once in onDragEnter and reused by every
     * onDragOver.
     */
    private boolean mPreviewDrop = false;

    /**
     * -1 means no preview is in effect; otherwise it holds the slot the last preview was built
     * for.
     */
    private int mPrevDropIndex = -1;

    /**
     * Preview animation length in milliseconds.
     */
    private static final long DROP_PREVIEW_DURATION = 110;

    private final Rect mRect = new Rect();

    /**
     * Single mutable object filled on touch down and returned by getCellInfo, so every caller sees
     * the latest touch.
     */
    private final CellInfo mCellInfo = new CellInfo();

    public Dock(Context context) {
        this(context, null);
    }

    public Dock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Dock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDock(context, attrs, defStyle);
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    /**
     * Linear scan matching on ItemInfo.id; returns null when no child matches, and expects every
     * child's tag to be an ItemInfo.
     */
    public View getViewForInfo(ItemInfo info) {
        final int count = getChildCount();
        View child;

        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (((ItemInfo) child.getTag()).id == info.id) {
                return child;
            }
        }

        return null;
    }

    /**
     * Defaults are in pixels. Without attrs the sizes stay 0.
     */
    private void initDock(Context context, AttributeSet attrs, int defStyle) {
        // This paint is used only to draw the background bitmaps.
        mPaint = new Paint();
        mPaint.setDither(false);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.Dock, defStyle, 0);

            // The fallback values are used only when the attribute set is present but lacks that
            // attribute.
            mCellWidth = typedArray.getDimensionPixelSize(R.styleable.Dock_dock_cellWidth, 10);
            mCellHeight = typedArray.getDimensionPixelSize(R.styleable.Dock_dock_cellHeight, 10);

            mLongAxisStartPadding = typedArray.getDimensionPixelSize(R.styleable.Dock_dock_longAxisStartPadding, 3);
            mLongAxisEndPadding = typedArray.getDimensionPixelSize(R.styleable.Dock_dock_longAxisEndPadding, 3);
            mShortAxisStartPadding = typedArray.getDimensionPixelSize(R.styleable.Dock_dock_shortAxisStartPadding, 6);
            mShortAxisEndPadding = typedArray.getDimensionPixelSize(R.styleable.Dock_dock_shortAxisEndPadding, 5);

            // Returns the TypedArray to the framework pool; it must not be read after this.
            typedArray.recycle();
        }

        setAlwaysDrawnWithCacheEnabled(false);
    }

    /**
     * Positions come from each child's cellX, not its child index, and the row is centred along
     * the long axis.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // During a drag the children are shown at animated preview positions; layout resumes after
        // onDragExit or the next drag enter clears this flag.
        if (mDragOver) {
            return;
        }

        final int measurementWidth = MeasureSpec.makeMeasureSpec(mCellWidth,
                MeasureSpec.EXACTLY);
        final int measurementHeight = MeasureSpec.makeMeasureSpec(mCellHeight,
                MeasureSpec.EXACTLY);

        int count = getChildCount();

        if (KeyboardHelper.sPortrait) {
            // Example: 4 children, cell width 60, gap 10 gives 3*10 + 4*60 = 270; on a 480 wide
            // dock the offset is 105, so cellX 2 is placed at 105 + 2*70 = 245.
            int width = Math.max(0, count - 1) * mCellGap + mCellWidth * count;
            int offset = (getWidth() - width) / 2;

            int childLeft = offset;
            final int childTop = mShortAxisStartPadding;

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Children are measured even when GONE, but only non-GONE ones are positioned.
                child.measure(measurementWidth, measurementHeight);

                if (child.getVisibility() != View.GONE) {
                    ItemInfo info = (ItemInfo) child.getTag();
                    // The slot comes from cellX, not from the loop index, while count only sets
                    // the centring, so the row is centred only when the cellX values run
                    // 0..count-1.
                    childLeft = offset + info.cellX * (mCellWidth + mCellGap);
                    child.layout(childLeft, childTop, childLeft + mCellWidth, childTop + mCellHeight);
                }
            }
        } else {
            // Same centring as portrait, applied to height, with the slot offset measured upward
            // from the row's bottom edge.
            int height = Math.max(0, count - 1) * mCellGap + mCellHeight * count;
            int offset = (getHeight() - height) / 2;

            int childLeft = mShortAxisStartPadding;
            int childBottom = getHeight() - offset;

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                child.measure(measurementWidth, measurementHeight);

                if (child.getVisibility() != View.GONE) {
                    ItemInfo info = (ItemInfo) child.getTag();

                    // Cells are stacked upward from the bottom in landscape
                    int bottom = childBottom - info.cellX * (mCellHeight + mCellGap);
                    child.layout(childLeft, bottom - mCellHeight, childLeft + mCellWidth, bottom);
                }
            }
        }
    }

    /**
     * Computes the top-left corner of slot index in a hypothetical row of count cells, clamped to
     * mMaxCell, using the same formulas as onLayout. Example, landscape: height 480, cell height
     * 60, gap 10, count 3 gives offset 140 and bottom 340; index 1 ends at 270, so its top is 210.
     */
    private void getChildOrigin(int count, int index, int[] values) {
        count = Math.min(count, mMaxCell);

        if (KeyboardHelper.sPortrait) {
            int width = Math.max(0, count - 1) * mCellGap + mCellWidth * count;
            int offset = (getWidth() - width) / 2;

            int childLeft = offset;
            final int childTop = mShortAxisStartPadding;

            childLeft += index * (mCellWidth + mCellGap);

            values[0] = childLeft;
            values[1] = childTop;
        } else {
            int height = Math.max(0, count - 1) * mCellGap + mCellHeight * count;
            int offset = (getHeight() - height) / 2;

            int childLeft = mShortAxisStartPadding;
            int childBottom = getHeight() - offset;

            childBottom = childBottom - index * (mCellHeight + mCellGap);

            values[0] = childLeft;
            values[1] = childBottom - mCellHeight;
        }
    }

    /**
     * Never intercepts, since it always returns false, so children still get every event; it only
     * records which cell was touched for later getCellInfo callers.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final CellInfo cellInfo = mCellInfo;

        if (action == MotionEvent.ACTION_DOWN) {
            final Rect frame = mRect;
            // Scroll is added so the point is in the same content coordinates as the children's
            // hit rects.
            final int x = (int) ev.getX() + getScrollX();
            final int y = (int) ev.getY() + getScrollY();
            final int count = getChildCount();

            boolean found = false;
            // Scans from the last child, which draws on top, so the topmost overlapping cell wins.
            for (int i = count - 1; i >= 0; i--) {
                final View child = getChildAt(i);

                // An invisible child is still hit while it has an animation.
                if ((child.getVisibility() == VISIBLE || child.getAnimation() != null)) {
                    child.getHitRect(frame);
                    if (frame.contains(x, y)) {
                        cellInfo.cell = child;
                        cellInfo.cellX = ((ItemInfo) child.getTag()).cellX;
                        cellInfo.valid = true;
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                cellInfo.cell = null;
                cellInfo.valid = false;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            cellInfo.cell = null;
            cellInfo.valid = false;
        }

        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The background is drawn before super.dispatchDraw so the icons appear over it; nothing
        // is drawn while a theme is being applied.
        boolean bShowBg = PrefUtil.shouldShowDockBackground();
        if (bShowBg && !AHome.sApplyingTheme) {
            if (KeyboardHelper.sPortrait) {
                if (sPortraitDockBg == null) {
                    // If loading returns null, the field stays null and the load is retried on
                    // each draw.
                    sPortraitDockBg = Utilities.loadDockThemeBackground(mHome.getPackageManager(), true);
                }
                if (sPortraitDockBg != null) {
                    int x = getScrollX();
                    // Drawing at the scroll offset keeps the background fixed relative to the
                    // visible area.
                    canvas.drawBitmap(sPortraitDockBg, x, 0, mPaint);
                }
            } else {
                if (sLandscapeDockBg == null) {
                    sLandscapeDockBg = Utilities.loadDockThemeBackground(mHome.getPackageManager(), false);
                }
                if (sLandscapeDockBg != null) {
                    int y = getScrollY();
                    canvas.drawBitmap(sLandscapeDockBg, 0, y, mPaint);
                }
            }
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        // Both dimensions must be exact, because slot count and gap are derived from the spec
        // sizes alone.
        if (widthSpecMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Dock can only be used in EXACTLY mode.");
        }

        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightSpecMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Dock can only be used in EXACTLY mode.");
        }

        // A square dock counts as landscape. This static flag is shared, so it is also read by
        // layout, drawing and drop-index code.
        KeyboardHelper.sPortrait = (widthSpecSize > heightSpecSize);

        // Example: width 480, long paddings 3 and 3, cell width 60 gives 474 / 60 = 7 cells; the
        // leftover 474 - 420 = 54 is spread over 6 gaps of 9.
        mMaxCell = ((KeyboardHelper.sPortrait ? widthSpecSize : heightSpecSize) -
                mLongAxisEndPadding - mLongAxisStartPadding) / (KeyboardHelper.sPortrait ? mCellWidth : mCellHeight);

        int spaceLeft = (KeyboardHelper.sPortrait ? widthSpecSize : heightSpecSize) -
                mLongAxisEndPadding - mLongAxisStartPadding
                - mMaxCell * (KeyboardHelper.sPortrait ? mCellWidth : mCellHeight);
        mCellGap = spaceLeft / (mMaxCell - 1);
        // The clamp keeps the gap from ever being negative.
        mCellGap = Math.max(0, mCellGap);
    }

    private boolean acceptDrop(ItemInfo info) {
        // An item already in the dock is being moved
        if (DragState.source == DragState.SOURCE_DOCK) return true;

        if (info.itemType == Constants.ITEM_TYPE_APPLICATION ||
                info.itemType == Constants.ITEM_TYPE_SHORTCUT ||
                info.itemType == Constants.ITEM_TYPE_USER_FOLDER ||
                info.itemType == Constants.ITEM_TYPE_LIVE_FOLDER) {
            if (info.spanY > 1 || info.spanX > 1) {
                return false;
            }

            // Example: mMaxCell 7 with 7 children leaves 0 free slots, so the drop is refused.
            final int space = mMaxCell - getChildCount();
            return space >= 1;
        }

        return false;
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // The drag payload is always treated as an ItemInfo.
        return acceptDrop((ItemInfo) dragInfo);
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // Setting this flag freezes onLayout for as long as the drag hovers over the dock.
        mDragOver = true;
        mPreviewDrop = acceptDrop((ItemInfo) dragInfo);
        if (mPreviewDrop) {
            final int dropIndex = determineDropIndex(x, y);
            // The preview is rebuilt only when the slot changes, so repeated events over the same
            // slot do not restart the animations.
            if (mPrevDropIndex != dropIndex) {
                previewDrop(dropIndex);
                mPrevDropIndex = dropIndex;
            }
        }
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // previewDrop(-1) animates the cells to a row without the dragged item, which closes the
        // gap for a drag that came from this dock.
        if (mPreviewDrop && mPrevDropIndex != -1) {
            previewDrop(-1);
            mPrevDropIndex = -1;
        }
        mDragOver = false;
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        if (mPreviewDrop) {
            final int dropIndex = determineDropIndex(x, y);
            if (mPrevDropIndex != dropIndex) {
                previewDrop(dropIndex);
                mPrevDropIndex = dropIndex;
            }
        }
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // A move within the dock reinserts the same view; addView in onDropChild needs it to have
        // no parent, and beforeDropCompleted is where this class detaches it.
        if (DragState.source == DragState.SOURCE_DOCK) {
            if (DragState.srcView != null) {
                View cell = DragState.srcView;
                onDropChild(cell, x, y, xOffset, yOffset);
                ItemInfo info = (ItemInfo) cell.getTag();
                // Screen -1 and container CONTAINER_DOCK mark the item as a dock entry in the
                // database.
                DBUtil.moveItem(mHome, info, Constants.CONTAINER_DOCK, -1, info.cellX, info.cellY);
            }
        } else {
            View cell = null;
            // An item from a user folder or the app drawer has no view here, so one is created for it
            if (DragState.source == DragState.SOURCE_USER_FOLDER || DragState.source == DragState.SOURCE_ALL_APPS) {
                cell = mHome.createViewForItem((ItemInfo) dragInfo);
            } else {
                cell = DragState.srcView;
            }
            onDropChild(cell, x, y, xOffset, yOffset);
            ItemInfo info = (ItemInfo) cell.getTag();
            boolean bAddedOrMoved = DBUtil.addOrMoveItem(mHome, info, Constants.CONTAINER_DOCK, -1, info.cellX, info.cellY);
            // The model gets the item only when the database reports an add or move.
            if (bAddedOrMoved) {
                ModelManager modelManager = AHome.getModel();
                modelManager.addDockItem(info);
            }
            if (source != this) {
                // cellX - 1 makes every other cell at or after the new slot move up one; for
                // example, after a drop at 2, the cells at 2 and 3 become 3 and 4.
                adjustItemAfter(info.cellX - 1, true, cell);
            }
        }
    }

    /**
     * The dock uses a single index, so both cellX and cellY are set to the slot. cellX must be set
     * before addView, because the addView override copies it into the LayoutParams.
     */
    private void onDropChild(View cell, int x, int y, int xOffset, int yOffset) {
        int index = determineDropIndex(x, y);

        ItemInfo info = (ItemInfo) cell.getTag();
        info.cellX = info.cellY = index;

        // The child index matches the slot at insertion, and onLayout positions by cellX anyway.
        addView(cell, index);

        final int measurementWidth = MeasureSpec.makeMeasureSpec(mCellWidth,
                MeasureSpec.EXACTLY);
        final int measurementHeight = MeasureSpec.makeMeasureSpec(mCellHeight,
                MeasureSpec.EXACTLY);
        // The cell is measured at the fixed cell size so it has dimensions before the next layout
        // pass.
        cell.measure(measurementWidth, measurementHeight);
    }

    /**
     * Cancels the fill-after preview animations and resets phantom slots, so the next preview
     * starts from the real layout positions.
     */
    private void clearAfterDND() {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.clearAnimation();
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            lp.phantomCellX = -1;
        }
    }

    @Override
    public void beforeDropCompleted(View target, boolean success) {
        // The dragged view is detached from the dock on every successful drop. The model entry is
        // removed only when the item left the dock; on a move within the dock, onDrop puts the
        // view back.
        if (success) {
            if (DragState.srcView != null) {
                DragState.srcView.clearAnimation();
                removeView(DragState.srcView);

                if (target != this) {
                    Object tag = DragState.srcView.getTag();
                    ModelManager modelManager = AHome.getModel();
                    modelManager.removeDockItem((ItemInfo) tag);
                }
            }
        }
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
        if (success) {
            if (target != this) {
                // Closes the vacated slot: with mDragIndex 2, the cells at 3 and 4 become 2 and 3.
                adjustItemAfter(mDragIndex - 1, false, DragState.srcView);
            } else {
                // Example: moving from 4 to 1 shifts cells 1..3 up to 2..4; moving from 1 to 4
                // shifts cells 2..4 down to 1..3; from equal to equal nothing moves.
                ItemInfo info = (ItemInfo) DragState.srcView.getTag();
                // Items between the old and new slot shift one step toward the old slot.
                adjustItemBetween(mDragIndex, info.cellX, (mDragIndex > info.cellX), DragState.srcView);
            }
        }

        // Reset on both success and failure, so the next drag's first hover always builds a
        // preview.
        mPrevDropIndex = -1;

        clearAfterDND();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children need CellLayout.LayoutParams, because the layout and drag code casts to it for
        // cellX and phantomCellX.
        return new CellLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other types makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams).
        return p instanceof CellLayout.LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new CellLayout.LayoutParams(p);
    }

    @Override
    public void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    /**
     * Sizes the row for one extra child, since a drop adds a slot (at most mMaxCell). A point
     * before or after the row takes its first or last slot.
     */
    private int determineDropIndex(int x, int y) {
        int index = -1;
        int count = getChildCount();

        count += 1;
        count = Math.min(count, mMaxCell);

        if (KeyboardHelper.sPortrait) {
            int width = Math.max(0, count - 1) * mCellGap + mCellWidth * count;
            int offset = (getWidth() - width) / 2;

            // Example: 3 children give a row of 4; with cell 60, gap 10 and width 480, the offset
            // is 105, and x = 250 gives 145 / 70 = 2. A point left of the row clamps to 0.
            index = Math.max(0, Math.min(count - 1, (x - offset) / (mCellGap + mCellWidth)));
        } else {
            int height = Math.max(0, count - 1) * mCellGap + mCellHeight * count;
            int offset = (getHeight() - height) / 2;

            // Landscape slots count from the bottom while y grows downward, so the row position is
            // reversed. Example: count 4, offset 105, y = 120 gives row 0, which is slot 3.
            index = count - 1;
            index -= Math.max(0, Math.min(count - 1, (y - offset) / (mCellGap + mCellHeight)));
        }

        return index;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // ViewGroup's other addView overloads end up here, so every child gets the home's
        // long-click handler and its cellX copied into the params. Each child needs an ItemInfo
        // tag before it is added.
        super.addView(child, index, params);
        child.setOnLongClickListener(mHome);
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
        lp.cellX = ((ItemInfo) child.getTag()).cellX;
        lp.phantomCellX = -1;
        lp.phantomCellY = -1;
    }

    /**
     * Shifts every child except exclude whose cellX is above index by one step, and writes each
     * new slot to the database and to the LayoutParams. Passing slot - 1 includes the slot itself.
     */
    public void adjustItemAfter(int index, boolean increase, View exclude) {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View c = getChildAt(i);
            if (c != exclude) {
                ItemInfo info = (ItemInfo) c.getTag();
                if (info.cellX > index) {
                    if (increase) {
                        info.cellX++;
                    } else {
                        info.cellX--;
                    }
                    DBUtil.moveItem(mHome, info, info.container, info.screen, info.cellX, info.cellY);
                    CellLayout.LayoutParams lp = (CellLayout.LayoutParams) c.getLayoutParams();
                    lp.cellX = info.cellX;
                    lp.phantomCellX = -1;
                }
            }
        }
    }

    /**
     * The inclusive range skips from itself. When from equals to, start exceeds end and nothing
     * moves.
     */
    private void adjustItemBetween(int from, int to, boolean increase, View exclude) {
        int n = getChildCount();
        int start = ((from < to) ? (from + 1) : to);
        int end = ((from < to) ? to : (from - 1));
        for (int i = 0; i < n; i++) {
            View c = getChildAt(i);
            if (c != exclude) {
                ItemInfo info = (ItemInfo) c.getTag();
                if (info.cellX >= start && info.cellX <= end) {
                    if (increase) {
                        info.cellX++;
                    } else {
                        info.cellX--;
                    }
                    DBUtil.moveItem(mHome, info, info.container, info.screen, info.cellX, info.cellY);
                    CellLayout.LayoutParams lp = (CellLayout.LayoutParams) c.getLayoutParams();
                    lp.cellX = info.cellX;
                    lp.phantomCellX = -1;
                }
            }
        }
    }

    @Override
    public CellInfo getCellInfo() {
        return mCellInfo;
    }

    @Override
    public void evaluateDrag(CellInfo cellInfo) {
        if (cellInfo.cell != null) {
            // The vacated slot is recorded before the drag starts, because the preview and
            // completion code read it. Nothing happens when the touch hit no cell.
            mDragIndex = cellInfo.cellX;
            mDragger.startDrag(cellInfo.cell, this, cellInfo.cell.getTag(), DragController.DRAG_ACTION_MOVE);
        }
    }

    /**
     * Both DragListener callbacks are deliberately empty.
     */
    @Override
    public void onDragStart(View v, DragSource source, Object info, int dragAction) {
    }

    @Override
    public void onDragEnd() {
    }

    /**
     * Size of the row being previewed. With no drop slot (-1), a dock drag leaves one cell fewer.
     * With a slot, an outside item adds one cell, while a dock move keeps the count. Example: 4
     * children with an outside item hovering gives 5.
     */
    private int getPhantomChildCount(int dropIndex) {
        int count = getChildCount();

        if (dropIndex == -1) {
            if (DragState.source == DragState.SOURCE_DOCK) {
                count--;
            }
        } else {
            if (DragState.source != DragState.SOURCE_DOCK) {
                count++;
            }
        }

        return count;
    }

    private void previewDrop(int dropIndex) {
        int count = getChildCount();

        // DragState.srcView must be non-null here for every drag that reaches a preview.
        DragState.srcView.clearAnimation();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // The dragged view is skipped; only the cells that must make room are animated.
            if (child.getVisibility() == VISIBLE && DragState.srcView != child) {
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();

                final int oldPhantomCellX = lp.phantomCellX;
                if (oldPhantomCellX == -1) {
                    mOrigin[0] = child.getLeft();
                    mOrigin[1] = child.getTop();
                } else {
                    // Rebuilds the row size the previous preview used from mPrevDropIndex, so the
                    // new animation starts where the last one ended.
                    getChildOrigin(getPhantomChildCount(mPrevDropIndex), oldPhantomCellX, mOrigin);
                }

                if (dropIndex == -1) {
                    if (DragState.source == DragState.SOURCE_DOCK) {
                        // Example: dragged from slot 1 and exited, the cells at 2 and 3 close up
                        // to 1 and 2.
                        lp.phantomCellX = (lp.cellX > mDragIndex ? lp.cellX - 1 : lp.cellX);
                    } else {
                        lp.phantomCellX = lp.cellX;
                    }
                } else {
                    if (DragState.source == DragState.SOURCE_DOCK) {
                        if (mDragIndex > dropIndex) {
                            // Example: moving from 4 to 1, the cells at 1..3 make room by going to
                            // 2..4.
                            lp.phantomCellX = (lp.cellX >= dropIndex && lp.cellX < mDragIndex ?
                                    lp.cellX + 1 : lp.cellX);
                        } else {
                            // Example: moving from 1 to 3, the cells at 2 and 3 go to 1 and 2.
                            lp.phantomCellX = (lp.cellX > mDragIndex && lp.cellX <= dropIndex ?
                                    lp.cellX - 1 : lp.cellX);
                        }
                    } else {
                        // An outside item pushes every cell at or after the drop slot up by one.
                        lp.phantomCellX = (lp.cellX >= dropIndex ? lp.cellX + 1 : lp.cellX);
                    }
                }

                getChildOrigin(getPhantomChildCount(dropIndex), lp.phantomCellX, mNewOrigin);

                if (child.getAnimation() != null) {
                    child.clearAnimation();
                }

                // TranslateAnimation offsets are relative to the view's laid-out position, hence
                // the subtraction of getLeft and getTop.
                TranslateAnimation anim = new TranslateAnimation(
                        mOrigin[0] - child.getLeft(), mNewOrigin[0] - child.getLeft(),
                        mOrigin[1] - child.getTop(), mNewOrigin[1] - child.getTop());
                anim.setDuration(DROP_PREVIEW_DURATION);
                anim.setInterpolator(new LinearInterpolator());
                // Fill-after keeps each child at its preview spot until clearAfterDND clears the
                // animation.
                anim.setFillAfter(true);

                child.startAnimation(anim);
            }
        }
    }

    /**
     * Recycles the shared bitmaps and nulls them, so the next dispatchDraw of any Dock reloads
     * them.
     */
    public void clearCachedThemeIcon() {
        if (sPortraitDockBg != null) {
            sPortraitDockBg.recycle();
            sPortraitDockBg = null;
        }
        if (sLandscapeDockBg != null) {
            sLandscapeDockBg.recycle();
            sLandscapeDockBg = null;
        }
    }

    /**
     * Only children with a tag are returned; untagged ones are logged.
     */
    public List<View> getAllChildren() {
        List<View> items = new ArrayList<View>();
        int count = getChildCount();

        View v;
        ItemInfo info;
        for (int i = 0; i < count; i++) {
            v = getChildAt(i);
            info = (ItemInfo) v.getTag();
            if (info != null) {
                items.add(v);
            } else {
                Log.e(DevConfig.LOG_TAG, "A widget doesn't have a tag!");
            }
        }
        return items;
    }

    public void removeShortcutsForPackage(String packageName) {
        ArrayList<View> childrenToRemove = new ArrayList<View>();
        ModelManager modelManager = AHome.getModel();

        int count = getChildCount();
        ItemInfo info;
        Intent intent;
        ComponentName name;
        childrenToRemove.clear();

        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            // Only ApplicationInfo tags are checked; a match is removed from the model and the
            // database before its view is removed.
            if (tag instanceof ApplicationInfo) {
                ApplicationInfo appInfo = (ApplicationInfo) tag;
                intent = appInfo.intent;
                if (intent != null) {
                    name = intent.getComponent();
                    if (name != null && packageName.equals(name.getPackageName())) {
                        modelManager.removeDockItem(appInfo);
                        DBUtil.deleteItem(mHome, appInfo);
                        childrenToRemove.add(child);
                    }
                }
            }
        }

        // Views are removed after the scan, because removing them during it would shift the child
        // indices the loop uses.
        count = childrenToRemove.size();
        for (int j = 0; j < count; j++) {
            View child = childrenToRemove.get(j);
            // removeViewInLayout does not request a layout, so the code requests one below.
            removeViewInLayout(child);
        }

        // Renumbers the remaining children 0..n-1 in child-index order and persists each slot.
        // This runs even when nothing was removed.
        count = getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            info = (ItemInfo) child.getTag();
            info.cellX = i;
            DBUtil.moveItem(mHome, info, info.container, info.screen, info.cellX, info.cellY);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            lp.cellX = info.cellX;
            lp.phantomCellX = -1;
        }

        // No relayout is requested when nothing was removed.
        if (!childrenToRemove.isEmpty()) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Turns on drawing caches for all children; clearChildrenCache turns off only
     * drawing-with-cache and leaves the caches enabled.
     */
    public void enableChildrenCache() {
        setChildrenDrawnWithCacheEnabled(true);
        setChildrenDrawingCacheEnabled(true);
    }

    public void clearChildrenCache() {
        setChildrenDrawnWithCacheEnabled(false);
    }

    public void clearChildrenDrawingCache() {
        int n = getChildCount();
        View v;
        for (int i = 0; i < n; i++) {
            v = getChildAt(i);
            v.invalidate();
        }
    }
}
