/*
 * Shows a ColorPickerView in a dialog, seeded with an initial and a default color, and passes the
 * picked color to the caller's listener. A pick forwards the color when a listener was given and
 * then dismisses the dialog, so each dialog yields at most one result.
 */
package mobi.callavex.ahome_test.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.views.ColorClickWheel;
import mobi.callavex.ahome_test.ui.views.ColorPickerView;

public class ColorPickerDialog extends Dialog {
	private ColorClickWheel.OnColorChangedListener mListener;
	private int mInitialColor;
	private int mDefaultColor;

	public ColorPickerDialog(Context context, ColorClickWheel.OnColorChangedListener listener,
			int initialColor, int defaultColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mDefaultColor = defaultColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ColorClickWheel.OnColorChangedListener l = new ColorClickWheel.OnColorChangedListener() {
			public void colorChanged(int color) {
				if (mListener != null) {
					mListener.colorChanged(color);
				}
				dismiss();
			}
		};

		// The color_picker layout's root must be a ColorPickerView; its listener and both colors
		// are set before initialize runs and before the view is attached.
		final ColorPickerView view = (ColorPickerView) LayoutInflater.from(
				getContext()).inflate(R.layout.color_picker, null);
		view.setListener(l);
		view.setInitialColor(mInitialColor);
		view.setDefaultColor(mDefaultColor);
		view.initialize();
		setContentView(view);
		setTitle(getContext().getString(R.string.pick_color_and_transparence));
	}

}
