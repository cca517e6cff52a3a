/*
 * Models a launcher entry that starts an activity, holds its icon and writes itself into the items
 * table. The copy constructor makes an unsaved duplicate for dropping a drawer app on the desktop.
 * setActivity builds a launcher intent, and onAddToDatabase adds title, intent and icon columns to
 * the ones ItemInfo writes.
 */
package mobi.callavex.ahome_test.ui.models;

import java.io.ByteArrayOutputStream;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.utils.FastBitmapDrawable;

/**
 * An application (itemType 0) or a shortcut (itemType 1).
 */
public class ApplicationInfo extends ItemInfo {
    public Intent intent;
    public Drawable icon;
    /** True when the icon is already themed and thumbnailed. */
    public boolean filtered;
    /** True when the icon is the bitmap stored with the item. */
    public boolean customIcon;
    public Intent.ShortcutIconResource iconResource;

    public ApplicationInfo() {
        itemType = Constants.ITEM_TYPE_APPLICATION;
    }

    /** An unsaved copy of a drawer app, for placing it on the desktop. */
    public ApplicationInfo(ApplicationInfo info) {
        // id, container and position stay at their ItemInfo default of -1, so the copy counts as
        // unstored. The intent is copied, while icon and iconResource are shared with the
        // original, and filtered is carried over so the icon is not thumbnailed twice.
        itemType = info.itemType;
        title = info.title;
        intent = info.intent == null ? null : new Intent(info.intent);
        icon = info.icon;
        filtered = info.filtered;
        customIcon = info.customIcon;
        iconResource = info.iconResource;
    }

    public final void setActivity(ComponentName className, int launchFlags) {
        // Replaces any earlier intent with a launcher MAIN intent for the component and the given
        // flags, and resets itemType to application.
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        intent.setFlags(launchFlags);
        itemType = Constants.ITEM_TYPE_APPLICATION;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("title", title == null ? null : title.toString());
        values.put("intent", intent == null ? null : intent.toURI());
        // The icon is stored by the first case that applies: a custom icon held as a
        // FastBitmapDrawable or BitmapDrawable goes in as PNG bytes, else iconResource goes in by
        // package and name, else only the default type is written. A custom icon of any other
        // drawable type falls through to the later cases.
        Bitmap bitmap = null;
        if (customIcon) {
            if (icon instanceof FastBitmapDrawable) {
                bitmap = ((FastBitmapDrawable) icon).getBitmap();
            } else if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            }
        }
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("iconType", Constants.ICON_TYPE_BITMAP);
            values.put("icon", out.toByteArray());
        } else if (iconResource != null) {
            values.put("iconType", Constants.ICON_TYPE_RESOURCE);
            values.put("iconPackage", iconResource.packageName);
            values.put("iconResource", iconResource.resourceName);
        } else {
            values.put("iconType", Constants.ICON_TYPE_DEFAULT);
        }
    }
}
