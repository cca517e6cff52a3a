/*
 * Draws a ring filled with a sweep of hues around a disc in the current colour, and turns touches
 * on the ring into a colour by their angle. A gesture that starts in the disc only tracks the disc
 * and never changes the hue. A gesture that starts on the ring updates the colour on the down
 * event and on every move. The listener hears only a tap that both starts and ends in the disc,
 * and gets the colour from setColor or from the last ring touch.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring around a centre circle that shows the current colour. Touching
 * the ring picks the hue; a tap released inside the centre reports the colour.
 */
public class ColorClickWheel extends View {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * The stops run in sweep order and end on the first colour, so the ring closes without a seam.
     * colorAt interpolates the same stops, so the picked colour matches the one drawn under the
     * finger.
     */
    private static final int[] COLORS = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
            0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener mListener;
    private int mColor = 0xFFFFFFFF;
    private int mRadius;
    private int mCenterRadius;
    private boolean mTrackingCenter;

    public ColorClickWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = (int) (100 * density);
        mCenterRadius = (int) (32 * density);
        mRingPaint.setShader(new SweepGradient(0, 0, COLORS, null));
        mRingPaint.setStyle(Paint.Style.STROKE);
        // onDraw centres the stroke on mRadius minus half the stroke width, so the ring's outer
        // edge meets the edge of the view.
        mRingPaint.setStrokeWidth(mRadius - mCenterRadius * 1.5f);
        mCenterPaint.setColor(mColor);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        mColor = color;
        mCenterPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are ignored; the view always asks for a square twice the radius wide.
        setMeasuredDimension(mRadius * 2, mRadius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The sweep gradient is centred on (0,0), so the canvas moves to the view centre before
        // anything is drawn.
        canvas.translate(mRadius, mRadius);
        float r = mRadius - mRingPaint.getStrokeWidth() / 2;
        canvas.drawCircle(0, 0, r, mRingPaint);
        canvas.drawCircle(0, 0, mCenterRadius, mCenterPaint);
    }

    private static int interp(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    private static int colorAt(float unit) {
        if (unit <= 0) {
            return COLORS[0];
        }
        if (unit >= 1) {
            return COLORS[COLORS.length - 1];
        }
        // Example: 7 stops make 6 segments, so unit 0.25 gives p = 1.5, which mixes stops 1 and 2
        // half and half.
        float p = unit * (COLORS.length - 1);
        int i = (int) p;
        p -= i;
        int c0 = COLORS[i];
        int c1 = COLORS[i + 1];
        return Color.rgb(interp(Color.red(c0), Color.red(c1), p),
                interp(Color.green(c0), Color.green(c1), p),
                interp(Color.blue(c0), Color.blue(c1), p));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are taken relative to the centre, the frame that both the disc test and
        // atan2 use.
        float x = event.getX() - mRadius;
        float y = event.getY() - mRadius;
        boolean inCenter = Math.sqrt(x * x + y * y) <= mCenterRadius;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTrackingCenter = inCenter;
            if (inCenter) {
                break;
            }
            // fall through
        case MotionEvent.ACTION_MOVE:
            if (!mTrackingCenter) {
                // atan2 gives -pi to pi, with 0 pointing right and angles growing clockwise on
                // screen, the same way the sweep runs. Negative values are wrapped, so unit lies
                // in [0, 1).
                float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
                if (unit < 0) {
                    unit += 1;
                }
                setColor(colorAt(unit));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mTrackingCenter && inCenter && mListener != null) {
                mListener.colorChanged(mColor);
            }
            mTrackingCenter = false;
            break;
        }
        return true;
    }
}
