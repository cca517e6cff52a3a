/*
 * Settings row whose title previews drawer icon labels, using the label color, font size and font
 * read from PrefUtil, and no background color. onBindView captures the title TextView and applies
 * the preview. updatePreview can be called again after a setting changes. Only the package font
 * source changes the typeface: an empty package name or path clears it, and otherwise the font is
 * loaded from that package's assets.
 */
package mobi.callavex.ahome_test.preference;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.utils.PrefUtil;

public class DrawerFontPreviewPreference extends Preference {

    private TextView mTitleView;

    public DrawerFontPreviewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DrawerFontPreviewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerFontPreviewPreference(Context context) {
        super(context);
    }

    protected void onBindView(View view) {
        super.onBindView(view);
        mTitleView = (TextView) view.findViewById(android.R.id.title);

        updatePreview();
    }

    public void updatePreview() {

        // Before the first bind mTitleView is null, so nothing is updated.
        if (mTitleView != null) {
            mTitleView.setTextColor(PrefUtil.getDrawerIconLabelColor());
            // The size is taken as scaled pixels (sp), the unit setTextSize(float) uses.
            mTitleView.setTextSize(PrefUtil.getDrawerIconLabelFontSize());

            int fontSource = PrefUtil.getDrawerIconLabelFontSource();
            String fontPackage = PrefUtil.getDrawerIconLabelFontPackage();
            String fontPath = PrefUtil.getDrawerIconLabelFontPath();

            // A zip-file source falls through here and leaves the current typeface unchanged.
            if (fontSource == Constants.SOURCE_PACKAGE) {

                // remove custom font
                if (TextUtils.isEmpty(fontPackage) || TextUtils.isEmpty(fontPath)) {
                    // Setting a null typeface restores the default font.
                    mTitleView.setTypeface(null);
                } else {
                    // import font from other package
                    try {
                        // A missing package or font asset throws; the empty catch ignores it and
                        // the previous typeface stays.
                        Context otherContext = getContext().createPackageContext(fontPackage,
                                Context.CONTEXT_IGNORE_SECURITY);

                        AssetManager am = otherContext.getAssets();

                        Typeface typeface = Typeface.createFromAsset(am, fontPath);
                        mTitleView.setTypeface(typeface);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
