/*
 * Shows a drawer grid, tiles an optional texture behind it, and turns taps and long presses into
 * launches and drags. Taps start apps through AHome.startActivitySafely and show a hint for
 * anything else. Long presses start a copy drag through the DragController with this grid as
 * source, and the source type it reports follows the adapter in use. A copy drag leaves the grid's
 * items in place, and the drop callbacks do nothing.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.dnd.DragController;
import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.dnd.DragState;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.WidgetsAdapter;

/**
 * Grid of a drawer: the apps, the recent apps or the widgets. A tap launches an app; a long press
 * drags an item to the desktop or the dock (the home activity closes the drawer when the drag
 * starts). setHome and setDragger must be called before any click arrives.
 */
public class AllAppsGridView extends ThemeableGridView implements DragSource, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private AHome mHome;
    private DragController mDragger;
    private Bitmap mTexture;

    /**
     * This constructor reads no attributes, so no texture is set.
     */
    public AllAppsGridView(Context context) {
        super(context);
    }

    public AllAppsGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllAppsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The texture is decoded once here; without the attribute mTexture stays null and draw
        // skips the tiling.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AllAppsGridView, defStyle, 0);
        final int textureId = a.getResourceId(R.styleable.AllAppsGridView_texture, 0);
        if (textureId != 0) {
            mTexture = BitmapFactory.decodeResource(getResources(), textureId);
        }
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // The listeners are attached here, so only views inflated from XML get them.
        super.onFinishInflate();
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * The texture, when set, is tiled behind the grid.
     */
    @Override
    public void draw(Canvas canvas) {
        // Tiles start at the scroll offset so they cover the visible area; a 480 by 800 view with
        // a 100 by 100 texture draws 5 columns and 8 rows. They are drawn before super.draw, so
        // the grid's items paint on top.
        final Bitmap texture = mTexture;
        if (texture != null) {
            final int width = texture.getWidth();
            final int height = texture.getHeight();
            final int right = getScrollX() + getWidth();
            final int bottom = getScrollY() + getHeight();
            for (int x = getScrollX(); x < right; x += width) {
                for (int y = getScrollY(); y < bottom; y += height) {
                    canvas.drawBitmap(texture, x, y, null);
                }
            }
        }
        super.draw(canvas);
    }

    /**
     * SOURCE_ALL_WIDGETS while the grid shows widgets, SOURCE_ALL_APPS while it shows apps or
     * recent apps.
     */
    public int getSourceType() {
        // Read from the adapter at call time, so swapping the adapter between apps and widgets
        // changes the reported source.
        return getAdapter() instanceof WidgetsAdapter ? DragState.SOURCE_ALL_WIDGETS : DragState.SOURCE_ALL_APPS;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only ApplicationInfo items launch; any other item only shows a hint toast.
        final Object item = parent.getItemAtPosition(position);
        if (item instanceof ApplicationInfo) {
            mHome.startActivitySafely(((ApplicationInfo) item).intent);
        } else {
            Toast.makeText(getContext(), R.string.warning_long_press_empty_area_to_add_this_widget,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An app is handed to the drop as a new, unsaved copy, so the drawer's own item never gets a
     * database row and each drop adds a new icon. A widget is handed as it is: the workspace
     * copies it.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside touch mode, for example with keys or a trackball, no drag starts and false is
        // returned.
        if (!view.isInTouchMode()) {
            return false;
        }

        Object item = parent.getItemAtPosition(position);
        if (item instanceof ApplicationInfo) {
            item = new ApplicationInfo((ApplicationInfo) item);
        }

        // DRAG_ACTION_COPY marks the drag as a copy, with this grid reported as its source.
        mDragger.startDrag(view, this, item, DragController.DRAG_ACTION_COPY);
        return true;
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    public void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    /**
     * Nothing to undo after a drop: items are never moved out of the grid.
     */
    public void beforeDropCompleted(View target, boolean success) {
    }

    public void onDropCompleted(View target, boolean success) {
    }
}
