/*
 * Draws a rounded two-tone gradient behind a linear layout, deriving both tones from the color a
 * subclass reports through getBgColor, and keeps the instance id handed to it.
 */
package mobi.callavex.ahome_test.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import mobi.callavex.ahome_test.api.MultiInstanceSupport;

/**
 * Base class for widgets which support multiple instances and draw a
 * rounded gradient background.
 */
public abstract class LinearWidgetView extends LinearLayout implements MultiInstanceSupport {
    /**
     * Instance id last set through setInstanceId, readable by subclasses.
     */
    protected int mId;

    private Paint mPaint;
    /**
     * HSV buffers are refilled on every draw, so no arrays are allocated per frame.
     */
    private float[] brightHsv = new float[3];
    private float[] darkHsv = new float[3];
    private RectF mRect;

    public LinearWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidget();
    }

    public LinearWidgetView(Context context) {
        this(context, null);
    }

    protected void initWidget() {
        mRect = new RectF();
        mPaint = new Paint();
        mPaint.setDither(false);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The color is read again on every draw, so a subclass can change it and then just
        // invalidate.
        final int bgColor = getBgColor();
        mPaint.setColor(bgColor);

        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int width = getWidth();
        final int height = getHeight();

        final int a = Color.alpha(bgColor);
        final int r = Color.red(bgColor);
        final int g = Color.green(bgColor);
        final int b = Color.blue(bgColor);

        Color.RGBToHSV(r, g, b, brightHsv);
        Color.RGBToHSV(r, g, b, darkHsv);

        // Brightness is moved half a step each way and clamped to 0..1, keeping hue, saturation
        // and alpha. A value of 0.3 gives 0.8 and 0.0, and a value of 0.7 gives 1.0 and 0.2.
        brightHsv[2] = (float) Math.min(1.0, brightHsv[2] + 0.5);
        darkHsv[2] = (float) Math.max(0.0, darkHsv[2] - 0.5);

        final int bright = Color.HSVToColor(a, brightHsv);
        final int dark = Color.HSVToColor(a, darkHsv);

        // Create our shader
        final LinearGradient gradient = new LinearGradient(0, paddingTop, 0, height - paddingBottom,
                new int[]{ bright, dark }, null, Shader.TileMode.MIRROR);

        // The gradient spans the padded area, bright at its top and dark at its bottom.
        mPaint.setShader(gradient);
        // The rounded rectangle fills the area inside the padding with 4-pixel corner radii. The
        // superclass draws after it, so its output lands on top.
        mRect.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
        canvas.drawRoundRect(mRect, 4.0f, 4.0f, mPaint);
        
        super.onDraw(canvas);
    }

    protected abstract int getBgColor();

    public void setInstanceId(int id) {
        mId = id;
    }
}
