/*
 * Binds ApplicationInfo entries of a shared list to boxed TextViews that show the icon above the
 * title. Label colour, typeface and size are read from PrefUtil and AHome on every bind, so
 * rebinding shows changed settings without a new adapter.
 */
package mobi.callavex.ahome_test.ui.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

/**
 * Adapter of the drawer grids and of user folders: one boxed icon with its label per app.
 */
public class ApplicationsAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<ApplicationInfo> mApps;

    /**
     * The list is kept by reference, not copied: the app loader fills it after the adapter is
     * made, and notifyDataSetChanged() shows the changes.
     */
    public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps) {
        mContext = context;
        mApps = apps;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ApplicationInfo info = mApps.get(position);

        // Recycled views are reused; every attribute below is set again, so nothing from the
        // earlier item carries over.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
        }

        // The row carries no tag: a drag from the drawer reads the source view's tag as an
        // ItemInfo.
        final TextView textView = (TextView) convertView;
        textView.setTextColor(PrefUtil.getDrawerIconLabelColor());
        textView.setTypeface(AHome.sDrawerTypeface);
        textView.setTextSize(PrefUtil.getDrawerIconLabelFontSize());

        // The thumbnail is made once and stored back on the shared ApplicationInfo, with filtered
        // marking it done, so later binds reuse it. A null icon is left alone and the row shows no
        // drawable.
        if (!info.filtered && info.icon != null) {
            info.icon = Utilities.createIconThumbnail(info.icon, mContext);
            info.filtered = true;
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
        textView.setText(info.title);

        return convertView;
    }
}
