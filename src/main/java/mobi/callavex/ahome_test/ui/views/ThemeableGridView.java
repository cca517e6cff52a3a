/*
 * Grid view that picks up the home's shared selector drawable just before each draw.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

import mobi.callavex.ahome_test.ui.AHome;

public class ThemeableGridView extends GridView {
    public ThemeableGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeableGridView(Context context) {
        this(context, null);
    }

    public ThemeableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        // This is checked on every draw, so a selector assigned after creation is applied at the
        // next redraw; while it is null, the grid keeps its existing selector.
        if (AHome.sGridSelector != null) setSelector(AHome.sGridSelector);
        super.draw(canvas);
    }
}
