/*
 * Models a widget supplied by another app, with the icon shown for it in the widget picker and an
 * intent saved alongside the base fields.
 */
package mobi.callavex.ahome_test.ui.models;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import mobi.callavex.ahome_test.Constants;

public class ExternalWidget extends Widget {
    public Drawable icon;
    public Intent intent;

    public ExternalWidget() {
        itemType = Constants.ITEM_TYPE_WIDGET;
        subType = Constants.SUB_TYPE_APP_WIDGET;
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        // The intent must be set before saving, because it is stored as the string returned by its
        // toURI call.
        values.put("intent", intent.toURI());
    }
}
