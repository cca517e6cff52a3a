/*
 * Adds to a folder the provider uri, base intent, display mode and icon that a live folder stores.
 */
package mobi.callavex.ahome_test.ui.models;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import mobi.callavex.ahome_test.Constants;

/**
 * A live folder (itemType 4) showing the rows of another app's provider.
 */
public class LiveFolderInfo extends FolderInfo {
    public Intent baseIntent;
    public Uri uri;
    public int displayMode;
    public Drawable icon;
    public Intent.ShortcutIconResource iconResource;

    public LiveFolderInfo() {
        itemType = Constants.ITEM_TYPE_LIVE_FOLDER;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        // iconType is written as a resource in every case; the package and resource name columns
        // follow only when iconResource is set, and the icon drawable is never stored. A null
        // title, uri or intent is stored as null.
        super.onAddToDatabase(values);
        values.put("title", title == null ? null : title.toString());
        values.put("uri", uri == null ? null : uri.toString());
        values.put("intent", baseIntent == null ? null : baseIntent.toURI());
        values.put("displayMode", displayMode);
        values.put("iconType", Constants.ICON_TYPE_RESOURCE);
        if (iconResource != null) {
            values.put("iconPackage", iconResource.packageName);
            values.put("iconResource", iconResource.resourceName);
        }
    }
}
