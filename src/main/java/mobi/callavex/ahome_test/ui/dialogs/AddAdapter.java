/*
 * Supplies the five fixed rows of the add dialog, each an icon and a label taken from the same
 * index of two parallel arrays.
 */
package mobi.callavex.ahome_test.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.callavex.ahome_test.R;

/**
 * Rows of the "add to desktop" dialog. The order is fixed: AddShortcutDialog.onClick switches on
 * the row position (0 shortcut, 1 widget, 2 folder, 3 wallpaper, 4 theme).
 */
public class AddAdapter extends BaseAdapter {
    /**
     * LABELS and ICONS are parallel: index i of each makes row i, so both must keep the same
     * length and order.
     */
    private static final int[] LABELS = {
            R.string.group_shortcuts, R.string.group_widgets, R.string.group_folders,
            R.string.group_wallpapers, R.string.group_themes
    };

    private static final int[] ICONS = {
            R.drawable.ic_launcher_shortcut, R.drawable.ic_launcher_appwidget, R.drawable.ic_launcher_folder,
            R.drawable.ic_launcher_wallpapers, R.drawable.ic_launcher_theme
    };

    private final LayoutInflater mInflater;

    public AddAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the label's string resource id as an Integer, not its text.
        return LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; icon and text are set on every call, so nothing from its
        // earlier position remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_add_shortcut, parent, false);
        }

        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(ICONS[position]);
        ((TextView) convertView.findViewById(R.id.title)).setText(LABELS[position]);

        return convertView;
    }
}
