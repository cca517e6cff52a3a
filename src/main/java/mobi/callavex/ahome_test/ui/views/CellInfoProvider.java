/*
 * Implemented by objects that can supply a CellInfo on request.
 */
package mobi.callavex.ahome_test.ui.views;

public interface CellInfoProvider {
    CellInfo getCellInfo();
}
