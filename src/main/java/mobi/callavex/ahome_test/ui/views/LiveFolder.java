/*
 * Fills the folder panel from a content provider. bind queries the folder's uri and hands the
 * cursor to an adapter that draws each row as a boxed icon with its name. A tap resolves the row's
 * own intent, or builds one from the folder's base intent, and starts it through AHome. onClose
 * drops the cursor the adapter holds, so a later bind queries afresh. The list or grid layout is
 * chosen from the display mode when the panel is inflated.
 */
package mobi.callavex.ahome_test.ui.views;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.LiveFolders;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.net.URISyntaxException;

import mobi.callavex.ahome_test.DevConfig;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.models.FolderInfo;
import mobi.callavex.ahome_test.ui.models.LiveFolderInfo;

/**
 * Open panel of a live folder: the rows of another app's provider, as a grid or a list by the
 * folder's display mode. A tap opens the row's intent; rows cannot be dragged out.
 */
public class LiveFolder extends Folder {
    public LiveFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static LiveFolder fromXml(Context context, LiveFolderInfo info) {
        final int layout = info.displayMode == LiveFolders.DISPLAY_MODE_LIST ? R.layout.live_folder_list
                : R.layout.live_folder_grid;
        // The panel is inflated without a parent, so the root's layout attributes are not turned
        // into layout params here.
        return (LiveFolder) LayoutInflater.from(context).inflate(layout, null);
    }

    @Override
    public void bind(FolderInfo info) {
        super.bind(info);
        setTag(info);
        final LiveFolderInfo liveInfo = (LiveFolderInfo) info;
        Cursor cursor = null;
        try {
            // A failed query is logged and the adapter gets a null cursor, so the panel opens
            // empty instead of throwing.
            cursor = getContext().getContentResolver().query(liveInfo.uri, null, null, null, null);
        } catch (Exception e) {
            Log.e(DevConfig.LOG_TAG, "Cannot query live folder " + liveInfo.uri, e);
        }
        setContentAdapter(new LiveFolderAdapter(getContext(), cursor));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's item at a position is its cursor moved to that row, so the columns below
        // come from the tapped row.
        final Cursor c = (Cursor) adapterView.getItemAtPosition(position);
        final int intentIndex = c.getColumnIndex(LiveFolders.INTENT);
        Intent intent = null;
        if (intentIndex >= 0 && !c.isNull(intentIndex)) {
            try {
                // A row intent that fails to parse is only logged; nothing starts, and the base
                // intent is not tried instead.
                intent = Intent.parseUri(c.getString(intentIndex), 0);
            } catch (URISyntaxException e) {
                Log.e(DevConfig.LOG_TAG, "Bad live folder intent", e);
            }
        } else {
            // Without an intent of its own, the row opens the folder's base intent with the row id
            // appended to its data.
            final Intent baseIntent = ((LiveFolderInfo) mInfo).baseIntent;
            if (baseIntent != null) {
                intent = new Intent(baseIntent);
                if (baseIntent.getData() != null) {
                    // id comes from the cursor's _id column, which CursorAdapter requires, and is
                    // appended as the last path segment. When the base intent has no data it is
                    // started as it is.
                    intent.setData(ContentUris.withAppendedId(baseIntent.getData(), id));
                }
            }
        }
        if (intent != null) {
            mHome.startActivitySafely(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The drag layer knows no drag source for live folders.
        return false;
    }

    @Override
    public void onClose() {
        super.onClose();
        final CursorAdapter adapter = (CursorAdapter) mContent.getAdapter();
        if (adapter != null) {
            // changeCursor(null) closes the old cursor, so the provider query is released when the
            // panel closes.
            adapter.changeCursor(null);
        }
    }

    private static class LiveFolderAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        LiveFolderAdapter(Context context, Cursor cursor) {
            // With autoRequery false, the adapter does not requery the cursor by itself when the
            // provider changes.
            super(context, cursor, false);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.application_boxed, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView textView = (TextView) view;
            textView.setText(cursor.getString(cursor.getColumnIndex(LiveFolders.NAME)));
            textView.setCompoundDrawablesWithIntrinsicBounds(null, loadIcon(context, cursor), null, null);
        }

        private Drawable loadIcon(Context context, Cursor cursor) {
            // Icon sources are tried in order: a bitmap stored in the row, then a named resource
            // of the providing package, then the built-in live folder icon.
            final int bitmapIndex = cursor.getColumnIndex(LiveFolders.ICON_BITMAP);
            if (bitmapIndex >= 0 && !cursor.isNull(bitmapIndex)) {
                final byte[] data = cursor.getBlob(bitmapIndex);
                return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
            }
            final int packageIndex = cursor.getColumnIndex(LiveFolders.ICON_PACKAGE);
            final int resourceIndex = cursor.getColumnIndex(LiveFolders.ICON_RESOURCE);
            if (packageIndex >= 0 && resourceIndex >= 0 && !cursor.isNull(packageIndex)) {
                try {
                    final PackageManager pm = context.getPackageManager();
                    final Resources res = pm.getResourcesForApplication(cursor.getString(packageIndex));
                    // With a null type and package, getIdentifier needs a fully qualified resource
                    // name, and it returns 0 when nothing matches.
                    final int id = res.getIdentifier(cursor.getString(resourceIndex), null, null);
                    if (id != 0) {
                        return res.getDrawable(id);
                    }
                } catch (Exception e) {
                    Log.e(DevConfig.LOG_TAG, "Cannot load live folder icon", e);
                }
            }
            return context.getResources().getDrawable(R.drawable.ic_launcher_folder_live);
        }
    }
}
