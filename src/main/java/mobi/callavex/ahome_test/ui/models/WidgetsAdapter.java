/*
 * Feeds a list of widget templates to an adapter view, turning each one into a single TextView
 * with an icon above its label. getView styles the label from drawer preferences, then picks the
 * icon and text by the widget's subtype. Built-in subtypes use bundled drawables and strings,
 * while app widgets use the ExternalWidget's own icon and title. The list passed in is kept by
 * reference, so later changes to it are seen by getCount and getItem.
 */
package mobi.callavex.ahome_test.ui.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.ui.AHome;
import mobi.callavex.ahome_test.utils.PrefUtil;

/**
 * Adapter to show the list of available widgets.
 */
public class WidgetsAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Backing list; the position given to getItem and getView indexes straight into it.
     */
    private ArrayList<Widget> mWidgets;

    public WidgetsAdapter(Context context, ArrayList<Widget> list) {
        mWidgets = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mWidgets.size();
    }

    @Override
    public Object getItem(int position) {
        return mWidgets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id holds only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Widget info = (Widget) getItem(position);

        // A recycled row is reused when one is offered; otherwise one is inflated from the boxed
        // application layout without attaching it to the parent.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
        }

        Context context = parent.getContext();
        // The cast requires the root of that row layout to be a TextView.
        final TextView textView = (TextView) convertView;
        // Styling is applied on every call, so recycled rows also pick up the current drawer label
        // color, typeface and size.
        textView.setTextColor(PrefUtil.getDrawerIconLabelColor());
        textView.setTypeface(AHome.sDrawerTypeface);
        textView.setTextSize(PrefUtil.getDrawerIconLabelFontSize());

        Drawable d;
        // A subtype with no case here sets neither icon nor text, so a recycled row keeps what it
        // showed before.
        switch (info.subType) {
        case Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK:
            d = context.getResources().getDrawable(R.drawable.widget_analog_clock);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            textView.setText(R.string.widget_analog_clock);
            break;
        // The wide and the square digital clock share this subtype, so both get the same icon and
        // label.
        case Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK:
            d = context.getResources().getDrawable(R.drawable.widget_digital_clock);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            textView.setText(R.string.widget_digital_clock);
            break;
        case Constants.SUB_TYPE_WIDGET_STOCK:
            d = context.getResources().getDrawable(R.drawable.widget_stock);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            textView.setText(R.string.widget_stock);
            break;
        case Constants.SUB_TYPE_WIDGET_ESPN:
            d = context.getResources().getDrawable(R.drawable.widget_espn);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            textView.setText(R.string.widget_espn);
            break;
        case Constants.SUB_TYPE_WIDGET_RSS_READER:
            d = context.getResources().getDrawable(R.drawable.widget_rss_reader);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            textView.setText(R.string.widget_rss_reader);
            break;
        case Constants.SUB_TYPE_WIDGET_SEARCH:
            d = context.getResources().getDrawable(R.drawable.widget_search);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            textView.setText(R.string.widget_search);
            break;
        case Constants.SUB_TYPE_WIDGET_WEATHER:
            d = context.getResources().getDrawable(R.drawable.widget_weather);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            textView.setText(R.string.widget_weather);
            break;
        case Constants.SUB_TYPE_APP_WIDGET:
            // Items with the app widget subtype must be ExternalWidget instances, or this cast
            // throws ClassCastException.
            final ExternalWidget ewInfo = (ExternalWidget)info;
            textView.setText(ewInfo.title);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, ewInfo.icon, null, null);
            break;
        }
        return convertView;
    }
}
