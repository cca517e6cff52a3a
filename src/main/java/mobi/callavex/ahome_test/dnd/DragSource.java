/*
 * Contract for drag origins: each is handed its controller, then gets two drop-completion
 * callbacks that carry a success flag.
 */
package mobi.callavex.ahome_test.dnd;

import android.view.View;

public interface DragSource {

    void setDragger(DragController dragger);

    void beforeDropCompleted(View dragView, boolean success);

    void onDropCompleted(View target, boolean success);
}
