/*
 * Folder panel that is also a drop target: bind ties the panel to the folder's list, acceptDrop
 * and onDrop move apps and shortcuts in, and onDropCompleted takes an item out of the folder after
 * it was dragged to another target. mInfo and mDragItem, inherited from Folder, are the state
 * these methods share.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.dnd.DropTarget;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.ApplicationsAdapter;
import mobi.callavex.ahome_test.ui.models.FolderInfo;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.utils.DBUtil;

/**
 * Open panel of a user folder. It lists the folder's contents list itself, so a change to the
 * list shows after reloadContent(). An app dragged out leaves the folder once it is dropped
 * elsewhere; an app or shortcut dropped on the panel goes into the folder.
 */
public class UserFolder extends Folder implements DropTarget {
    public UserFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static UserFolder fromXml(Context context) {
        return (UserFolder) LayoutInflater.from(context).inflate(R.layout.user_folder, null);
    }

    @Override
    public void bind(FolderInfo info) {
        super.bind(info);
        // The tag lets the workspace treat the open panel like its other children.
        setTag(info);
        // The cast requires that bind only receives a UserFolderInfo.
        setContentAdapter(new ApplicationsAdapter(getContext(), ((UserFolderInfo) info).contents));
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
        // A drop back on this panel, or a failed drop, leaves the folder unchanged.
        if (success && target != this && mDragItem != null) {
            ((UserFolderInfo) mInfo).remove(mDragItem);
        }
        mDragItem = null;
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        final ItemInfo item = (ItemInfo) dragInfo;
        // Items already stored in this folder are refused, so they cannot be added twice.
        return (item.itemType == Constants.ITEM_TYPE_APPLICATION
                || item.itemType == Constants.ITEM_TYPE_SHORTCUT) && item.container != mInfo.id;
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // The cast requires that every accepted item, shortcuts included, is an ApplicationInfo.
        final ApplicationInfo item = (ApplicationInfo) dragInfo;
        ((UserFolderInfo) mInfo).add(item);
        // Stores the folder id as the item's container; reloadContent then refreshes the panel
        // from the list.
        DBUtil.addOrMoveItem(getContext(), item, mInfo.id, 0, 0, 0);
        reloadContent();
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }
}
