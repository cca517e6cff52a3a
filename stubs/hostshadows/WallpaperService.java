// Stand-in for the device's system wallpaper service (a Robolectric shadow of WallpaperManager).
package hostshadows;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's system wallpaper service, as a Robolectric shadow of
 * WallpaperManager. Robolectric 4.18.1's own shadow names API 36 classes that the SDK 35 runtime
 * lacks, so WallpaperManager cannot even load with it; tests that set a wallpaper use this one
 * instead (robolectric.properties names it for every test). It keeps the image that was set,
 * hands it back as the system wallpaper and, like the system, broadcasts ACTION_WALLPAPER_CHANGED.
 */
@Implements(WallpaperManager.class)
public class WallpaperService {

    private static Bitmap sSystemWallpaper;

    /** The target of Context.setWallpaper(InputStream) and WallpaperManager.setStream. */
    @Implementation
    protected int setStream(InputStream bitmapData, Rect visibleCropHint, boolean allowBackup, int which) {
        Bitmap bitmap = BitmapFactory.decodeStream(bitmapData);
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            sSystemWallpaper = bitmap;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        }
        // Always returns 1 and ignores the crop hint and the backup flag, where WallpaperManager
        // returns the new wallpaper's id, or 0 on failure. A lock-only image is not kept.
        return 1;
    }

    /** The target of Context.getWallpaper(): the system wallpaper last set, or none. */
    @Implementation
    protected Drawable getDrawable() {
        return sSystemWallpaper == null ? null
                : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), sSystemWallpaper);
    }

    /** The system wallpaper last set, or null. */
    public static Bitmap getSystemWallpaper() {
        return sSystemWallpaper;
    }

    @Resetter
    public static void reset() {
        sSystemWallpaper = null;
    }
}
