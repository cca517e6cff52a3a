package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Debug;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.DevConfig;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.dnd.DragController;
import mobi.callavex.ahome_test.dnd.DragScroller;
import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.dnd.DragState;
import mobi.callavex.ahome_test.dnd.DropTarget;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.utils.KeyboardHelper;
import mobi.callavex.ahome_test.utils.PrefUtil;

public class DragLayer extends ViewGroup implements DragController, View.OnClickListener {

    private static final int BUTTON_SIZE = 48;
    private static final int BUTTON_MARGIN = 2;
    // dnd
    private static final int VIBRATE_DURATION = 35;
    private static final int ANIMATION_STATE_STARTING = 1;
    private static final int ANIMATION_STATE_RUNNING = 2;
    private static final int ANIMATION_STATE_DONE = 3;
    private static final int ANIMATION_TYPE_SCALE = 1;
    private static final int ANIMATION_SCALE_UP_DURATION = 110;
    private static final int SCROLL_OUTSIDE_ZONE = 0;
    private static final int SCROLL_WAITING_IN_ZONE = 1;
    private static final int SCROLL_ZONE = 30;
    private static final int SCROLL_DELAY = 600;
    private static final float DRAG_SCALE = 24.0f;
    private static final int SCROLL_FORWARD = 0;
    private static final int SCROLL_BACKWARD = 1;
    private static final int FLOATING_BUTTON_SPACE = 10;
    private static final int FLOATING_BUTTON_HIDE_DELTA = 20;
    // dnd
    private boolean mDragging = false;
    private Object mDragInfo;
    private int mBitmapOffsetX;
    private int mBitmapOffsetY;
    private float mTouchOffsetX;
    private float mTouchOffsetY;
    private Bitmap mDragBitmap = null;
    private Rect mDragRect = new Rect();
    private DragScroller mDragScroller;
    private final Rect mRect = new Rect();
    private final int[] mDropCoordinates = new int[2];
    private final Vibrator mVibrator;
    private ScrollRunnable mScrollRunnable = new ScrollRunnable();
    private View mDraggedView;
    private float mLastMotionX;
    private float mLastMotionY;
    // the position of the last down event
    private float mFirstMotionX;
    private float mFirstMotionY;
    private int mScrollState = SCROLL_OUTSIDE_ZONE;
    private DropTarget mLastDropTarget;
    private List<DragListener> mListeners;
    private boolean mShouldDrop;
    private Paint mDragPaint;
    private RectF mDeleteRegion;
    private boolean mEnteredRegion;
    private final Paint mTrashPaint = new Paint();
    private boolean mFloatingMode = false;
    // animation
    private long mAnimationStartTime;
    private int mAnimationState = ANIMATION_STATE_DONE;
    private int mAnimationType;
    private int mAnimationDuration;
    private float mAnimationFrom;
    private float mAnimationTo;
    private View mIgnoredDropTarget;
    // floating menu buttons
    private AHome mHome;
    private TextView mBtnUninstall;
    private TextView mBtnDelete;
    private TextView mBtnRename;
    private BubbleTextView mBtnApps;
    private BubbleTextView mBtnSecondDrawer;

