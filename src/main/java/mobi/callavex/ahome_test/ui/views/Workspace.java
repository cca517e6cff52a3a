/*
 * Pages a set of CellLayout screens side by side, horizontally when the view is taller than wide
 * and vertically otherwise, and scrolls between them by touch, key focus or drag-edge requests.
 * Touch moves the scroll offset directly, and on release snapToScreen starts a Scroller animation
 * toward mNextScreen; computeScroll then commits that target to mCurrentScreen and may trim empty
 * trailing screens. dispatchDraw paints the wallpaper with parallax, then a screen indicator, then
 * the visible screens. The class also serves as drag source and drop target, sharing drag details
 * through the static DragState fields. setHome must be called before touch, focus or snap
 * handling, and setDragger before startDrag.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.DevConfig;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.dnd.DragController;
import mobi.callavex.ahome_test.dnd.DragScroller;
import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.dnd.DragState;
import mobi.callavex.ahome_test.dnd.DropTarget;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.ExternalWidget;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.LiveFolderInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.ui.models.Widget;
import mobi.callavex.ahome_test.ui.widgets.search.Search;
import mobi.callavex.ahome_test.utils.DBUtil;
import mobi.callavex.ahome_test.utils.KeyboardHelper;
import mobi.callavex.ahome_test.utils.ModelManager;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

/**
 * Screen index i sits at scroll offset i * width in portrait and i * height in landscape, and
 * mScreens is kept in step with the view children by addScreen and removeScreenAt.
 */
@SuppressWarnings({"UnusedDeclaration","AccessStaticViaInstance"})
public class Workspace extends ViewGroup implements DropTarget, DragSource, DragScroller, DragController.DragListener, Draggable {
	// Marks "no snap pending" in mNextScreen and "nothing saved" in SavedState.currentScreen.
	private static final int INVALID_SCREEN = -1;
	// Serves as both the velocity unit (1000 gives pixels per second) and the fling threshold, so
	// a release faster than 1000 px/s along the axis switches screens.
	private static final int SNAP_VELOCITY = 1000;

	// Index of the screen shown at rest; every writer clamps it to 0..count-1 except
	// onRestoreInstanceState, which adds screens until the index exists.
	private int mCurrentScreen;
	// Target of a running snap animation, set by snapToScreen and committed, then reset, in
	// computeScroll once the Scroller finishes.
	private int mNextScreen = INVALID_SCREEN;
	// Same CellLayout objects, in the same order, as the view children; screen 0 is never removed,
	// so the list is never empty after construction.
	private List<CellLayout> mScreens = new ArrayList<CellLayout>();
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	// Becomes SCROLLING once a move passes the touch slop along the paging axis, or on a down
	// while a snap is still animating; back to REST on up or cancel.
	private int mTouchState = TOUCH_STATE_REST;
	// Last touch coordinate; each move scrolls by the difference from it and then overwrites it.
	private float mLastMotionX;
	private float mLastMotionY;
	private AHome mHome;
	private boolean mLocked;
	// Armed by checkTailEmptyScreen and cleared by onDragStart; while true, each settled snap in
	// computeScroll removes empty screens from the end.
	private boolean mRemoveTailEmptyScreen;
	// onDragEnd consumes this once: when it is set, that drag end skips the trailing-screen check
	// and resets the flag.
	private boolean mDontCheckTailEmptyScreen;
	// Set on each down and cleared on the first move past the slop; evaluateDrag reads it through
	// allowLongPress to ignore a long press that turned into a swipe.
	private boolean mAllowLongPress;

	// Scratch output for CellLayout.getVacantCell in fitInScreen, reused to avoid allocation.
	private int[] mTempCell = new int[2];
	private RectF mRect = new RectF();
	private Paint mPaint;
	private Paint mDotPaint;
	private TextPaint mTextPaint;
	private static final int DOT_RADIUS = 5;
	private static final int DOT_SPACING = 10;
	// Thickness in pixels of the indicator strip next to the dock; onMeasure sets it to 40 or 20
	// and the drawing code reads it.
	private static int mDotAreaSize = 40;

	// -1 means not yet computed; dispatchDraw computes lazily when it sees -1, and
	// calculateWallpaperOffset replaces both once there are two or more screens and a size.
	private float mWallpaperPortraitOffset = -1.0f;
	private float mWallpaperLandscapeOffset = -1.0f;
	private int mWallpaperWidth;
	private int mWallpaperHeight;

	private DragController mDragger;

	private View.OnLongClickListener mLongClickListener;
	// Lets onMeasure scroll to mCurrentScreen only on the first measure, so later measures don't
	// reset a scroll in progress.
	private boolean mFirstLayout = true;
	// Indicator labels indexed by screen; null when the chosen indicator type loads none.
	private String[] mScreenIndicators;

