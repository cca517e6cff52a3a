/*
 * Answers requests for free space from a copied grid snapshot instead of asking the view again.
 * findCellForSpan reads only countX, countY, occupied and the recorded cellX and cellY, so all of
 * them must be filled before it is called.
 */
package mobi.callavex.ahome_test.ui.views;

import android.view.View;

/**
 * What a touch found in a CellLayout or the Dock: the child under it (null for an empty cell),
 * its cell and span, and the screen. A CellLayout also stores a snapshot of its grid, so the
 * holder can look for room for an item of any span later.
 */
public class CellInfo {
    public View cell;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int screen = -1;
    public boolean valid;

    /**
     * Grid size and occupancy (row-major, [y * countX + x]) when the info was taken.
     */
    public int countX;
    public int countY;
    public boolean[] occupied;

    /**
     * Finds a vacant area of spanX by spanY cells and writes its top-left cell into cellXY. The
     * recorded cell is tried first, then rows top-down and cells left to right.
     *
     * @return false if the grid has no such area
     */
    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        if (occupied == null) {
            return false;
        }
        // The recorded cell wins even when an earlier row has room. For example, on a 4x4 grid
        // with (2,3) recorded and free, a 1x1 request returns (2,3) although (0,0) is vacant too.
        if (cellX >= 0 && cellY >= 0 && isVacant(cellX, cellY, spanX, spanY)) {
            cellXY[0] = cellX;
            cellXY[1] = cellY;
            return true;
        }
        // The bounds stop where an area would run off the grid. A span larger than the grid skips
        // both loops and returns false.
        for (int y = 0; y <= countY - spanY; y++) {
            for (int x = 0; x <= countX - spanX; x++) {
                if (isVacant(x, y, spanX, spanY)) {
                    cellXY[0] = x;
                    cellXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isVacant(int x, int y, int spanX, int spanY) {
        // The recorded-cell attempt has no bounds of its own, so this check keeps an area past the
        // edge from reading another row or running past the array.
        if (x + spanX > countX || y + spanY > countY) {
            return false;
        }
        for (int j = y; j < y + spanY; j++) {
            for (int i = x; i < x + spanX; i++) {
                if (occupied[j * countX + i]) {
                    return false;
                }
            }
        }
        return true;
    }
}
