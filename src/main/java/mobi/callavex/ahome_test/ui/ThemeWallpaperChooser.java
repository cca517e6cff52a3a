/*
 * Previews the wallpapers bundled with the current theme and sets the chosen one as the system
 * wallpaper. onCreate shows a progress dialog and starts LoadWallpaperRunnable on its own thread.
 * That thread probes names "wallpaper", "wallpaper2", "wallpaper3" and on upward, either as
 * drawables of the theme package or through Utilities' jar helpers. It stores what it finds in
 * mImageIds or mImageNames with mTotal, decodes the first image, then posts the display and dialog
 * removal to the UI thread. Prev and next buttons wrap around the list, and the set button streams
 * the selected image to setWallpaper and finishes. Every warning dialog, and cancelling the
 * progress dialog, ends the activity.
 */
package mobi.callavex.ahome_test.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

/**
 * Activity for picking theme wall paper.
 */
public class ThemeWallpaperChooser extends Activity implements DialogUtil.ProgressDialogListener,
		DialogUtil.WarningDialogListener {

	/**
	 * Dialog ids passed to showDialog and handed back to the DialogUtil listener callbacks.
	 */
	private static final int DIALOG_LOAD_THEME_WALLPAPER = 1;
	private static final int DIALOG_NO_THEME_SET = 2;
	private static final int DIALOG_FAIL_TO_LOAD_WALLPAPERS = 3;

	// set once the activity is destroyed so the loader skips UI updates
	private boolean mDestroyed = false;

	/**
	 * The bitmap on screen; it is recycled when a newer decode replaces it.
	 */
	private Bitmap mBitmap;
	private ImageView mImageView;
	private TextView mHintView;
	/**
	 * Index from 0 to mTotal - 1 into whichever image array the theme source filled.
	 */
	private int mSelected;
	/**
	 * Only the array matching the theme source is ever filled; the other stays null.
	 */
	private String[] mImageNames;
	private int[] mImageIds;
	private int mTotal;

	private BitmapFactory.Options mOptions;
	/**
	 * Blocks a second set while one is running; onResume clears it again.
	 */
	private boolean mIsWallpaperSet;
	/**
	 * Resources of the theme package, assigned on the loader thread and read for SOURCE_PACKAGE
	 * decodes and streams.
	 */
	private Resources mResources;

	private Thread mLoadThread = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_theme_wallpaper_chooser);
		
		// Runs before the PrefUtil reads below and in the loader thread.
		PrefUtil.init(this);
		
		mOptions = new BitmapFactory.Options();
		mOptions.inDither = false;
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Button btnSet = (Button) findViewById(R.id.btn_set);
		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectWallpaper(mSelected);
			}
		});

		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps at the end: with mTotal 3 and mSelected 2 it goes to 0. With mTotal 0
				// (still loading) or 1 nothing happens.
				if (mSelected < mTotal - 1) {
					onItemSelected(mSelected + 1);
					postItemSelected();
				} else if (mTotal > 1) {
					// go back to first picture
					onItemSelected(0);
					postItemSelected();
				}
			}
		});

		Button btnPrev = (Button) findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With mTotal 3 and mSelected 0 this jumps to index 2.
				if (mSelected > 0) {
					onItemSelected(mSelected - 1);
					postItemSelected();
				} else if (mTotal > 1) {
					// go back to last picture
					onItemSelected(mTotal - 1);
					postItemSelected();
				}
			}
		});
		mImageView = (ImageView) findViewById(R.id.iv_wallpaper);
		mHintView = (TextView) findViewById(R.id.tv_hint);

		String packageId = PrefUtil.getThemePackage();
		// No theme package stored, so there is nothing to load; the warning's OK finishes the
		// activity.
		if (TextUtils.isEmpty(packageId)) {
			showDialog(DIALOG_NO_THEME_SET);
		} else {
			showDialog(DIALOG_LOAD_THEME_WALLPAPER);
			mLoadThread = new Thread(new LoadWallpaperRunnable());
			mLoadThread.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Set before the interrupt so a loader still running skips its UI posts.
		mDestroyed = true;

		try {
			if (mLoadThread != null) {
				mLoadThread.interrupt();
				mLoadThread = null;
			}
		} catch (RuntimeException e) {
		}

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_LOAD_THEME_WALLPAPER:
			// Cancelling this dialog reaches onProgressDialogCancel, which finishes the activity.
			dialog = DialogUtil
					.createIndeterminateProgressDialog(this, id,
							getString(R.string.hint_loading_theme_wallpapers), true, this);
			break;

		case DIALOG_NO_THEME_SET:
			dialog = DialogUtil.createOKWarningDialog(this,
					id, getString(R.string.warning_no_theme_set), this);
			break;
			
		case DIALOG_FAIL_TO_LOAD_WALLPAPERS:
			dialog = DialogUtil.createOKWarningDialog(this,
					id, getString(R.string.warning_fail_to_load_wallpaper_from_theme), this);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms the set button each time the activity comes back to the front.
		mIsWallpaperSet = false;
	}

	/**
	 * Loads the bitmap for the given position and makes it the current
	 * selection.
	 */
	private void onItemSelected(int pos) {
		Bitmap bitmap = null;

		int source = PrefUtil.getThemeSource();
		String packageId = PrefUtil.getThemePackage();

		// Any other source value leaves bitmap null, so the previous image stays.
		if (source == Constants.SOURCE_PACKAGE) {
			try {
				bitmap = BitmapFactory.decodeResource(mResources, mImageIds[pos], mOptions);
			} catch (Throwable t) {
				// do nothing
			}
		} else if (source == Constants.SOURCE_ZIP_FILE) {
			bitmap = Utilities.loadBitmapFromJar(packageId, mImageNames[pos], -1);
		}

		// A failed decode keeps the old bitmap shown, yet mSelected below still moves to pos.
		if (bitmap != null) {
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mBitmap = bitmap;
		}
		
		mSelected = pos;
	}

	private void postItemSelected() {
		ImageView view = mImageView;

		view.setImageBitmap(mBitmap);
		Drawable drawable = view.getDrawable();
		drawable.setFilterBitmap(true);
		drawable.setDither(true);
		
		// For example, mSelected 0 and mTotal 5 shows "1/5".
		mHintView.setText(String.format("%d/%d", mSelected +1 , mTotal));
	}

	private void selectWallpaper(int pos) {
		if (mIsWallpaperSet) {
			return;
		}
		mIsWallpaperSet = true;

		InputStream stream = null;
		
		try {
			int source = PrefUtil.getThemeSource();
			String packageId = PrefUtil.getThemePackage();

			// Opens the raw resource bytes rather than the decoded bitmap, so the wallpaper gets
			// the image file as stored.
			if (source == Constants.SOURCE_PACKAGE) {
				stream = mResources
						.openRawResource(mImageIds[pos]);
			} else if (source == Constants.SOURCE_ZIP_FILE) {
				stream = Utilities
						.loadInputStreamFromJar(packageId, mImageNames[pos], -1);
			}

			// If this throws IOException, the activity stays open and mIsWallpaperSet stays true
			// until the next onResume.
			setWallpaper(stream);
			setResult(RESULT_OK);
			finish();
		} catch (IOException e) {
			Log.e("aHome", "Failed to set wallpaper: " + e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	@Override
	public void onProgressDialogCancel(int id) {
		switch (id) {
		case DIALOG_LOAD_THEME_WALLPAPER:
			finish();
			break;

		default:
			break;
		}
	}
	private class LoadWallpaperRunnable implements Runnable {
		@Override
		public void run() {
			String packageId = PrefUtil.getThemePackage();
			
			int source = PrefUtil.getThemeSource();
			int num = 1;
			
			// Reset before probing so the totals always describe the current theme.
			mTotal = 0;
			mSelected = 0;

			String namePattern = "wallpaper%d";
			
			if (source == Constants.SOURCE_PACKAGE) {
				List<Integer> imageIds = new ArrayList<Integer>();
				try {
					PackageManager pm = getPackageManager();
					mResources = pm.getResourcesForApplication(packageId);
					String name;
					int resId;
					do {
						// The first name has no number, then 2, 3 and so on; probing stops at the
						// first missing name, so with wallpaper4 absent, wallpaper5 is never
						// looked up.
						if (num == 1) {
							name = "wallpaper";
						} else {
							name = String.format(namePattern, num);
						}
						resId = mResources.getIdentifier(name, "drawable",
								packageId);
						if (resId != 0) {
							mTotal++;
							imageIds.add(resId);
						}
						
						num++;
					} while (resId != 0);
				} catch (Exception e) {
					// Any failure, such as the package not being found, drops to zero even when
					// some drawables were already counted.
					mTotal = 0;
				}
				if (mTotal != 0) {
					mImageIds = new int[mTotal];
					
					for (int i = 0; i < mTotal; i++) {
						mImageIds[i] = imageIds.get(i);
					}
				}
			} else if (source == Constants.SOURCE_ZIP_FILE) {
				List<String> imageNames = new ArrayList<String>();
				boolean hasIcon = false;
				do {
					String name;
					if (num == 1) {
						name = "wallpaper";
					} else {
						name = String.format(namePattern, num);
					}
					hasIcon = Utilities.hasIconInJar(packageId,
							name, -1);
					num++;
					if (hasIcon) {
						mTotal++;
						imageNames.add(name);
					}
				} while (hasIcon);
				if (mTotal != 0) {
					mImageNames = imageNames
							.toArray(new String[imageNames.size()]);
				}
			}
			// Nothing found, so the progress dialog gives way to the failure warning, whose OK
			// finishes.
			if (mTotal == 0) {
				// no wall papers found
				if (!mDestroyed) {
					runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							removeDialog(DIALOG_LOAD_THEME_WALLPAPER);
							showDialog(DIALOG_FAIL_TO_LOAD_WALLPAPERS);
						}
	
					});
				}
			}else {
				if (!mDestroyed) {
					// select the first pic
					onItemSelected(0);
					runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							postItemSelected();
							removeDialog(DIALOG_LOAD_THEME_WALLPAPER);
						}
	
					});
				}
			}
		}
	}

	@Override
	public void onWarningDialogCancel(int id) {
		// the back key closes a warning as its OK button does
		onWarningDialogOK(id);
	}

	@Override
	public void onWarningDialogOK(int id) {
		// Both warnings mean there is nothing to choose from, so either one ends the activity.
		switch (id) {
		case DIALOG_NO_THEME_SET:
		case DIALOG_FAIL_TO_LOAD_WALLPAPERS:
			finish();
			break;

		default:
			break;
		}
	}

}
