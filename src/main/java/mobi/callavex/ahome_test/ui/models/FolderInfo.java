package mobi.callavex.ahome_test.ui.models;

/**
 * Represents a folder containing shortcuts or apps.
 */
public class FolderInfo extends ItemInfo {

    /**
     * Whether this folder has been opened
     */
    public boolean opened;
}
