/*
 * Panel that shows a folder's applications in a list or grid and passes user actions on to the
 * home screen. After inflation, the content view and the close button are wired to this object.
 * setHome and setDragger must be called before any click or long press arrives, because the
 * handlers use those fields without null checks. A tap launches the item's intent through the
 * home, a long press in touch mode starts a copy drag of the item and then closes the folder, and
 * the close button asks the home to close it.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.dnd.DragController;
import mobi.callavex.ahome_test.dnd.DragSource;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.ui.models.ApplicationInfo;
import mobi.callavex.ahome_test.ui.models.FolderInfo;

public class Folder extends LinearLayout implements DragSource, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    protected Button mCloseButton;
    protected AbsListView mContent;
    protected AHome mHome;
    protected DragController mDragger;
    protected FolderInfo mInfo;
    protected ApplicationInfo mDragItem;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Children are not forced to draw from their drawing caches.
        setAlwaysDrawnWithCacheEnabled(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContent = (AbsListView) findViewById(R.id.content);
        mContent.setOnItemClickListener(this);
        mContent.setOnItemLongClickListener(this);

        mCloseButton = (Button) findViewById(R.id.close);
        mCloseButton.setOnClickListener(this);
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ApplicationInfo item = (ApplicationInfo) adapterView.getItemAtPosition(position);
        mHome.startActivitySafely(item.intent);
    }

    public void onClick(View v) {
        mHome.closeFolder(this);
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Outside touch mode the long press is left unconsumed by returning false, so no drag
        // starts from a key press.
        if (!view.isInTouchMode()) {
            return false;
        }

        ApplicationInfo item = (ApplicationInfo) adapterView.getItemAtPosition(position);
        mDragger.startDrag(view, this, item, DragController.DRAG_ACTION_COPY);
        mHome.closeFolder(this);

        mDragItem = item;

        return true;
    }

    public void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    public void beforeDropCompleted(View target, boolean success) {
    }

    public void onDropCompleted(View target, boolean success) {
    }

    void setContentAdapter(ListAdapter adapter) {
        mContent.setAdapter(adapter);
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    /**
     * Requires the content adapter to be a BaseAdapter; any other ListAdapter fails the cast.
     */
    public void reloadContent() {
        ((BaseAdapter) mContent.getAdapter()).notifyDataSetInvalidated();
    }

    public FolderInfo getInfo() {
        return mInfo;
    }

    public void onOpen() {
        mContent.requestLayout();
    }

    public void onClose() {
        // Once the folder goes away, focus goes back to the workspace's current screen.
        Workspace workspace = mHome.getWorkspace();
        workspace.getCurrentScreen().requestFocus();
    }

    public void bind(FolderInfo info) {
        // The info is kept for getInfo, and its title becomes the close button's label.
        mInfo = info;
        mCloseButton.setText(info.title);
    }
}
