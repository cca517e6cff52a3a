/*
 * Lets a container start a drag from a recorded touched cell.
 */
package mobi.callavex.ahome_test.ui.views;

public interface Draggable {

	public abstract void evaluateDrag(CellInfo cellInfo);

}
