/*
 * Describes the built-in widgets the launcher can place. Each static factory fills in the widget
 * item type, a subtype, a cell span and the layout to inflate, and the copy constructor clones one
 * of these templates for placement. Stock, ESPN and RSS reader heights are read from PrefUtil
 * rather than fixed, so a template made earlier and a copy made later can differ in height.
 */
package mobi.callavex.ahome_test.ui.models;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.PrefUtil;

public class Widget extends ItemInfo {
    /**
     * Layout resource inflated to render this widget; each factory sets it and the copy
     * constructor carries it over.
     */
    public int layoutResource;

    /**
     * Leaves every field at its default, so the caller must set type, subtype, span and layout, as
     * the factories below do.
     */
    public Widget() {}

    /**
     * Copies type, span, layout and cell position. The stock, ESPN and RSS reader widgets then
     * take their height from the current preferences instead of from the source.
     */
    public Widget(Widget source) {
        itemType = source.itemType;
        subType = source.subType;
        spanX = source.spanX;
        spanY = source.spanY;
        layoutResource = source.layoutResource;
        cellX = source.cellX;
        cellY = source.cellY;
        // Subtypes not listed keep the source's spanY, so a copy of a 2x2 analog clock stays 2x2.
        switch (subType) {
        case Constants.SUB_TYPE_WIDGET_STOCK:
            spanY = PrefUtil.getDefaultStockWidgetHeight();
            break;
        case Constants.SUB_TYPE_WIDGET_ESPN:
            spanY = PrefUtil.getDefaultESPNWidgetHeight();
            break;
        case Constants.SUB_TYPE_WIDGET_RSS_READER:
            spanY = PrefUtil.getDefaultRSSReaderWidgetHeight();
            break;
        }
    }

    /**
     * Two-by-two analog clock whose height is fixed, not taken from preferences.
     */
    public static Widget makeAnalogClock() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK;
        result.spanX = 2;
        result.spanY = 2;
        result.layoutResource = R.layout.widget_analog_clock;
        return result;
    }

    /**
     * Four columns wide; the row count follows the current ESPN height preference, as the copy
     * constructor's ESPN case does too.
     */
    public static Widget makeESPN() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_ESPN;
        result.spanX = 4;
        result.spanY = PrefUtil.getDefaultESPNWidgetHeight();
        result.layoutResource = R.layout.widget_espn;
        return result;
    }

    public static Widget makeRSSReader() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_RSS_READER;
        result.spanX = 4;
        result.spanY = PrefUtil.getDefaultRSSReaderWidgetHeight();
        result.layoutResource = R.layout.widget_rss_reader;
        return result;
    }

    public static Widget makeStock() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_STOCK;
        result.spanX = 4;
        result.spanY = PrefUtil.getDefaultStockWidgetHeight();
        result.layoutResource = R.layout.widget_stock;
        return result;
    }

    /**
     * Four-by-one digital clock; makeSquareDigitalClock uses the same subtype and differs only in
     * span and layout, so code that switches on subtype cannot tell the two apart.
     */
    public static Widget makeDigitalClock() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK;
        result.spanX = 4;
        result.spanY = 1;
        result.layoutResource = R.layout.widget_digital_clock;
        return result;
    }

    public static Widget makeSquareDigitalClock() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK;
        result.spanX = 2;
        result.spanY = 2;
        result.layoutResource = R.layout.widget_square_digital_clock;
        return result;
    }

    /**
     * Four-by-one search bar with a fixed height.
     */
    public static Widget makeSearch() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_SEARCH;
        result.spanX = 4;
        result.spanY = 1;
        result.layoutResource = R.layout.widget_search;
        return result;
    }

    /**
     * Four-by-one weather strip with a fixed height.
     */
    public static Widget makeWeather() {
        Widget result = new Widget();
        result.itemType = Constants.ITEM_TYPE_WIDGET;
        result.subType = Constants.SUB_TYPE_WIDGET_WEATHER;
        result.spanX = 4;
        result.spanY = 1;
        result.layoutResource = R.layout.widget_weather;
        return result;
    }
}