    /**
     * Used to create a new DragLayer from XML.
     *
     * @param context The application's context
     * @param attrs   The attributes set of this view
     */
    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        int trashColor = context.getResources().getColor(R.color.delete_color_filter);
        // SRC_ATOP tints only the opaque pixels of the dragged bitmap, so its transparent parts
        // stay transparent.
        mTrashPaint.setColorFilter(new PorterDuffColorFilter(trashColor, PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Sets the icons of the drawer buttons.
     */
    public void setDrawerButtonIcons() {
        mBtnApps.setCompoundDrawablesWithIntrinsicBounds(AHome.sAppDrawerIcon, null, null, null);
        mBtnSecondDrawer.setCompoundDrawablesWithIntrinsicBounds(AHome.sWidgetDrawerIcon, null, null, null);
    }

    /**
     * This must run after the children are inflated, and before onLayout, setDrawerButtonIcons,
     * enableChildCache or any touch that reaches onClick.
     */
    public void initButtons() {
        mBtnApps = (BubbleTextView) findViewById(R.id.btn_app_drawer);
        mBtnApps.setOnClickListener(this);
        mBtnSecondDrawer = (BubbleTextView) findViewById(R.id.btn_second_drawer);
        mBtnSecondDrawer.setOnClickListener(this);
        mBtnDelete = (TextView) findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
        mBtnRename = (TextView) findViewById(R.id.btn_rename);
        mBtnRename.setOnClickListener(this);
        mBtnUninstall = (TextView) findViewById(R.id.btn_uninstall);
        mBtnUninstall.setOnClickListener(this);
    }

    /**
     * Measure the view and its content to determine the measured width and the measured height. This
     * method is invoked by {@link #measure(int, int)} and should be overriden by subclasses to
     * provide accurate and efficient measurement of their contents.</p> <p/> <p><strong>CONTRACT:</strong>
     * When overriding this method, you <em>must</em> call {@link #setMeasuredDimension(int, int)}
     * to store the measured width and height of this view. Failure to do so will trigger an
     * <code>IllegalStateException</code>, thrown by {@link #measure(int, int)}. Calling the superclass'
     * {@link #onMeasure(int, int)} is a valid use.</p> <p/> <p>The base class implementation of measure
     * defaults to the background size, unless a larger size is allowed by the MeasureSpec. Subclasses
     * should override {@link #onMeasure(int, int)} to provide better measurements of their content.</p> <p/>
     * <p>If this method is overridden, it is the subclass's responsibility to make sure the measured
     * height and width are at least the view's minimum height and width ({@link #getSuggestedMinimumHeight()}
     * and {@link #getSuggestedMinimumWidth()}).</p>
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the parent. The requirements
     *                          are encoded with {@link android.view.View.MeasureSpec}.
     * @param heightMeasureSpec vertical space requirements as imposed by the parent. The requirements
     *                          are encoded with {@link android.view.View.MeasureSpec}.
     * @see #getMeasuredWidth()
     * @see #getMeasuredHeight()
     * @see #setMeasuredDimension(int, int)
     * @see #getSuggestedMinimumHeight()
     * @see #getSuggestedMinimumWidth()
     * @see android.view.View.MeasureSpec#getMode(int)
     * @see android.view.View.MeasureSpec#getSize(int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Both dimensions must be EXACTLY; any other parent spec throws.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("DragLayer can only be used in EXACTLY mode.");
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("DragLayer can only be used in EXACTLY mode.");
        }

        // decide orientation
        KeyboardHelper.sPortrait = height > width;

        // measure all children
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The Dock is pinned along the bottom in portrait or along the right in landscape, at
     * DOCK_SIZE thick. Any other TextView is not placed here; showFloatingButton positions those.
     * Everything else fills the layer.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // layout floating buttons
        int height = getHeight();
        int width = getWidth();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // decide orientation
            if (KeyboardHelper.sPortrait) {
                if (child instanceof Dock) {
                    child.layout(0, height - Constants.DOCK_SIZE, width, height);
                }
                else if (child instanceof BubbleTextView) {
                        // Any BubbleTextView child lays out both drawer buttons, so initButtons
                        // must have run first. A drawer button that is turned off is parked
                        // off-screen at (-48, 0, 0, 48) rather than hidden.
                        if (PrefUtil.shouldShowAllAppsDrawer())
                            mBtnApps.layout(
                                    -BUTTON_MARGIN,
                                    height - Constants.DOCK_SIZE - BUTTON_SIZE + BUTTON_MARGIN,
                                    BUTTON_SIZE - BUTTON_MARGIN,
                                    height - Constants.DOCK_SIZE + BUTTON_MARGIN);
                        else
                            mBtnApps.layout(-BUTTON_SIZE, 0, 0, BUTTON_SIZE);

                        if (PrefUtil.shouldShowSecondDrawer())
                            mBtnSecondDrawer.layout(
                                    width - BUTTON_SIZE + BUTTON_MARGIN,
                                    height - Constants.DOCK_SIZE - BUTTON_SIZE + BUTTON_MARGIN,
                                    width + BUTTON_MARGIN,
                                    height - Constants.DOCK_SIZE + BUTTON_MARGIN);
                        else
                            mBtnSecondDrawer.layout(-BUTTON_SIZE, 0, 0, BUTTON_SIZE);
                }
                else if (!(child instanceof TextView)) {
                    child.layout(0, 0, width, height);
                }
            }

            // landscape dock
            else {
                if (child instanceof Dock) {
                    child.layout(width - Constants.DOCK_SIZE, 0, width, height);
                }
                else if (child instanceof BubbleTextView) {
                        if (PrefUtil.shouldShowAllAppsDrawer())
                            mBtnApps.layout(
                                    width - Constants.DOCK_SIZE - BUTTON_SIZE + BUTTON_MARGIN,
                                    -BUTTON_MARGIN,
                                    width - Constants.DOCK_SIZE + BUTTON_MARGIN,
                                    BUTTON_SIZE - BUTTON_MARGIN);
                        else
                            mBtnApps.layout(-BUTTON_SIZE, 0, 0, BUTTON_SIZE);

                        if (PrefUtil.shouldShowSecondDrawer())
                            mBtnSecondDrawer.layout(
                                    width - Constants.DOCK_SIZE - BUTTON_SIZE + BUTTON_MARGIN,
                                    height - BUTTON_SIZE + BUTTON_MARGIN,
                                    width - Constants.DOCK_SIZE + BUTTON_MARGIN,
                                    height + BUTTON_MARGIN);
                        else
                            mBtnSecondDrawer.layout(-BUTTON_SIZE, 0, 0, BUTTON_SIZE);
                }
                else if (!(child instanceof TextView)) {
                    child.layout(0, 0, width, height);
                }
            }
        }

    }

    /**
     * start a drag operation
     */
    @Override
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        if (DevConfig.TRACE) {
            Debug.startMethodTracing("/sdcard/home.trace");
        }
        DragState.srcView = v;
        DragState.dragSource = source;
        // Exact class comparisons are used, so a subclass of these sources matches none of them
        // and ends in the exception below.
        if (source.getClass() == Workspace.class) {
            // workspace
            DragState.source = DragState.SOURCE_DESKTOP;
            DragState.srcScreen = ((Workspace) source).getCurrentScreenIndex();
        } else if (source.getClass() == Dock.class) {
            // dock
            DragState.source = DragState.SOURCE_DOCK;
        } else if (source.getClass() == UserFolder.class) {
            // user folder
            DragState.source = DragState.SOURCE_USER_FOLDER;
        } else if (source.getClass() == AllAppsGridView.class) {
            DragState.source = ((AllAppsGridView) source).getSourceType();
        }

        // check if the drag source got set, if not, it's a bug
        if (DragState.source == DragState.SOURCE_UNKNOWN) {
            throw new IllegalStateException("drag source is unknown!");
        }
        if (mListeners != null) {
            for (DragListener l : mListeners) {
                l.onDragStart(v, source, dragInfo, dragAction);
            }
        }
        // no floating buttons when dragging from a user folder
        if (DragState.source != DragState.SOURCE_USER_FOLDER)
            showFloatingButton((int) mLastMotionX, (int) mLastMotionY);

        Rect r = mDragRect;
        // Only left and top are used. They start at the view's scroll offset and become the view's
        // origin in this layer once converted below.
        r.set(v.getScrollX(), v.getScrollY(), 0, 0);
        offsetDescendantRectToMyCoords(v, r);
        // This is where the finger grabbed the view, relative to the view's top-left corner in
        // this layer's coordinates. It stays fixed for the whole drag, so the bitmap follows the
        // finger at the same point. It is also passed to every DropTarget callback.
        mTouchOffsetX = mLastMotionX - r.left;
        mTouchOffsetY = mLastMotionY - r.top;

        v.clearFocus();
        v.setPressed(false);

        // Drawing caching has to be allowed to get a bitmap from the view. The caller's setting is
        // put back after the scaled bitmap is made.
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        v.buildDrawingCache();
        Bitmap viewBitmap = v.getDrawingCache();

        int bitmapWidth = viewBitmap.getWidth();
        int bitmapHeight = viewBitmap.getHeight();

        Matrix scale = new Matrix();
        float width = v.getWidth();
        // The bitmap grows by DRAG_SCALE pixels across its width, with the height scaled by the
        // same factor.
        float scaleFactor = (width + DRAG_SCALE) / width;
        scale.setScale(scaleFactor, scaleFactor);

        mAnimationTo = 1.0f;
        // The scale-up starts at 1 / scaleFactor, so the first frame
        // draws the enlarged bitmap at the view's own size and then grows it to full size.
        mAnimationFrom = 1.0f / scaleFactor;
        mAnimationDuration = ANIMATION_SCALE_UP_DURATION;
        mAnimationState = ANIMATION_STATE_STARTING;
        mAnimationType = ANIMATION_TYPE_SCALE;

        mDragBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, bitmapWidth, bitmapHeight, scale, true);
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);

