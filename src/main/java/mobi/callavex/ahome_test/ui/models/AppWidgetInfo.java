package mobi.callavex.ahome_test.ui.models;

import android.appwidget.AppWidgetHostView;
import android.content.ContentValues;

import mobi.callavex.ahome_test.Constants;

/**
 * Represents an app widget item.
 */
public class AppWidgetInfo extends ItemInfo {

    /**
     * Identifier for this widget when talking with AppWidgetManager for updates.
     */
    public int appWidgetId;

    /**
     * View that holds this widget after it's been created.
     */
    public AppWidgetHostView hostView = null;

    public AppWidgetInfo(int appWidgetId) {
        this.itemType = Constants.ITEM_TYPE_WIDGET;
        this.subType = Constants.SUB_TYPE_APP_WIDGET;
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("appWidgetId", appWidgetId);
    }

    @Override
    public String toString() {
        return Integer.toString(appWidgetId);
    }
}
