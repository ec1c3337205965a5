/*
 * Lists the user's saved favorites from the local database and lets the user filter them by
 * service category or delete one. setFavClass fills a spinner with the main service layers, after
 * dropping entries that are hidden or need a newer app version, and puts an "all" entry at the
 * top. Each spinner selection reloads the list through fillData, which swaps in a new cursor.
 * Deleting a favorite refreshes the list with the category still selected. The database adapter
 * lives from onCreate until onDestroy.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPMainData;

import java.util.ArrayList;

public class SPConfigFavoritePane extends Activity {
    private static final String TAG = SPConfigFavoritePane.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    private SPDbAdapter mDbadapter;
    private Cursor mCursor;
    private Spinner mClassSpinner;
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbadapter = new SPDbAdapter(this);
        setContentView(SPEnv.getResourceId(this, "layout", "config_favorite"));
        findviews();
        setFavClass();
        fillData();
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		if(mDbadapter != null){
			mDbadapter.close();
			mDbadapter = null;
		}
    }

    /**
     * An empty sid loads every favorite; any other value loads only that category. The previous
     * cursor is closed first, so only one stays open.
     */
    private void fillData(String sid){
        if (mCursor != null)
            mCursor.close();
        if (sid.equals(""))
            mCursor = mDbadapter.getAllFavorites();
        else
            mCursor = mDbadapter.getFavorites(sid);

        // With no cursor, a text view holding the "no data" message is set as the list's empty
        // view.
        if(mCursor == null) {
        	TextView tv = new TextView(this);
        	tv.setText(SPEnv.getResourceId(this, "string", "fav_nodata"));
            mList.setEmptyView(tv);
        }else{
            // Binds the columns u1 and addr to the user1 and address views of each row.
            String []from = new String[] {"u1", "addr"};
            int []to = new int[] {SPEnv.getResourceId(this, "id", "user1"), SPEnv.getResourceId(this, "id", "address")};
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, SPEnv.getResourceId(this, "layout", "config_favorite_items"), mCursor, from, to);
            mList.setAdapter(adapter);
		}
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
        String select_area = SPConfig.getPreferenceString(this, "pref_area_selected");
        // Rebuilds the spinner and list on return only when an area has been chosen, meaning the
        // stored name is longer than one character.
        if(select_area != null && select_area.length()>1){
            setFavClass();
            fillData();
        }
    }

    private void fillData() {
        fillData("");
    }

    private void setFavClass() {
        SPServiceManager spmamager = SPServiceManager.getInstance();
        ArrayList<SPLayerData> list = spmamager.getMainLayers();
        // Drops the last entry of the main layer list before filtering.
        list.remove(list.size()-1);
        for(int i=0;i<list.size();i++){
            SPMainData maindata = (SPMainData) list.get(i);
            String appVer = maindata.getAppVer();
            String index = maindata.getIndex();
            String msi = SPEnv.appVersionName;
            // Removes layers whose required app version is newer than the running one, and layers
            // that are not indexed. i is stepped back so the next element is not skipped after the
            // shift.
            if( (appVer != null && appVer.length() > 0 && SPVersion.parse(appVer).compareTo(SPVersion.parse(SPEnv.appVersionName)) > 0 ) || 
            	maindata.isIndexed() == false ) {
            	list.remove(i--);
            }
            //remove the "add favorite" type
            if(maindata.toString().equals(SPEnv.getResourceId(this, "string", "main_serv_fav_name"))){
            	list.remove(i);
            }
        }

        // The "select all" entry goes in at position 0, so it is the spinner's first and default
        // item; selecting it passes its id to fillData.
        SPMainData main = new SPMainData();
        main.setName(getResources().getText(SPEnv.getResourceId(this, "string", "fav_select_all")).toString());
        list.add(0, main);
        ArrayAdapter<SPLayerData> dataAdapter = new ArrayAdapter<SPLayerData>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mClassSpinner.setAdapter(dataAdapter);
        // Fires on the initial selection as well as on user changes, so the list fills whenever
        // the adapter is set.
        mClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                SPMainData main = (SPMainData)((Spinner)spinner).getSelectedItem();
                fillData(main.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void findviews() {
        mClassSpinner = (Spinner) findViewById(SPEnv.getResourceId(this, "id", "fav_class"));
        mList = (ListView) findViewById(SPEnv.getResourceId(this, "id", "fav_listview"));
        mList.setEmptyView(findViewById(SPEnv.getResourceId(this, "id", "empty")));
        mList.setFooterDividersEnabled(false);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                // The list is cursor-backed, so the clicked item is the cursor moved to that row;
                // its _id column identifies the favorite to delete.
                final SQLiteCursor cursor = (SQLiteCursor) list.getItemAtPosition(position);
                new AlertDialog.Builder(SPConfigFavoritePane.this)
                    .setTitle(SPEnv.getResourceId(SPConfigFavoritePane.this, "string", "fav_del_dialog_title"))
                    .setMessage(SPEnv.getResourceId(SPConfigFavoritePane.this, "string", "fav_del_dialog_message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mDbadapter.deleteFavorite(cursor.getInt(cursor.getColumnIndex("_id")));
                            // Reloads with the spinner's current category so the filter is kept
                            // after a delete.
                            fillData(((SPMainData) mClassSpinner.getSelectedItem()).getId());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create().show();
            }
        });
    }
}
