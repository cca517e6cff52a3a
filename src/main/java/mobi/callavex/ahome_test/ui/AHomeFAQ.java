/*
 * Shows a fixed set of titled entries in an expandable list, where expanding an entry reveals one
 * block of text. onCreate installs an adapter that reads two parallel static arrays of string
 * resource IDs. The group at position i shows QUESTIONS[i], and its single child shows ANSWERS[i].
 * Both arrays must keep the same length and order, because the group count comes from QUESTIONS
 * alone.
 */
package mobi.callavex.ahome_test.ui;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import mobi.callavex.ahome_test.R;

/**
 * Shows the change log and the frequently asked questions. Each question is a group whose only
 * child is its answer.
 */
public class AHomeFAQ extends ExpandableListActivity {

    /**
     * Index 0 is the change log, so faq_n sits at index n and pairs with answer_n at the same
     * index in ANSWERS.
     */
    private static final int[] QUESTIONS = {
        R.string.change_log,
        R.string.faq_1, R.string.faq_2, R.string.faq_3,
        R.string.faq_4, R.string.faq_5, R.string.faq_6,
        R.string.faq_7, R.string.faq_8, R.string.faq_9
    };

    private static final int[] ANSWERS = {
        R.string.change_log_content,
        R.string.answer_1, R.string.answer_2, R.string.answer_3,
        R.string.answer_4, R.string.answer_5, R.string.answer_6,
        R.string.answer_7, R.string.answer_8, R.string.answer_9
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ahome_faq_and_change_log);
        setListAdapter(new FAQAdapter(this));
    }

    private static class FAQAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public FAQAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The answer is looked up by group alone because every group has exactly one child, so
            // childPosition is ignored.
            return mContext.getString(ANSWERS[groupPosition]);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Reusing the group position as the child ID keeps IDs unique, since each group has
            // only one child.
            return groupPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.list_item_answer, parent, false);
            }
            // The cast assumes the root of the inflated layout is a TextView; a recycled
            // convertView comes from this same layout.
            TextView tvItem = (TextView) v;
            // Passing the resource ID lets the TextView resolve the string itself.
            tvItem.setText(ANSWERS[groupPosition]);
            return tvItem;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mContext.getString(QUESTIONS[groupPosition]);
        }

        @Override
        public int getGroupCount() {
            return QUESTIONS.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.list_item_theme_category, parent, false);
            }
            TextView tvItem = (TextView) v;
            tvItem.setText(QUESTIONS[groupPosition]);
            return tvItem;
        }

        @Override
        public boolean hasStableIds() {
            // IDs are positions in fixed arrays, so they never change between refreshes.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers are only shown, so tapping them does nothing.
            return false;
        }
    }
}
