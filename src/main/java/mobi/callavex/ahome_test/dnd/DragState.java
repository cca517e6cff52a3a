/*
 * Holds the origin of the current drag in static fields shared across the program, so any class
 * can read where a drag began.
 */
package mobi.callavex.ahome_test.dnd;

import android.view.View;

public class DragState {
    public static final int SOURCE_UNKNOWN = 0;
    public static final int SOURCE_DESKTOP = 1;
    public static final int SOURCE_DOCK = 2;
    public static final int SOURCE_USER_FOLDER = 3;
    public static final int SOURCE_ALL_APPS = 4;
    public static final int SOURCE_ALL_WIDGETS = 5;
    public static int source;
    public static View srcView;
    public static DragSource dragSource;
    public static int srcScreen;

    /**
     * Call between drags so that a stale view or source is not read; -1 in srcScreen means there
     * is no source screen.
     */
    public static void reset() {
        source = SOURCE_UNKNOWN;
        srcView = null;
        dragSource = null;
        srcScreen = -1;
    }
}
