/*
 * Image handle for a sliding drawer that passes focus moves and keys on to the home's workspace or
 * to the drawer's grid. Its orientation comes from the direction styled attribute and defaults to
 * horizontal. setHome, setDrawer and setGridView must all be called before focus or key events
 * reach it, because those handlers use the fields without checks.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;

public class HandleView extends ImageView {
    private static final int ORIENTATION_HORIZONTAL = 1;

    private int mOrientation = ORIENTATION_HORIZONTAL;

    private AHome mHome;
    private SlidingDrawer mDrawer;
    private GridView mGridView;

    public HandleView(Context context) {
        super(context);
    }

    public HandleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HandleView, defStyle, 0);
        mOrientation = a.getInt(R.styleable.HandleView_direction, ORIENTATION_HORIZONTAL);
        a.recycle();
    }

    public HandleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public View focusSearch(int direction) {
        View newFocus = super.focusSearch(direction);
        // When no view lies in the requested direction and the drawer is down, the move is first
        // offered to the workspace. A horizontal handle then keeps focus on itself for FOCUS_DOWN,
        // and every other case moves focus to the workspace. When the drawer is not down, a null
        // result is returned unchanged.
        if (newFocus == null) {
            if (mDrawer.isDrawerDown()) {
                Workspace workspace = mHome.getWorkspace();
                workspace.dispatchUnhandledMove(null, direction);
                if (mOrientation == ORIENTATION_HORIZONTAL && direction == View.FOCUS_DOWN) {
                    newFocus = this;
                } else {
                    newFocus = workspace;
                }
            }
        }
        return newFocus;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        // Keys the handle ignores are forwarded to the grid only while the drawer is not down.
        // Arrow keys are never forwarded, so directional navigation stays with the normal focus
        // search.
        if (!handled && !mDrawer.isDrawerDown()) {
            if (!isDirectionKey(keyCode)) {
                handled = mGridView.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyUp(keyCode, event);
        if (!handled && !mDrawer.isDrawerDown()) {
            if (!isDirectionKey(keyCode)) {
                handled = mGridView.onKeyUp(keyCode, event);
            }
        }
        return handled;
    }

    private static boolean isDirectionKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP;
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    public void setDrawer(SlidingDrawer drawer) {
        mDrawer = drawer;
    }

    public void setGridView(GridView gridView) {
        mGridView = gridView;
    }
}
