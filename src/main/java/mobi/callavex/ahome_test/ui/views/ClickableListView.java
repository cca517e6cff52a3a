package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView that reports a tap on empty space, outside every item, to its click listener. It also
 * fires a long click once the long-press timeout passes; a handled long click takes the place of
 * that click.
 */
public class ClickableListView extends ListView {

    private CheckForLongPress mCheckForLongPress;
    private boolean mHasPerformedLongPress;
    private int mTouchSlop;
    private int mMotionY;
    private View.OnClickListener mOnClickListener;

    public ClickableListView(Context context) {
        super(context);
        init();
    }

    public ClickableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClickableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mMotionY = y;
            mHasPerformedLongPress = false;
            // The runnable is created once and reused for every press.
            if (mCheckForLongPress == null) {
                mCheckForLongPress = new CheckForLongPress();
            }
            // It is cancelled by moving past the touch slop, by a cancel or outside event, or by
            // lifting the finger.
            postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
            break;

        case MotionEvent.ACTION_MOVE:
            // Only vertical movement is measured against the slop.
            if (Math.abs(y - mMotionY) >= mTouchSlop && mCheckForLongPress != null) {
                getHandler().removeCallbacks(mCheckForLongPress);
            }
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            if (mCheckForLongPress != null) {
                getHandler().removeCallbacks(mCheckForLongPress);
            }
            break;

        case MotionEvent.ACTION_UP:
            final int position = pointToPosition(x, y);
            // A tap outside any list item counts as a click on the list itself, unless a long click
            // already took the press
            if (!mHasPerformedLongPress && position < 0 && (Math.abs(y - mMotionY) < mTouchSlop)) {
                // setOnClickListener must have been called first, because a null listener throws
                // here.
                mOnClickListener.onClick(this);
            }
            if (mCheckForLongPress != null) {
                getHandler().removeCallbacks(mCheckForLongPress);
            }
            break;
        }

        // The event still reaches ListView, so scrolling and item clicks keep working.
        return super.onTouchEvent(ev);
    }

    /**
     * The listener is kept here and not passed to ListView, so only taps on empty space trigger
     * it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }

    class CheckForLongPress implements Runnable {
        @Override
        public void run() {
            mHasPerformedLongPress = performLongClick();
        }
    }
}
