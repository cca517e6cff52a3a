/*
 * Two-method contract a drag uses to scroll its container forward or backward.
 */
package mobi.callavex.ahome_test.dnd;

public interface DragScroller {
    void scrollForward();

    void scrollBackward();
}
