/*
 * Contract for drop receivers: enter, over and exit callbacks track a drag's position and offsets,
 * acceptDrop decides whether to take the payload, and onDrop receives it.
 */
package mobi.callavex.ahome_test.dnd;

public interface DropTarget {

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
}
