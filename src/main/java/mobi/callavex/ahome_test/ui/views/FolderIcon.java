/*
 * Shows a user folder as a text icon and acts as a drop target that files dragged apps and
 * shortcuts into that folder. Drag enter and exit swap the top drawable between the two shared
 * folder icons on AHome. A drop adds the item to the folder model, writes its new container to the
 * database, and reloads the folder panel when it is open. bindInfo must run before any drag
 * reaches the icon, because every drop method reads mInfo.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.dnd.DropTarget;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.FolderInfo;
import mobi.callavex.ahome_test.ui.models.ItemInfo;
import mobi.callavex.ahome_test.ui.models.UserFolderInfo;
import mobi.callavex.ahome_test.utils.DBUtil;

/**
 * Desktop or dock icon of a user folder; its tag is the folder's info. An app or shortcut dropped
 * on it goes into the folder. While a drag hovers over it, it shows the open-folder icon.
 */
public class FolderIcon extends BubbleTextView implements DropTarget {
    protected AHome mHome;
    protected FolderInfo mInfo;

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates resId with group as the parent of its layout params, so they become the
     * CellLayout params that the desktop and the dock use. A tap goes to home's click listener.
     */
    public static FolderIcon fromXml(int resId, AHome home, ViewGroup group, UserFolderInfo folderInfo) {
        FolderIcon icon = (FolderIcon) LayoutInflater.from(home).inflate(resId, group, false);
        // The closed icon is the resting state, and onDragExit switches back to it.
        icon.setCompoundDrawablesWithIntrinsicBounds(null, AHome.sFolderClose, null, null);
        icon.bindInfo(home, folderInfo);
        return icon;
    }

    void bindInfo(AHome home, FolderInfo info) {
        mHome = home;
        mInfo = info;
        setText(info.title);
        setTag(info);
        setOnClickListener(home);
    }

    /**
     * Only apps and shortcuts that are not in this folder yet are taken.
     */
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        final ItemInfo item = (ItemInfo) dragInfo;
        // Comparing container with the folder id keeps an item from being dropped back into its
        // own folder.
        return (item.itemType == Constants.ITEM_TYPE_APPLICATION
                || item.itemType == Constants.ITEM_TYPE_SHORTCUT) && item.container != mInfo.id;
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        final UserFolderInfo folderInfo = (UserFolderInfo) mInfo;
        // The dragged item is treated as ApplicationInfo and the folder info as UserFolderInfo,
        // the type that fromXml binds.
        final ApplicationInfo item = (ApplicationInfo) dragInfo;
        folderInfo.add(item);
        // The model is changed first and the database after, both before a reload reads the
        // folder.
        DBUtil.addOrMoveItem(mHome, item, folderInfo.id, 0, 0, 0);
        // An open folder panel keeps showing its old contents until it is reloaded.
        if (folderInfo.opened) {
            mHome.reloadFolderContent(folderInfo);
        }
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // The icon switches only for drags this folder would accept, and exit applies the same
        // test, so every open icon set on enter is put back on exit.
        if (acceptDrop(source, x, y, xOffset, yOffset, dragInfo) && AHome.sFolderOpen != null) {
            setCompoundDrawablesWithIntrinsicBounds(null, AHome.sFolderOpen, null, null);
        }
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        if (acceptDrop(source, x, y, xOffset, yOffset, dragInfo) && AHome.sFolderOpen != null) {
            setCompoundDrawablesWithIntrinsicBounds(null, AHome.sFolderClose, null, null);
        }
    }
}
