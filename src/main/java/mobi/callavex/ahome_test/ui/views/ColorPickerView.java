/*
 * Wires the hue wheel, the transparency bar and the default button together and forwards a single
 * ARGB colour to its own listener. setListener, setInitialColor and setDefaultColor must be called
 * before initialize, which reads the colours once. initialize also needs the looked-up views to
 * exist among this layout's children.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import mobi.callavex.ahome_test.R;

/**
 * Content of the colour picker dialog: the hue wheel, a transparency bar
 * (0 = opaque, 255 = clear) and a button that gives back the default colour.
 */
public class ColorPickerView extends LinearLayout {
    private ColorClickWheel.OnColorChangedListener mListener;
    private int mInitialColor;
    private int mDefaultColor;
    private ColorClickWheel mWheel;
    private SeekBar mTransparence;
    private TextView mTransparenceText;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ColorClickWheel.OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setInitialColor(int color) {
        mInitialColor = color;
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
    }

    public void initialize() {
        mWheel = (ColorClickWheel) findViewById(R.id.ccw_color);
        mTransparence = (SeekBar) findViewById(R.id.sb_transparence);
        mTransparenceText = (TextView) findViewById(R.id.tv_transparence);
        Button btnDefault = (Button) findViewById(R.id.btn_default);

        // The wheel always shows the colour fully opaque; the alpha lives only in the bar.
        mWheel.setColor(mInitialColor | 0xFF000000);
        mTransparence.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTransparence(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Transparency is the inverse of alpha: alpha 128 puts the bar at 127.
        mTransparence.setProgress(255 - Color.alpha(mInitialColor));
        // The label is set explicitly because the bar reports a change only when its value
        // actually moves, and it may already hold this value.
        showTransparence(mTransparence.getProgress());

        mWheel.setOnColorChangedListener(new ColorClickWheel.OnColorChangedListener() {
            public void colorChanged(int color) {
                int alpha = 255 - mTransparence.getProgress();
                if (mListener != null) {
                    // The bar's alpha is put back together with the wheel's RGB, so the listener
                    // gets the full colour.
                    mListener.colorChanged((alpha << 24) | (color & 0xFFFFFF));
                }
            }
        });
        btnDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    // The default colour is passed on as it is, alpha included, and neither the
                    // wheel nor the bar changes.
                    mListener.colorChanged(mDefaultColor);
                }
            }
        });
    }

    private void showTransparence(int progress) {
        // Progress from 0 to 255 is shown as a whole percent by integer division: 128 gives 50.
        mTransparenceText.setText(getContext().getString(R.string.transparence_x,
                progress * 100 / 255));
    }
}