        Bitmap dragBitmap = mDragBitmap;
        // Half the growth on each side. Subtracting it when drawing keeps the
        // enlarged bitmap centred over the original view instead of growing to the right and down.
        mBitmapOffsetX = (dragBitmap.getWidth() - bitmapWidth) / 2;
        mBitmapOffsetY = (dragBitmap.getHeight() - bitmapHeight) / 2;

        // a move hides the original view while dragging
        if (dragAction == DRAG_ACTION_MOVE) {
            v.setVisibility(View.GONE);
        }
        mDragPaint = null;

        // Initialize drag
        mDragging = true;
        mShouldDrop = true;
        mDraggedView = v;
        mDragInfo = dragInfo;

        // make a feedback
        mVibrator.vibrate(VIBRATE_DURATION);

        mEnteredRegion = false;
        // Reporting the starting target now lets the first move send onDragOver instead of
        // onDragEnter.
        notifyDropTarget(mLastMotionX, mLastMotionY);

        invalidate();

    }

    /**
     * @see android.view.KeyEvent.Callback#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // consume all key events while dragging
        return mDragging || super.dispatchKeyEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // draw the dragging bitmap
        if (mDragging && mDragBitmap != null) {
            // The start time is taken on the first frame actually drawn, not in startDrag, so a
            // slow first frame does not eat into the 110 ms scale-up.
            if (mAnimationState == ANIMATION_STATE_STARTING) {
                mAnimationStartTime = SystemClock.uptimeMillis();
                mAnimationState = ANIMATION_STATE_RUNNING;
            }
            if (mAnimationState == ANIMATION_STATE_RUNNING) {
                // This is the fraction of the duration elapsed.
                float elapse = (float) (SystemClock.uptimeMillis() - mAnimationStartTime) / mAnimationDuration;
                if (elapse >= 1.0f) {
                    // The frame that reaches the end still draws through the scaled path, clamped
                    // to 1. Later frames take the plain drawBitmap branch.
                    mAnimationState = ANIMATION_STATE_DONE;
                }
                elapse = Math.min(elapse, 1.0f);

                float value = mAnimationFrom + (mAnimationTo - mAnimationFrom) * elapse;

                float x;
                float y;
                switch (mAnimationType) {
                    case ANIMATION_TYPE_SCALE:
                        Bitmap dragBitmap = mDragBitmap;
                        canvas.save();

                        x = mLastMotionX;
                        y = mLastMotionY;
                        canvas.translate(getScrollX() + x - mTouchOffsetX - mBitmapOffsetX, getScrollY() + y
                                - mTouchOffsetY - mBitmapOffsetY);
                        // Shifting by (1 - value) / 2 of the bitmap size keeps the scaled bitmap
                        // centred where the full-size one will sit.
                        canvas.translate(dragBitmap.getWidth() * (1 - value) / 2, dragBitmap.getHeight() * (1 - value)
                                / 2);
                        canvas.scale(value, value);
                        canvas.drawBitmap(dragBitmap, 0.0f, 0.0f, mDragPaint);

                        canvas.restore();
                        break;
                    default:
                        // do nothing
                        break;

                }
            } else {
                // Once the animation is done, the bitmap is drawn at finger minus grab offset
                // minus half the growth, shifted by this layer's scroll.
                canvas.drawBitmap(mDragBitmap, getScrollX() + mLastMotionX - mTouchOffsetX - mBitmapOffsetX, getScrollY()
                        + mLastMotionY - mTouchOffsetY - mBitmapOffsetY, mDragPaint);
            }
        }

    }

    /**
     * Listeners are told before DragState.reset, so they can still read the drag state. The
     * recycled bitmap is not drawn again because mDragging is already false.
     */
    private void endDrag() {
        if (mDragging) {
            mDragging = false;
            if (mDragBitmap != null) {
                mDragBitmap.recycle();
            }

            if (mDraggedView != null) {
                mDraggedView.setVisibility(View.VISIBLE);
            }

            if (mListeners != null) {
                for (DragListener l : mListeners) {
                    l.onDragEnd();
                }
            }

            DragState.reset();
        }
        if (DevConfig.TRACE) {
            Debug.stopMethodTracing();
        }

    }

    /**
     * Intercept touch events while dragging or when a floating button is hit.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mFirstMotionX = x;
                mFirstMotionY = y;
                mLastDropTarget = null;

                // have any of the floating buttons been clicked? hitTest also runs the button's
                // action through onClick.
                if (hitTest((int) mLastMotionX, (int) mLastMotionY)) {
                    // return true to let the button get the event
                    return true;
                }

                // the floating buttons have not been clicked, hide them
                hideFloatingButton();

                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Both up and cancel attempt a drop here, at most once per drag, because
                // mShouldDrop is cleared as soon as drop reports a target.
                if (mShouldDrop && drop(x, y)) {
                    mShouldDrop = false;
                }

                endDrag();

                break;
        }

        // Once startDrag has run, every further event is taken from the children and goes to
        // onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                mLastMotionX = x;
                mLastMotionY = y;
                mFirstMotionX = x;
                mFirstMotionY = y;

                // start waiting for a scroll if the touch is inside a scroll zone
                if (KeyboardHelper.sPortrait && y >= 0 && y < getHeight() - Constants.DOCK_SIZE
                        && (x < SCROLL_ZONE || x > getWidth() - SCROLL_ZONE)
                        || !KeyboardHelper.sPortrait && x >= 0 && x < getWidth() - Constants.DOCK_SIZE
                        && (y < SCROLL_ZONE || y > getHeight() - SCROLL_ZONE)) {
                    mScrollState = SCROLL_WAITING_IN_ZONE;
                    postDelayed(mScrollRunnable, SCROLL_DELAY);
                }
                else {
                    mScrollState = SCROLL_OUTSIDE_ZONE;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // try to hide floating menu if dragging or scrolling the
                // workspace
                if (Math.abs(x - mFirstMotionX) > FLOATING_BUTTON_HIDE_DELTA
                        || Math.abs(y - mFirstMotionY) > FLOATING_BUTTON_HIDE_DELTA) {
                    hideFloatingButton();
                }

                int scrollX = getScrollX();
                int scrollY = getScrollY();
                float touchOffsetX = mTouchOffsetX;
                float touchOffsetY = mTouchOffsetY;
                int bitmapOffsetX = mBitmapOffsetX;
                int bitmapOffsetY = mBitmapOffsetY;
                // The old bounds must be computed from mLastMotionX/Y before they are updated
                // below. Otherwise the previous bitmap position would not be repainted.
                int left = (int) (scrollX + mLastMotionX - touchOffsetX - bitmapOffsetX);
                int top = (int) (scrollY + mLastMotionY - touchOffsetY - bitmapOffsetY);

                Bitmap dragBitmap = mDragBitmap;
                int width = dragBitmap.getWidth();
                int height = dragBitmap.getHeight();
                Rect r = mRect;
                r.set(left - 1, top - 1, left + width + 1, top + height + 1);
                mLastMotionX = x;
                mLastMotionY = y;

                left = (int) (scrollX + x - touchOffsetX - bitmapOffsetX);
                top = (int) (scrollY + y - touchOffsetY - bitmapOffsetY);
                // The dirty area is the union of the old and new bitmap bounds, padded by 1 px, so
                // only the strip the bitmap crossed is redrawn.
                r.union(left - 1, top - 1, left + width + 1, top + height + 1);

                invalidate(r);

                notifyDropTarget(x, y);

                // tint the dragged bitmap when the user's finger enters the
                // delete region
                boolean intoDeleteRegion = false;
                if (mDeleteRegion != null) {
                    RectF region = mDeleteRegion;
                    // Raw coordinates are used, so mDeleteRegion must be given in screen
                    // coordinates, not in this layer's coordinates.
                    boolean contains = region.contains(ev.getRawX(), ev.getRawY());
                    // The paint changes only when crossing the region's edge, once on entering and
                    // once on leaving. intoDeleteRegion is true only for the move that enters,
                    // which skips scroll scheduling for that move.
                    if (!mEnteredRegion && contains) {
                        mDragPaint = mTrashPaint;
                        mEnteredRegion = true;
                        intoDeleteRegion = true;
                    } else if (mEnteredRegion && !contains) {
                        mDragPaint = null;
                        mEnteredRegion = false;
                    }
                }

                // schedule a scroll when the finger is near the border of the
                // workspace
                if (!intoDeleteRegion
                        && (KeyboardHelper.sPortrait && x < SCROLL_ZONE && y >= 0 && y < getHeight()
                        - Constants.DOCK_SIZE || !KeyboardHelper.sPortrait && y < SCROLL_ZONE && x >= 0 && x < getWidth()
                        - Constants.DOCK_SIZE)) {
                    // At most one scroll is pending at a time. ScrollRunnable puts the state back
                    // to outside after scrolling, so holding in the zone scrolls again only on a
                    // later move, SCROLL_DELAY after it.
                    if (mScrollState == SCROLL_OUTSIDE_ZONE) {
                        mScrollState = SCROLL_WAITING_IN_ZONE;
                        mScrollRunnable.setDirection(SCROLL_FORWARD);
                        postDelayed(mScrollRunnable, SCROLL_DELAY);
                    }
                } else if (!intoDeleteRegion
                        && (KeyboardHelper.sPortrait && x > getWidth() - SCROLL_ZONE && y >= 0 && y < getHeight()
                        - Constants.DOCK_SIZE || !KeyboardHelper.sPortrait && y > getHeight() - SCROLL_ZONE && x >= 0
                        && x < getWidth() - Constants.DOCK_SIZE)) {
                    if (mScrollState == SCROLL_OUTSIDE_ZONE) {
                        mScrollState = SCROLL_WAITING_IN_ZONE;
                        mScrollRunnable.setDirection(SCROLL_BACKWARD);
                        postDelayed(mScrollRunnable, SCROLL_DELAY);
                    }
                } else {
                    // Leaving both zones drops any scroll still pending.
                    if (mScrollState == SCROLL_WAITING_IN_ZONE) {
                        mScrollState = SCROLL_OUTSIDE_ZONE;
                        removeCallbacks(mScrollRunnable);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // The pending scroll is removed before dropping, so the page cannot change after
                // the drop.
                removeCallbacks(mScrollRunnable);
                if (mShouldDrop) {
                    drop(x, y);
                    mShouldDrop = false;
                }

                endDrag();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without a drop here.
                endDrag();
                break;
        }

        return true;
    }

    /**
     * Targets get enter, then over on each later move while the finger stays, and exit when it
     * moves to another target or to none. mLastDropTarget is updated on every call, including to
     * null.
     */
    private void notifyDropTarget(float x, float y) {
        final int[] coordinates = mDropCoordinates;
        DropTarget target = findDropTarget((int) x, (int) y, coordinates);
        if (target != null) {
            if (mLastDropTarget == target) {
                target.onDragOver(DragState.dragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                        (int) mTouchOffsetY, mDragInfo);
            } else {
                if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(DragState.dragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                            (int) mTouchOffsetY, mDragInfo);
                }
                target.onDragEnter(DragState.dragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                        (int) mTouchOffsetY, mDragInfo);
            }
        } else {
            if (mLastDropTarget != null) {
                mLastDropTarget.onDragExit(DragState.dragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                        (int) mTouchOffsetY, mDragInfo);
            }
        }
        mLastDropTarget = target;
    }

    /**
     * The target gets onDragExit before acceptDrop. The source is told both before and after the
     * target handles the drop. The target is cast to View, which holds because findDropTarget
     * returns only child views. The result is false only when no target is under the point.
     */
    private boolean drop(float x, float y) {
        invalidate();

        boolean accepted = false;
        final int[] coordinates = mDropCoordinates;
        DropTarget target = findDropTarget((int) x, (int) y, coordinates);
        if (target != null) {
            target.onDragExit(DragState.dragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                    (int) mTouchOffsetY, mDragInfo);

            if (target.acceptDrop(DragState.dragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                    (int) mTouchOffsetY, mDragInfo)) {
                // tell the drag source that dnd is about to be completed and
                // the drag source can do something before the drag process is
                // done
                DragState.dragSource.beforeDropCompleted((View) target, true);

                // make the target accept the drop
                target.onDrop(DragState.dragSource, coordinates[0], coordinates[1], (int) mTouchOffsetX,
                        (int) mTouchOffsetY, mDragInfo);

                // notify the drag source
                DragState.dragSource.onDropCompleted((View) target, true);

                accepted = true;
            } else {
                // tell the drag source that dnd will not be completed and the
                // drag source can do something before the drag process is
                // completed
                DragState.dragSource.beforeDropCompleted((View) target, false);

                DragState.dragSource.onDropCompleted((View) target, false);

                accepted = true;
            }
        }

        return accepted;
    }

    DropTarget findDropTarget(int x, int y, int[] dropCoordinates) {
        return findDropTarget(this, x, y, dropCoordinates);
    }

    /**
     * Children are searched topmost first, with points converted into each child's space and its
     * scroll added. A DropTarget nested deeper wins over a containing group that is itself a
     * DropTarget.
     */
    private DropTarget findDropTarget(ViewGroup container, int x, int y, int[] dropCoordinates) {
        Rect r = mDragRect;
        DropTarget target = null;

        int count = container.getChildCount();
        int scrolledX = x + container.getScrollX();
        int scrolledY = y + container.getScrollY();
        final View ignoredDropTarget = mIgnoredDropTarget;

        for (int i = count - 1; i >= 0; i--) {
            final View child = container.getChildAt(i);
            // Invisible children and the view set through setIgnoredDropTarget can never receive
            // drag callbacks or a drop.
            if (child.getVisibility() != VISIBLE || child == ignoredDropTarget)
                continue;

            // mDragRect is reused as scratch space and is overwritten on every search.
            child.getHitRect(r);
            if (r.contains(scrolledX, scrolledY)) {
                if (child instanceof ViewGroup) {
                    x = scrolledX - child.getLeft();
                    y = scrolledY - child.getTop();
                    target = findDropTarget((ViewGroup) child, x, y, dropCoordinates);
                }
                if (target != null)
                    return target;
                if (child instanceof DropTarget) {
                    dropCoordinates[0] = x;
                    dropCoordinates[1] = y;
                    target = (DropTarget) child;
                    return target;
                }
            }
        }
        return null;
    }

    public void setDragScroller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    /**
     * The list is created on first add. Adding the same listener twice notifies it twice.
     */
    public void addDragListener(DragListener l) {
        if (null == mListeners) {
            mListeners = new ArrayList<DragListener>();
        }
        mListeners.add(l);
    }

    public void removeDragListener(DragListener l) {
        if (null != mListeners) {
            mListeners.remove(l);
        }
    }

    public void clearDragListeners() {
        if (null != mListeners) {
            mListeners.clear();
            mListeners = null;
        }
    }

    public void setIgnoredDropTarget(View view) {
        mIgnoredDropTarget = view;
    }

    void setDeleteRegion(RectF region) {
        mDeleteRegion = region;
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    /**
     * Delete, rename and uninstall close the floating buttons after acting. The drawer buttons
     * leave them as they are.
     */
    @Override
    public void onClick(View v) {
        if (v == mBtnDelete) {
            mHome.deleteLongClickedItem();
            hideFloatingButton();
        } else if (v == mBtnRename) {
            mHome.renameLongClickedItem();
            hideFloatingButton();
        } else if (v == mBtnApps) {
            onButtonAllApps();
        } else if (v == mBtnSecondDrawer) {
            onButtonSecondDrawer();
        } else if (v == mBtnUninstall) {
            mHome.uninstallLongClickedItem();
            hideFloatingButton();
        }

    }

    private void onButtonSecondDrawer() {
        mHome.openSecondDrawer();
    }

    private void onButtonAllApps() {
        mHome.getAppDrawer().animateOpen();
        mHome.getAppDrawer().requestFocus();
    }

    public void enableChildCache() {
        mBtnApps.setDrawingCacheEnabled(true);
        mBtnSecondDrawer.setDrawingCacheEnabled(true);
    }

    public void clearChildrenCache() {
        mBtnApps.setDrawingCacheEnabled(false);
        mBtnSecondDrawer.setDrawingCacheEnabled(false);
    }

    /*
     * Shows the floating rename/delete/uninstall buttons in the larger free
     * area above or below the touch point.
     */
    private void showFloatingButton(int x, int y) {
        final int type = mHome.getLongClickedItemType();
        // When no item is long-clicked, nothing is shown and the floating mode is left as it was.
        if (type == Constants.ITEM_TYPE_UNKNOWN) {
            return;
        }

        final int w = getWidth();
        final int h = getHeight();
        // The buttons go into whichever part, above or below the touch, is larger, as a 100 px
        // tall row centred in it.
        final boolean bTop = (y > h - y);

        int top, left, bottom, right;
        if (bTop) {
            top = (y - 100) / 2;
            bottom = top + 100;
        } else {
            top = (h - y - 100) / 2 + y;
            bottom = top + 100;
        }

        // A widget shows only delete, an application shows rename, delete and uninstall, and any
        // other type shows rename and delete. Each button is 90 px wide with a 10 px gap.
        int n = 1;
        if (type != Constants.ITEM_TYPE_WIDGET)
            n++;
        if (type == Constants.ITEM_TYPE_APPLICATION)
            n++;

        left = (w - 90 * n - (n - 1) * FLOATING_BUTTON_SPACE) / 2;
        right = left + 90;

        if (type != Constants.ITEM_TYPE_WIDGET) {
            mBtnRename.layout(left, top, right, bottom);
            mBtnRename.setVisibility(VISIBLE);
            left += 100;
            right = left + 90;
        }

        mBtnDelete.layout(left, top, right, bottom);
        mBtnDelete.setVisibility(VISIBLE);
        left += 100;
        right = left + 90;

        if (type == Constants.ITEM_TYPE_APPLICATION) {
            mBtnUninstall.layout(left, top, right, bottom);
            mBtnUninstall.setVisibility(VISIBLE);
        }

        mFloatingMode = true;
    }

    public void hideFloatingButton() {
        if (mFloatingMode) {
            mBtnDelete.setVisibility(INVISIBLE);
            mBtnRename.setVisibility(INVISIBLE);
            mBtnUninstall.setVisibility(INVISIBLE);
            mFloatingMode = false;
        }
    }

    /**
     * is the point hit any of the floating buttons?
     *
     * @param x x-coordinate of the point
     * @param y y-coordinate of the point
     * @return true if the point is in one of the buttons, otherwise false
     */
    public boolean hitTest(int x, int y) {
        // Hits count only while the floating buttons are shown, and a hit runs the button's click
        // at once. x and y are in this layer's coordinates.
        if (mFloatingMode) {
            // check if point is in the 'delete' button
            if (mBtnDelete.getVisibility() == VISIBLE) {
                mBtnDelete.getHitRect(mRect);
                if (mRect.contains(x, y)) {
                    onClick(mBtnDelete);
                    return true;
                }
            }

            // check if point is in the 'rename' button
            if (mBtnRename.getVisibility() == VISIBLE) {
                mBtnRename.getHitRect(mRect);
                if (mRect.contains(x, y)) {
                    onClick(mBtnRename);
                    return true;
                }
            }

            // check if point is in the 'uninstall' button
            if (mBtnUninstall.getVisibility() == VISIBLE) {
                mBtnUninstall.getHitRect(mRect);
                if (mRect.contains(x, y)) {
                    onClick(mBtnUninstall);
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * This runs on the UI thread through postDelayed. Without a scroller it does nothing and
     * leaves the state as waiting, so no further scroll is scheduled.
     */
    private class ScrollRunnable implements Runnable {
        private int mDirection;

        ScrollRunnable() {
        }

        @Override
        public void run() {
            if (mDragScroller != null) {
                if (mDirection == SCROLL_FORWARD) {
                    mDragScroller.scrollForward();
                } else {
                    mDragScroller.scrollBackward();
                }
                mScrollState = SCROLL_OUTSIDE_ZONE;
            }
        }

        void setDirection(int direction) {
            mDirection = direction;
        }
    }

}
