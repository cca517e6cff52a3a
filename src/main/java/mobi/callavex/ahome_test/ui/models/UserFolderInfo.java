/*
 * Keeps a user folder's in-memory contents and stores only its title beyond the shared item
 * columns.
 */
package mobi.callavex.ahome_test.ui.models;

import java.util.ArrayList;

import android.content.ContentValues;

import mobi.callavex.ahome_test.Constants;

/**
 * A folder made by the user (itemType 2). Its contents are the rows whose container_id is the
 * folder's id.
 */
public class UserFolderInfo extends FolderInfo {
    public final ArrayList<ApplicationInfo> contents = new ArrayList<ApplicationInfo>();

    public UserFolderInfo() {
        itemType = Constants.ITEM_TYPE_USER_FOLDER;
    }

    /**
     * Duplicates are allowed; adding one item twice lists it twice.
     */
    public void add(ApplicationInfo item) {
        contents.add(item);
    }

    /**
     * Neither ApplicationInfo nor ItemInfo overrides equals, so this drops only the first entry
     * that is this very object, not an equal copy.
     */
    public void remove(ApplicationInfo item) {
        contents.remove(item);
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("title", title == null ? null : title.toString());
    }
}
