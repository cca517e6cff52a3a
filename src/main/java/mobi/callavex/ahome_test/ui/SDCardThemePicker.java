/*
 * Shows the theme zips in the aHome/Theme folder on external storage as an expandable list, with
 * theme categories as groups and theme names as children, and saves the picked theme to
 * preferences. onCreate shows a progress dialog and starts a background thread that opens each
 * zip, reads its themes.xml through ThemeXMLParser and merges the results into three shared
 * collections. The thread then hands work to the UI thread to remove the progress dialog and
 * either set a ThemeAdapter over those collections or show a warning. A child click builds a zip
 * URI plus the theme path, stores it with the zip-file source and closes the activity.
 */
package mobi.callavex.ahome_test.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import mobi.callavex.ahome_test.Constants;
import mobi.callavex.ahome_test.R;
import mobi.callavex.ahome_test.utils.DialogUtil;
import mobi.callavex.ahome_test.utils.PrefUtil;
import mobi.callavex.ahome_test.utils.Utilities;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SDCardThemePicker extends ExpandableListActivity implements DialogUtil.ProgressDialogListener, DialogUtil.WarningDialogListener {
    
    /**
     * Ids for the managed dialogs built in onCreateDialog; the background thread removes and shows
     * them by these ids.
     */
    private static final int DIALOG_PARSING_THEME_LIST = 1;
    private static final int DIALOG_NO_SD_CARD = 2;
    private static final int DIALOG_NO_THEME_FOUND = 3;
    
    /**
     * Holds a reference to the activity only while it is alive, so the thread's UI callbacks can
     * be turned off from onDestroy.
     */
    private ParsingThemeRunnable mRunnable = new ParsingThemeRunnable();
    private Thread mParseThread = null;
    /**
     * Category names in sorted order; group positions in the list index into this list.
     */
    private List<String> mThemeCategories;
    /**
     * Themes per category, filled by the parse thread from every zip and read by the adapter and
     * onChildClick.
     */
    private Map<String, List<Theme>> mThemes;
    /**
     * Zip that each parsed Theme came from, looked up on click to build the stored URI.
     */
    private Map<Theme, File> mThemeFiles;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_card_theme_picker);
        
        // Shown before the thread starts so the dialog already exists when the thread removes it,
        // however fast parsing finishes.
        showDialog(DIALOG_PARSING_THEME_LIST);
        
        // The collections are created before the thread starts because the thread writes into them
        // straight away.
        mThemeCategories = new ArrayList<String>();
        mThemes = new HashMap<String, List<Theme>>();
        mThemeFiles = new HashMap<Theme, File>();
        
        mRunnable.setActivity(this);
        mParseThread = new Thread(mRunnable);
        mParseThread.start();
    }

    @Override
    protected void onDestroy() {
        // Clearing the activity makes every later UI callback of the runnable a no-op, so nothing
        // touches dialogs or the adapter of a destroyed activity.
        mRunnable.setActivity(null);
        if(mParseThread != null) {
            try {
                mParseThread.interrupt();
                mParseThread = null;
            }
            catch(RuntimeException e) {
                // Ignore
            }
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_PARSING_THEME_LIST:
            // The progress dialog is cancelable and reports cancel to this activity, which then
            // finishes.
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id, getString(R.string.hint_parsing_theme_list), true, this);
            break;

        case DIALOG_NO_SD_CARD:
            // Both warnings are single-button OK dialogs that report back through
            // onWarningDialogOK.
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_no_sd_card), this);
            break;

        case DIALOG_NO_THEME_FOUND:
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_no_theme_zip_found), this);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /* (non-Javadoc)
     * @see mobi.callavex.ahome_test.utils.DialogUtil.WarningDialogListener#onWarningDialogCancel(int)
     */
    @Override
    public void onWarningDialogCancel(int id) {
        // Nothing to do
    }

    /* (non-Javadoc)
     * @see mobi.callavex.ahome_test.utils.DialogUtil.WarningDialogListener#onWarningDialogOK(int)
     */
    @Override
    public void onWarningDialogOK(int id) {
        // Only the no-SD-card warning closes the activity; after the no-theme warning the user
        // stays on the empty list.
        switch(id) {
        case DIALOG_NO_SD_CARD:
            finish();
            break;
        
        default:
            break;
        }
    }

    /* (non-Javadoc)
     * @see mobi.callavex.ahome_test.utils.DialogUtil.ProgressDialogListener#onProgressDialogCancel(int)
     */
    @Override
    public void onProgressDialogCancel(int id) {
        switch(id) {
        case DIALOG_PARSING_THEME_LIST:
            finish();
            break;
        
        default:
            break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.ExpandableListActivity#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Group and child positions map straight into the sorted categories and that category's
        // theme list, the same lookup the adapter uses.
        super.onChildClick(parent, v, groupPosition, childPosition, id);
        final String category = mThemeCategories.get(groupPosition);
        Theme theme = mThemes.get(category).get(childPosition);
        // Files are keyed by the theme entry, so two zips holding a theme with the same name each
        // keep their own zip.
        File file = mThemeFiles.get(theme);
        
        Uri uri = Uri.fromFile(file);
        String newTheme = uri.toString() + "?path=" + theme.path;
        String oldTheme = PrefUtil.getThemePackage();
        int oldSource = PrefUtil.getThemeSource();
        // Preferences are written only when the theme string or the source differs; the toast and
        // finish happen in every case.
        if(!newTheme.equals(oldTheme) || oldSource != Constants.SOURCE_ZIP_FILE) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(PrefUtil.P_THEME_PACKAGE, newTheme);
            edit.putInt(PrefUtil.P_THEME_SOURCE, Constants.SOURCE_ZIP_FILE);
            edit.commit();
        }
        Toast.makeText(SDCardThemePicker.this, String.format(getString(R.string.theme_selected), theme.name), Toast.LENGTH_SHORT).show();
        finish();
        
        return true;
    }

    /**
     * Runs on the worker thread started in onCreate; all dialog and adapter work is posted back
     * with runOnUiThread, and each post is skipped once mActivity is null.
     */
    private class ParsingThemeRunnable implements Runnable {
        private Activity mActivity;
        
        private Certificate[] loadCertificates(JarFile jarFile, JarEntry je, byte [] readBuffer) {
            try {
                // We must read the stream for the JarEntry to retrieve
                // its certificates.
                InputStream is = jarFile.getInputStream(je);
                while (is.read(readBuffer, 0, readBuffer.length) != -1) {}
                is.close();
                return je != null ? je.getCertificates() : null;
            } catch (IOException e) {
                Log.w("aHome", "Exception reading " + je.getName() + " in "
                        + jarFile.getName(), e);
            }
            return null;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // First, we check the external storage existence
            if(Utilities.hasExternalStorage() == true) {
                // Search the path with extension "zip" under /aHome/Theme in SDCard
                File aHomeDir = new File(Environment.getExternalStorageDirectory(), "aHome/Theme");
                // If the dir exists, list all files with extension "zip" in it
                if(aHomeDir.exists()) {
                    // Only entries whose extension is "zip" in any letter case are kept.
                    File [] files = aHomeDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File path) {
                            return Utilities.getExtension(path).equalsIgnoreCase("zip");
                        }
                    });
                    
                    // A folder with no zips, or whose listing fails and returns null, leads to the
                    // no-theme warning.
                    if(files != null && files.length > 0) {
                        // Second, use ThemeXMLParser to parse the theme list in all zip file. 
                        for(File file : files) {
                            JarFile jarFile = null;
                            try {
                                // Each zip is opened as a jar and only its themes.xml entry is
                                // read; any exception inside one zip is printed and that zip is
                                // skipped while the loop goes on with the rest.
                                jarFile = new JarFile(file);
                                JarEntry je = jarFile.getJarEntry("themes.xml");

                                InputStream is = jarFile.getInputStream(je);
                                if (is != null) {
                                    // themes.xml is read whole, decoded as UTF-8 and parsed into a
                                    // category-to-themes map.
                                    Map<String, List<Theme>> themes = ThemeXMLParser.parseThemes(Utilities.getUTF8String(Utilities.dataOfInputStream(is)));
                                    for (Map.Entry<String, List<Theme>> e : themes.entrySet()) {
                                        String category = e.getKey();
                                        List<Theme> tList = e.getValue();
                                        // Categories from several zips are merged: a category seen
                                        // again gets the new themes appended, so each zip's themes
                                        // stay sorted by name among themselves but zips follow the
                                        // file listing order.
                                        List<Theme> existed = mThemes.get(category);
                                        if (existed == null) {
                                            existed = new ArrayList<Theme>();
                                            mThemes.put(category, existed);
                                        }
                                        existed.addAll(tList);
                                        for(Theme t : tList) {
                                            // Every parsed theme is tied to the zip it came from
                                            // so the click handler can rebuild the URI.
                                            mThemeFiles.put(t, file);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (jarFile != null) {
                                    try {
                                        jarFile.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                        // Keys are sorted here because the HashMap gives no order; if every zip
                        // failed the list is simply empty and no warning is shown.
                        mThemeCategories.addAll(mThemes.keySet());
                        Collections.sort(mThemeCategories);
                        // Third, show a tree view that use the category as group and theme name as child
                        reloadList();
                    }
                    else {
                        showNoThemeDialog();
                    }
                    // Runs after both branches; in the no-theme branch the dialog has already been
                    // removed, so this only matters if reloadList's removal has not happened yet.
                    endProgressDialog();
                }
                else {
                    // A missing aHome/Theme folder is treated the same as a folder without zips.
                    showNoThemeDialog();
                }
            }
            else {
                showNoSDCardDialog();
            }
        }
        
        /**
         * Sets a fresh adapter over the shared collections once parsing is complete, after
         * dropping the progress dialog.
         */
        private void reloadList() {
            if(mActivity != null) {
                runOnUiThread(new Runnable() {
                    /* (non-Javadoc)
                     * @see java.lang.Runnable#run()
                     */
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PARSING_THEME_LIST);
                        setListAdapter(new ThemeAdapter(SDCardThemePicker.this, mThemeCategories, mThemes));
                    }
                });
            }
        }
        
        /**
         * Replaces the progress dialog with the warning whose OK closes the activity.
         */
        private void showNoSDCardDialog() {
            if(mActivity != null) {
                runOnUiThread(new Runnable() {
                    /* (non-Javadoc)
                     * @see java.lang.Runnable#run()
                     */
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PARSING_THEME_LIST);
                        showDialog(DIALOG_NO_SD_CARD);
                    }
                });
            }
        }
        
        /**
         * removeDialog drops the cached dialog as well as dismissing it, so it would be rebuilt if
         * shown again.
         */
        private void endProgressDialog() {
            if(mActivity != null) {
                runOnUiThread(new Runnable() {
                    /* (non-Javadoc)
                     * @see java.lang.Runnable#run()
                     */
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PARSING_THEME_LIST);
                    }
                });
            }
        }
        
        /**
         * Replaces the progress dialog with the no-theme warning; the activity stays open after
         * OK.
         */
        private void showNoThemeDialog() {
            if(mActivity != null) {
                runOnUiThread(new Runnable() {
                    /* (non-Javadoc)
                     * @see java.lang.Runnable#run()
                     */
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PARSING_THEME_LIST);
                        showDialog(DIALOG_NO_THEME_FOUND);
                    }
                });
            }
        }
        
        /**
         * Called with the activity in onCreate and with null in onDestroy.
         */
        public void setActivity(Activity act) {
            mActivity = act;
        }
    }
    
    /**
     * Reads the same list and map that the activity holds, so group positions follow the sorted
     * category list and child positions follow each category's theme list.
     */
    private static class ThemeAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;
        private List<String> mGroups;
        private Map<String, List<Theme>> mThemes;
        
        public ThemeAdapter(Context context, List<String> groups, Map<String, List<Theme>> themes) {
            mInflater = LayoutInflater.from(context);
            mGroups = groups;
            mThemes = themes;
        }
        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChild(int, int)
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Both lookups assume every category in mGroups has a list in mThemes, which holds
            // because the groups are built from that map's keys.
            return mThemes.get(mGroups.get(groupPosition)).get(childPosition);
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildId(int, int)
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the group into the upper bits and the child into the low 16 bits, e.g. group 2
            // and child 5 give 2 << 16 | 5 = 131077; ids stay distinct while child positions fit
            // in 16 bits.
            return (groupPosition << 16) | (childPosition);
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null) {
                // The row layout is inflated only when no recycled view is offered; its root is
                // cast to a TextView.
                v = mInflater.inflate(R.layout.list_item_theme, parent, false);
            }
            TextView tvItem = (TextView)v;
            Theme theme = (Theme)getChild(groupPosition, childPosition);
            tvItem.setText(theme.name);
            return tvItem;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return mThemes.get(mGroups.get(groupPosition)).size();
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are just positions, which stays consistent because the adapter is replaced
            // rather than changed in place.
            return groupPosition;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if(v == null) {
                v = mInflater.inflate(R.layout.list_item_theme_category, parent, false);
            }
            TextView tvItem = (TextView)v;
            tvItem.setText(mGroups.get(groupPosition));
            return tvItem;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
    }
    
    /**
     * Parses a themes.xml body into themes grouped by category, each group sorted by name.
     */
    private static final class ThemeXMLParser {
        /**
         * Advances past everything up to the end tag with the same name as the current start tag,
         * so unknown elements and their content are ignored.
         */
        private static void skipUnknownTag(XmlPullParser parser) throws Exception {
            String tag = parser.getName();
            while(parser.next() > XmlPullParser.START_DOCUMENT) {
                if((parser.getEventType() == XmlPullParser.END_TAG) && (parser.getName().equals(tag))) {
                    break;
                }
            }
            return;
        }
        
        private static String getAttributeValue(XmlPullParser parser, String name) {
            String value = parser.getAttributeValue("", name);
            // A missing attribute becomes an empty string rather than null, so e.g. a theme with
            // no category is filed under the "" group.
            return (value == null) ? "" : value.trim();
        }
        
        /**
         * Expects a root themes element whose children are theme elements carrying category, name,
         * path and screenshot attributes; require throws on any other layout, and the caller then
         * skips that zip.
         */
        public static Map<String, List<Theme>> parseThemes(String body) throws Exception {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(body));
            Map<String, List<Theme>> result = new HashMap<String, List<Theme>>();
            // First, we move to first sub node need to parse
            parser.nextTag();
            // Make sure we are in correct start
            parser.require(XmlPullParser.START_TAG, "", "themes");
            // Loops over each child element of themes until nextTag reaches the closing themes
            // tag.
            while(parser.nextTag() == XmlPullParser.START_TAG) {
                String nodeName = parser.getName();
                parser.require(XmlPullParser.START_TAG, "", nodeName);
                // After the attributes are read, nextTag must land on the theme's own end tag, so
                // a theme element with child elements fails the require below.
                if("theme".equals(nodeName)) {
                    Theme theme = new Theme();
                    theme.category = getAttributeValue(parser, "category");
                    theme.name = getAttributeValue(parser, "name");
                    theme.path = getAttributeValue(parser, "path");
                    theme.screenshot = getAttributeValue(parser, "screenshot");
                    List<Theme> themes = result.get(theme.category);
                    if(themes == null) {
                        themes = new ArrayList<Theme>();
                        result.put(theme.category, themes);
                    }
                    themes.add(theme);
                    // Skip end tag
                    parser.nextTag();
                }
                else {
                    skipUnknownTag(parser);
                }
                // currentNode must be END_TAG
                parser.require(XmlPullParser.END_TAG, "", nodeName);
            }
            // Confirms the loop ended on the root's closing tag rather than some other end tag.
            parser.require(XmlPullParser.END_TAG, "", "themes");
            // Names are compared ignoring case, so "beta" sorts before "Gamma".
            Comparator<Theme> c = new Comparator<Theme>() {
                @Override
                public int compare(Theme a, Theme b) {
                    return a.name.compareToIgnoreCase(b.name);
                }
            };
            for(Map.Entry<String, List<Theme>> e : result.entrySet()) {
                List<Theme> themes = e.getValue();
                Collections.sort(themes, c);
            }
            return result;
        }
    }
    
    /**
     * Plain data for one theme entry; it defines no equals or hashCode, so map lookups keyed by
     * Theme match the same instance only.
     */
    private static final class Theme {
        public String category;
        public String name;
        public String path;
        public String screenshot;
    }
}