	public Workspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Workspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWorkspace();
	}

	// Starts with exactly one screen so screen 0 always exists; the long-click listener is still
	// null here and reaches this screen later through setOnLongClickListener.
	private void initWorkspace() {
		mScroller = new Scroller(getContext());
		mCurrentScreen = 0;

		addScreen();
		AHome.setScreen(mCurrentScreen);

		mPaint = new Paint();
		mPaint.setDither(false);

		mDotPaint = new Paint();
		mDotPaint.setDither(false);
		mDotPaint.setAntiAlias(true);
		mDotPaint.setStrokeWidth(1.0f);
		mDotPaint.setColor(0xFFFFFFFF);

		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(16);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	// The inflated root must be a CellLayout for the cast into mScreens; it joins both the view
	// children and the list, and gets whatever long-click listener is set now.
	public void addScreen() {
		final View screen = LayoutInflater.from(getContext()).inflate(R.layout.workspace_screen, null);
		screen.setOnLongClickListener(mLongClickListener);
		addView(screen);
		mScreens.add((CellLayout) screen);
	}

	// Appends add new screens with one inflater; zero or a negative count adds nothing.
	public void addScreen(int add) {
		if (add > 0) {

			final LayoutInflater inflater = LayoutInflater.from(getContext());
			while (add-- > 0) {
				final View screen = inflater.inflate(R.layout.workspace_screen, null);
				screen.setOnLongClickListener(mLongClickListener);
				addView(screen);
				mScreens.add((CellLayout) screen);
			}
		}
	}

	// Returns null rather than throwing for an out-of-range index, so callers like
	// getCurrentScreen can test for null.
	public CellLayout getScreenAt(int index) {
		return (index >= 0 && index < getScreenCount()) ? mScreens.get(index) : null;
	}

	public int getScreenCount() {
		return mScreens.size();
	}

	public CellLayout getCurrentScreen() {
		return getScreenAt(mCurrentScreen);
	}

	public int getCurrentScreenIndex() {
		return mCurrentScreen;
	}

	// Screen 0 and out-of-range indexes throw. Removing the current screen moves the current index
	// to the one before it, so removing screen 2 while on screen 2 leaves screen 1 current.
	private void removeScreenAt(int index) {
		if (index >= 1 && index < getScreenCount()) {

			if (mCurrentScreen == index) {
				mCurrentScreen--;
			}
			final CellLayout screen = mScreens.remove(index);
			removeView(screen);
		} else {
			throw new IllegalStateException("Removed screen must be >= 1 and < " + getScreenCount());
		}
	}

	// Returns the first Folder child of the current screen, or null when there is none or no
	// current screen.
	public Folder getOpenFolder() {
		final CellLayout screen = getCurrentScreen();
		if (screen != null) {
			final int count = screen.getChildCount();

			for (int i = 0; i < count; i++) {
				View c = screen.getChildAt(i);

				if (c instanceof Folder) {
					return (Folder) c;
				}
			}
		}
		return null;
	}

	// Collects at most one folder per screen: the first child spanning 4 by 4 cells that is a
	// Folder, after which the inner loop stops.
	public ArrayList<Folder> getOpenFolders() {
		final int screens = getScreenCount();
		final ArrayList<Folder> folders = new ArrayList<Folder>(screens);

		for (int screen = 0; screen < screens; screen++) {
			final CellLayout currentScreen = getScreenAt(screen);
			final int count = currentScreen.getChildCount();

			for (int i = 0; i < count; i++) {
				final View child = currentScreen.getChildAt(i);
				final CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
				if (lp.cellHSpan == 4 && lp.cellVSpan == 4 && child instanceof Folder) {
					folders.add((Folder) child);
					break;
				}
			}
		}
		return folders;
	}

	// Delegates to the current screen, so the rectangle is in that screen's coordinates.
	public void cellToRect(int cellX, int cellY, int cellHSpan, int cellVSpan, RectF rect) {
		getCurrentScreen().cellToRect(cellX, cellY, cellHSpan, cellVSpan, rect);
	}

	// Clamps and jumps without animation, e.g. 5 with 3 screens becomes 2 and the view scrolls to
	// x = 2 * width; mNextScreen is left untouched.
	void setCurrentScreen(int currentScreen) {
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getScreenCount() - 1));
		scrollTo(mCurrentScreen * getWidth(), 0);
		invalidate();
	}

	void showDefaultScreen() {
		setCurrentScreen(0);
	}

	public void addInCurrentScreen(View child, int x, int y, int spanX, int spanY) {
		addInScreen(child, mCurrentScreen, x, y, spanX, spanY, false);
	}

	public void addInCurrentScreen(View child, int x, int y, int spanX, int spanY, boolean insert) {
		addInScreen(child, mCurrentScreen, x, y, spanX, spanY, insert);
	}

	public void addInScreen(View child, int screen, int x, int y, int spanX, int spanY) {
		addInScreen(child, screen, x, y, spanX, spanY, false);
	}

	// A screen index past the end grows the workspace first, e.g. screen 4 with 2 screens adds 3
	// so index 4 exists. Existing layout params are reused and overwritten; insert puts the child
	// at index 0, otherwise -1 appends it. A negative screen throws.
	public void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean insert) {
		if (screen >= 0) {

			if (screen >= getScreenCount()) {
				addScreen(screen - getScreenCount() + 1);
			}

			final CellLayout group = getScreenAt(screen);

			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
			if (lp == null) {
				lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
			} else {
				lp.cellX = x;
				lp.cellY = y;
				lp.cellHSpan = spanX;
				lp.cellVSpan = spanY;
			}
			group.addView(child, insert ? 0 : -1, lp);
			// Folders are excluded from the long-click listener here and in the other add paths.
			if (!(child instanceof Folder)) {
				child.setOnLongClickListener(mLongClickListener);
			}
		} else {
			throw new IllegalStateException("The screen must be >= 0");
		}
	}

	// Places the view at the screen and cell stored on the widget model, growing screens if
	// needed.
	public void addWidget(View view, Widget widget) {
		addInScreen(view, widget.screen, widget.cellX, widget.cellY, widget.spanX, widget.spanY, false);
	}

	public void addWidget(View view, Widget widget, boolean insert) {
		addInScreen(view, widget.screen, widget.cellX, widget.cellY, widget.spanX, widget.spanY, insert);
	}

	// Searches the current screen only; null when there is no current screen.
	public CellInfo findAllVacantCells(boolean[] occupied) {
		final CellLayout group = getCurrentScreen();
		return group != null ? group.findAllVacantCells(occupied) : null;
	}

	public void findOccupiedCells(boolean[] occupiedCells) {
		final CellLayout group = getCurrentScreen();
		if (group != null) {
			group.findOccupiedCells(occupiedCells);
		}
	}

	// On success the chosen cell is written into vacant; false when no current screen exists or no
	// space fits the span.
	boolean getVacantCell(int[] vacant, int spanX, int spanY) {
		final CellLayout group = getCurrentScreen();
		return group != null && group.getVacantCell(vacant, spanX, spanY);
	}

	// Returns the screen's own occupancy array, or null for an invalid index.
	public boolean[] getOccupiedCell(int screen) {
		if (screen >= 0 && screen < getScreenCount()) {
			return getScreenAt(screen).getOccupiedCells();
		} else {
			return null;
		}
	}

	void fitInCurrentScreen(View child, int spanX, int spanY) {
		fitInScreen(child, mCurrentScreen, spanX, spanY);
	}

	// Takes the first vacant cell CellLayout reports for the span; when none fits, the child is
	// silently not added. An out-of-range screen throws.
	void fitInScreen(View child, int screen, int spanX, int spanY) {
		if (screen >= 0 && screen < getScreenCount()) {
			final CellLayout group = getScreenAt(screen);
			final boolean vacant = group.getVacantCell(mTempCell, spanX, spanY);
			if (vacant) {
				group.addView(child, new CellLayout.LayoutParams(mTempCell[0], mTempCell[1], spanX, spanY));
				if (!(child instanceof Folder)) {
					child.setOnLongClickListener(mLongClickListener);
				}
			}
		} else {
			throw new IllegalStateException("The screen must be >= 0 and < " + getScreenCount());
		}
	}

	// Stores the listener for screens and items added later, and pushes it to every existing
	// screen; super is not called, so the workspace itself keeps no listener.
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		mLongClickListener = l;
		final int count = getScreenCount();
		for (int i = 0; i < count; i++) {
			getScreenAt(i).setOnLongClickListener(l);
		}
	}

	// Runs each frame while the Scroller animates, moving the scroll and posting another
	// invalidate to keep frames coming. When the animation ends with a snap pending, the target is
	// clamped and committed, the home is told the new index and the cache cleared, and only then
	// are trailing empty screens trimmed.
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getScreenCount() - 1));
			mNextScreen = INVALID_SCREEN;
			AHome.setScreen(mCurrentScreen);
			mHome.clearChildrenCache();

			if (mRemoveTailEmptyScreen) {
				final int count = getScreenCount();
				// Walks from the last screen down to 1, removing empty screens until the first
				// non-empty one, so gaps in the middle stay.
				for (int i = count - 1; i >= 1; i--) {
					final CellLayout screen = getScreenAt(i);
					if (screen.getChildCount() == 0) {
						removeScreenAt(i);
					} else {
						break;
					}
				}
			}
			// The screen count may have changed, and the parallax factor depends on it.
			calculateWallpaperOffset();
		}
	}

	// Wallpaper first, then the indicator, then the screens, so screen content paints over both.
	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int right = getRight();
		final int left = getLeft();
		final int bottom = getBottom();
		final int top = getTop();
		final int count = getScreenCount();

		// In portrait the wallpaper pans horizontally; with scrolling wallpaper off or a single
		// screen it is centred in the visible area instead.
		if (KeyboardHelper.sPortrait) {
			if (AHome.sWallpaper != null && !AHome.sWallpaper.isRecycled()) {

				if (PrefUtil.shouldScrollWallpaper() && count > 1) {
					float x;

					if (mWallpaperPortraitOffset == -1.0f) {
						calculateWallpaperOffset();
					}

					// On the last screen the wallpaper's right edge meets the screen's right edge.
					x = getScrollX() * mWallpaperPortraitOffset;
					if (x + mWallpaperWidth < right - left) {
						x = (right - left) - mWallpaperWidth;
					}

					// Vertically centred: (height - wallpaper height) / 2.
					canvas.drawBitmap(AHome.sWallpaper, x, (bottom - top - mWallpaperHeight) / 2, mPaint);
				} else {
					// Adding the scroll offsets keeps the wallpaper fixed on screen while the
					// content scrolls under it.
					canvas.drawBitmap(AHome.sWallpaper, (right - left - mWallpaperWidth) / 2 + getScrollX(), (bottom - top - mWallpaperHeight) / 2 + getScrollY(), mPaint);
				}
			}
		} else {
			// Landscape mirrors the portrait case with the axes swapped: the wallpaper pans
			// vertically and stays centred horizontally.
			if (AHome.sWallpaper != null && !AHome.sWallpaper.isRecycled()) {

				if (PrefUtil.shouldScrollWallpaper() && count > 1) {
					float y;

					if (mWallpaperLandscapeOffset == -1.0f) {
						calculateWallpaperOffset();
					}

					y = getScrollY() * mWallpaperLandscapeOffset;
					// If the wallpaper would end above the view's bottom, it is moved so its
					// bottom edge sits at the view's height.
					y = mWallpaperHeight + y < bottom - top ? bottom - top - mWallpaperHeight : y;

					canvas.drawBitmap(AHome.sWallpaper, (right - left - mWallpaperWidth) / 2, y, mPaint);
				} else {
					canvas.drawBitmap(AHome.sWallpaper, (right - left - mWallpaperWidth) / 2 + getScrollX(), (bottom - top - mWallpaperHeight) / 2 + getScrollY(), mPaint);
				}
			}
		}
		drawScreenIndicator(canvas);

		// At rest only the current screen is drawn. During a touch scroll or snap, an adjacent
		// target draws just the two screens involved; otherwise, including a touch scroll with no
		// snap pending, every screen is drawn.
		final boolean fastDraw = mTouchState != TOUCH_STATE_SCROLLING && mNextScreen == INVALID_SCREEN;
		if (!fastDraw) {
			long drawingTime = getDrawingTime();
			final int index = mNextScreen;
			if (index >= 0 && index < getChildCount() && Math.abs(mCurrentScreen - mNextScreen) == 1) {
				drawChild(canvas, getCurrentScreen(), drawingTime);
				drawChild(canvas, getScreenAt(index), drawingTime);
			} else {
				for (int i = 0; i < count; i++) {
					drawChild(canvas, getScreenAt(i), drawingTime);
				}
			}
		} else {
			drawChild(canvas, getCurrentScreen(), getDrawingTime());
		}
	}

	// Only the custom, celestial stem, Chinese and Roman indicators load strings, and the others
	// leave mScreenIndicators null. The custom one reads names for screens 0 to 9.
	private void loadScreenIndicator() {
		switch (Utilities.getInt(PrefUtil.getScreenIndicator())) {
			case Constants.SCREEN_INDICATOR_CUSTOM:
				mScreenIndicators = new String[] {PrefUtil.getScreenName(0), PrefUtil.getScreenName(1), PrefUtil.getScreenName(2), PrefUtil.getScreenName(3), PrefUtil.getScreenName(4), PrefUtil.getScreenName(5),
						PrefUtil.getScreenName(6), PrefUtil.getScreenName(7), PrefUtil.getScreenName(8), PrefUtil.getScreenName(9)};
				break;
			case Constants.SCREEN_INDICATOR_CHINESE_CELESTIAL_STEM:
				mScreenIndicators = getResources().getStringArray(R.array.chinese_celestial_stem_array);
				break;
			case Constants.SCREEN_INDICATOR_CHINESE_NUMERALS:
				mScreenIndicators = getResources().getStringArray(R.array.chinese_numerals_array);
				break;
			case Constants.SCREEN_INDICATOR_ROMAN_NUMERALS:
				mScreenIndicators = getResources().getStringArray(R.array.roman_numerals_array);
				break;
		}
	}

	// Clearing first lets a switch to a type without strings drop the old labels instead of
	// keeping them.
	public void reloadScreenIndicator() {
		mScreenIndicators = null;
		loadScreenIndicator();
	}

	// Arabic numerals are 1-based, and letters are offset from the index, so screen 0 is 'a' or
	// 'A'. Other types use the loaded strings, which need an entry for every screen index, and
	// fall back to the number when none are loaded.
	private void drawScreenIndicator(Canvas canvas) {
		String indicator = null;

		// Types that load no strings leave this null, so the load is retried on every draw.
		if (mScreenIndicators == null) {
			loadScreenIndicator();
		}

		switch (Utilities.getInt(PrefUtil.getScreenIndicator())) {
			// Dots draw themselves and leave indicator null, so no text is drawn.
			case Constants.SCREEN_INDICATOR_DOTS:
				drawDotScreenIndicator(canvas);
				break;
			case Constants.SCREEN_INDICATOR_ARABIC_NUMERALS:
				indicator = String.valueOf(mCurrentScreen + 1);
				break;
			case Constants.SCREEN_INDICATOR_LETTER_IN_LOWERCASE:
				// The character is offset from the index, e.g. screen 2 gives 'c'.
				indicator = String.valueOf((char) ('a' + mCurrentScreen));
				break;
			case Constants.SCREEN_INDICATOR_LETTER_IN_UPPERCASE:
				indicator = String.valueOf((char) ('A' + mCurrentScreen));
				break;
			default:
				if (mScreenIndicators == null) {
					indicator = String.valueOf(mCurrentScreen + 1);
				} else {
					indicator = mScreenIndicators[mCurrentScreen];
				}
		}

		if (indicator != null) {
			drawStringScreenIndicator(canvas, indicator);
		}
	}

	// Draws the label on a rounded bubble inside the indicator strip, positioned relative to the
	// scroll so it stays fixed on screen.
	private void drawStringScreenIndicator(Canvas canvas, String indicator) {
		final int right = getRight();
		final int left = getLeft();
		final int bottom = getBottom();
		final int top = getTop();

		if (KeyboardHelper.sPortrait) {
			int textWidth = (int) mTextPaint.measureText(indicator);

			// Labels over 200 px are ellipsized at the end and remeasured, so centring uses the
			// final width.
			if (textWidth > 200) {
				indicator = TextUtils.ellipsize(indicator, mTextPaint, 200, TextUtils.TruncateAt.END).toString();
				textWidth = (int) mTextPaint.measureText(indicator);
			}

			final Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			int textHeight = (int) (fm.descent - fm.ascent);

			int x = getScrollX() + (right - left - textWidth) / 2;
			// The strip's top edge is bottom - mDotAreaSize - DOCK_SIZE; the text is then centred
			// within the strip's thickness.
			int y = getScrollY() + bottom - mDotAreaSize - Constants.DOCK_SIZE + (mDotAreaSize - textHeight) / 2;

			mTextPaint.setColor(PrefUtil.getDesktopIconBubbleColor());
			// The bubble pads the text by 5 px horizontally and 2 px vertically, with 8 px corner
			// radius.
			mRect.set(x - 5, y - 2, x + textWidth + 5, y + textHeight + 2);
			// The same paint draws bubble then text, so it is recoloured between the two; setting
			// the desktop typeface here replaces the bold default from initWorkspace from the
			// first draw on.
			canvas.drawRoundRect(mRect, 8, 8, mTextPaint);

			mTextPaint.setColor(PrefUtil.getDesktopIconLabelColor());
			mTextPaint.setTypeface(AHome.sDesktopTypeface);
			// drawText takes a baseline, and ascent is negative, so y - ascent puts the top of the
			// glyphs at y.
			canvas.drawText(indicator, x, y - fm.ascent, mTextPaint);
		} else {
			// Landscape: characters are stacked in a 16px column at the right, within 170px of
			// height. Roman numerals are drawn as one line.
			final Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			int fontHeight = (int) (fm.descent - fm.ascent);
			final int MAX_TEXT_HEIGHT = 170;
			// Characters beyond what fits in 170 px are not drawn, e.g. a font height of 22 gives
			// 170 / 22 = 7 characters at most.
			final int drawChar = Math.min(MAX_TEXT_HEIGHT / fontHeight, indicator.length());
			final int textWidth = 16;
			final boolean isRoman = Utilities.getInt(PrefUtil.getScreenIndicator()) == Constants.SCREEN_INDICATOR_ROMAN_NUMERALS;
			int textHeight = isRoman ? (int) (fm.descent - fm.ascent) : (int) (drawChar * (fm.descent - fm.ascent));

			// The strip lies right - mDotAreaSize - DOCK_SIZE from the left, and the 16 px column
			// is centred in it.
			int x = getScrollX() + right - mDotAreaSize - Constants.DOCK_SIZE + (mDotAreaSize - textWidth) / 2;
			int y = getScrollY() + (bottom - top - textHeight) / 2;

			mTextPaint.setColor(PrefUtil.getDesktopIconBubbleColor());
			mRect.set(x - 2, y - 5, x + textWidth + 2, y + textHeight + 5);
			canvas.drawRoundRect(mRect, 8, 8, mTextPaint);
			mTextPaint.setColor(PrefUtil.getDesktopIconLabelColor());
			mTextPaint.setTypeface(AHome.sDesktopTypeface);

			if (isRoman) {
				final int width = (int) mTextPaint.measureText(indicator);
				canvas.drawText(indicator, x + (textWidth - width) / 2, y - fm.ascent, mTextPaint);
			} else {
				for (int i = 0; i < drawChar; i++) {
					final int width = (int) mTextPaint.measureText(indicator, i, i + 1);
					// Each character is centred in the column on its own measured width, then y
					// moves down one line.
					canvas.drawText(indicator, i, i + 1, x + (textWidth - width) / 2, y - fm.ascent, mTextPaint);
					y += fontHeight;
				}
			}
		}
	}

	// Example in portrait with 3 screens: the row spans 3 * 10 + 2 * 10 = 50 px, so on a 480 px
	// wide view the first dot starts at scroll + 215, and each next one 20 px further.
	private void drawDotScreenIndicator(Canvas canvas) {
		final int right = getRight();
		final int left = getLeft();
		final int bottom = getBottom();
		final int top = getTop();
		final int count = getScreenCount();

		if (KeyboardHelper.sPortrait) {
			// Dots are centred along the axis. The current screen is opaque white, the others
			// translucent grey.
			int x = getScrollX() + (right - left - count * DOT_RADIUS * 2 - (count - 1) * DOT_SPACING) / 2;
			// Centres the 10 px dot diameter within the strip's thickness.
			int y = getScrollY() + bottom - mDotAreaSize - Constants.DOCK_SIZE + (mDotAreaSize - DOT_RADIUS - DOT_RADIUS) / 2;

			for (int i = 0; i < count; i++) {
				if (i == mCurrentScreen) {
					mDotPaint.setColor(0xFFFFFFFF);
					canvas.drawCircle(x + DOT_RADIUS, y + DOT_RADIUS, DOT_RADIUS, mDotPaint);
				} else {
					mDotPaint.setColor(0xAAAAAAAA);
					canvas.drawCircle(x + DOT_RADIUS, y + DOT_RADIUS, DOT_RADIUS, mDotPaint);
				}
				x += DOT_RADIUS * 2 + DOT_SPACING;
			}
		} else {
			// Landscape runs the same layout down the right-hand strip, centring the column
			// vertically.
			int y = getScrollY() + (bottom - top - count * DOT_RADIUS * 2 - (count - 1) * DOT_SPACING) / 2;
			int x = getScrollX() + right - mDotAreaSize - Constants.DOCK_SIZE + (mDotAreaSize - DOT_RADIUS - DOT_RADIUS) / 2;

			for (int i = 0; i < count; i++) {
				if (i == mCurrentScreen) {
					mDotPaint.setColor(0xFFFFFFFF);
					canvas.drawCircle(x + DOT_RADIUS, y + DOT_RADIUS, DOT_RADIUS, mDotPaint);
				} else {
					mDotPaint.setColor(0xAAAAAAAA);
					canvas.drawCircle(x + DOT_RADIUS, y + DOT_RADIUS, DOT_RADIUS, mDotPaint);
				}
				y += DOT_RADIUS * 2 + DOT_SPACING;
			}
		}
	}

	// Both dimensions must be exact or this throws. Orientation is decided here, and each screen
	// is measured smaller than the workspace by the indicator strip and the dock along the cross
	// axis: height in portrait, width in landscape.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
		}

		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
		}

		// A square view counts as landscape; other code reads this shared static.
		KeyboardHelper.sPortrait = height > width;

		// A 40 px strip when either drawer setting is on, otherwise 20 px.
		if (PrefUtil.shouldShowAllAppsDrawer() || PrefUtil.shouldShowSecondDrawer()) {
			mDotAreaSize = 40;
		} else {
			mDotAreaSize = 20;
		}

		final int count = getScreenCount();
		for (int i = 0; i < count; i++) {
			if (KeyboardHelper.sPortrait) {
				getScreenAt(i).measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - mDotAreaSize - Constants.DOCK_SIZE, heightMode));
			} else {
				getScreenAt(i).measure(MeasureSpec.makeMeasureSpec(width - mDotAreaSize - Constants.DOCK_SIZE, widthMode), heightMeasureSpec);
			}
		}

		// Without a usable wallpaper the last known size is kept.
		if (AHome.sWallpaper != null && !AHome.sWallpaper.isRecycled()) {
			mWallpaperWidth = AHome.sWallpaper.getWidth();
			mWallpaperHeight = AHome.sWallpaper.getHeight();
		}

		// getWidth may still be 0 before the first layout, in which case the offsets keep their
		// previous values.
		calculateWallpaperOffset();

		// Uses the measured size because getWidth is not yet set on the first pass; a screen index
		// restored from saved state is shown without animation.
		if (mFirstLayout) {
			if (KeyboardHelper.sPortrait) {
				scrollTo(mCurrentScreen * width, 0);
			} else {
				scrollTo(0, mCurrentScreen * height);
			}
			mFirstLayout = false;
		}
	}

	// The factor makes the wallpaper cover its extra size over the full scroll range. Example: 3
	// screens 480 px wide and a 960 px wallpaper give (1440 - 960) / (2 * 480) = 0.5; at scroll
	// 960 it draws at 480, so its right edge meets the last screen's right edge. A wallpaper no
	// larger than the view gets 1.0, moving with the scroll and staying put on screen.
	private void calculateWallpaperOffset() {
		final int width = getWidth();
		final int height = getHeight();
		final int count = getScreenCount();

		// With fewer than two screens the denominator would be zero, and an unsized view has
		// nothing to compute, so both cases keep the old values.
		if (count > 1 && width > 0 && height > 0) {
			mWallpaperPortraitOffset = mWallpaperWidth > width ? (count * width - mWallpaperWidth) / ((count - 1) * (float) width) : 1.0f;
			mWallpaperLandscapeOffset = mWallpaperHeight > height ? (count * height - mWallpaperHeight) / ((count - 1) * (float) height) : 1.0f;
		}
	}

	// Places screens edge to edge along the paging axis at their measured sizes, starting at 0;
	// GONE screens take no space, which shifts the ones after them.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int childTop = 0;
		final int count = getScreenCount();

		for (int i = 0; i < count; i++) {
			final View child = getScreenAt(i);
			if (child.getVisibility() != View.GONE) {
				if (KeyboardHelper.sPortrait) {
					final int childWidth = child.getMeasuredWidth();
					child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
					childLeft += childWidth;
				} else {
					final int childHeight = child.getMeasuredHeight();
					child.layout(0, childTop, child.getMeasuredWidth(), childTop + childHeight);
					childTop += childHeight;
				}
			}
		}
	}

	// If the requesting screen isn't current or a snap is still running, it snaps there unless the
	// home reports the workspace locked, and reports the request as handled either way.
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		int screen = indexOfChild(child);
		if (screen != mCurrentScreen || !mScroller.isFinished()) {
			if (!mHome.isWorkspaceLocked()) {
				snapToScreen(screen);
			}
			return true;
		}
		return false;
	}

	// Gives focus to an open folder first, else to the screen being snapped to or the current one;
	// only the folder path returns its result, the screen path always returns false.
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		if (!mHome.isWorkspaceOnTop()) {
			return false;
		}

		final Folder openFolder = getOpenFolder();
		if (openFolder != null) {
			return openFolder.requestFocus(direction, previouslyFocusedRect);
		} else {
			final int focusableScreen = mNextScreen != INVALID_SCREEN ? mNextScreen : mCurrentScreen;
			getScreenAt(focusableScreen).requestFocus(direction, previouslyFocusedRect);
			return false;
		}
	}

	// Left, up and forward move to the previous screen, right, down and backward to the next; at
	// the first or last screen the move falls through to the default handling.
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		if (direction == View.FOCUS_LEFT || direction == View.FOCUS_UP || direction == View.FOCUS_FORWARD) {
			if (getCurrentScreenIndex() > 0) {
				snapToScreen(getCurrentScreenIndex() - 1);
				return true;
			}
		} else if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_DOWN || direction == View.FOCUS_BACKWARD) {
			if (getCurrentScreenIndex() < getScreenCount() - 1) {
				snapToScreen(getCurrentScreenIndex() + 1);
				return true;
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	// Adds the current screen's focusables plus, for left or right, the neighbouring screen's, so
	// key navigation can cross into it; other directions add no neighbour. Nothing is added while
	// the workspace is not on top.
	@Override
	public void addFocusables(ArrayList<View> views, int direction) {
		if (!mHome.isWorkspaceOnTop()) {
			return;
		}

		final Folder openFolder = getOpenFolder();
		if (openFolder == null) {
			final CellLayout screen = getCurrentScreen();
			if (screen != null) {
				screen.addFocusables(views, direction);
				if (direction == View.FOCUS_LEFT) {
					if (mCurrentScreen > 0) {
						getScreenAt(mCurrentScreen - 1).addFocusables(views, direction);
					}
				} else if (direction == View.FOCUS_RIGHT) {
					if (mCurrentScreen < getScreenCount() - 1) {
						getScreenAt(mCurrentScreen + 1).addFocusables(views, direction);
					}
				}
			}
		} else {
			openFolder.addFocusables(views, direction);
		}
	}

	// When locked or not on top every event is intercepted, and onTouchEvent then swallows it, so
	// children receive no touches.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mLocked || !mHome.isWorkspaceOnTop()) {
			return true;
		}

		final int action = ev.getAction();
		// Once scrolling, every move is stolen without rechecking the slop.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
				mAllowLongPress = true;
				// A down during an unfinished snap starts scrolling at once, so the finger can
				// catch the moving page.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mHome.clearChildrenCache();
				mTouchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_MOVE: {
				final int xDiff = (int) Math.abs(x - mLastMotionX);
				final int yDiff = (int) Math.abs(y - mLastMotionY);
				final int touchSlop = ViewConfiguration.getTouchSlop();
				// Movement counts only when strictly greater than the system touch slop.
				final boolean xMoved = xDiff > touchSlop;
				final boolean yMoved = yDiff > touchSlop;

				if (xMoved || yMoved) {
					// only movement along the scrolling axis starts a scroll
					if (KeyboardHelper.sPortrait && xMoved || !KeyboardHelper.sPortrait && yMoved) {
						mTouchState = TOUCH_STATE_SCROLLING;
						mHome.enableChildrenCache();
					}

					// Movement past the slop on either axis cancels the pending long press, even
					// when it doesn't start a scroll.
					if (mAllowLongPress) {
						mAllowLongPress = false;
						final View currentScreen = getCurrentScreen();
						currentScreen.cancelLongPress();
					}
				}
				break;
			}
		}
		// Children keep the gesture unless a scroll has started.
		return mTouchState != TOUCH_STATE_REST;
	}

	// Every event is fed to a lazily obtained velocity tracker. The scroll follows the finger
	// along the paging axis, clamped to the range of the screens, and on release a fling or the
	// nearest page decides where to snap.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLocked || !mHome.isWorkspaceOnTop()) {
			return true;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Stops a running snap where it is so the finger takes over from there.
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}

				if (KeyboardHelper.sPortrait) {
					mLastMotionX = x;
				} else {
					mLastMotionY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					if (KeyboardHelper.sPortrait) {
						final int deltaX = (int) (mLastMotionX - x);
						mLastMotionX = x;

						// Dragging toward earlier screens is clamped at 0, e.g. scrollX 30 with
						// delta -50 scrolls by only -30.
						if (deltaX < 0) {
							if (getScrollX() > 0) {
								scrollBy(Math.max(-getScrollX(), deltaX), 0);
							}
						} else if (deltaX > 0) {
							
							// Room left before the last screen's right edge reaches the visible
							// right edge; moves beyond it are cut to that amount.
							final int availableToScroll = getScreenAt(getScreenCount() - 1).getRight() - getScrollX() - getWidth();

							if (availableToScroll > 0) {
								scrollBy(Math.min(availableToScroll, deltaX), 0);
							}
						}
					} else {
						final int deltaY = (int) (mLastMotionY - y);
						mLastMotionY = y;

						if (deltaY < 0) {
							if (getScrollY() > 0) {
								scrollBy(0, Math.max(-getScrollY(), deltaY));
							}
						} else if (deltaY > 0) {
							
							final int availableToScroll = getScreenAt(getScreenCount() - 1).getBottom() - getScrollY() - getHeight();

							if (availableToScroll > 0) {
								scrollBy(0, Math.min(availableToScroll, deltaY));
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTouchState == TOUCH_STATE_SCROLLING) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					velocityTracker.computeCurrentVelocity(SNAP_VELOCITY);

					
					int velocity = (int) (KeyboardHelper.sPortrait ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity());

					// Positive velocity means the finger moved right or down, toward the previous
					// screen; slower releases or ones at the ends snap to whichever screen is
					// nearest.
					if (velocity > SNAP_VELOCITY && mCurrentScreen > 0) {
						snapToScreen(mCurrentScreen - 1);
					} else if (velocity < -SNAP_VELOCITY && mCurrentScreen < getScreenCount() - 1) {
						snapToScreen(mCurrentScreen + 1);
					} else {
						snapToDestination();
					}

					// The tracker is recycled only after a scrolling release; otherwise it is kept
					// and keeps collecting events.
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
				}
				mTouchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_CANCEL:
				mTouchState = TOUCH_STATE_REST;
		}
		return true;
	}

	// Turns on both cache flags for every screen so scrolling draws cached bitmaps.
	public void enableChildrenCache() {
		int count = getScreenCount();
		for (int i = 0; i < count; i++) {
			final CellLayout layout = getScreenAt(i);
			layout.setChildrenDrawnWithCacheEnabled(true);
			layout.setChildrenDrawingCacheEnabled(true);
		}
	}

	// Only stops drawing children from the cache; the caches themselves stay enabled.
	public void clearChildrenCache() {
		int count = getScreenCount();
		for (int i = 0; i < count; i++) {
			final CellLayout layout = getScreenAt(i);
			layout.setChildrenDrawnWithCacheEnabled(false);
		}
	}

	// Example: width 480 and scrollX 700 give (700 + 240) / 480 = 1, while scrollX 730 gives 2.
	private void snapToDestination() {
		int whichScreen;

		if (KeyboardHelper.sPortrait) {
			final int screenWidth = getWidth();
			// Rounds to the nearest screen.
			whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;
			snapToScreen(whichScreen);
		} else {
			final int screenHeight = getHeight();
			whichScreen = (getScrollY() + (screenHeight / 2)) / screenHeight;
			snapToScreen(whichScreen);
		}
	}

	// For example 5 screens target screen 2 and 4 screens target screen 1.
	public void snapToCenterScreen() {
		// Middle screen, rounding down.
		snapToScreen((getScreenCount() - 1) / 2);
	}

	// Clamps the target, records it in mNextScreen, and animates from the current offset; the new
	// index is committed later in computeScroll. The duration is 2 ms per pixel, e.g. a 480 px
	// move lasts 960 ms.
	public void snapToScreen(int whichScreen) {
		mHome.enableChildrenCache();

		whichScreen = Math.max(0, Math.min(whichScreen, getScreenCount() - 1));
		final boolean changingScreens = whichScreen != mCurrentScreen;

		mNextScreen = whichScreen;

		final View focusedChild = getFocusedChild();
		// Focus is cleared only when the screen being left holds it directly, so focus does not
		// stay behind on it.
		if (focusedChild != null && changingScreens && focusedChild == getCurrentScreen()) {
			focusedChild.clearFocus();
		}

		int delta;

		if (KeyboardHelper.sPortrait) {
			final int newX = whichScreen * getWidth();
			delta = newX - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		} else {
			final int newY = whichScreen * getHeight();
			delta = newY - getScrollY();
			mScroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta) * 2);
		}

		invalidate();
	}

	// Starts only in touch mode or for a Search widget. The screen is told its child is being
	// dragged before the dragger takes over with this workspace as source, so setDragger must have
	// been called.
	public void startDrag(CellInfo cellInfo) {
		final View child = cellInfo.cell;
		if (child.isInTouchMode() || child instanceof Search) {
			final CellLayout current = getCurrentScreen();
			current.onDragChild(child);
			mDragger.startDrag(child, this, child.getTag(), DragController.DRAG_ACTION_MOVE);
			invalidate();
		}
	}

	// Saves the current index and the screen count so a restore can recreate enough screens.
	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState state = new SavedState(super.onSaveInstanceState());
		state.currentScreen = mCurrentScreen;
		state.screenCount = getScreenCount();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		if (savedState.currentScreen != INVALID_SCREEN) {
			mCurrentScreen = savedState.currentScreen;
			int screenCount = savedState.screenCount;

			// Example: 1 existing screen, saved count 3 and index 4 give max(2, 4) = 4 added
			// screens, 5 in all.
			int count = getScreenCount();
			// The current index always exists afterwards.
			screenCount = Math.max(screenCount - count, mCurrentScreen - count + 1);

			while (screenCount-- > 0) {
				addScreen();
			}
			AHome.setScreen(mCurrentScreen);
		}
	}

	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		// A Widget from the drawer is added by the home activity at a vacant cell of the
		// current screen, not at the drop point.
		if (DragState.source == DragState.SOURCE_ALL_WIDGETS) {

			final Widget widget = (Widget) dragInfo;
			final CellInfo cellInfo = getCurrentScreen().findAllVacantCells(null);

			mHome.setAddItemCellInfo(cellInfo);
			if (widget instanceof ExternalWidget) {
				mHome.addExternalWidget((ExternalWidget) widget);
			} else {
				final Widget w = new Widget(widget);
				mHome.addWidget(w);
			}
		} else {
			// During a running snap the drop goes to the screen being snapped to.
			final int toScreen = mScroller.isFinished() ? mCurrentScreen : mNextScreen;
			final CellLayout cellLayout = getScreenAt(toScreen);

			ItemInfo dragItem = (ItemInfo) dragInfo;
			// Items from a user folder or the app drawer get a new view. Other sources re-add the
			// dragged view itself.
			final View cell = (DragState.source == DragState.SOURCE_USER_FOLDER || DragState.source == DragState.SOURCE_ALL_APPS) ? mHome.createViewForItem(dragItem) : DragState.srcView;
			if (!(cell instanceof Folder)) {
				cell.setOnLongClickListener(mLongClickListener);
			}

			// The view is added first and then placed by the screen at the drop point minus the
			// touch offset inside the dragged view, i.e. its top-left corner.
			cellLayout.addView(cell);
			cellLayout.onDropChild(cell, x - xOffset, y - yOffset);

			// Read after onDropChild, which decides the final cell.
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) cell.getLayoutParams();
			ItemInfo info = (ItemInfo) cell.getTag();

			// The model is updated, or trailing screens checked for a desktop drag, only when the
			// database call succeeds.
			if (DBUtil.addOrMoveItem(mHome, info, Constants.CONTAINER_DESKTOP, toScreen, lp.cellX, lp.cellY)) {
				// New items are registered with the model; desktop-to-desktop moves instead check
				// for empty trailing screens.
				if (DragState.source != DragState.SOURCE_DESKTOP) {
					AHome.getModel().addDesktopItem((ItemInfo) cell.getTag());
				} else {
					checkTailEmptyScreen(toScreen);
				}
			}
		}
	}

	// Runs only when empty screens are disallowed and no removal is pending. Screens are dropped
	// in computeScroll after the snap. -1 snaps to the last non-empty screen.
	public void checkTailEmptyScreen(int toScreen) {
		if (!PrefUtil.shouldAllowEmptyScreen() && !mRemoveTailEmptyScreen) {
			final int count = getScreenCount();
			int lastNonEmptyScreen = 0;
			for (int i = count - 1; i >= 1; i--) {
				final CellLayout screen = getScreenAt(i);
				if (screen.getChildCount() > 0) {
					lastNonEmptyScreen = i;
					break;
				}
			}

			if (lastNonEmptyScreen < count - 1) {
				mRemoveTailEmptyScreen = true;
				snapToScreen(toScreen == -1 ? lastNonEmptyScreen : toScreen);
			}
		}
	}

	// Hover callbacks give no feedback here.
	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
	}

	// The dragged view's span comes from its tag, or 1 by 1 when no source view is recorded; the
	// target screen follows the same running-snap rule as onDrop.
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		final ItemInfo itemInfo = (DragState.srcView == null) ? null : (ItemInfo) DragState.srcView.getTag();

		final int cellHSpan = itemInfo == null ? 1 : itemInfo.spanX;
		final int cellVSpan = itemInfo == null ? 1 : itemInfo.spanY;

		final CellLayout cellLayout = getScreenAt(mScroller.isFinished() ? mCurrentScreen : mNextScreen);
		return cellLayout.acceptChildDrop(x - xOffset, y - yOffset, cellHSpan, cellVSpan, DragState.srcView);
	}

	// Needed before touch, focus, scroll and drop handling, which call into the home.
	public void setHome(AHome home) {
		mHome = home;
	}

	@Override
	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	// After a successful drop the dragged view is removed from the screen it left; if the target
	// was another view, the model forgets the item too.
	@Override
	public void beforeDropCompleted(View target, boolean success) {
		if (success) {
			if (DragState.srcView != null) {
				final CellLayout screen = getScreenAt(DragState.srcScreen);

				DragState.srcView.clearAnimation();
				screen.removeView(DragState.srcView);

				if (target != this) {
					final Object tag = DragState.srcView.getTag();
					AHome.getModel().removeDesktopItem((ItemInfo) tag);
				}
			}
		}
	}

	// On failure the source screen restores the dragged view.
	@Override
	public void onDropCompleted(View target, boolean success) {
		if (!success) {
			if (DragState.srcView != null) {
				CellLayout cellLayout = getScreenAt(DragState.srcScreen);
				cellLayout.onDropAborted(DragState.srcView);
			}
		}
	}

	// Drag-edge paging; only acts when no snap is pending and the Scroller is idle, so hovering at
	// an edge does not queue several snaps.
	@Override
	public void scrollForward() {
		if (mNextScreen == INVALID_SCREEN && mCurrentScreen > 0 && mScroller.isFinished()) {
			snapToScreen(mCurrentScreen - 1);
		}
	}

	// On the last screen, while under the preference maximum, a new empty screen is added first.
	// Example: max 7 and 3 screens on screen 2 adds a 4th and snaps to index 3; at the maximum the
	// clamp in snapToScreen leaves the position unchanged.
	@Override
	public void scrollBackward() {
		if (mNextScreen == INVALID_SCREEN && mScroller.isFinished()) {

			if (mCurrentScreen >= getScreenCount() - 1 && mCurrentScreen < PrefUtil.getMaxScreen() - 1) {
				addScreen();
			}

			snapToScreen(mCurrentScreen + 1);
		}
	}

	// Matches only views whose direct parent is a screen; anything else, including null, gives -1.
	public int getScreenForView(View v) {
		int result = -1;
		if (v != null) {
			ViewParent vp = v.getParent();
			int count = getScreenCount();
			for (int i = 0; i < count; i++) {
				if (vp == getScreenAt(i)) {
					return i;
				}
			}
		}
		return result;
	}

	// Returns the first Search child, or null.
	private View findSearchWidget(CellLayout screen) {
		final int count = screen.getChildCount();

		for (int i = 0; i < count; i++) {
			final View v = screen.getChildAt(i);
			if (v instanceof Search) {
				return v;
			}
		}
		return null;
	}

	// In touch mode requestFocusFromTouch is used, which also leaves touch mode so focus can land;
	// the query is cleared either way.
	private boolean focusOnSearch(int screen) {
		final CellLayout currentScreen = getScreenAt(screen);
		final Search searchWidget = (Search) findSearchWidget(currentScreen);

		boolean success = false;
		if (searchWidget != null) {
			if (isInTouchMode()) {
				searchWidget.requestFocusFromTouch();
			} else {
				searchWidget.requestFocus();
			}
			searchWidget.clearQuery();
			success = true;
		}
		return success;
	}

	// Checks the current screen, then alternates outward, left side first. Example with 5 screens
	// starting at 2: 2, 1, 3, 0, 4; once one end is reached only the other side continues, and
	// false is returned after both ends are checked.
	public boolean snapToSearch() {
		int current = mCurrentScreen;
		int first = current;
		int last = current;
		boolean next = false;
		final int count = getScreenCount();

		// search outward from the current screen, alternating sides
		do {
			if (focusOnSearch(current)) return true;

			boolean hitLast = last == count - 1;
			boolean hitFirst = first == 0;

			if (hitLast && hitFirst) return false;

			if (hitFirst || next && !hitLast) {
				next = false;
				current = ++last;
			} else {
				next = true;
				current = --first;
			}
		} while (true);
	}

	// Compares by identity, so only the folder holding that exact info object matches.
	public Folder getFolderForTag(Object tag) {
		final int screenCount = getScreenCount();
		for (int screen = 0; screen < screenCount; screen++) {
			final CellLayout currentScreen = getScreenAt(screen);
			final int count = currentScreen.getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = currentScreen.getChildAt(i);
				if (child instanceof Folder) {
					Folder f = (Folder) child;
					if (f.getInfo() == tag) {
						return f;
					}
				}
			}
		}
		return null;
	}

	// Matches by id, not identity, and assumes every child on every screen is tagged with an
	// ItemInfo.
	public View getViewForInfo(ItemInfo info) {
		final int screenCount = getScreenCount();
		for (int screen = 0; screen < screenCount; screen++) {
			final CellLayout currentScreen = getScreenAt(screen);
			final int count = currentScreen.getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = currentScreen.getChildAt(i);
				if (((ItemInfo) child.getTag()).id == info.id) {
					return child;
				}
			}
		}
		return null;
	}

	public void unlock() {
		mLocked = false;
	}

	// While locked the workspace consumes every touch itself.
	public void lock() {
		mLocked = true;
	}

	public boolean allowLongPress() {
		return mAllowLongPress;
	}

	// An out-of-range screen gives an empty list; untagged views are logged and skipped.
	public List<View> getAllShortcutOfScreen(int screen, boolean includeFolder) {
		final List<View> children = new ArrayList<View>();
		final int count = getScreenCount();

		if (screen >= 0 && screen < count) {
			final CellLayout layout = getScreenAt(screen);
			final int childCount = layout.getChildCount();

			for (int j = 0; j < childCount; j++) {
				final View view = layout.getChildAt(j);
				ItemInfo info = (ItemInfo) view.getTag();
				if (info != null) {
					// Applications and shortcuts are always included, folders only with includeFolder.
					switch (info.itemType) {
						case Constants.ITEM_TYPE_APPLICATION:
						case Constants.ITEM_TYPE_SHORTCUT:
							children.add(view);
							break;
						case Constants.ITEM_TYPE_USER_FOLDER:
						case Constants.ITEM_TYPE_LIVE_FOLDER:
							if (includeFolder) {
								children.add(view);
							}
							break;
					}
				} else {
					Log.e(DevConfig.LOG_TAG, "An item doesn't have a tag!");
				}
			}
		}

		return children;
	}

	// Scans the given screen and every later one, taking applications, shortcuts and both folder
	// types.
	public List<View> getAllShortcutFromScreen(int screen) {
		final List<View> children = new ArrayList<View>();
		final int count = getScreenCount();

		for (int i = screen; i < count; i++) {
			final CellLayout layout = getScreenAt(i);
			final int childCount = layout.getChildCount();

			for (int j = 0; j < childCount; j++) {
				final View view = layout.getChildAt(j);
				ItemInfo info = (ItemInfo) view.getTag();

				if (info != null) {
					switch (info.itemType) {
						case Constants.ITEM_TYPE_APPLICATION:
						case Constants.ITEM_TYPE_SHORTCUT:
						case Constants.ITEM_TYPE_USER_FOLDER:
						case Constants.ITEM_TYPE_LIVE_FOLDER:
							children.add(view);
							break;
					}
				} else {
					Log.e(DevConfig.LOG_TAG, "An item doesn't have a tag!");
				}
			}
		}

		return children;
	}

	// Scans from the given screen to the last and keeps only widget items.
	public List<View> getAllWidgetsFromScreen(int screen) {
		final List<View> children = new ArrayList<View>();
		final int count = getScreenCount();

		for (int i = screen; i < count; i++) {
			final CellLayout layout = getScreenAt(i);
			final int childCount = layout.getChildCount();

			for (int j = 0; j < childCount; j++) {
				final View view = layout.getChildAt(j);
				ItemInfo info = (ItemInfo) view.getTag();

				if (info != null) {
					switch (info.itemType) {
						case Constants.ITEM_TYPE_WIDGET:
							children.add(view);
							break;
					}
				} else {
					Log.e(DevConfig.LOG_TAG, "A widget doesn't have a tag!");
				}
			}
		}

		return children;
	}

	// Same filter as getAllWidgetsFromScreen, limited to one screen, with an empty list for an
	// invalid index.
	public List<View> getAllWidgetsOfScreen(int screen) {
		final List<View> children = new ArrayList<View>();
		final int count = getScreenCount();

		if (screen >= 0 && screen < count) {
				CellLayout layout = getScreenAt(screen);
			final int childCount = layout.getChildCount();

			for (int j = 0; j < childCount; j++) {
				final View view = layout.getChildAt(j);
				ItemInfo info = (ItemInfo) view.getTag();

				if (info != null) {
					switch (info.itemType) {
						case Constants.ITEM_TYPE_WIDGET:
							children.add(view);
							break;
					}
				} else {
					Log.e(DevConfig.LOG_TAG, "A widget doesn't have a tag!");
				}
			}
		}

		return children;
	}

	// For each screen, applications launching into the package are removed from the model,
	// database and screen, and matching entries are deleted from user folders, with open folders
	// reloaded. Views are collected first and removed after the scan so the child indexes stay
	// valid during it.
	public void removeShortcutsForPackage(String packageName) {
		final ArrayList<View> childrenToRemove = new ArrayList<View>();
		final ModelManager model = AHome.getModel();
		final int count = getScreenCount();

		for (int i = 0; i < count; i++) {
			CellLayout layout = getScreenAt(i);
			int childCount = layout.getChildCount();

			// The list is reused for each screen, so it only ever holds that screen's views.
			childrenToRemove.clear();

			for (int j = 0; j < childCount; j++) {
				final View view = layout.getChildAt(j);
				Object tag = view.getTag();

				if (tag != null) {
					ItemInfo info = (ItemInfo) tag;
					switch (info.itemType) {
						case Constants.ITEM_TYPE_APPLICATION:
							final ApplicationInfo ai = (ApplicationInfo) tag;
							if (ai.intent != null && ai.intent.getComponent() != null) {
								if (packageName.equals(ai.intent.getComponent().getPackageName())) {
									model.removeDesktopItem(ai);
									DBUtil.deleteItem(mHome, ai);
									childrenToRemove.add(view);
								}
							}
							break;
						case Constants.ITEM_TYPE_USER_FOLDER:
							final UserFolderInfo ufInfo = (UserFolderInfo) tag;
							boolean removed = false;
							// Walking backward keeps the remaining indexes valid as entries are
							// removed.
							for (int k = ufInfo.contents.size() - 1; k >= 0; k--) {
								final ApplicationInfo appInfo = ufInfo.contents.get(k);
								if (appInfo.intent != null && appInfo.intent.getComponent() != null) {
									if (packageName.equals(appInfo.intent.getComponent().getPackageName())) {
										ufInfo.contents.remove(k);
										DBUtil.deleteItem(mHome, appInfo);
										removed = true;
									}
								}
							}

							if (removed && ufInfo.opened) {
								mHome.reloadFolderContent(ufInfo);
							}
							break;
					}
				}
			}

			// removeViewInLayout requests no layout, so one layout and redraw follow per screen
			// that changed.
			childCount = childrenToRemove.size();
			for (int j = 0; j < childCount; j++) {
				final View child = childrenToRemove.get(j);
				layout.removeViewInLayout(child);
			}

			if (childCount > 0) {
				layout.requestLayout();
				layout.invalidate();
			}
		}
	}

	// Unlike showDefaultScreen, this animates to screen 0 and also gives that screen focus.
	void moveToDefaultScreen() {
		snapToScreen(0);
		getScreenAt(0).requestFocus();
	}

	@Override
	public void onDragEnd() {
		if (mDontCheckTailEmptyScreen) {
			mDontCheckTailEmptyScreen = false;
		} else {
			checkTailEmptyScreen(-1);
		}
	}

	// Disarming the trim stops snaps during the drag, such as onto a screen just added by
	// scrollBackward, from removing empty trailing screens.
	@Override
	public void onDragStart(View v, DragSource source, Object info, int dragAction) {
		mRemoveTailEmptyScreen = false;
	}

	// A long press still allowed on an empty valid cell opens the add dialog; on any item but a
	// folder it starts a drag.
	@Override
	public void evaluateDrag(CellInfo cellInfo) {
		if (allowLongPress()) {
			if (cellInfo.cell == null) {
				if (cellInfo.valid) {
					mHome.showAddDialog(cellInfo);
				}
			} else {
				if (!(cellInfo.cell instanceof Folder)) {
					startDrag(cellInfo);
				}
			}
		}
	}

	// Invalidates each item on every screen so its drawing is redone; children that are not
	// screens are invalidated directly.
	public void clearChildrenDrawingCache() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child instanceof CellLayout) {
				CellLayout layout = (CellLayout) child;
				final int childCount = layout.getChildCount();
				for (int j = 0; j < childCount; j++) {
					final View view = layout.getChildAt(j);
					view.invalidate();
				}
			} else {
				child.invalidate();
			}
		}
	}

	// Resets folder icons to the closed-folder drawable; a live folder is reset only when it has
	// no icon of its own. Other items are just invalidated.
	public void updateFolderIcon() {
		final int count = getScreenCount();

		for (int i = 0; i < count; i++) {
			CellLayout screen = getScreenAt(i);
			int childCount = screen.getChildCount();
			for (int j = 0; j < childCount; j++) {
				final View child = screen.getChildAt(j);

				if (child instanceof FolderIcon) {
					FolderIcon f = (FolderIcon) child;

					if (child instanceof LiveFolderIcon) {
						LiveFolderInfo lfi = (LiveFolderInfo) child.getTag();
						if (lfi != null && lfi.icon == null) {
							f.setCompoundDrawablesWithIntrinsicBounds(null, AHome.sFolderClose, null, null);
						}
					} else {
						f.setCompoundDrawablesWithIntrinsicBounds(null, AHome.sFolderClose, null, null);
					}
				} else {
					child.invalidate();
				}
			}
		}
	}

	// Empties every screen but keeps the screens; removeAllViewsInLayout requests no layout by
	// itself.
	public void clearAllDesktopItems() {
		final int count = getScreenCount();
		for (int i = 0; i < count; i++) {
			final CellLayout screen = getScreenAt(i);
			screen.removeAllViewsInLayout();
		}
	}

	// Written as currentScreen then screenCount, and the Parcel constructor reads them back in
	// that same order.
	public static class SavedState extends BaseSavedState {
		/**
		 * onRestoreInstanceState skips INVALID_SCREEN.
		 */
		int currentScreen = INVALID_SCREEN;
		/**
		 * Number of screens at save time, used to recreate them on restore.
		 */
		int screenCount = 0;

		/**
		 * Read order must match writeToParcel.
		 */
		private SavedState(Parcel in) {
			super(in);
			currentScreen = in.readInt();
			screenCount = in.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(currentScreen);
			out.writeInt(screenCount);
		}

		/**
		 * The platform uses this creator to rebuild the state from a Parcel.
		 */
		@SuppressWarnings("UnusedDeclaration")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
