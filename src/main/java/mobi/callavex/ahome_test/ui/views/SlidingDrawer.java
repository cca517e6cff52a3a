/*
 * Touch drives the drawer: onInterceptTouchEvent claims a press on the handle, onTouchEvent drags
 * handle and content together through moveHandle, and on release a tap, fling or midpoint rule
 * picks open or closed for animateTo. The animation is a Runnable reposted every frame that
 * offsets both views until it lands, then commits the state through openDrawer or closeDrawer.
 * onLayout places the views only at rest, from mExpanded, so it never undoes an offset while
 * mTracking or mAnimating is set. Keys, taps and the public open, close and toggle methods all end
 * in those same two commit methods.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import mobi.callavex.ahome_test.R;

/**
 * Drawer made of a handle and a content view that slide together over the views below. Vertical:
 * the handle sits at the bottom when closed and the content slides up behind it; horizontal: the
 * handle sits at the right and the content slides in from the right. While closed the content is
 * GONE and every touch outside the handle passes through to the views below.
 */
public class SlidingDrawer extends ViewGroup {
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    /**
     * Animation length in milliseconds; each step moves the handle by the fraction of this time
     * that has passed.
     */
    private static final int ANIMATION_DURATION = 250;
    private static final int ANIMATION_FRAME = 16;
    /**
     * Release speed in pixels per second, since velocity is computed per 1000 ms, above which the
     * fling direction decides instead of the handle's position.
     */
    private static final int FLING_VELOCITY = 150;

    private final int mHandleId;
    private final int mContentId;
    private View mHandle;
    private View mContent;

    private final boolean mVertical;
    /**
     * Added to the closed handle position, so a positive value pushes the closed handle partly
     * past the bottom or right edge.
     */
    private final int mBottomOffset;
    /**
     * Handle position when open; measureContent also shortens the content by this amount.
     */
    private final int mTopOffset;
    private final boolean mAllowSingleTap;
    private final boolean mAnimateOnClick;
    /**
     * Touch slop in pixels that a drag must exceed before it moves the handle; shorter motions
     * stay a tap.
     */
    private final int mTapThreshold;

    /**
     * Rest state, flipped only in openDrawer and closeDrawer and read by onLayout to place the
     * views.
     */
    private boolean mExpanded;
    private boolean mLocked;
    private boolean mTracking;
    private boolean mAnimating;
    /**
     * Set once a drag passes mTapThreshold and kept until the touch ends, so a finger that comes
     * back near its start still drags.
     */
    private boolean mMoved;
    /**
     * Distance from the handle's leading edge to the finger at press time, so the handle keeps the
     * same spot under the finger while dragged.
     */
    private int mTouchDelta;
    private int mTouchStart;
    private VelocityTracker mVelocityTracker;

