/*
 * Search bar that takes text from an autocomplete field and sends it as a search intent to one
 * fixed activity component when the go button is clicked or a center, search or enter key is
 * released. If that activity is missing, it shows a toast instead. onFinishInflate finds the two
 * child views and registers this object as their key, text, click and long-click listener, so it
 * must run before any of those callbacks. onTextChanged keeps the go button enabled and focusable
 * only while the text has non-blank content, and query repeats that check. onDraw paints a
 * rounded, vertically shaded background from a preference color behind the children.
 */
package mobi.callavex.ahome_test.ui.widgets.search;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.PrefUtil;

public class Search extends LinearLayout implements View.OnLongClickListener,
		View.OnKeyListener, TextWatcher, View.OnClickListener {
	private AutoCompleteTextView mSearchText;
	private ImageButton mGoButton;
	private Paint mPaint;
	private RectF mRect;
	/**
	 * Scratch HSV arrays reused on each draw; onDraw overwrites them fully before reading them, so
	 * they carry nothing from one frame to the next.
	 */
	private float[] brightHsv = new float[3];
	private float[] darkHsv = new float[3];
	/**
	 * Listener given to setOnLongClickListener; long clicks on the text field and button are
	 * relayed to it with this view as the source.
	 */
	private OnLongClickListener mLongClickListener;

	public void clearQuery() {
		mSearchText.setText(null);
	}

	public Search(Context context) {
		super(context);
	}

	public Search(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called when inflating
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must contain children with these ids; without them the casts or the listener
		// calls below fail during inflation.
		mSearchText = (AutoCompleteTextView) findViewById(R.id.et_input);
		mSearchText.setOnKeyListener(this);
		mSearchText.addTextChangedListener(this);
		mGoButton = (ImageButton) findViewById(R.id.btn_go);
		mGoButton.setOnClickListener(this);
		mGoButton.setOnKeyListener(this);
		mSearchText.setOnLongClickListener(this);
		mGoButton.setOnLongClickListener(this);
		// Starts disabled and unfocusable because the field is empty; onTextChanged turns it on
		// once the text has non-blank content.
		mGoButton.setEnabled(false);
		mGoButton.setFocusable(false);

		mRect = new RectF();
		mPaint = new Paint();
		mPaint.setDither(false);
		mPaint.setAntiAlias(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Any touch on the bar or its children first requests focus for this view in touch mode,
		// then the normal intercept decision runs.
		requestFocusFromTouch();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		// Kept so onLongClick can relay long clicks from the child views, which would otherwise
		// not reach this listener.
		mLongClickListener = l;
	}

	@Override
	public boolean onLongClick(View v) {
		// Returns false when no listener is set, so the child's default long-click handling
		// continues.
		return mLongClickListener != null ? mLongClickListener.onLongClick(this)
				: false;
	}

	private void query() {
		String query = mSearchText.getText().toString();
		// Blank or whitespace-only text sends nothing; for example "   " has a trimmed length of
		// 0.
		if (TextUtils.getTrimmedLength(mSearchText.getText()) == 0) {
			return;
		}
		// The bundle is empty but not null, so sendLaunchIntent always attaches APP_DATA; action
		// key 0 means no key extras are added.
		final Bundle appData = new Bundle();

		sendLaunchIntent(Intent.ACTION_SEARCH, null, query, appData,
				0, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int color = PrefUtil.getGoogleSearchBgColor();
		mPaint.setColor(color);
		int topPadding = getPaddingTop();
		int bottomPadding = getPaddingBottom();
		int leftPadding = getPaddingLeft();
		int rightPadding = getPaddingRight();
		int width = getWidth();
		int height = getHeight();
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		Color.RGBToHSV(r, g, b, brightHsv);
		Color.RGBToHSV(r, g, b, darkHsv);
		// HSV value lies in 0 to 1, so shifting by 0.5 and clamping turns a value of 0.3 into a
		// bright stop of 0.8 and a dark stop of 0.0. Hue, saturation and alpha stay the same.
		brightHsv[2] = (float) Math.min(1.0, brightHsv[2] + 0.5);
		darkHsv[2] = (float) Math.max(0.0, darkHsv[2] - 0.5);
		final int brightColor = Color.HSVToColor(a, brightHsv);
		final int darkColor = Color.HSVToColor(a, darkHsv);

		// The gradient spans the padded area, bright at its top and dark at its bottom.
		LinearGradient lg = new LinearGradient(0.0f, topPadding, 0.0f, height
				- bottomPadding, new int[] { brightColor,
				darkColor }, null, Shader.TileMode.MIRROR);
		mPaint.setShader(lg);
		mRect.set(leftPadding, topPadding, width - rightPadding, height
				- bottomPadding);
		// Drawn before super.onDraw so the rounded background sits beneath anything the base class
		// draws; the corner radius is 4 pixels.
		canvas.drawRoundRect(mRect, 4, 4, mPaint);

		super.onDraw(canvas);
	}

	/**
	 * Launch an intent to the specified component.
	 */
	private void sendLaunchIntent(String action, Uri data, String query,
			Bundle appData, int actionKey, String actionMsg) {
		Intent launcher = new Intent(action);
		// The context may not be an activity, so the search is started in a new task.
		launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (query != null) {
			launcher.putExtra(SearchManager.QUERY, query);
		}
		if (data != null) {
			launcher.setData(data);
		}
		if (appData != null) {
			launcher.putExtra(SearchManager.APP_DATA, appData);
		}
		// query passes 0 here, so these two extras are not added by the shown callers.
		if (actionKey != 0) {
			launcher.putExtra(SearchManager.ACTION_KEY, actionKey);
			launcher.putExtra(SearchManager.ACTION_MSG, actionMsg);
		}

		// With an explicit component, only that one activity can receive the intent; on a device
		// without it, the catch below shows a toast instead of crashing.
		launcher.setComponent(new ComponentName("com.android.googlesearch",
				"com.android.googlesearch.GoogleSearch"));

		try {
			getContext().startActivity(launcher);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getContext(), R.string.hint_does_not_support,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == mSearchText) {
			boolean isDefaultKey = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					|| (keyCode == KeyEvent.KEYCODE_SEARCH)
					|| (keyCode == KeyEvent.KEYCODE_ENTER);

			// Any action other than key up, such as key down, of center, search or enter is only
			// consumed, so the key up below sends the query once. With the suggestion popup showing,
			// the text field gets it.
			if (event.getAction() != KeyEvent.ACTION_UP) {
				if (isDefaultKey && !mSearchText.isPopupShowing()) {
					return true;
				}
			} else {
				// on key up, only trigger when the suggestion popup is not showing
				if (!mSearchText.isPopupShowing()) {
					if (isDefaultKey) {
						query();
						return true;
					}
				}
			}
		} else {
			// When the go button has focus, ordinary keys are passed to the text field so typing
			// continues there. Arrow keys, center and system keys stay with normal focus
			// navigation.
			if (v == mGoButton) {
				// This is so dpad navigation will work. Without this, the arrow
				// keys get trapped in mSearchText, even if there's nothing left
				// to edit.
				if (!event.isSystem() && (keyCode != KeyEvent.KEYCODE_DPAD_UP)
						&& (keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
						&& (keyCode != KeyEvent.KEYCODE_DPAD_LEFT)
						&& (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
						&& (keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
						&& mSearchText.requestFocus()) {
					return mSearchText.dispatchKeyEvent(event);
				}
			}
		}
		// Unhandled keys fall through to the view's default processing.
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the field itself rather than s. The test matches the blank check in query, so the
		// button is only usable when a query would actually be sent.
		boolean enable = TextUtils.getTrimmedLength(mSearchText.getText()) != 0;
		mGoButton.setEnabled(enable);
		mGoButton.setFocusable(enable);
	}

	@Override
	public void onClick(View v) {
		if (mGoButton == v) {
			query();
		}
	}

}
