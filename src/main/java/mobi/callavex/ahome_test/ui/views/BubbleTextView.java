/*
 * Draws a desktop icon label in three layers: a rounded gradient highlight while the view is
 * pressed or focused, a rounded bubble behind the first text line when enabled, and then the text.
 * Typeface, label size, label color and the highlight and bubble colors are read from preferences
 * on every draw, so changes show on the next redraw without rebuilding the view.
 * drawableStateChanged only invalidates, which routes every press and focus change through draw.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

/**
 * TextView that draws a bubble behind the text.
 */
public class BubbleTextView extends TextView {

    /**
     * Corner radius of the text bubble; the press highlight uses a fixed radius of 4 instead.
     */
    private static final float CORNER_RADIUS = 8.0f;
    /**
     * This value and PADDING_V widen the first line's bounds sideways and vertically to size the
     * bubble.
     */
    private static final float PADDING_H = 5.0f;
    private static final float PADDING_V = 1.0f;

    /**
     * Reused for the highlight bounds and then for the bubble bounds, so draw allocates no rect
     * per frame.
     */
    private final RectF mRect = new RectF();
    private Paint mPaint;
    /**
     * Scratch HSV arrays for the gradient; brightHsv is also passed to Utilities.getPressColor
     * before being overwritten.
     */
    private float[] brightHsv = new float[3];
    private float[] darkHsv = new float[3];
    private boolean mShowBubble;

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The bubble is shown when the showBubble attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleTextView, defStyle, 0);
        mShowBubble = a.getBoolean(R.styleable.BubbleTextView_showBubble, true);
        a.recycle();
        init();
    }

    public BubbleTextView(Context context) {
        this(context, null, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // Focusable so that isFocused in draw can show the focus highlight; the default background
        // is removed because draw paints its own.
        setFocusable(true);
        setBackgroundDrawable(null);
        // One anti-aliased paint is shared by the highlight and the bubble.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void drawableStateChanged() {
        // Force the text view to always redraw itself
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Transparent means no highlight and no gradient shader.
        int bgColor = Color.TRANSPARENT;
        if (isPressed()) {
            // Pressed takes priority over focused, and the press color is derived from the focus
            // color preference.
            bgColor = Utilities.getPressColor(PrefUtil.getDesktopIconFocusColor(), brightHsv);
        } else if (isFocused()) {
            bgColor = PrefUtil.getDesktopIconFocusColor();
        }
        mPaint.setColor(bgColor);

        final int width = getWidth();
        final int height = getHeight();
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();

        if (bgColor != Color.TRANSPARENT) {
            // Gradient fill for the pressed/focused background
            final int alpha = Color.alpha(bgColor);
            final int red = Color.red(bgColor);
            final int green = Color.green(bgColor);
            final int blue = Color.blue(bgColor);

            Color.RGBToHSV(red, green, blue, brightHsv);
            Color.RGBToHSV(red, green, blue, darkHsv);

            // Value is moved by 0.5 each way and clamped to [0, 1].
            brightHsv[2] = (float) Math.min(1.0, brightHsv[2] + 0.5);
            darkHsv[2] = (float) Math.max(0.0, darkHsv[2] - 0.5);

            // For example, a value of 0.6 becomes 1.0 after clamping for the top color and 0.1 for
            // the bottom color; alpha is kept from bgColor.
            int bright = Color.HSVToColor(alpha, brightHsv);
            int dark = Color.HSVToColor(alpha, darkHsv);

            // Runs from bright at the top edge to dark at the bottom edge over the view's full
            // height; with null stops the two colors are spread evenly.
            Shader gradient = new LinearGradient(0, 0, 0, height, new int[] {
                    bright, dark
            }, null, Shader.TileMode.MIRROR);

            mPaint.setShader(gradient);
        }

        mRect.set(0, 0, width, height);
        // Offsetting by the scroll position keeps the highlight over the visible area, and the
        // reverse translate restores the canvas for the bubble and text.
        canvas.translate(scrollX, scrollY);
        // With no press or focus the paint is transparent, so this draws nothing visible.
        canvas.drawRoundRect(mRect, 4, 4, mPaint);
        canvas.translate(-scrollX, -scrollY);

        // Cleared so the bubble below is filled with a plain color rather than the gradient.
        mPaint.setShader(null);

        // make sure typeface and text size are correctly set
        Typeface oldFace = getTypeface();
        // When the typeface or size differs from the desktop settings, both are reapplied and the
        // view is measured again, so that getLayout below reflects them.
        int oldSize = (int) getTextSize();

        int curSize = PrefUtil.getDesktopIconLabelFontSize();

        if (oldFace != AHome.sDesktopTypeface || oldSize != curSize) {
            setTypeface(AHome.sDesktopTypeface);
            setTextSize(curSize);
            measure(View.MeasureSpec.makeMeasureSpec(0, -1), View.MeasureSpec
                    .makeMeasureSpec(0, -1));
        }

        // Draw the bubble for the text
        final Layout layout = getLayout();
        // No layout exists before the first measure, in which case the bubble is skipped.
        if (layout != null) {
            final RectF rect = mRect;
            int left = getCompoundPaddingLeft();
            int top = getExtendedPaddingTop();

            if (mShowBubble) {
                // With left padding 10 and a first line from 20 to 60, the bubble runs from 25 to
                // 75, capped at the view's visible right edge.
                rect.set(left + layout.getLineLeft(0) - PADDING_H, layout.getLineTop(0) + top - PADDING_V, Math
                        .min(left + layout.getLineRight(0) + PADDING_H, getScrollX() + getRight() - getLeft()),
                        layout.getLineBottom(0) + top + PADDING_V);

                mPaint.setColor(PrefUtil.getDesktopIconBubbleColor());
                canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, mPaint);
            }
        }

        // Set just before super.draw so the text uses the current label color preference.
        setTextColor(PrefUtil.getDesktopIconLabelColor());
        super.draw(canvas);
    }

    public boolean isShowBubble() {
        return mShowBubble;
    }

    public void setShowBubble(boolean showBubble) {
        // Invalidates so the bubble appears or disappears on the next frame.
        mShowBubble = showBubble;
        invalidate();
    }
}
