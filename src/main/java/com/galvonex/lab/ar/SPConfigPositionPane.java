/*
 * Lets the user pick a map position and returns it to the calling activity as microdegree latitude
 * and longitude plus an address string. A starting position can come from intent extras, the last
 * known location, a county/town picker backed by the database adapter, or a forward address
 * search, and the user can also drag the map. When the overlay reports that a move has ended, a
 * reverse lookup of the map center starts, and the shared search callback then updates the center
 * address label and the text shown in the finish dialog. The county and town spinner positions are
 * stored in preferences and restored on the next create. Dialogs are built lazily in
 * onCreateDialog, which first offers every id to the search helper.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.map.SPMyLocationOverlay;
import com.galvonex.lab.ar.search.SPLocationSearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Acts as the overlay's move-event listener: onMoveEnd drives the reverse address lookups, and
 * onMotionOffset does nothing.
 */
public class SPConfigPositionPane 
    extends MapActivity 
    implements SPMyLocationOverlay.MoveEventCallback, SPMyLocationOverlay.TouchEventCallback
{
    private static final String TAG =
    	SPConfigPositionPane.class.getSimpleName ();
	
	/**
	 * The same keys are read from the incoming extras and written into the result bundle. KEY_LAT
	 * and KEY_LNG hold ints in microdegrees (degrees × 1e6), so 25.033 degrees travels as
	 * 25033000.
	 */
	public static final String KEY_LAT= "lat";
	public static final String KEY_LNG= "lng";
	public static final String KEY_ADDRESS= "address";
    /**
     * Holds ADDRESS_START or COUNTY_START to open that search dialog from onStart; any other value
     * opens no dialog.
     */
    public static final String KEY_START_AT = "StartAt";
    
	/**
	 * Applied once in findViews, before any position is animated to.
	 */
	private static final int sDefaultZoomLevel = 17;
	
	private SPDbAdapter mDb;
	
    private TextView mFinishDialogMessage;
	
	private MapView mMapView;
	private ImageView mZoomIn;
    private ImageView mZoomOut;
	private MapController mMapController;

	/**
	 * These ids are passed to showDialog. onCreateDialog builds them only when
	 * mLocationSearch.createDialog returns null for the id.
	 */
	private static final int COUNTY_SEARCH_DIALOG_ID = 0;
	private static final int ADDRESS_SEARCH_DIALOG_ID = 1;
	private static final int QUIT_MAP_DIALOG_ID = 2;
	private static final int FINISH_MAP_DIALOG_ID = 3;
	
	private Button mBtnAddressSearch;
	private Button mBtnCountySearch;
	private Button mBtnGps;
	private Button mBtnFinish;

	private View mCountryDialogView;
	private View mAddressDialogView;
	private Spinner mCounty;
	private Spinner mTown;
	private Cursor mCountyCursor;
	private Cursor mTownCursor;
    /**
     * These are spinner positions, not database ids. They are loaded in onCreate and saved in
     * onPause and onStop. The town position is reused for whichever county is chosen, so
     * setupTowns clamps it to the size of the town list.
     */
    private int mTownSelectedIndex = 0;
    private int mCountySelectedIndex = 0;
	private TextView mMapCenterAddress;
	/**
	 * Map center of the last reverse lookup. It starts as null, and equals(null) is false, so the
	 * first move end always starts a lookup.
	 */
	private GeoPoint mLastPoint= null;
    private final SPLocationControl mLocationControl = 
        SPEnv.appLocationControl;
    private ProgressBar mAddressSearchProgress;
    /**
     * An empty string means no address was passed in.
     */
    private String mInputAddress = "";
    private EditText mAddressEditText;
    private int mStartAt = 0;
    
    /**
     * Current chosen position in microdegrees. When both are zero, onStart treats it as "no
     * position given".
     */
    private int mLat;
    private int mLng;
    
    private SPMyLocationOverlay mMylayer;

    /**
     * One helper serves both forward and reverse searches, reports results through the callback
     * registered in onCreate, and can also supply dialogs.
     */
    private SPLocationSearch.SearchingDialogImpl mLocationSearch =
        new SPLocationSearch.SearchingDialogImpl(this);

    public static final int ADDRESS_START = 1;
    public static final int COUNTY_START = 2;
    
    /**
     * Inflates the county dialog view once, fills the county spinner, and restores the saved
     * positions. It needs mDb and loadPreference to have run first. The town selection set here is
     * applied again, with clamping, when setupTowns builds the town adapter.
     */
    @SuppressWarnings("rawtypes")
	public void initCountySearchDialog()
	{
		mCountryDialogView= View.inflate(SPConfigPositionPane.this, 
                SPEnv.getResourceId(this, "layout", "config_position_county_select"), null);
        
		mCounty= (Spinner) mCountryDialogView.findViewById(
                SPEnv.getResourceId(this, "id", "position_spin_county"));
		
		mTown= (Spinner) mCountryDialogView.findViewById(
                SPEnv.getResourceId(this, "id", "position_spin_town"));
		
		mCounty.setOnItemSelectedListener(new SpinnerListener());
		
		setupCountys();
		
	    // Selecting a county fires SpinnerListener, which loads the towns for that county.
	    mCounty.setSelection(mCountySelectedIndex);
        mTown.setSelection(mTownSelectedIndex);
    }
	
    /**
     * The order of steps matters. Extras are read first, then mDb is created because setupCountys
     * queries it. loadPreference must run before initCountySearchDialog so the spinners open on
     * the saved positions. The overlay, search callback and zoom listeners are attached last, once
     * the views exist.
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
    	super.onCreate(icicle);
        
    	setContentView(SPEnv.getResourceId(this, "layout", "config_position"));
        
        Bundle extras = getIntent().getExtras();
        // Without extras the top info area is hidden and every starting field keeps its default,
        // so onStart falls through to the last known location.
        if(extras == null)
        {
            findViewById(SPEnv.getResourceId(this, "id", "map_info_top")).setVisibility(View.GONE);
        }
        else
        {
            if(extras.containsKey(KEY_LAT))
            {
                mLat = extras.getInt(KEY_LAT);
            }
            if(extras.containsKey(KEY_LNG))
            {
                mLng = extras.getInt(KEY_LNG);
            }
            if(extras.containsKey(KEY_ADDRESS))
            {
                mInputAddress = extras.getString(KEY_ADDRESS);
            }
            if(extras.containsKey(KEY_START_AT))
            {
                mStartAt = extras.getInt(KEY_START_AT);
            }
        }
        
		mDb = new SPDbAdapter(this);
    	
    	findViews();
    	
    	loadPreference();
    	
    	initCountySearchDialog();
    	
    	initInputAddress();
    	
        // The overlay calls onMoveEnd through this registration, with the move-event interval set
        // to 1000.
        mMylayer = new SPMyLocationOverlay(this, mMapView);
        mMylayer.addMoveEventCallback(this);
        mMylayer.setMoveEventInterval(1000);
        mMapView.getOverlays().add(mMylayer);
        
        // One callback handles both kinds of result. On failure it shows an error in the center
        // label and builds the finish message with an empty address. On success it branches on the
        // search's input type. In every case it returns false.
        mLocationSearch.addCallback(new SPSearch.Callback()
        {
            @Override
            public boolean searchReturned()
            {
                SPLocationSearch locationSearch = 
                    SPLocationSearch.getInstance();
                // 10002 marks a successful search result; anything else is a failure
                if(mLocationSearch.getSearchReturnId() != 10002)
                {
                    mAddressSearchProgress.setVisibility(View.INVISIBLE);
                    mMapCenterAddress.setText(getString(SPEnv.getResourceId(getApplicationContext(), 
                            "string", "position_socket_error")));
                    // The finish message is formatted with longitude first, then latitude, in
                    // degrees: a center of 25033000/121565000 gives 121.565 and 25.033.
                    GeoPoint p= mMapView.getMapCenter();
                    String address= mMapCenterAddress.getText().toString();
                    if(address.length() > 16 )
                    {
                        address = address.substring(0, 11) + "\n" + "　　　　" + address.substring(11);
                    }
                    String dialog_message= String.format(getString(SPEnv.getResourceId(SPConfigPositionPane.this, 
                            "string", "position_finish_dialog_message")), 
                            (double)p.getLongitudeE6()/1e6, 
                            (double)p.getLatitudeE6()/1e6, 
                            "");
                    mFinishDialogMessage.setText(dialog_message);
                } 
                else
                {
                    // The return code and input type come from the SPLocationSearch singleton,
                    // while the success check used the helper's own return id.
                    int returnCode = locationSearch.getCode();
                    int searchtype = locationSearch.getInputType();
                    // 1: address to position search
                    if(searchtype == 1)
                    {
                        switch ( returnCode )
                        {
                            // exact match
                            case 1:
                                String ex_lat = locationSearch.getLatitude();
                                String ex_lng = locationSearch.getLongitude();
                                // Converts degree strings to microdegrees with truncation toward
                                // zero, so "25.0330001" becomes 25033000. A non-numeric string
                                // makes parseDouble throw.
                                int lat_int = (int) (Double.parseDouble(ex_lat)*1E6);
                                int lng_int = (int) (Double.parseDouble(ex_lng)*1E6);
                                // Moving the map here ends with onMoveEnd, which starts a reverse
                                // lookup for the new center.
                                setupMap(lat_int, lng_int);
                                showMessage(getResources().getText(SPEnv.getResourceId(SPConfigPositionPane.this, 
                                        "string", "position_address_exact")).toString());
                                break;
                            // fuzzy match
                            case 2:
                                String fu_lat = locationSearch.getLatitude();
                                String fu_lng = locationSearch.getLongitude();
                                
                                int fu_lat_int = (int) (Double.parseDouble(fu_lat)*1E6);
                                int fu_lng_int = (int) (Double.parseDouble(fu_lng)*1E6);
                                setupMap(fu_lat_int, fu_lng_int);
                                showMessage(getResources().getText(SPEnv.getResourceId(SPConfigPositionPane.this, 
                                        "string", "position_address_fuzzy")).toString());
                                break;
                            // response could not be parsed
                            case 99:
                                showMessage(getResources().getText(SPEnv.getResourceId(SPConfigPositionPane.this, 
                                        "string", "position_address_parse_error")).toString());
                                break;
                            default:
                                break;
                        }
                    }
                    // 2: position to address search
                    else if(searchtype == 2)
                    {
                        // Hides the progress bar that setMapCenterAddress showed when it started
                        // this reverse lookup.
                        mAddressSearchProgress.setVisibility(View.INVISIBLE);
                        String addr = locationSearch.getAddress();
                        if(addr == null || addr.length() == 0)
                        {
                            // Uses the resource-id overload of setText, so the label shows the
                            // no-data string.
                            mMapCenterAddress.setText(SPEnv.getResourceId(
                                    getApplicationContext(),
                                    "string", "position_address_parse_nodata"));
                        }
                        else
                        {
                            mMapCenterAddress.setText(locationSearch.getAddress());
                        }
                    }
                    
                    // The finish message is rebuilt after every result. mFinishDialogMessage is
                    // the view placed inside the finish dialog, so the dialog shows the latest
                    // text even after it has been created.
                    GeoPoint p= mMapView.getMapCenter();
                    String address= mMapCenterAddress.getText().toString();
                    // Wraps long addresses. A 20-character address becomes its first 11
                    // characters, a newline, four full-width spaces, and the remaining 9.
                    if(address.length() > 16 )
                    {
                        address = address.substring(0, 11) + "\n" + "　　　　" + address.substring(11);
                    }
                    String dialog_message= String.format(getString(SPEnv.getResourceId(SPConfigPositionPane.this, 
                            "string", "position_finish_dialog_message")), 
                            (double)p.getLongitudeE6()/1e6, 
                            (double)p.getLatitudeE6()/1e6, 
                            address);
                    mFinishDialogMessage.setText(dialog_message);
                }
                
                return false;
            }
        });
        
        // Each tap zooms in one level. If the controller refuses or the maximum level is reached,
        // the button is dimmed to alpha 175 and disabled. Zoom-out is re-enabled at full alpha if
        // it was off. Any error, including OutOfMemoryError, is swallowed.
        mZoomIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mZoomIn.setSelected(true);
                try
                {
                    System.gc();
                    boolean zoomer = mMapController.zoomIn();
                    if(!zoomer || mMapView.getZoomLevel() == mMapView.getMaxZoomLevel())
                    {
                        Drawable d = mZoomIn.getDrawable();
                        d.setAlpha(175);
                        mZoomIn.setImageDrawable(d);
                        mZoomIn.setEnabled(false);
                    }
                    
                    if(!mZoomOut.isEnabled())
                    {
                        Drawable d = mZoomOut.getDrawable();
                        d.setAlpha(255);
                        mZoomOut.setImageDrawable(d);
                        mZoomOut.setEnabled(true);
                    }
                    System.gc();
                }
                catch(OutOfMemoryError e)
                {
                }
                catch(Exception e)
                {
                }
            }
        });
        
        // Mirrors the zoom-in handler, with level 1 as the lower bound that dims and disables this
        // button.
        mZoomOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mZoomOut.setSelected(true);
                try
                {
                    System.gc();
                    boolean zoomer = mMapController.zoomOut();
                    if(!zoomer || mMapView.getZoomLevel() == 1)
                    {
                        Drawable d = mZoomOut.getDrawable();
                        d.setAlpha(175);
                        mZoomOut.setImageDrawable(d);
                        mZoomOut.setEnabled(false);
                    }
                    
                    if(!mZoomIn.isEnabled())
                    {
                        Drawable d = mZoomIn.getDrawable();
                        d.setAlpha(255);
                        mZoomIn.setImageDrawable(d);
                        mZoomIn.setEnabled(true);
                    }
                    System.gc();
                }
                catch(OutOfMemoryError e)
                {
                }
                catch(Exception e)
                {
                }
            }
        });
                
    }
    
	/**
	 * Stops the overlay's location updates and the shared location listener, then saves the
	 * spinner positions. onStop saves them too.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		mMylayer.disableMyLocation();
		
	    SPEnv.postStopLocListener(this);
        
        savePrefence();
	}
	
	/**
	 * The GPS button is re-checked on every resume because the location providers may have been
	 * switched on or off while the screen was away.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mMylayer.enableMyLocation();
    	
    	mBtnGps.setEnabled(
            mLocationControl.isGPSEnabled() || mLocationControl.isNetworkEnabled());
                
        SPEnv.startLocListener(this);
	}
	
    /**
     * Looks up the views and wires their listeners. mFinishDialogMessage is created in code rather
     * than taken from the layout, because it becomes the body of the finish dialog. One
     * PositionClickListener serves three buttons and dispatches on the clicked view.
     */
    private void findViews()
    {
        mFinishDialogMessage = new TextView(this);
        mMapView = (MapView) findViewById(SPEnv.getResourceId(this, "id", "position_map"));
        mZoomIn = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_in"));
        mZoomOut = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_out"));
        mMapController = mMapView.getController();
        mMapView.setEnabled(true);
        mMapView.setClickable(true);
        mMapController.setZoom(sDefaultZoomLevel);
            
        mBtnGps = (Button) findViewById(SPEnv.getResourceId(this, "id", "position_btn_gps"));
        mBtnCountySearch = (Button) findViewById(SPEnv.getResourceId(this, "id", "position_btn_county_search"));
        mBtnFinish = (Button) findViewById(SPEnv.getResourceId(this, "id", "position_btn_finish"));
        mMapCenterAddress = (TextView) findViewById(SPEnv.getResourceId(this, "id", "center_address"));
        mAddressSearchProgress = (ProgressBar) findViewById(SPEnv.getResourceId(this, "id", "progress_small"));
        mAddressSearchProgress.setVisibility(View.INVISIBLE);
        
        mBtnAddressSearch = (Button) findViewById(SPEnv.getResourceId(this, "id", "position_btn_address_search"));
        PositionClickListener clicklistener = new PositionClickListener();
        mBtnAddressSearch.setOnClickListener(clicklistener);
        mBtnGps.setOnClickListener(clicklistener);
        mBtnCountySearch.setOnClickListener(clicklistener);
        
        mBtnFinish = (Button) findViewById(SPEnv.getResourceId(this, "id", "position_btn_finish"));
        // The finish confirmation builds its result from the map center when the user confirms,
        // not from mLat and mLng.
        mBtnFinish.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDialog(FINISH_MAP_DIALOG_ID);
            }
        });
    }
    
    
	/**
	 * Picks the starting view in priority order: the start-at dialog, then explicit coordinates,
	 * then a search for the passed address, then the last known location. For example, StartAt=2
	 * together with lat/lng opens only the county dialog and leaves the map unmoved. Because
	 * onStart runs each time the activity becomes visible, this choice repeats after returning to
	 * it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
        
        if(mInputAddress.length() != 0)
        {
            mMapCenterAddress.setText(mInputAddress);
        }
        
        if(mStartAt == ADDRESS_START)
        {
            showDialog(ADDRESS_SEARCH_DIALOG_ID);
        } 
        else if(mStartAt == COUNTY_START)
        {
            showDialog(COUNTY_SEARCH_DIALOG_ID);
        }
        else if(mLat != 0 && mLng != 0)
    	{
    	    setupMap(mLat, mLng);
    	}
        else if(mInputAddress.length() != 0)
        {
            // Runs a forward search with the flag set to true, while the address dialog passes
            // false.
            addressSearch(mInputAddress);
        }
    	else
    	{
    	    // If no last known location exists, nothing moves. Otherwise a toast shows the
    	    // provider name and the map animates there.
    	    Location location = mLocationControl.getLocation();
    	    if(location != null)
    	    {
                showMessage(location.getProvider());
        		
                mLat = (int)(location.getLatitude()*1E6);
        		mLng = (int)(location.getLongitude()*1E6);
        		setupMap(mLat, mLng);
    	    }
    	}
	}
	
	/**
	 * Closes any previous county cursor before querying again. The adapter shows the "name"
	 * column. If the query is null or empty, no adapter is set.
	 */
	private void setupCountys()
	{
        if(mCountyCursor != null)
        {
            mCountyCursor.close();
        }
        
		mCountyCursor= mDb.getCountys();
		
		if(mCountyCursor != null && mCountyCursor.moveToFirst())
		{
			String[] from= new String[]{ "name" };
			int[] to= new int[]{ android.R.id.text1 };
			
			SimpleCursorAdapter sca= new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, mCountyCursor,
					from, to);
			
			sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			mCounty.setAdapter(sca);
		}
	}
	
    /**
     * Stores the spinner positions under these preference keys; loadPreference reads the same keys
     * back.
     */
    private void savePrefence()
    {
        SPConfig.setPreferenceInt(this, "pref_locate_county", mCountySelectedIndex);
        SPConfig.setPreferenceInt(this, "pref_locate_town", mTownSelectedIndex);
    }
    
    private void loadPreference()
    {
        mCountySelectedIndex = SPConfig.getPreferenceInt(this, "pref_locate_county");
        mTownSelectedIndex = SPConfig.getPreferenceInt(this, "pref_locate_town");
    }
    
	/**
	 * Loads the towns for the county's origarea, replacing and closing the old cursor. A saved
	 * position past the end is reset: saved 7 with 5 towns selects 0. With no towns the adapter is
	 * cleared, so the county dialog's OK handler sees no selected item and returns early.
	 */
	private void setupTowns(int origarea)
	{   
        if(mTownCursor != null)
        {
            mTownCursor.close();
        }
        
		mTownCursor= mDb.getTowns(origarea);
		if(mTownCursor != null && mTownCursor.moveToFirst())
		{
			String[] from= new String[]{ "name" };
			int[] to= new int[]{ android.R.id.text1 };
		
			SimpleCursorAdapter sca= new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, mTownCursor,
					from, to);
		
			sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
			mTown.setAdapter(sca);
			final int town_count = mTownCursor.getCount();
			//use the preserve index if valid
			mTown.setSelection((mTownSelectedIndex >= town_count) ? 0 : mTownSelectedIndex);
		}
		else
		{
			mTown.setAdapter(null);
		}
	}
	
	/**
	 * Closes the database and detaches this activity from the overlay's move callback.
	 */
	@Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	mDb.close();
        
        mMylayer.removeMoveEventCallback();
    }
	
	private void setupMap(int lat, int lng)
	{
    	GeoPoint p = new GeoPoint(lat, lng);
    	setupMap(p);
	}
	
	/**
	 * Records the point as the current choice and animates the map to it. The resulting move end
	 * triggers a reverse lookup.
	 */
	private void setupMap(GeoPoint p)
	{
		mLat= p.getLatitudeE6();
	    mLng= p.getLongitudeE6();
	    mMapController.animateTo(p);
	}
    
    @Override
    protected boolean isRouteDisplayed()
    {
        return false;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        savePrefence();
    }
    
    /**
     * Inflates the address input view once. The address dialog reuses it, since a dialog built by
     * onCreateDialog is kept and shown again for the same id.
     */
    @SuppressWarnings("rawtypes")
	protected void initInputAddress()
    {
        mAddressDialogView= View.inflate(SPConfigPositionPane.this, 
                SPEnv.getResourceId(SPConfigPositionPane.this, "layout", "config_position_address_input"), null);
        mAddressEditText = (EditText) mAddressDialogView.findViewById(
                SPEnv.getResourceId(SPConfigPositionPane.this, "id", "position_address_input"));
        mAddressEditText.setHint(SPEnv.getResourceId(SPConfigPositionPane.this, 
                "string", "position_input_address_hint"));
    }
    
    /**
     * URL-encodes the address as UTF-8 before searching, so "a b" is sent as "a+b". UTF-8 is a
     * charset the Java platform must support, so the empty catch is not expected to run.
     */
    protected void addressSearch(String address)
    {
        try
        {
            mLocationSearch.startLocationSearch(null, URLEncoder.encode(address, "UTF-8"), true);
        }
        catch(UnsupportedEncodingException e)
        {
        }
        
    }
    
    private void showMessage(String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The search helper gets the first chance to create any id. Only a null from it reaches the
     * switch, and an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = mLocationSearch.createDialog(id);
        
        if(dialog == null)
        {
        switch(id)
        {
            case COUNTY_SEARCH_DIALOG_ID:
                {
                    AlertDialog.Builder builder= new AlertDialog.Builder(this);
        	
                    builder.setView(mCountryDialogView);
                    builder.setTitle(SPEnv.getResourceId(this, "string", "position_county_search"));
        	
                    builder.setPositiveButton(android.R.string.search_go,
                            new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Move the map to the selected town
                            SQLiteCursor sca= (SQLiteCursor) mTown.getSelectedItem();
        		    
                            // Both positions are saved even when no town is selected, so the
                            // county choice is still remembered.
                            mTownSelectedIndex = mTown.getSelectedItemPosition();
                            mCountySelectedIndex = mCounty.getSelectedItemPosition();
                            
                            if(sca == null)
                            {
                                return;
                            }
        			
                            // The "lat" and "longt" columns hold degrees and are converted to
                            // microdegrees, so 23.5 becomes 23500000.
                            mLat= (int)(sca.getDouble(sca.getColumnIndex(
                                    "lat"))*1e6);
        			
                            mLng= (int)(sca.getDouble(sca.getColumnIndex(
                                    "longt"))*1e6);
                            
                            GeoPoint p= new GeoPoint( mLat, mLng);
                            
                            setupMap(p);
                        }
                    });
        	
                    builder.setNegativeButton(android.R.string.cancel, null);
        	
                    dialog = builder.create();
                    break;
                }
            case ADDRESS_SEARCH_DIALOG_ID:
                {
                    AlertDialog.Builder builder= new AlertDialog.Builder(this);
        	
                    builder.setTitle(SPEnv.getResourceId(this, "string", "position_address_search"));
        	
                    builder.setView(mAddressDialogView);
        	
                    if(!mMapCenterAddress.equals(""))
                    {
                        // Pre-fills the input with the center label's text as it stands when the
                        // dialog is first created.
                        mAddressEditText.setText(mMapCenterAddress.getText());
                    }
        		
                    builder.setPositiveButton(android.R.string.search_go,
                            new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            String utf8address = "";
                            try
                            {
                                utf8address = URLEncoder.encode(mAddressEditText.getText().toString(), "UTF-8");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                                return;
                            }
                            
                            // Empty input encodes to an empty string, and no search starts.
                            if(!utf8address.equals(""))
                            {
                                mLocationSearch.startLocationSearch(null, utf8address, false);
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    dialog = builder.create();
                    break;
                }
            case QUIT_MAP_DIALOG_ID:
                {
                    AlertDialog.Builder builder= new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(this, "string", "position_exit_dialog_title"));
                    builder.setMessage(SPEnv.getResourceId(this, "string", "position_exit_dialog_message"));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Confirming the quit dialog returns RESULT_CANCELED with no data.
                            SPConfigPositionPane.this.setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                    dialog = builder.create();
                    break;
                }
            case FINISH_MAP_DIALOG_ID:
                {
                    AlertDialog.Builder builder= new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(this, "string", "position_finish_dialog_title"));
                    builder.setView(mFinishDialogMessage);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            GeoPoint p = mMapView.getMapCenter();
                            
                            Intent intent= new Intent();
                            Bundle bundle= new Bundle();
                            
                            // The result carries the current map center in microdegrees and the
                            // label text, which may be an error or no-data message rather than an
                            // address.
                            bundle.putInt(KEY_LAT, p.getLatitudeE6());
                            bundle.putInt(KEY_LNG, p.getLongitudeE6());
                            bundle.putString(KEY_ADDRESS, mMapCenterAddress.getText().toString());
            
                            intent.putExtras(bundle);
                            
                            SPConfigPositionPane.this.setResult(Activity.RESULT_OK, intent);
                            
                            finish();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                    dialog = builder.create();
                    break;
                }
            default:
                break;
        }
        }
        return dialog;
    }
    
    /**
     * Every id goes to the helper. The dialogs built here get no per-show preparation, so their
     * content is updated through their views, as with mFinishDialogMessage.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        mLocationSearch.prepareDialog(id, dialog);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // When the application reports screenshots as available, a screenshot of the decor view is
        // taken each time the options menu is prepared.
        if(((SPApp)getApplication()).isScreenshotAvailable())
        {
            SPUtil.screenshot(this,
                this.getWindow().peekDecorView());
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        // A first Back press, not a key repeat, opens the quit dialog instead of finishing the
        // activity. Other keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK &&
           event.getRepeatCount() == 0)
        {
            showDialog(QUIT_MAP_DIALOG_ID);
            handled = true;
        }
        
        if(!handled)
        {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    private class PositionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if( view.equals(mBtnAddressSearch) )
            {
                showDialog(ADDRESS_SEARCH_DIALOG_ID);
            }
            else if( view.equals(mBtnGps) )
            {
                // Uses the last known location only. If it is null, a toast shows the GPS-disabled
                // message and the map stays where it is.
                Location location = mLocationControl.getLocation();
                if(location != null)
                {
                    showMessage(location.getProvider());
                    setupMap((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
                }
                else
                {
                    showMessage(getResources().getText(SPEnv.getResourceId(SPConfigPositionPane.this, 
                            "string", "location_gps_disabled")).toString());
                }
            }
            else if( view.equals(mBtnCountySearch) )
            {
                showDialog(COUNTY_SEARCH_DIALOG_ID);
            }
        }
    }
    
    /**
     * Attached only to the county spinner. Each selection reads the row's origarea and reloads the
     * town spinner.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener 
    {

        @Override
        public void onItemSelected(AdapterView<?> spinner, View view,
                int position, long id)
        {
            if( spinner.equals(mCounty) )
            {
                SQLiteCursor sca= (SQLiteCursor) spinner.getItemAtPosition(position);
                int origarea= sca.getInt(sca.getColumnIndex("origarea"));
                setupTowns(origarea);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        
        }
    }
    
    @Override
    public void onMotionOffset(int offsetX, int offsetY) {}
    
    /**
     * Starts a reverse lookup only when the center differs from the last one looked up, so
     * repeated move ends at the same spot do nothing. It shows the progress bar and converts to
     * degrees, for example 25033000 becomes 25.033. The result arrives in the search callback's
     * input-type-2 branch.
     */
    private void setMapCenterAddress()
    {
        GeoPoint mapcenter= mMapView.getMapCenter();
        if(! mapcenter.equals(mLastPoint) )
        {
            mLastPoint= mapcenter;
            
            mAddressSearchProgress.setVisibility(View.VISIBLE);
            
            double lat= ((double)mapcenter.getLatitudeE6())/1e6;
            double lng= ((double)mapcenter.getLongitudeE6())/1e6;
            mLocationSearch.startLocationSearch(
                new SPLatLng(lat, lng), null, true);
        }
    }
    
    /**
     * Called by the overlay when map movement has settled, after a drag or after setupMap's
     * animation.
     */
    @Override
    public void onMoveEnd()
    {
        setMapCenterAddress();
    }
}
