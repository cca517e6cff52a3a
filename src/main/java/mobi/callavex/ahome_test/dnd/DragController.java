/*
 * Drag-and-drop coordinator contract: callers start a drag with a view, its source, a payload and
 * a move (0) or copy (1) action, and registered listeners are told when the drag starts and when
 * it ends.
 */
package mobi.callavex.ahome_test.dnd;

import android.view.View;

public interface DragController {
    public static final int DRAG_ACTION_MOVE = 0;
    public static final int DRAG_ACTION_COPY = 1;

    public void addDragListener(DragListener dragListener);

    public void removeDragListener(DragListener dragListener);

    public void startDrag(View dragView, DragSource dragSource, Object dragInfo, int dragAction);

    public interface DragListener {
        void onDragStart(View dragView, DragSource dragSource, Object dragInfo, int dragAction);

        void onDragEnd();
    }
}
