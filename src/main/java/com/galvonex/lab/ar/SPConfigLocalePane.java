/*
 * Shows the available locale names as a single-choice checkbox list and stores the chosen name in
 * the pref_locale_id preference. onCreate sets that preference to the first name when it is
 * missing, then remembers the value in mLocale. CheckboxSimpleAdapter keeps exactly one row
 * checked by tracking the checked position and tagging each checkbox with its row position.
 * Picking a name that differs from the one current at startup shows a restart notice.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPLayerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPConfigLocalePane extends Activity {
    private static final String TAG = SPConfigLocalePane.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    private ListView mListView;
    private String mLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SPEnv.getResourceId(this, "layout", "config_locale"));

        mListView = (ListView) findViewById(SPEnv.getResourceId(this, "id", "locale_list"));

        String[] columns = SPLayerData.simpleListItemColumns;
        List<Map<String, String>>listItems = new ArrayList<Map<String, String>>();
        String [] locales = getResources().getStringArray(SPEnv.getResourceId(this, "array", "locale_name_array"));
        int count = locales.length;

        // Each row map holds its index as text under the first column and the locale name under
        // the second; only the name is shown.
        for(int i=0; i < count; i++) {
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put(columns[0], String.valueOf(i));
        	map.put(columns[1], locales[i]);
            listItems.add(map);
        }

        String select_locale = SPConfig.getPreferenceString(this, "pref_locale_id");

        // The first array entry is the default when nothing has been stored yet.
        if(select_locale == null)
            SPConfig.setPreferenceString(this, "pref_locale_id", locales[0]);

        // Locale in effect when the screen opened; later choices are compared against it to decide
        // whether to ask for a restart.
        mLocale = SPConfig.getPreferenceString(SPConfigLocalePane.this, "pref_locale_id");

        mListView.setFooterDividersEnabled(false);

        SimpleAdapter sa = new CheckboxSimpleAdapter(this,
                listItems,
                SPEnv.getResourceId(this, "layout", "config_locale_list"),
                new String []{columns[1]}, new int[]{SPEnv.getResourceId(this, "id", "checkbox_name")});

        mListView.setAdapter(sa);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((CheckBox) view.findViewById(SPEnv.getResourceId(SPConfigLocalePane.this, "id", "checkbox_rect"))).setChecked(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SPEnv.postStopLocListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SPEnv.startLocListener(this);
    }

    /**
     * Makes the checkboxes behave like radio buttons. mCurrChecked is the position of the checked
     * row and is updated both when rows are drawn and when the user picks one.
     */
    private class CheckboxSimpleAdapter extends SimpleAdapter {
        private int mCurrChecked;

        public CheckboxSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
          String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            final CheckBox c = (CheckBox) v.findViewById(SPEnv.getResourceId(SPConfigLocalePane.this, "id", "checkbox_rect"));
            if (c != null) {
                final HashMap<String, String> map = (HashMap<String, String>) getItem(position);
                final String localeId = map.get(SPLayerData.simpleListItemColumns[1]);
                // The position tag lets the listener find its row and lets findViewWithTag locate
                // the previously checked checkbox.
                c.setTag(position);

                // The stored preference is compared with the row's name, so the checked row
                // follows the saved value even as views are recycled.
                if(SPConfig.getPreferenceString(SPConfigLocalePane.this, "pref_locale_id").equals(localeId)) {
                    mCurrChecked = position;
                    c.setChecked(true);
                } else {
                    c.setChecked(false);
                }

                c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int pos = Integer.parseInt(buttonView.getTag().toString());

                        if(isChecked) {
                            if(pos != mCurrChecked) {
                                // findViewWithTag only finds rows currently on screen; a row
                                // scrolled away is redrawn unchecked by getView, because the
                                // preference has already changed.
                                View curView = mListView.findViewWithTag(mCurrChecked);
                                mCurrChecked = pos;
                                if(curView != null) ((CheckBox) curView).setChecked(false);
                                ViewGroup vg = (ViewGroup) buttonView.getParent();
                                TextView tv = (TextView) vg.findViewById(SPEnv.getResourceId(SPConfigLocalePane.this, "id", "checkbox_name"));
                                // The preference stores the displayed name, the same value getView
                                // compares against.
                                SPConfig.setPreferenceString(SPConfigLocalePane.this, "pref_locale_id", tv.getText().toString());
                                if(mLocale.equals(SPConfig.getPreferenceString(SPConfigLocalePane.this, "pref_locale_id")) == false) {
                                    SPUtil.showAlertDialog(SPConfigLocalePane.this,
                                        null,
                                        getString(SPEnv.getResourceId(SPConfigLocalePane.this, "string", "need_restart")));
                                }
                            }
                        } else if (pos == mCurrChecked) {
                            // Unchecking the current row is undone, so one row always stays
                            // checked.
                            buttonView.setChecked(true);
                        }
                    }
                });
            }
            return v;
        }
    }
}
