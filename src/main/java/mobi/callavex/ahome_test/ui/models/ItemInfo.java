/*
 * Holds the fields every stored launcher item shares and writes them as column values for the
 * items table.
 */
package mobi.callavex.ahome_test.ui.models;

import android.content.ContentValues;

import mobi.callavex.ahome_test.Constants;

/**
 * An item stored in the "items" table: an application, a shortcut, a folder or a widget. A
 * container of -1 means the item is not stored yet.
 */
public class ItemInfo {
    /**
     * -1 in id, container, screen and the cells marks a value not yet assigned; a new item starts
     * unplaced and one cell in size.
     */
    public int id = -1;
    public int container = -1;
    public int screen = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int itemType;
    public int subType = Constants.SUB_TYPE_UNKNOWN;
    public CharSequence title;

    public ItemInfo() {
    }

    /**
     * Writes the type and position columns; subclasses add their own columns. The _id is never
     * written, the provider assigns it.
     */
    public void onAddToDatabase(ContentValues values) {
        // The container field is written under the column name container_id.
        values.put("itemType", itemType);
        values.put("subType", subType);
        values.put("container_id", container);
        values.put("screen", screen);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
    }
}
