/*
 * Builds and sets up the icon a live folder shows: fromXml inflates the layout, puts the folder's
 * own drawable or the shared closed-folder drawable above the text, and binds the folder info,
 * while the acceptDrop override keeps drag and drop from ever landing an item on it.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.models.LiveFolderInfo;

/**
 * Icon of a live folder. It shows the folder's own icon when it has one, and takes no drops.
 */
public class LiveFolderIcon extends FolderIcon {
    public LiveFolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static LiveFolderIcon fromXml(int resId, AHome home, ViewGroup group, LiveFolderInfo folderInfo) {
        // Inflated with attachToRoot false, so the caller still has to add the icon to a parent.
        LiveFolderIcon icon = (LiveFolderIcon) LayoutInflater.from(home).inflate(resId, group, false);
        icon.setCompoundDrawablesWithIntrinsicBounds(null,
                folderInfo.icon != null ? folderInfo.icon : AHome.sFolderClose, null, null);
        icon.bindInfo(home, folderInfo);
        return icon;
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        return false;
    }
}
