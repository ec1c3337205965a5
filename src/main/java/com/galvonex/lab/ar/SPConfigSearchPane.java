/*
 * Lets the user set search options, keep them in preferences, and choose between automatic and
 * manual location. findViews builds three lists of checkbox rows and posts a runnable that fills
 * the checkbox arrays once rows are laid out. loadPreference then copies stored values into the
 * controls, and savePreference writes them back on every pause. Switching the location radio
 * buttons goes through onCheckedChanged, which shows a confirmation dialog and may start a picker
 * activity. The picker's chosen coordinates come back through onActivityResult.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPAreaData;
import com.galvonex.lab.ar.vo.SPLayerData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SPConfigSearchPane extends Activity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = SPConfigSearchPane.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	
	private SeekBar mSeekBarRange, mSeekBarAmount;
	private TextView mTextViewRange, mTextViewAmount;
	private CheckBox[] mSearchTypeChecks, mGuideTypeChecks, mUISetupChecks;
	private String mPreferenceName;
	private RadioGroup mLocType;
	private TextView mAreaTitle;
	private LinearLayout mAreaLayout;
	private Spinner mAreaSelectSpinner;
	private ListView mSearchType, mSearchResultHint;
	private ListView mGuideTypeList;
	/**
	 * Row positions in the result-hint list, used as indexes into mUISetupChecks; the keyword row
	 * exists only when the global flag adds it.
	 */
	private final int mSearchResultHintId = 0, mKeywordHintId = 1;
	/**
	 * Result codes that tell apart a picker started from the manual-location dialog and one
	 * started from the manual icon; only the first reverts to automatic on cancel.
	 */
	private final int mRequestCode = 1000;
	private final int mIconRequestCode = 2000;
	private ImageView mManu_icon;
	private int mLastLocType;
	
	/**
	 * Intent extra holding START_WITH_MANU_LOCATE or START_WITH_AUTO_LOCATE; 0 in
	 * mStartWithLocateMethod means no request.
	 */
	public static final String KEY_START_WITH_LOCATE = "start_with";
	public static final int START_WITH_MANU_LOCATE = 1;
	public static final int START_WITH_AUTO_LOCATE = 2;
	private int mStartWithLocateMethod = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(SPEnv.getResourceId(this, "layout", "config_search"));

		mPreferenceName = SPConfig.PREF_NAME;

		// The array size must equal the number of search-type rows findViews adds: one always, one
		// if orientation is supported, one unless offline-only. For example, orientation with
		// offline-only gives 2.
		if ( SPEnv.isOrientationSupported() )
			mSearchTypeChecks = new CheckBox[SPEnv.isDedicated2Offline() ? 2 : 3];
		else
			mSearchTypeChecks = new CheckBox[SPEnv.isDedicated2Offline() ? 1 : 2];

		mGuideTypeChecks = new CheckBox[2];
		mUISetupChecks = new CheckBox[2];
		
		Bundle extras = getIntent().getExtras();
		if ( extras != null && extras.containsKey(KEY_START_WITH_LOCATE) )
			mStartWithLocateMethod = extras.getInt(KEY_START_WITH_LOCATE);

		findViews();
		
		// Deferred so the views are laid out first; loadPreference reads the checkbox arrays, so
		// it must run after the runnable findViews posts on mSearchType.
		mLocType.post(new Runnable() {
			@Override
			public void run() {
				loadPreference();
			}
		});
		
		mLocType.post(new Runnable() {

			@Override
			public void run() {
				SPConfig.getPreferenceInt(SPConfigSearchPane.this, "pref_locate_type");
					
				// A start request flips the radio group only when the stored method is the
				// opposite one; performClick goes through the same checked-change path as a user
				// tap.
				if (mStartWithLocateMethod > 0) {
					if (mStartWithLocateMethod == START_WITH_AUTO_LOCATE && mLocType.getCheckedRadioButtonId() == 3) {	/* 歷史 上次實境服務地點為手動定位 */
						((RadioButton) mLocType.getChildAt(0)).performClick();
					} else if (mStartWithLocateMethod == START_WITH_MANU_LOCATE && mLocType.getCheckedRadioButtonId() == 1)
						((RadioButton) mLocType.getChildAt(2)).performClick();
				}
				
				SPUtil.makeClickEffect(SPConfigSearchPane.this, mManu_icon);
				// The hint list's title is hidden together with the list, so the options are
				// neither shown nor editable, though savePreference still writes their checkbox
				// values.
				if (SPEnv.getInstance().getGlobalConfig().optBoolean("pref_search_hint_invisible")) {
					mSearchResultHint.setVisibility(View.GONE);
					findViewById(SPEnv.getResourceId(SPConfigSearchPane.this, "id", "search_alert_title")).setVisibility(View.GONE);
				}
			}
		});
	}

	private void findViews() {

		mSeekBarRange = (SeekBar) findViewById(SPEnv.getResourceId(this, "id", "search_range"));
		mSeekBarRange.setOnSeekBarChangeListener(this);
		mTextViewRange = (TextView) findViewById(SPEnv.getResourceId(this, "id", "search_rangeview"));
		
		// Only the range controls are hidden; savePreference still saves the seek bar's position
		// and derived range.
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("pref_search_range_invisible")) {
			mSeekBarRange.setVisibility(View.GONE);
			mTextViewRange.setVisibility(View.GONE);
			findViewById(SPEnv.getResourceId(this, "id", "search_range_title")).setVisibility(View.GONE);
			findViewById(SPEnv.getResourceId(this, "id", "search_range_unit")).setVisibility(View.GONE);
		}
		
		mSeekBarAmount = (SeekBar) findViewById(SPEnv.getResourceId(this, "id", "search_amount"));
		mSeekBarAmount.setOnSeekBarChangeListener(this);
		mTextViewAmount = (TextView) findViewById(SPEnv.getResourceId(this, "id", "search_amountview"));
		
		mSearchType = (ListView) findViewById(SPEnv.getResourceId(this, "id", "search_type"));
		mSearchType.setFooterDividersEnabled(false);

		mSearchResultHint = (ListView) findViewById(SPEnv.getResourceId(this, "id", "search_alert_hint"));
		mSearchResultHint.setFooterDividersEnabled(false);
		
		mGuideTypeList = (ListView) findViewById(SPEnv.getResourceId(this, "id", "guide_type_list"));
		mGuideTypeList.setFooterDividersEnabled(false);
		
		// Without orientation support mGuideTypeChecks stays unfilled, so every later access to it
		// is guarded by the same flag.
		if (!SPEnv.isOrientationSupported()) {
			mGuideTypeList.setVisibility(View.GONE);
			findViewById(SPEnv.getResourceId(this, "id", "guide_title")).setVisibility(View.GONE);
		}

		// Column 0 holds each row's item number as a string and column 1 its label; only the label
		// is bound to the row layout, and the number is read back through getItemAtPosition.
		final String[] cols = SPLayerData.simpleListItemColumns;
		
		// search_type_list:
		
		List< Map<String,String> > listItems = new ArrayList< Map<String,String> >();
		Map<String,String> map = new HashMap<String,String>();
		map.put(cols[0], "1");
		map.put(cols[1], getString(SPEnv.getResourceId(this, "string", "search_type_1")));
		listItems.add(map);
		
		if (SPEnv.isOrientationSupported()) {
			map = new HashMap<String,String>();
			map.put(cols[0], "2");
			map.put(cols[1], getString(SPEnv.getResourceId(this, "string", "search_type_2")));
			listItems.add(map);
		}
		
		if (!SPEnv.isDedicated2Offline()) {
			map = new HashMap<String,String>();
			map.put(cols[0], "3");
			map.put(cols[1], getString(SPEnv.getResourceId(this, "string", "search_type_3")));
			listItems.add(map);
		}

		SimpleAdapter simple_adapter = 
			    new SimpleAdapter(
			    		this, listItems, 
			    		SPEnv.getResourceId(this, "layout", "config_search_list"),
			    		new String[] { cols[1] },
			    		new int[] { SPEnv.getResourceId(this, "id", "config_srch_text") }
			    );

		mSearchType.setAdapter(simple_adapter);

		// search_guide_list:
		
		List< Map<String,String> > listItems_guide = new ArrayList< Map<String,String> >();
		
		map = new HashMap<String,String>();
		map.put(cols[0], "1");
		map.put(cols[1], getString(SPEnv.getResourceId(this, "string", "search_guide_camera")));
		listItems_guide.add(map);
	
		map = new HashMap<String,String>();
		map.put(cols[0], "2");
		map.put(cols[1], getString(SPEnv.getResourceId(this, "string", "search_guide_map")));
		listItems_guide.add(map);
		
		
		SimpleAdapter simple_adapter2 = 
			    new SimpleAdapter(
			    		this, listItems_guide, 
			    		SPEnv.getResourceId(this, "layout", "config_search_list"),
			    		new String[] { cols[1] },
			    		new int[] { SPEnv.getResourceId(this, "id", "config_srch_text") }
			    );

		mGuideTypeList.setAdapter(simple_adapter2);
		
		//==========================================================================
		//setup search result hint dialog
		List< Map<String,String> > listItems_setup = new ArrayList< Map<String,String> >();
		map = new HashMap<String,String>();
		map.put(cols[0], "1");
		map.put(cols[1], getString(SPEnv.getResourceId(this, "string", "search_result_alert")));
		listItems_setup.add(map);
		
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("pref_search_keyword_hint_visible")) {
			map = new HashMap<String,String>();
			map.put(cols[0], "2");
			map.put(cols[1], getString(SPEnv.getResourceId(this, "string", "search_keyword_hint")));
			listItems_setup.add(map);
		}
		

		SimpleAdapter simple_adapter3 = 
			    new SimpleAdapter(
			    		this, listItems_setup, 
			    		SPEnv.getResourceId(this, "layout", "config_search_list"),
			    		new String[] { cols[1] },
			    		new int[] { SPEnv.getResourceId(this, "id", "config_srch_text") }
			    );

		mSearchResultHint.setAdapter(simple_adapter3);
		mSearchResultHint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
				// A CheckBox toggles on performClick, so tapping a hint row flips its box; these
				// boxes have no exclusive click listener.
				mUISetupChecks[arg2].performClick();
			}
		});
		
		mSearchType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
				// Forwarding the row tap to the box runs searchlistener, so a tap anywhere on the
				// row selects that type.
				mSearchTypeChecks[arg2].performClick();
			}
		});
		
		mGuideTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
				mGuideTypeChecks[arg2].performClick();
			}
		});
		
		// Makes the search-type boxes act like radio buttons: the clicked box ends up checked and
		// all others cleared, so clicking an already checked box keeps it checked.
		final View.OnClickListener searchlistener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int maxcount = mSearchTypeChecks.length;
				for (int i=0; i < maxcount; i++)
				{
					if ( v.equals(mSearchTypeChecks[i]) )
					{
						mSearchTypeChecks[i].setChecked(true);
					} else {
						mSearchTypeChecks[i].setChecked(false);
					}
				}
			}
		};
		
		final View.OnClickListener guidelistener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int maxcount = mGuideTypeChecks.length;
				for (int i=0; i < maxcount; i++)
				{
					if ( v.equals(mGuideTypeChecks[i]) )
						mGuideTypeChecks[i].setChecked(true);
					else
						mGuideTypeChecks[i].setChecked(false);
				}
			}
		};
		
		// Runs after layout because getChildAt returns only rows that exist as views; each row's
		// box is stored by position so mSearchTypeChecks[i] matches adapter item i.
		mSearchType.post(new Runnable() {
			@Override
			public void run() {
				
				int childCount;
				
				childCount = mSearchTypeChecks.length;
				for (int i = 0; i < childCount; i++) {
					View row = mSearchType.getChildAt(i);
					CheckBox cb = (CheckBox) row.findViewById(SPEnv.getResourceId(SPConfigSearchPane.this, "id", "config_srch_box"));
					cb.setOnClickListener(searchlistener);
					mSearchTypeChecks[i] = cb;
				}
					
				
				if (SPEnv.isOrientationSupported()) {
					childCount = mGuideTypeList.getChildCount();
					for (int i = 0; i < childCount; i++) {
						View row = mGuideTypeList.getChildAt(i);
						CheckBox cb = (CheckBox) row.findViewById(SPEnv.getResourceId(SPConfigSearchPane.this, "id", "config_srch_box"));
						cb.setOnClickListener(guidelistener);
						mGuideTypeChecks[i] = cb;
					}
				}
				
				
				// Hint boxes get no listener; their state is only read and written by the
				// preference methods.
				childCount = mSearchResultHint.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View row = mSearchResultHint.getChildAt(i);
					CheckBox cb = (CheckBox) row.findViewById(SPEnv.getResourceId(SPConfigSearchPane.this, "id", "config_srch_box"));
					mUISetupChecks[i] = cb;
				}
				
				
				ViewGroup.LayoutParams params = mSearchType.getLayoutParams();
				// Sizes the list so every row fits at full height. With 8 px top and bottom
				// padding, 48 px rows, 2 px dividers and 3 rows, the height is 16 + 50 × 3 = 166.
				params.height = mSearchType.getPaddingTop() + 
								mSearchType.getPaddingBottom() + 
								(mSearchType.getChildAt(0).getHeight() + mSearchType.getDividerHeight()) * mSearchTypeChecks.length;
				mSearchType.setLayoutParams(params);
				// Offline-only mode hides the location choice and guide sections entirely, after
				// the checkbox arrays have been filled.
				if (SPEnv.isDedicated2Offline()) {
					mGuideTypeList.setVisibility(View.GONE);
					findViewById(SPEnv.getResourceId(SPConfigSearchPane.this, "id", "guide_title")).setVisibility(View.GONE);
					findViewById(SPEnv.getResourceId(SPConfigSearchPane.this, "id", "search_type_title")).setVisibility(View.GONE);
					findViewById(SPEnv.getResourceId(SPConfigSearchPane.this, "id", "search_loc_grp")).setVisibility(View.GONE);
				}
			}
		});
		
		mManu_icon = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "search_manu_icon"));
		
		mManu_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker gets the stored coordinates as ints; the chosen ones come back in
				// onActivityResult under mIconRequestCode.
				Intent intent = new Intent(SPConfigSearchPane.this, ((SPApp)getApplication()).getActivityPaneClass(100));					
				Bundle bundle = new Bundle();
				bundle.putInt("lat", SPConfig.getPreferenceInt(SPConfigSearchPane.this, "pref_locate_lat"));
				bundle.putInt("lng", SPConfig.getPreferenceInt(SPConfigSearchPane.this, "pref_locate_lng"));
				intent.putExtras(bundle);
				startActivityForResult(intent, mIconRequestCode);
			}
		});
		
		mLocType = (RadioGroup) findViewById(SPEnv.getResourceId(this, "id", "search_loc_grp"));
		RadioButton rbtn = (RadioButton) findViewById(SPEnv.getResourceId(this, "id", "search_auto"));
		// Fixed ids make getCheckedRadioButtonId return 1 for automatic and 3 for manual, the same
		// values stored as pref_locate_type and compared in loadPreference and onCreate.
		rbtn.setId(1);
		RadioButton rbtn1 = (RadioButton) findViewById(SPEnv.getResourceId(this, "id", "search_manu"));
		rbtn1.setId(3);
		
		//==========================================================================
		//area selector
		mAreaTitle = (TextView) findViewById(SPEnv.getResourceId(this, "id", "area_title"));
		mAreaLayout = (LinearLayout) findViewById(SPEnv.getResourceId(this, "id", "LayoutArea"));
		mAreaSelectSpinner = (Spinner) findViewById(SPEnv.getResourceId(this, "id", "area_select"));
		
		String pref_area = SPConfig.getPreferenceString(this, "pref_area_selected");
		LinkedHashMap<String, SPAreaData> areaMap = SPServiceManager.getInstance().getAreaMap();
		
		// The area section is hidden when no area is stored or none is available; it is then never
		// bound, so the stored area stays unchanged.
		if (pref_area == null || pref_area.length() == 0 ||
			areaMap == null || areaMap.size() == 0) {
			mAreaLayout.post(new Runnable() {
				@Override
				public void run() {
					mAreaLayout.setVisibility(View.GONE);
					mAreaTitle.setVisibility(View.GONE);
				}
			});

		} else {
			

			// LinkedHashMap keeps insertion order, so spinner position i matches the i-th key;
			// both the initial selection and the listener below rely on this.
			ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, areaMap.values().toArray());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mAreaSelectSpinner.setAdapter(adapter);
			
			// A stored area that is no longer in the map leaves the spinner at its first item.
			if (areaMap.containsKey(pref_area)) {
				Object keys[] = areaMap.keySet().toArray();
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].toString().equals(pref_area)) {
						mAreaSelectSpinner.setSelection(i);
						break;
					}
				}
			}
			mAreaSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Any selection, including the first one the spinner reports after setup,
					// writes the key at that position back to preferences.
					SPConfig.setPreferenceString(SPConfigSearchPane.this, "pref_area_selected", areaMap.keySet().toArray()[position].toString());
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
				
			});
		}
		
	}
	
	private void savePreference() {

		int i;
		
		// Seek bar positions are saved as they are and also converted to real values. For example,
		// amount position 20 saves 30 and range position 15 saves (15 + 5) × 0.1 = 2.0.
		int posi_amount = mSeekBarAmount.getProgress();
		int posi_range = mSeekBarRange.getProgress();
		
		SPConfig.setPreferenceInt(this, "pref_search_amount_position", posi_amount);
		SPConfig.setPreferenceInt(this, "pref_search_range_position", posi_range);

		SPConfig.setPreferenceInt(this, "pref_search_amount", posi_amount + 10);
		SPConfig.setPreferenceFloat(this, "pref_search_range", (float) ( (posi_range + 5) * 0.1));
		
		// The type of the first checked row (its item number less 1: 0 list, 1 camera, 2 map) is
		// saved. If none is checked, the old value stays.
		for (i = 0; i < mSearchTypeChecks.length; i++)
		{
			if ( mSearchTypeChecks[i].isChecked() )
			{
				SPConfig.setPreferenceInt(this, "pref_search_type", Integer.parseInt(((Map<?, ?>) mSearchType.getItemAtPosition(i)).get(SPLayerData.simpleListItemColumns[0]).toString()) - 1);
				break;
			}
		}
		
		if (SPEnv.isOrientationSupported()) {
			// The index of the checked guide box is saved, 0 for the camera row and 1 for the map
			// row; with neither checked the old value stays.
			for (i = 0; i < 2; i++)
			{
				if ( mGuideTypeChecks[i].isChecked() )
				{
					SPConfig.setPreferenceInt(this, "pref_navigation_type", i);
					break;
				}
			}
		}

		// Hint options are saved as checkbox states; the keyword option is written only when its
		// row was created.
		SPConfig.setPreferenceBoolean(this, "pref_search_result_alert", mUISetupChecks[mSearchResultHintId].isChecked());
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("pref_search_keyword_hint_visible")) {
			SPConfig.setPreferenceBoolean(this, "pref_search_keyword_hint", mUISetupChecks[mKeywordHintId].isChecked());
		}
	}

	private void loadPreference() {
		getSharedPreferences(mPreferenceName,
				MODE_PRIVATE);
		mSeekBarAmount.setProgress(SPConfig.getPreferenceInt(this, "pref_search_amount_position"));
		mSeekBarRange.setProgress(SPConfig.getPreferenceInt(this, "pref_search_range_position"));

		DecimalFormat d1 = new DecimalFormat("0.0");
		// The text is set here as well as in onProgressChanged, so the label is right even when
		// the loaded position equals the current one.
		mTextViewRange.setText(" " + d1.format(SPConfig.arrangeValueToReal(mSeekBarRange.getProgress())));
		mTextViewAmount.setText(" " + SPConfig.amountValueToReal(mSeekBarAmount.getProgress()));
		
		// The row whose item number is the stored type plus 1 is checked; the rows present depend
		// on the orientation and offline flags.
		for (int i = 0; i < mSearchTypeChecks.length; i++)
			if (((Map<?, ?>) mSearchType.getItemAtPosition(i)).get(SPLayerData.simpleListItemColumns[0]).equals(String.valueOf(SPConfig.getPreferenceInt(this, "pref_search_type") + 1)))
				mSearchTypeChecks[i].setChecked(true);
		// The stored navigation type is used directly as an index, so it must be 0 or 1.
		if (SPEnv.isOrientationSupported())
			mGuideTypeChecks[SPConfig.getPreferenceInt(this, "pref_navigation_type")].setChecked(true);
		
		//loc_type
		int loc_type = SPConfig.getPreferenceInt(this, "pref_locate_type");
		// Radio buttons are checked before the listener is attached, so loading a value opens no
		// dialog; a value other than 1 or 3 leaves the group as laid out.
		if (loc_type == 1) {
			((RadioButton) mLocType.getChildAt(0)).setChecked(true);
			mManu_icon.setVisibility(View.GONE);
			
		} else if (loc_type == 3 ) {
			((RadioButton) mLocType.getChildAt(2)).setChecked(true);
		}
		RadioButton btn_auto = (RadioButton) mLocType.getChildAt(0);
		btn_auto.setOnCheckedChangeListener(this);
		
		// Both hint options default to checked when never saved.
		mUISetupChecks[mSearchResultHintId].setChecked(SPConfig.getPreferenceBoolean(this, "pref_search_result_alert", true));
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("pref_search_keyword_hint_visible")) {
			mUISetupChecks[mKeywordHintId].setChecked(SPConfig.getPreferenceBoolean(this, "pref_search_keyword_hint", true));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps preferences current when the user leaves by any path.
		savePreference();
		
		// Pairs with the startLocListener call in onResume.
		SPEnv.postStopLocListener(this);		//stop loc. listener of this pane
		
		// Clearing the start request keeps a later recreation from reusing it.
		mStartWithLocateMethod = 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SPEnv.startLocListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results from either picker share this path; other request codes leave the radio group
		// and listener alone.
		if ( requestCode == mRequestCode || requestCode == mIconRequestCode)
		{
			// Cancelling the picker started from the manual dialog returns to automatic; the
			// listener is still detached here, so no further dialog appears.
			if (resultCode == RESULT_CANCELED && requestCode == mRequestCode) {
				((RadioButton) mLocType.getChildAt(0)).setChecked(true);
				
			} else if (resultCode == RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				int lat = bundle.getInt("lat");
				int lng = bundle.getInt("lng");

				SPConfig.setPreferenceInt(this, "pref_locate_lat", lat);
				SPConfig.setPreferenceInt(this, "pref_locate_lng", lng);
				// Stores the checked id (3 when manual is selected) together with the new
				// coordinates.
				SPConfig.setPreferenceInt(this, "pref_locate_type", mLocType.getCheckedRadioButtonId());
				mManu_icon.setVisibility(View.VISIBLE);
			}
			
			// The listener was detached in onCheckedChanged and is attached again for every
			// handled result.
			RadioButton btn_auto = (RadioButton) mLocType.getChildAt(0);
			btn_auto.setOnCheckedChangeListener(this);
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
		if (seekBar.equals(mSeekBarRange)) {
			DecimalFormat d1 = new DecimalFormat("0.0");
			mTextViewRange.setText(" " + d1.format(SPConfig.arrangeValueToReal(progress)));
		}
		else if (seekBar.equals(mSeekBarAmount)) {
			mTextViewAmount.setText(" " + SPConfig.amountValueToReal(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only the automatic button has this listener, so buttonView is that button; unchecked
		// means manual was chosen.
		if (buttonView instanceof RadioButton) {
			/* Make sure not re-dial loc_type dialog if select auto/manu loc.  */
			((RadioButton) mLocType.getChildAt(0)).setOnCheckedChangeListener(null);
			mLastLocType = mLocType.getCheckedRadioButtonId();

			if (mLocType.getChildAt(0).equals(buttonView) && isChecked == false) {
				// Non-cancelable, so one of the two buttons always runs and the listener is
				// restored. OK opens the picker, where onActivityResult restores it.
				new AlertDialog.Builder(this)
				.setTitle(SPEnv.getResourceId(this, "string", "loc_manu"))
				.setMessage(SPEnv.getResourceId(this, "string", "search_tab2loc_info"))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							// The new locate type is stored only when the picker returns RESULT_OK
							// with data.
							public void onClick(final DialogInterface dialog, final int which) {
								Intent intent = new Intent(SPConfigSearchPane.this, ((SPApp)getApplication()).getActivityPaneClass(100));					
								Bundle bundle = new Bundle();
								bundle.putInt("lat", SPConfig.getPreferenceInt(SPConfigSearchPane.this, "pref_locate_lat"));
								bundle.putInt("lng", SPConfig.getPreferenceInt(SPConfigSearchPane.this, "pref_locate_lng"));
								intent.putExtras(bundle);
								startActivityForResult(intent, mRequestCode);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								final RadioButton btn = ((RadioButton) mLocType.getChildAt(0));
								btn.setChecked(true);
								btn.setOnCheckedChangeListener(SPConfigSearchPane.this);
							}
						}).setCancelable(false).create().show();
			} else if (mLocType.getChildAt(0).equals(buttonView) && isChecked) {
				// Confirming automatic hides the manual icon and stores id 1; cancelling checks
				// the manual button (child 2) again.
				new AlertDialog.Builder(this)
				.setTitle(SPEnv.getResourceId(this, "string", "loc_auto"))
				.setMessage(SPEnv.getResourceId(this, "string", "search_tab2auto_info"))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								
								RadioButton btn_auto = ((RadioButton) mLocType.getChildAt(0));
								btn_auto.setOnCheckedChangeListener(SPConfigSearchPane.this);
								mManu_icon.setVisibility(View.GONE);
								SPConfig.setPreferenceInt(SPConfigSearchPane.this, "pref_locate_type", mLocType.getCheckedRadioButtonId());
								
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								((RadioButton) mLocType.getChildAt(2)).setChecked(true);
								RadioButton btn_auto = ((RadioButton) mLocType.getChildAt(0));
								btn_auto.setOnCheckedChangeListener(SPConfigSearchPane.this);
							}
						}).setCancelable(false).create().show();
			}
			
		}
		
		
		
	}

}