    private int mAnimationFrom;
    private int mAnimationTo;
    private long mAnimationStart;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer, defStyle, 0);
        mVertical = a.getInt(R.styleable.SlidingDrawer_direction, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
        mHandleId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
        mContentId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
        mBottomOffset = (int) a.getDimension(R.styleable.SlidingDrawer_bottomOffset, 0.0f);
        mTopOffset = (int) a.getDimension(R.styleable.SlidingDrawer_topOffset, 0.0f);
        mAllowSingleTap = a.getBoolean(R.styleable.SlidingDrawer_allowSingleTap, true);
        mAnimateOnClick = a.getBoolean(R.styleable.SlidingDrawer_animateOnClick, true);
        a.recycle();

        if (mHandleId == 0) {
            throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");
        }
        if (mContentId == 0) {
            throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        }
        if (mHandleId == mContentId) {
            throw new IllegalArgumentException("The content and handle attributes must refer to different children.");
        }

        mTapThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
        setAlwaysDrawnWithCacheEnabled(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(mHandleId);
        if (mHandle == null) {
            throw new IllegalArgumentException("The handle attribute must refer to an existing child.");
        }
        mContent = findViewById(mContentId);
        if (mContent == null) {
            throw new IllegalArgumentException("The content attribute must refer to an existing child.");
        }
        // A click reaches the handle only from keys (D-pad centre); touches on it are taken by
        // this drawer.
        mHandle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mAnimateOnClick) {
                    animateToggle();
                } else {
                    toggle();
                }
            }
        });
        // Starts closed: hidden content takes no touches until prepareContent shows it.
        mContent.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
        measureContent(widthSize, heightSize);

        setMeasuredDimension(widthSize, heightSize);
    }

    private void measureContent(int width, int height) {
        if (mVertical) {
            // Example: height 800, handle 60 and top offset 20 give content 720 high; a negative
            // result is clamped to 0.
            final int contentHeight = height - mHandle.getMeasuredHeight() - mTopOffset;
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY));
        } else {
            final int contentWidth = width - mHandle.getMeasuredWidth() - mTopOffset;
            mContent.measure(MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Position of the handle's leading edge (top, or left) when the drawer is closed.
     */
    private int getClosedPosition() {
        // Example: height 800, handle 60 and bottom offset 10 give 750.
        return mVertical ? getHeight() - mHandle.getMeasuredHeight() + mBottomOffset
                : getWidth() - mHandle.getMeasuredWidth() + mBottomOffset;
    }

    private int getHandlePosition() {
        return mVertical ? mHandle.getTop() : mHandle.getLeft();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skipped while dragging or animating, because laying out would reset the offsets made by
        // moveHandle, for instance when a child requests layout mid-slide.
        if (mTracking || mAnimating) {
            return;
        }
        final int width = r - l;
        final int height = b - t;
        final int handleWidth = mHandle.getMeasuredWidth();
        final int handleHeight = mHandle.getMeasuredHeight();

        if (mVertical) {
            final int handleLeft = (width - handleWidth) / 2;
            // Open puts the handle at mTopOffset and closed at the same value getClosedPosition
            // returns; the content always hangs right after the handle.
            final int handleTop = mExpanded ? mTopOffset : height - handleHeight + mBottomOffset;
            mHandle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
            mContent.layout(0, handleTop + handleHeight, mContent.getMeasuredWidth(),
                    handleTop + handleHeight + mContent.getMeasuredHeight());
        } else {
            final int handleLeft = mExpanded ? mTopOffset : width - handleWidth + mBottomOffset;
            final int handleTop = (height - handleHeight) / 2;
            mHandle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
            mContent.layout(handleLeft + handleWidth, 0, handleLeft + handleWidth + mContent.getMeasuredWidth(),
                    mContent.getMeasuredHeight());
        }
    }

    /**
     * Only a touch that starts on the handle is taken. Any other touch is left to the content or,
     * with the drawer closed, to the views below.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a DOWN can start a gesture; for other events this reports whether one is already
        // being tracked.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return mTracking;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Presses during an animation are ignored; the bounds test is half-open, so the handle's
        // right and bottom edges count as outside.
        if (mAnimating || x < mHandle.getLeft() || x >= mHandle.getRight() || y < mHandle.getTop()
                || y >= mHandle.getBottom()) {
            return false;
        }

        mTracking = true;
        mMoved = false;
        mHandle.setPressed(true);
        // The content is made visible now so it is already in place when the handle starts moving.
        prepareContent();
        mTouchStart = mVertical ? y : x;
        // Example: handle top 750 and a press at y 770 give delta 20; dragging the finger to 400
        // then puts the handle at 380.
        mTouchDelta = mTouchStart - getHandlePosition();
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTracking) {
            // Without a gesture of its own, the drawer still swallows touches while animating and
            // lets others pass.
            return mAnimating;
        }
        mVelocityTracker.addMovement(event);
        final int position = (int) (mVertical ? event.getY() : event.getX());

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A locked drawer does not slide; a touch on its handle only counts as a tap.
                if (!mLocked && Math.abs(position - mTouchStart) > mTapThreshold) {
                    mMoved = true;
                }
                if (mMoved) {
                    moveHandle(position - mTouchDelta);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                // Negative means toward the top or left, that is, toward open.
                final float velocity = mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mTracking = false;
                mHandle.setPressed(false);

                final boolean open;
                if (!mMoved) {
                    // A tap toggles when single taps are allowed; otherwise, or on a cancel,
                    // the drawer stays as it was.
                    final boolean tap = mAllowSingleTap && event.getAction() == MotionEvent.ACTION_UP;
                    open = tap ? !mExpanded : mExpanded;
                    // Without click animation a tap switches at once and skips animateTo; a cancel
                    // here gives open equal to mExpanded, so the state is only reapplied.
                    if (!mAnimateOnClick && mAllowSingleTap) {
                        if (open) {
                            open();
                        } else {
                            close();
                        }
                        return true;
                    }
                } else if (Math.abs(velocity) > FLING_VELOCITY) {
                    // Example: -400 px/s opens and 400 px/s closes; a speed of 100 falls through
                    // to the midpoint rule.
                    open = velocity < 0;
                } else {
                    // Example: top offset 0 and closed position 750 give a midpoint of 375, so a
                    // handle released at 300 opens.
                    open = getHandlePosition() < (mTopOffset + getClosedPosition()) / 2;
                }
                // Reached by drags, animated taps and untapped releases; the last of these animate
                // to the present state, which still runs the commit at the end.
                animateTo(open);
                break;
        }
        return true;
    }

    /**
     * Moves handle and content together to the given handle position, kept between open and
     * closed.
     */
    private void moveHandle(int position) {
        // Clamped, so neither drag nor animation can push the handle above mTopOffset or beyond
        // the closed position.
        position = Math.max(mTopOffset, Math.min(position, getClosedPosition()));
        final int delta = position - getHandlePosition();
        if (mVertical) {
            mHandle.offsetTopAndBottom(delta);
            mContent.offsetTopAndBottom(delta);
        } else {
            mHandle.offsetLeftAndRight(delta);
            mContent.offsetLeftAndRight(delta);
        }
        invalidate();
    }

    /**
     * Makes the content visible and lays it out next to the handle's current position, ready to
     * slide.
     */
    private void prepareContent() {
        // Visible with a nonzero width means it was already laid out for this slide, so a repeated
        // call keeps its current offset.
        if (mContent.getVisibility() == View.VISIBLE && mContent.getWidth() > 0) {
            return;
        }
        mContent.setVisibility(View.VISIBLE);
        measureContent(getWidth(), getHeight());
        final int position = getHandlePosition();
        if (mVertical) {
            final int top = position + mHandle.getHeight();
            mContent.layout(0, top, mContent.getMeasuredWidth(), top + mContent.getMeasuredHeight());
        } else {
            final int left = position + mHandle.getWidth();
            mContent.layout(left, 0, left + mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
        }
    }

    private void animateTo(boolean open) {
        // Needed again here for key and method callers that never went through a press on the
        // handle.
        prepareContent();
        mAnimating = true;
        // Starting from the current position lets a second call reverse a running slide midway
        // without a jump.
        mAnimationFrom = getHandlePosition();
        mAnimationTo = open ? mTopOffset : getClosedPosition();
        mAnimationStart = SystemClock.uptimeMillis();
        // Removing the pending step first keeps only one step chain running.
        removeCallbacks(mAnimationStep);
        post(mAnimationStep);
    }

    private final Runnable mAnimationStep = new Runnable() {
        public void run() {
            // Example: from 750 to 0 with 125 ms elapsed gives fraction 0.5 and position 375; the
            // last step lands exactly on the target.
            final float fraction = Math.min(1.0f,
                    (SystemClock.uptimeMillis() - mAnimationStart) / (float) ANIMATION_DURATION);
            moveHandle(mAnimationFrom + (int) ((mAnimationTo - mAnimationFrom) * fraction));
            if (fraction < 1.0f) {
                postDelayed(this, ANIMATION_FRAME);
            } else {
                // Cleared before the commit so the layout it requests is no longer skipped by
                // onLayout.
                mAnimating = false;
                if (mAnimationTo == mTopOffset) {
                    openDrawer();
                } else {
                    closeDrawer();
                }
            }
        }
    };

    private void openDrawer() {
        mExpanded = true;
        mContent.setVisibility(View.VISIBLE);
        requestLayout();
        invalidate();
    }

    private void closeDrawer() {
        mExpanded = false;
        mContent.setVisibility(View.GONE);
        requestLayout();
        invalidate();
    }

    private void stopAnimation() {
        // Cancels any pending step so a running slide cannot later override an immediate open or
        // close.
        removeCallbacks(mAnimationStep);
        mAnimating = false;
    }

    /**
     * Opens at once, without animation.
     */
    public void open() {
        stopAnimation();
        openDrawer();
    }

    /**
     * Closes at once, without animation.
     */
    public void close() {
        stopAnimation();
        closeDrawer();
    }

    public void toggle() {
        if (mExpanded) {
            close();
        } else {
            open();
        }
    }

    public void animateOpen() {
        animateTo(true);
    }

    public void animateClose() {
        animateTo(false);
    }

    public void animateToggle() {
        if (mExpanded) {
            animateClose();
        } else {
            animateOpen();
        }
    }

    public boolean isOpened() {
        return mExpanded;
    }

    /**
     * "Down" is closed: the content is hidden and the workspace shows.
     */
    public boolean isDrawerDown() {
        return !mExpanded;
    }

    /**
     * A locked drawer cannot be slid by its handle; taps, keys and the open and close calls still
     * work.
     */
    public void lock() {
        mLocked = true;
    }

    public void unlock() {
        mLocked = false;
    }

    public View getHandle() {
        return mHandle;
    }

    public View getContent() {
        return mContent;
    }
}
