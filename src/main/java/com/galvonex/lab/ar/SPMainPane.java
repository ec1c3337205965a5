/*
 * Runs the app's main screen, where the user picks a main service, browses its sub-items, runs
 * keyword searches and sees the current location. The GalleryAdapter constructor builds the list
 * of visible service ids, mMainServIds. The cover flow, the absolutely placed stick icons and the
 * grid pager all index into that list, and all of them share the pane's bitmap and drawable
 * caches. Picking a service goes through setServiceItemByMainData, which writes the service's
 * theme and ids to preferences and resets the shared SPChainState; later keyword and nearby
 * searches append slots after mChainBeginNo. Location fixes and location-search results update the
 * bottom text. NearbySearchHelper repeats the same service setup for callers outside this
 * activity.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPHintWordSearch;
import com.galvonex.lab.ar.search.SPLocationSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPPostTransaction;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPReflect;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPDeviceData;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPMainData;
import com.galvonex.lab.ar.vo.SPNodeData;
import com.galvonex.lab.ar.vo.SPOutSearchData;
import com.galvonex.lab.ar.vo.SPSearchData;
import com.galvonex.lab.ar.vo.SPValueData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the SPSearch.Callback for location searches through searchReturned, and as the
 * location listener whose GPS and network callbacks trigger a new location lookup.
 */
public class SPMainPane extends SPSocialActivity implements SPSearch.Callback, SPLocationControl.LocationChangedCallback {
	private static final String TAG = SPMainPane.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

	/**
	 * Request code for the speech recognizer; onActivityResult only copies a result back when this
	 * code and RESULT_OK both match.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 3521;

	/**
	 * Ids for dialogs built in onCreateDialog. Ids 5803 to 5805 are passed on to the superclass,
	 * and any id not matched at all falls through to createOAuthDialog.
	 */
	private static final int QUIT_APP_DIALOG_ID = 0;
	/**
	 * JSON key read from each object in the hint-word search result to get the suggestion text.
	 */
	private static final String KEY_NAME = "keyname";
	private static final int LOCATION_SETTING_DIALOG_ID = 1;
	private static final int LOCATION_GPS_SETTING_DIALOG_ID = 2;
	private static final int LOCATION_NETWORK_SETTING_DIALOG_ID = 3;
	private static final int NEW_APP_DIALOG_ID = 5;
	private static final int NEW_SERVICE_DIALOG_ID = 6;
	private static final int DIALOG_ID_REMIND_FEEDBACK = 9;
	private static final int DIALOG_ID_LOCATION_SEARCH = 10;

	/**
	 * Row picked in the feedback reminder dialog. It starts at 0, the row that is checked first,
	 * so pressing OK without tapping a row acts as choice 0.
	 */
	private int mWhichChoice;
	
	/**
	 * Handles returned by addGPSChangedCallback and addNetworkChangedCallback in onResume, which
	 * onPause passes back to remove those callbacks; -1 until the first resume.
	 */
	private int mLocationGPSIndex = -1;
	private int mLocationNetworkIndex = -1;
	protected final SPLocationControl mLocationControl = SPEnv.appLocationControl;
	/**
	 * Last fix delivered by either location callback. It is static, so every instance of the pane
	 * shares it, and offline mode prints it as coordinates in doAction.
	 */
	protected static Location mLocation;
	
	/** The textview of the title */
	protected TextView mServTitle;

	/** The textview of the bottom */
	protected TextView mBottomText;
	
	/** The cover flow of the main services */
	protected SPCoverFlowView mCoverFlow;

	/** The configured stick positions of the main services */
	private JSONArray mStickPosition;
	/**
	 * Ids of the visible main services in display order. A position in the cover flow, a stick
	 * index or a grid cell index is an index into this array, and the GalleryAdapter constructor
	 * fills it.
	 */
	protected String[] mMainServIds;
	/**
	 * Sub-list adapters cached by cover flow position so that reselecting a service reuses its
	 * list. onDestroy frees their bitmaps and then sets this field to null.
	 */
	private Map<Integer, SubListAdapter> mCategoryListAdapter = new HashMap<Integer, SubListAdapter>();
	/**
	 * The down and up arrows collapse and expand the cover flow. The vertical offset between the
	 * two layouts is carried in the down arrow's tag.
	 */
	protected ImageButton mDownArrow;
	protected ImageButton mUpArrow;
	
	/** The button of search the keyword */
	protected ImageView mKeywordBtn;
	
	/** The button of config */
	protected View mConfigBtn;
	
	/** The button of favorite */
	protected View mFavoriteBtn;
	
	/** The button of the area */
	protected View mAreaBtn;
	
	/** The button of the about us */
	protected ImageView mAboutusBtn;
	
	/** The button of location */
	protected ImageView mLocationBtn;
	
	/** The widget of keyword form */
	protected View mKeywordGroup;
	/**
	 * Keyword form widgets inflated from a ViewStub in onCreate; they stay null until that
	 * inflation runs.
	 */
	protected AutoCompleteTextView mKeywordText;
	protected ListView mKeywordList;
	protected Button mKeywordSubmit;
	
	protected View.OnClickListener mKeywordButtonOnClickListener;
	protected View.OnClickListener mKeywordSubmitOnClickListener;
	
	/**
	 * Column keys for the sub-list SimpleAdapter. Column 0 holds the item id that the item click
	 * handler reads back.
	 */
	String[] mListColumns;
	/**
	 * Fallback icon for sub-list rows that have no icon file of their own; an empty string makes
	 * SubListAdapter use the default sub_item_icon drawable.
	 */
	protected String mListIconPath;
	/**
	 * Target view ids for the sub-list. SimpleAdapter binds from[i] to to[i], so the first column
	 * goes to sub_icon and the second to sub_name.
	 */
	private int[] mListViewRes;
	private Point mDispSize;
	
	/**
	 * Drawables keyed by service id, with pressed variants stored under the id plus "_p". They are
	 * filled by the cover flow selection and the grid pager, and unbound in onDestroy.
	 */
	protected Map<String, Drawable> mImageDrawables = new HashMap<String, Drawable>();
	/**
	 * Normal-state bitmaps keyed by integer index and shared by GalleryAdapter and
	 * GridItemAdapter. The GalleryAdapter constructor clears the map and onDestroy recycles it.
	 */
	protected Map<Integer, Bitmap> mImageBitmaps = new HashMap<Integer, Bitmap>();
	private SPLocationSearch.SearchingDialogImpl mLocSearchDialogImpl = new SPLocationSearch.SearchingDialogImpl(this);
	/**
	 * Hint-word search runner; onCreate suppresses its dialog so that suggestions load without a
	 * progress popup while the user types.
	 */
	private SPHintWordSearch.SearchingDialogImpl mHintSearchDialogImpl = new SPHintWordSearch.SearchingDialogImpl(this);

	private TextView mNewAppText;
	private TextView mNewServiceText;
	/**
	 * Location type shown by the last search. When a search fails, the bottom text is blanked only
	 * if the type differs from this value. It starts at -1 so that the first failure blanks it.
	 */
	private int mPrevLocType = -1;
	/**
	 * Slide-out animation for the bottom text, built lazily in searchReturned because it needs the
	 * text view's measured height.
	 */
	private TranslateAnimation mBottomSlideOut;
	private ViewPager mViewPager;
	private GridPagerAdapter mGridPagerAdapter;
	/**
	 * Scale factors applied to the service item dimensions by GalleryAdapter and GridPagerAdapter
	 * when they are constructed; 1.0 leaves the dimen values unchanged.
	 */
	protected float mTransWidthRatio = 1.0f;
	protected float mTransHeightRatio = 1.0f;
	/**
	 * Views that receive the click effect in the runnable posted from onCreate. Views added before
	 * that runnable runs, such as the stick icons and the favorite and area buttons, are included.
	 */
	private List<View> mClickEffectViews = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			getIntent().getExtras();
		}
		
		// Callback for keyword nearby searches. It unregisters itself first so that it fires once
		// per search. On return id 10002 it opens the result pane and clears the pending action;
		// on any other id, if the pane is hidden, it sends message 1 to the action handler.
		mNearbySearchCallback = new SPSearch.Callback() {
			public boolean searchReturned() {
				int code = mNearbySearchDialogImpl.getSearchReturnId();
				mNearbySearchDialogImpl.removeCallback();
				if (code == 10002) {
					doAfterSuccessNearbySearch();
					SPActionManager.getInstance().clearAction(SPMainPane.this);
				} else if (mHideMe) {
					mActionHandler.sendEmptyMessage(1);
				}
				return false;
			}
		};

		// Keeps the soft keyboard closed when the screen opens and pans the window instead of
		// resizing it when the keyboard does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(SPEnv.getResourceId(this,"layout","main"));
        mListViewRes = new int[] { SPEnv.getResourceId(SPMainPane.this,"id","sub_icon"), SPEnv.getResourceId(SPMainPane.this,"id","sub_name") };
        // When the global config supplies stick positions, services are shown as positioned stick
        // icons rather than through the cover flow's selection listener (see the branch further
        // down).
        mStickPosition = SPEnv.getInstance().getGlobalConfig().optJSONArray("main_service_stick_positions");
        mHintSearchDialogImpl.suppressDialog(true);
        
        // Init root data
        SPServiceManager sm = SPServiceManager.getInstance();
        // The manager's root data must be initialised before it is read and cloned into mRootData
        // further down.
        sm.initRootData();
        
        takeNextAction();

        mCoverFlow = (SPCoverFlowView) findViewById(SPEnv.getResourceId(this, "id", "gallery"));
		View viewPager = findViewById(SPEnv.getResourceId(this, "id", "main_service_pager"));
		if (viewPager != null) {
			mViewPager = (ViewPager) viewPager;
		}
        
        // When the action manager asks to hide this activity, message 0 is sent and later steps
        // skip dialogs and hint searches.
        mHideMe = SPActionManager.getInstance().hideActivity();
        if (mHideMe) {
        	mActionHandler.sendEmptyMessage(0);
        }
        
        // Keeps the result of clone(true, false) as the pane's own tree; every later lookup by
        // service id goes through mRootData.
        mRootData = (SPNodeData) sm.getRootData().clone(true, false);
        
        // Check if new application is exist
        String apv = sm.getAndroidAppVer();
        // Offers the update dialog only when the manager reports a non-empty Android app version
        // that is newer than the installed versionName. For example, installed 1.2 and reported
        // 1.3 gives compareTo < 0.
        if (apv != null && apv.length() > 0 && !mHideMe) {
        	SPVersion appVersion = SPVersion.parse(SPEnv.appVersionName);
        	SPVersion version = SPVersion.parse(apv);
        	if (appVersion.compareTo(version) < 0) {
            	// The description text carries literal backslash-n pairs, which are turned into
            	// real line breaks before display.
            	mAlertMsg = sm.getAndroidAppDesc().replace("\\n", "\n") + "\n\n" + getString(SPEnv.getResourceId(this, "string", "main_go_to_market"));
            	showDialog(NEW_APP_DIALOG_ID);
            }
        }
        
        // Check if any service is changed
        if (sm.hasUpdated()) {
        	// closeHasUpdated runs even when the message is empty or the pane is hidden, so the
        	// change notice is consumed either way.
        	mAlertMsg = sm.getAndroidNewInfo().replace("\\n", "\n");
        	if (mAlertMsg != null && mAlertMsg.length() > 0 && !mHideMe) {
        		showDialog(NEW_SERVICE_DIALOG_ID);
        	}
        	sm.closeHasUpdated();
        }
        
        // Launch counter for the feedback reminder. While the stored value is 3 or less it is read
        // and increased by one, so reads of 0, 1, 2 and 3 store 1 through 4. Once a read exceeds 3
        // the counter stops changing and the dialog shows on every launch until the stop
        // preference is set.
        int counter = SPConfig.getPreferenceInt(this, "pref_main_remind_feedback_counter");
        if (counter > 3) {
        	if (!SPConfig.getPreferenceBoolean(this, "pref_main_stop_remind_feedback") && !mHideMe) {
        		showDialog(DIALOG_ID_REMIND_FEEDBACK);
        	}
        } else {
        	SPConfig.setPreferenceInt(this, "pref_main_remind_feedback_counter", ++counter);
        }

        // Get the width and height of the screen
        mDispSize = SPEnv.getDisplaySize(this);
        
        // ++ Init Coverflow Area
        
        preInitCoverflow();
        
        // -- Init Coverflow Area
        
        mServTitle = (TextView) findViewById(SPEnv.getResourceId(this,"id","service_title"));
        mCategoryList = (ListView) findViewById(SPEnv.getResourceId(this,"id","sub_list"));
        // Optional config switch that removes the divider drawn under the sub-list header view.
        if (SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_sub_header_divider_disabled")) {
        	mCategoryList.setHeaderDividersEnabled(false);
        }
        mUpArrow = (ImageButton) findViewById(SPEnv.getResourceId(this,"id","sub_up_arrow"));
        mDownArrow = (ImageButton) findViewById(SPEnv.getResourceId(this,"id","sub_down_arrow"));
        mKeywordBtn = (ImageView) findViewById(SPEnv.getResourceId(this,"id","keyword_btn"));
		mConfigBtn = findViewById(SPEnv.getResourceId(this, "id", "config_btn"));
		mFavoriteBtn = findViewById(SPEnv.getResourceId(this, "id", "favorite_btn"));
		mAreaBtn = findViewById(SPEnv.getResourceId(this, "id", "area_btn"));
		mAboutusBtn = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "aboutus_btn"));
		mLocationBtn = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "location_btn"));
		mBottomText = (TextView) findViewById(SPEnv.getResourceId(this, "id", "main_bottom_text"));
		
		// With this flag the sub-service include stays INVISIBLE, which also makes
		// changeSubListAdapter skip building lists.
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("main_frame_excludes_sub_menu")) {
			findViewById(SPEnv.getResourceId(this, "id", "include_sub_service")).setVisibility(View.INVISIBLE);
		}
		
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("main_keyword_button_invisible")) {
			mKeywordBtn.setVisibility(View.INVISIBLE);
		}
        
        registerForContextMenu(mCategoryList);
        
		// Posted so that it runs after onCreate finishes and layout starts, which also picks up
		// the views added to mClickEffectViews later in this method.
		mCoverFlow.post(new Runnable() {
			public void run() {
				SPUtil.makeClickEffect(SPMainPane.this, mKeywordBtn);
				SPUtil.makeClickEffect(SPMainPane.this, mLocationBtn);
				SPUtil.makeClickEffect(SPMainPane.this, mConfigBtn);
				SPUtil.makeClickEffect(SPMainPane.this, mAboutusBtn);
				for (View view : mClickEffectViews) {
					SPUtil.makeClickEffect(SPMainPane.this, view);
				}
			}
		});

		if (null != mFavoriteBtn) {
			addClickEffectItem(mFavoriteBtn);
			View.OnClickListener favoriteBtnOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
	    		    // The favorite button always selects the main item with id "1000" from the
	    		    // pane's root data and opens it, whatever is selected in the cover flow.
	    		    setServiceItemByMainData((SPMainData) mRootData.getItemById("1000"));
	    		    // The list icon is "<id>_i.png" in the app data folder. When that file is
	    		    // missing the path becomes empty, so sub-list rows without their own icon use
	    		    // the default drawable.
	    		    mListIconPath = SPEnv.APP_DATA_FILES_PATH + File.separator + mMainData.getId() + "_i" + ".png";
	    		    if (!SPFile.fileExists(mListIconPath)) {
	    		    	mListIconPath = "";
	    		    }
	    		    doItemClick(false);
				}
			};
			mFavoriteBtn.setOnClickListener(favoriteBtnOnClickListener);
		}

		if (null != mAreaBtn) {
			addClickEffectItem(mAreaBtn);
			View.OnClickListener areaBtnOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the pane class the application registers under 107, with a flag
					// telling it that it was started before the main screen.
					Intent intent = new Intent(SPMainPane.this, ((SPApp)getApplication()).getActivityPaneClass(107));
					intent.putExtra(SPConfigAreaSelectPane.EXTRA_BEFORE_MAIN, true);
					startActivity(intent);
				}
			};
			mAreaBtn.setOnClickListener(areaBtnOnClickListener);
		}

		mBottomText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the bottom location text flips its selected state.
				v.setSelected(!v.isSelected());
			}
		});

        // A header and a footer wrap the sub-list, so data rows start at list position 1. The
        // click handler tells the wrapper rows apart by their id of -1.
        mCategoryList.addHeaderView(View.inflate(this, SPEnv.getResourceId(this,"layout","sub_list_header"), null));
        mCategoryList.addFooterView(View.inflate(this, SPEnv.getResourceId(this,"layout","sub_list_footer"), null));
        mListColumns = SPLayerData.simpleListItemColumns;
        
		mConfigBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAction(SPEnv.getResourceId(SPMainPane.this, "id", "main_config"));
			}
		});
		
		mAboutusBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doAction(SPEnv.getResourceId(SPMainPane.this, "id", "main_aboutus"));
			}
		});
		
		mLocationBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Maps the stored locate type to the start_with extra: 1 gives 1, 3 gives 2, and
				// any other value adds no extra before opening pane 7.
				final int startType = SPConfig.getPreferenceInt(SPMainPane.this, "pref_locate_type");
				final Bundle bundle = new Bundle();
				if (startType == 1) {
					bundle.putInt("start_with", 1);
				} else if (startType == 3) {
					bundle.putInt("start_with", 2);
				}
				final Intent intent = new Intent(SPMainPane.this, ((SPApp) getApplication()).getActivityPaneClass(7));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
        // Points the shared search singletons at their servers: nearby search at the search
        // server, post transactions at the file server, and location and hint-word searches at the
        // AP server. POI search only gets its query and URL rewrite here; NearbySearchHelper sets
        // its URL per service.
        SPNearbySearch.getInstance().setSearchUrl(SPServiceManager.getInstance().getSearchServerUrl());
        SPPostTransaction.getInstance().setSearchUrl(SPServiceManager.getInstance().getFileServerUrl());
        SPLocationSearch.getInstance().setSearchUrl(SPServiceManager.getInstance().getAPServerUrl());
        SPHintWordSearch.getInstance().setSearchUrl(SPServiceManager.getInstance().getAPServerUrl());
        SPNearbySearch.getInstance().setExpandedUrlQuery(SPServiceManager.getInstance().getSearchServerUrlParams());
        SPPostTransaction.getInstance().setExpandedUrlQuery(SPServiceManager.getInstance().getFileServerUrlParams());
        SPLocationSearch.getInstance().setExpandedUrlQuery(SPServiceManager.getInstance().getAPServerUrlParams());
        SPHintWordSearch.getInstance().setExpandedUrlQuery(SPServiceManager.getInstance().getAPServerUrlParams());
        SPPOISearch.getInstance().setExpandedUrlQuery(SPServiceManager.getInstance().getAPServerUrlParams());
        
        SPNearbySearch.getInstance().setUrlRewrite(((SPApp)getApplication()));
        SPPostTransaction.getInstance().setUrlRewrite(((SPApp)getApplication()));
        SPLocationSearch.getInstance().setUrlRewrite(((SPApp)getApplication()));
        SPHintWordSearch.getInstance().setUrlRewrite(((SPApp)getApplication()));
        SPPOISearch.getInstance().setUrlRewrite(((SPApp)getApplication()));

		// Group that fades in on start. In stick mode the mascot loop starts once the fade ends.
		final View av = findViewById(SPEnv.getResourceId(this, "id", "main_alpha_group"));
        
        AdapterView.OnItemSelectedListener onServiceItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            // Handles a cover flow selection. It stores the service as current, returns the
            // previously highlighted image to its normal bitmap, swaps the new one to its "_f"
            // image, rebuilds the sub-list and then either expands the list or calls the hook.
            public void onItemSelected(AdapterView<?> arg0, View arg1, final int _pos, long arg3) {
            	SPCoverFlowView cv = (SPCoverFlowView)arg0;
            	GalleryAdapter ga = (GalleryAdapter) cv.getAdapter();
            	// The adapter's stored position is the previous selection at this point; it is
            	// only updated at the end of this method.
            	int selectedPos = ga.getSelectedPos();
            	setServiceItemByPosition(_pos);
            	final String fid = mMainServIds[_pos];
            	mListIconPath = SPEnv.APP_DATA_FILES_PATH + File.separator + mMainData.getId() + "_i" + ".png";
            	if (!SPFile.fileExists(mListIconPath)) {
            		mListIconPath = "";
            	}
            	
            	// Return the image to unselected status
            	Object t = cv.getTag();
            	if (selectedPos != _pos && t != null) {
            		ImageView iv = (ImageView) t;
            		Bitmap bm = mImageBitmaps.get(selectedPos);
            		if (bm == null) {
            			String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + mMainServIds[selectedPos] + ".png";
            			try {
	            			if (SPFile.fileExists(filepath)) {
	            				bm = SPUtil.decodeBitmap(SPMainPane.this, filepath);
	            			} else {
	            				bm = BitmapFactory.decodeResource(getResources(), android.R.drawable.alert_dark_frame);
	            			}
            			} catch (OutOfMemoryError e) {
            				bm = BitmapFactory.decodeResource(getResources(), android.R.drawable.alert_dark_frame);
            			}
            		}
        			iv.setImageBitmap(bm);
            		// Clearing the tag lets the block further down record the newly highlighted
            		// view.
            		t = null;
            		cv.setTag(t);
            	}
            	
            	// Set the current selected image to selected status
            	ImageView iv = (ImageView) arg1;
                // The selected image comes from "<id>_f.png" and is cached by id unless the config
                // disables image caching. If there is no such file, the view keeps its normal
                // image.
                String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + fid + "_f" + ".png";
                Drawable bd = null;
                if (mImageDrawables.containsKey(fid)) {
					bd = mImageDrawables.get(fid);
				} else {
	                if (SPFile.fileExists(filepath)) {
	        			bd = SPUtil.decodeBitmapDrawable(SPMainPane.this, filepath);
	                }
	                if (bd != null && !SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_image_cache_disabled")) {
	                	mImageDrawables.put(fid, bd);
	                }
				}
                if (bd != null) {
                	iv.setImageDrawable(bd);
                }
                // The new view is recorded only when the tag is empty. When the same position is
                // reselected while its view is still tagged, the old tag and position are kept.
                if (t == null) {
                	ga.setSelectedPos(_pos);
                	cv.setTag(iv);
                }

                changeSubListAdapter(_pos, fid);
                
                // When the keyword button is hidden and the list is collapsed, selecting a service
                // expands the list through the down arrow instead of calling the hook.
                if (mKeywordBtn.getVisibility() == View.INVISIBLE && mCategoryList.getVisibility() == View.GONE) {
                	mDownArrow.performClick();
                } else {
                	doAfterCoverflowSelected();
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        };
        
        Runnable fadeInRunnable = null;
        // Stick mode: each service gets an inflated stick item placed at a configured position.
        // Positions repeat through the array with i % count, so with 3 positions and 5 services,
        // services 3 and 4 reuse positions 0 and 1.
        if (mStickPosition != null) {
        	int length = mMainServIds.length;
        	final ViewGroup vg = (ViewGroup) findViewById(SPEnv.getResourceId(this, "id", "main_service_group"));
        	final int count = mStickPosition.length();
        	final List<ImageView> mascotViews = new ArrayList<ImageView>();
        	// Services at this index or later also get a mascot image above their stick; the
        	// default index is 4.
        	final int mascotIndex = SPEnv.getInstance().getGlobalConfig().optInt("main_service_stick_mascot_index", 4);
        	final View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View view) {
					// The stick's tag holds its service index, which is parsed back to select that
					// service and open it directly.
					Object o = view.getTag();
	            	int _pos = Integer.parseInt(o.toString());
	            	setServiceItemByPosition(_pos);
	            	GalleryAdapter ga = (GalleryAdapter) mCoverFlow.getAdapter();
	            	ga.setSelectedPos(_pos);
	                doItemClick(false);
				}
			};
        	for (int i = 0; i < length; i++) {
        		String fid = mMainServIds[i];
        		View v = View.inflate(this, SPEnv.getResourceId(this, "layout", "main_stick_item"), null);
        		ImageView iv = (ImageView) v.findViewById(SPEnv.getResourceId(this, "id", "main_stick_image"));
        		Drawable drawable = null;
        		String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + fid + ".png";
        		if (SPFile.fileExists(filepath)) {
        			drawable = SPUtil.decodeBitmapDrawable(this, filepath);
        		} else {
    				drawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), android.R.drawable.alert_dark_frame));
        		}
        		// The same drawable is used for all four states, so the stick's look does not
        		// change; the press feedback comes from the click effect applied later.
        		StateListDrawable sld = SPUtil.makeStateListDrawable(drawable, drawable, drawable, drawable);
        		drawable.setCallback(null);
    			iv.setImageDrawable(null);
    			iv.setBackgroundDrawable(sld);
        		iv.setOnClickListener(onClickListener);
	        	iv.setTag(i);
	        	mClickEffectViews.add(iv);
	        	if (i >= mascotIndex) {
	        		iv = (ImageView) v.findViewById(SPEnv.getResourceId(this, "id", "main_mascot_image"));
	        		iv.setImageResource(SPEnv.getResourceId(this, "drawable", "mascot"));
	        		iv.setVisibility(View.INVISIBLE);
	        		mascotViews.add(iv);
	        	}
	            vg.addView(v);
	            int index = i % count;
	            JSONArray pos = mStickPosition.optJSONArray(index);
	            // Configured coordinates are converted to pixels, and the stick's size comes from
	            // the image's intrinsic width and height.
	            int left = SPUtil.convert2Pixel(pos.optInt(0));
	            int top = SPUtil.convert2Pixel(pos.optInt(1));
	            int right = left + drawable.getIntrinsicWidth();
	            int bottom = top + drawable.getIntrinsicHeight();
	            View frame = v.findViewById(SPEnv.getResourceId(this, "id", "main_stick_frame"));
	            if (i >= mascotIndex) {
	            	// Space for the mascot: 80% of its height is taken off the top and added as
	            	// frame padding. A 50 px mascot gives an offset of 40, so the box grows upward
	            	// by 40 while the stick image keeps its configured place.
	            	int offset = (int) ((float) iv.getDrawable().getIntrinsicHeight() * 0.8f);
	            	top -= offset;
	            	frame.setPadding(0, offset, 0, 0);
	            }
	            // Sets the rectangle on the stick's outer container, the parent of the frame.
	            SPUtil.setViewRect((View) frame.getParent(), new Rect(left, top, right, bottom));
        	}
    		final Random rand = new Random(System.currentTimeMillis());
    		final int min = 0;
    		// max is -1 when no service reached the mascot index; the fade-in runnable checks this
    		// so the loop only starts when at least one mascot exists.
    		final int max = mascotViews.size() - 1;
    		// Slides a random mascot in and out, then schedules itself again
    		final Runnable mascotRun = new Runnable() {
    			// Keeps a reference to this Runnable because, inside the nested listener, this
    			// would refer to the listener and not to the loop body.
    			Runnable runnable = this;

    			// Each pass picks a random mascot, slides it up from below over 500 ms, waits 1000
    			// ms, slides it back down over 500 ms, hides it and reposts itself after 1000 ms,
    			// so the loop keeps running.
    			public void run() {
    				int randomNum = rand.nextInt(max - min + 1) + min;
    				final View view = mascotViews.get(randomNum);
    				TranslateAnimation taSlideIn = new TranslateAnimation(0, 0, view.getHeight(), 0);
    				taSlideIn.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							TranslateAnimation taSlideOut = new TranslateAnimation(0, 0, 0, view.getHeight());
		    				taSlideOut.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationStart(Animation animation) {}
								public void onAnimationRepeat(Animation animation) {}
								public void onAnimationEnd(Animation animation) {
									view.setVisibility(View.INVISIBLE);
									view.postDelayed(runnable, 1000);
								}
							});
		    				taSlideOut.setDuration(500);
		    				taSlideOut.setStartOffset(1000);
		    				view.startAnimation(taSlideOut);
						}
					});
    				taSlideIn.setDuration(500);
    				view.setVisibility(View.VISIBLE);
    				view.startAnimation(taSlideIn);
    			}
    		};
    		fadeInRunnable = new Runnable() {
    			public void run() {
    				if (max >= 0) {
    					av.post(mascotRun);
    				}
    			}
    		};
        } else {
            // Without stick positions, the cover flow drives selection, and postInitCoverflow
            // selects the initial item, which fires this listener once.
            mCoverFlow.setOnItemSelectedListener(onServiceItemSelectedListener);
            postInitCoverflow();
        }
        if (av != null) {
            Animation aa = AnimationUtils.loadAnimation(this, SPEnv.getResourceId(this, "anim", "fade_in"));
            // Copied into a final local so the anonymous listener can use it; it is null outside
            // stick mode, so the fade then starts nothing.
            final Runnable runnable = fadeInRunnable;
            aa.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					if (runnable != null) av.post(runnable);
				}
			});
            aa.setDuration(1000);
            av.startAnimation(aa);
        }

        // Collapses the cover flow. The sub-service group slides up by the gap between its top
        // padding and the cover flow's top padding while the cover flow fades out. With padding
        // 300 and 20 the group moves 280 px, and that offset is stored on the down arrow for the
        // reverse move.
        mUpArrow.setOnClickListener(new View.OnClickListener() {
			private int mOffsetY;
			private int mTopPos;
			private ViewGroup mSubServGroup;
			Animation aa;
			public void onClick(View v) {
				mSubServGroup = (ViewGroup) v.getParent();
				mTopPos = mCoverFlow.getPaddingTop();
				mOffsetY = mSubServGroup.getPaddingTop() - mTopPos;
				mUpArrow.setTag(mTopPos);
				TranslateAnimation ta = new TranslateAnimation(0, 0, 0, - mOffsetY);
				aa = AnimationUtils.loadAnimation(SPMainPane.this, SPEnv.getResourceId(SPMainPane.this, "anim", "fade_out"));
				ta.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						// The group is made taller by the offset for the duration of the slide, so
						// its bottom edge stays covered while it moves up.
						ViewGroup.LayoutParams params = mSubServGroup.getLayoutParams();
						params.height = mSubServGroup.getHeight() + mOffsetY;
						mSubServGroup.setLayoutParams(params);
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						mDownArrow.setVisibility(View.VISIBLE);
		                mUpArrow.setVisibility(View.INVISIBLE);
		                mDownArrow.setTag(mOffsetY);
						mSubServGroup.clearAnimation();
						// After the animation the move is made permanent by setting the group's
						// top padding to the cover flow's padding, and the height goes back to
						// MATCH_PARENT.
						mSubServGroup.setPadding(mSubServGroup.getPaddingLeft(), mTopPos, mSubServGroup.getPaddingRight(), mSubServGroup.getPaddingBottom());
						ViewGroup.LayoutParams params = mSubServGroup.getLayoutParams();
						params.height = ViewGroup.LayoutParams.MATCH_PARENT;
						mSubServGroup.setLayoutParams(params);
					}
				});
				aa.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						mCoverFlow.setVisibility(View.GONE);
					}
				});
				ta.setDuration(500);
				mSubServGroup.startAnimation(ta);
				mCoverFlow.startAnimation(aa);
			}
		});

        // Expands the cover flow again. It reads the offset that the up arrow stored in this
        // button's tag, so it depends on a collapse having finished first. With offset 280 and
        // cover flow padding 20, the group's top padding returns to 300.
        mDownArrow.setOnClickListener(new View.OnClickListener() {
			private ViewGroup mSubServGroup;
			private int mOffsetY;
			private int mTopPos;
			public void onClick(View v) {
				mSubServGroup = (ViewGroup) v.getParent();
				mOffsetY = Integer.parseInt(mDownArrow.getTag().toString());
				mTopPos = mCoverFlow.getPaddingTop() + mOffsetY;
                TranslateAnimation ta = new TranslateAnimation(0, 0, 0, mOffsetY);
                Animation aa = AnimationUtils.loadAnimation(SPMainPane.this, SPEnv.getResourceId(SPMainPane.this, "anim", "fade_in"));
                ta.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						mDownArrow.setVisibility(View.INVISIBLE);
		                mUpArrow.setVisibility(View.VISIBLE);
		                mSubServGroup.clearAnimation();
		                mSubServGroup.clearDisappearingChildren();
		                // If the keyword form was open, expanding swaps it back to the sub-list.
		                if (mKeywordGroup != null && mKeywordGroup.getVisibility() == View.VISIBLE) {
		                	mKeywordGroup.setVisibility(View.GONE);
		                	mCategoryList.setVisibility(View.VISIBLE);
		                }
						mSubServGroup.setPadding(mSubServGroup.getPaddingLeft(), mTopPos, mSubServGroup.getPaddingRight(), 0);
					}
				});
				aa.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						mCoverFlow.setVisibility(View.VISIBLE);
					}
				});
                ta.setDuration(500);
                mCoverFlow.startAnimation(aa);
				mSubServGroup.startAnimation(ta);
			}
		});
        
        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            	// Header and footer rows report an id of -1 from the wrapping adapter, so only
            	// data rows trigger a click.
            	if (arg3 != -1 ) {
            		// Each row is a map whose first column key holds the sub-item id that
            		// doItemClick reads from mItemClickId.
            		mItemClickId = (String) ((Map<String, String>) arg0.getItemAtPosition(arg2)).get(SPLayerData.simpleListItemColumns[0]);
            		doItemClick(false);
            	}
            }
        });

        // Turns each hint-word result into suggestions for the keyword field; returns false.
        mHintSearchDialogImpl.addCallback(new SPSearch.Callback() {
			public boolean searchReturned() {
					SPHintWordSearch hintWordSearch = SPHintWordSearch.getInstance();
					JSONArray jsarray = hintWordSearch.getResult();
					hintWordSearchResultParse(jsarray);
				return false;
			}
		});

        // Inflates the keyword form from its stub once and wires its field, history list and
        // submit button.
        if (mKeywordGroup == null) {
        	mKeywordGroup = ((ViewStub) findViewById(SPEnv.getResourceId(this, "id", "keyword_stub"))).inflate();
    		mKeywordText = (AutoCompleteTextView) mKeywordGroup.findViewById(SPEnv.getResourceId(this, "id", "keyword_text"));
			PackageManager pm = getPackageManager();
			pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    		mKeywordText.addTextChangedListener(new TextWatcher() {
				// While the pane is hidden nothing happens. When the hint preference is on
				// (default true), every edit sends the UTF-8 URL-encoded text to the hint search;
				// otherwise any suggestions already shown are cleared.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (mHideMe) {
						return;
					}
					if (SPConfig.getPreferenceBoolean(SPMainPane.this, "pref_search_keyword_hint", true)) {
						try {
							mHintSearchDialogImpl.startHintWordSearch(URLEncoder.encode(s.toString(), "UTF-8"));
						} catch (UnsupportedEncodingException e) {}
					} else {
						@SuppressWarnings("unchecked")
						ArrayAdapter<String> adapter = ((ArrayAdapter<String>) mKeywordText.getAdapter());
						if (adapter != null && adapter.getCount() > 0) {
							adapter.clear();
						}
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void afterTextChanged(Editable s) {}
			});
    		mKeywordList = (ListView) mKeywordGroup.findViewById(SPEnv.getResourceId(this, "id", "keyword_list"));
    		mKeywordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
						// Tapping a history row copies its text into the keyword field; the search
						// itself waits for submit.
						mKeywordText.setText(((TextView) view).getText());
    			}
    		});
    		mKeywordSubmit = (Button) mKeywordGroup.findViewById(SPEnv.getResourceId(this, "id", "keyword_submit"));
            mKeywordSubmit.setText(android.R.string.search_go);
            // Blank input is ignored. The search scope comes from the sub-item id stored in the
            // submit button's tag, or "N" when there is none. It is written to slot mChainBeginNo
            // and the keyword to the next slot, then the nearby search starts and the keyword is
            // saved to history under the current service id.
            mKeywordSubmitOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (mKeywordText.getText().toString().trim().length() == 0) {
						return;
					}
					if (SPServiceManager.getInstance().hasInvisibleKeywordMainData()) {
						// Set invisible main data
						setServiceItemByMainData((SPMainData) mRootData.getItemById("9999"));
					}
					Object o = mKeywordSubmit.getTag();
					SPNodeData nd = (o == null) ? null : (SPNodeData) mCategoryNode.getItemById(o.toString());
    				SPChainState cs = SPChainState.getInstance();
    				if (nd == null) {
        				cs.set(mChainBeginNo, "searchScope", "N", false);
    				} else {
        				cs.set(mChainBeginNo, "searchScope", nd.getSearchScope(), false);
    				}
        			cs.set(mChainBeginNo + 1, "keyword", mKeywordText.getText().toString(), false);
    				mNearbySearchDialogImpl.addCallback(mNearbySearchCallback);
    				mNearbySearchDialogImpl.setSearchNodeData(null, null);
    				mNearbySearchDialogImpl.startNearbySearch();
    				SPDbAdapter db = new SPDbAdapter(SPMainPane.this);
    				db.insertKeywordHistory(mKeywordText.getText().toString(), SPConfig.getPreferenceString(SPMainPane.this, "pref_main_serv_id"));
    				Cursor c2 = db.getKeywordHistory();
    				// After saving, the history list is rebuilt from a fresh cursor so the new
    				// keyword appears.
    				SimpleCursorAdapter sca = new SimpleCursorAdapter(SPMainPane.this, SPEnv.getResourceId(SPMainPane.this, "layout", "keyword_list_items"), c2, new String[] { "tern" }, new int[] { SPEnv.getResourceId(SPMainPane.this, "id", "keyword_list_item1") });
    				mKeywordList.setAdapter(sca);
				}
			};
			mKeywordSubmit.setOnClickListener(mKeywordSubmitOnClickListener);
        }
        // With the list collapsed, this button only expands it. Otherwise it picks a service for
        // keyword search: the hidden item "9999" if the manager has one, or else the first indexed
        // service in root data when the current one is not indexed. Then it shows the history form
        // or a toast if search is unavailable.
        mKeywordButtonOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mCategoryList.getVisibility() == View.GONE) {
	            	mDownArrow.performClick();
	            } else {
					if (SPServiceManager.getInstance().hasInvisibleKeywordMainData()) {
						// Set invisible main data
						setServiceItemByMainData((SPMainData) mRootData.getItemById("9999"));
					} else if (mMainData == null || !mMainData.isIndexed()) {
						Map<String, SPLayerData> items = mRootData.getItems();
						Iterator<String> iterator = items.keySet().iterator();
						// Stops as soon as an indexed service is set; the title is blanked because
						// that service was not picked by the user.
						while (iterator.hasNext() && (mMainData == null || !mMainData.isIndexed())) {
							SPMainData md = (SPMainData) items.get(iterator.next());
							if (md.isIndexed()) {
								setServiceItemByMainData(md);
								mServTitle.setText("");
							}
						}
					}
					if (!mMainData.isIndexed()) {
						Toast.makeText(SPMainPane.this, String.format(getString(SPEnv.getResourceId(SPMainPane.this, "string", "main_keyword_search_unavailable")), mMainData.getName()), Toast.LENGTH_SHORT).show();
					} else {
						SPDbAdapter db = new SPDbAdapter(SPMainPane.this);
						final Cursor c = db.getKeywordHistory();
						SimpleCursorAdapter sca = new SimpleCursorAdapter(
								SPMainPane.this,
								SPEnv.getResourceId(SPMainPane.this, "layout", "keyword_list_items"),
								c,
								new String[] { "tern" },
								new int[] { SPEnv.getResourceId(SPMainPane.this, "id", "keyword_list_item1") });
						mKeywordList.setAdapter(sca);
						mKeywordGroup.setVisibility(View.VISIBLE);
						mCategoryList.setVisibility(View.GONE);
						// If the cover flow is still showing, it is collapsed so the form gets the
						// freed space.
						if (mUpArrow.getVisibility() == View.VISIBLE) {
							mUpArrow.performClick();
						}
	                }
					afterKeywordButtonClick();
	            }
			}
		};
		mKeywordBtn.setOnClickListener(mKeywordButtonOnClickListener);
		// The form starts INVISIBLE, not GONE, so the swap checks in the arrow handlers see it as
		// not shown.
		mKeywordGroup.setVisibility(View.INVISIBLE);
		
		SPLocationControl lc = SPEnv.appLocationControl;
		// With both GPS and network off, the general location dialog shows; with only one off, the
		// dialog for that provider shows. Nothing shows when the config disables the warning or
		// the pane is hidden.
		if ((!SPEnv.getInstance().getGlobalConfig().optBoolean("location_setting_warnning_message_disabled")) && (!mHideMe)) {
			if (lc.isGPSEnabled() || lc.isNetworkEnabled()) {
				if (!lc.isGPSEnabled()) {
					showDialog(LOCATION_GPS_SETTING_DIALOG_ID);
				} else if (!lc.isNetworkEnabled()) {
					showDialog(LOCATION_NETWORK_SETTING_DIALOG_ID);
				}
			} else {
				showDialog(LOCATION_SETTING_DIALOG_ID);
			}
		}
	}

	/**
	 * Makes a main service current. Its colors, index flag, id, info style and check key go to
	 * preferences, and the chain state is reset with three slots: index, dev and para. The next
	 * free slot becomes mChainBeginNo, saved as pref_main_chain_no. Keyword search writes scope
	 * and keyword at that slot and the one after, and onPause saves slots 0 to mChainBeginNo - 1.
	 */
	protected void setServiceItemByMainData(SPMainData mainData) {
		mMainData = mainData;
		// Save themes of selected main data
		SPConfig.setPreferenceString(this, "pref_main_ftcolor", mMainData.getFtColor()); 
		SPConfig.setPreferenceString(this, "pref_main_bgcolor", mMainData.getBgColor());
		SPConfig.setPreferenceBoolean(this, "pref_main_has_index", mMainData.isIndexed());

	    mServTitle.setText(mMainData.getName());

		// Save main data information
		SPConfig.setPreferenceString(this, "pref_main_serv_id", mMainData.getId());
		SPConfig.setPreferenceString(this, "pref_main_info_style", mMainData.getInfoStyle());
		SPConfig.setPreferenceString(this, "pref_main_check_no", mMainData.getCheckKey());
		SPChainState cs = SPChainState.getInstance();
		cs.reset();
		cs.set(cs.getNext(), "index", mMainData.getIndex(), false);
		cs.set(cs.getNext(), "dev", "android", false);
		cs.set(cs.getNext(), "para", mMainData.getParams(), false);
		mChainBeginNo = cs.getNext();
		SPConfig.setPreferenceInt(this, "pref_main_chain_no", mChainBeginNo);
		// The category node starts as the main service itself, and keyword submit looks up
		// sub-item ids inside it.
		mCategoryNode = mMainData;
	}
	
	protected void setServiceItemByPosition(int position) {
		// Position indexes mMainServIds, so it must be within that array's length.
		setServiceItemByMainData((SPMainData) mRootData.getItemById(mMainServIds[position]));
	}
	
	/**
	 * Takes effect only for views added before the click effect runnable posted in onCreate runs.
	 */
	protected void addClickEffectItem(View view) {
		mClickEffectViews.add(view);
	}

	/**
	 * Empty hook called after the keyword button shows the form or its toast.
	 */
	protected void afterKeywordButtonClick() {
	}

	@Override
	public void onNewIntent(Intent intent) {
		takeNextAction();
	}

	@Override
	protected void takeHomeAction(int pos) {
		if (null != mCoverFlow) {
			if (mCoverFlow.getSelectedItemPosition() == pos) {
				takeNextAction();
			} else {
				mCoverFlow.setSelection(pos);
			}
		}
	}

	@Override
	protected void takeSubmitAction(Bundle params) {
		// Set keyword to AutoCompleteTextView
		if (params.containsKey("keyword")) {
			// The submit action fills the keyword field and presses submit, so it follows the same
			// path as a user search.
			mKeywordText.setText(params.getString("keyword"));
			// Click keyword submit button
			mKeywordSubmit.performClick();
		}
	}

	@Override
	protected void displayKeywordSearchForm() {
		// Stores the clicked sub-item id so that submit can scope the search to it, then opens the
		// form through the keyword button.
		mKeywordSubmit.setTag(mItemClickId);
		mKeywordBtn.performClick();
	}

	protected void doAfterCoverflowSelected() {
	}

	/**
	 * Building the GalleryAdapter has side effects on this pane: it fills mMainServIds, sets the
	 * initial position and clears mImageBitmaps. The grid pager is built in a post because its
	 * page layout is computed from the pager's measured width and height.
	 */
	protected void preInitCoverflow() {
		GalleryAdapter gAdapter = new GalleryAdapter(this);
		mCoverFlow.setAdapter(gAdapter);
		if (mViewPager != null) {
			mViewPager.post(new Runnable() {
				public void run() {
					mGridPagerAdapter = new GridPagerAdapter(
							SPMainPane.this,
							mViewPager.getWidth(),
							mViewPager.getHeight());
					View pageIndicator = findViewById(SPEnv.getResourceId(SPMainPane.this, "id", "page_indicator"));
					if (pageIndicator != null) {
						mGridPagerAdapter.setPageIndicator((SPPageIndicator) pageIndicator);
					}
					mViewPager.setAdapter(mGridPagerAdapter);
				}
			});
		}
	}

	protected void postInitCoverflow() {
		// Init action when the items of the gallery are loaded completely
		mCoverFlow.setSelection(((GalleryAdapter) mCoverFlow.getAdapter()).getSelectedPos(), true);
		mCoverFlow.setSelected(true);
	}

    /**
     * The dropdown is dismissed and then reopened in a post so that it redraws with the new
     * adapter.
     */
    private void changeHintWord(ArrayAdapter<String> hintWordAdapter) {
		mKeywordText.setAdapter(hintWordAdapter);
		mKeywordText.dismissDropDown();
		mKeywordText.post(new Runnable() {
			public void run() {
				mKeywordText.showDropDown();
			}
		});
	}

    /**
     * The last array element is skipped, and arrays with one element or fewer are ignored. With 4
     * elements, objects 0 to 2 are read; any without a name key are dropped. Nothing changes if no
     * words were found.
     */
    private void hintWordSearchResultParse(JSONArray JsArray) {
    	if (JsArray == null || JsArray.length() <= 1) {
    		return;
    	}
		ArrayList<String> array = new ArrayList<String>();
    	int count = JsArray.length() - 1;
    	for (int i = 0; i < count; i++) {
    		try {
				String word = JsArray.getJSONObject(i).getString(KEY_NAME);
				array.add(word);
			} catch (JSONException e) {}
    	}
		if (!array.isEmpty()) {
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SPMainPane.this, SPEnv.getResourceId(SPMainPane.this, "layout", "keyword_hint_list_item"), array);
	        changeHintWord(adapter);
		}
    }

	/**
	 * Sets the sub-list for the selected service. A cached adapter is reused unless the id is
	 * "1000", whose list is rebuilt on every call and never cached. Nothing happens when the sub
	 * menu is excluded. takeNextAction is posted so that it runs after the list is in place.
	 */
	protected void changeSubListAdapter(int _pos, String fid) {
        if (mCategoryListAdapter != null && !SPEnv.getInstance().getGlobalConfig().optBoolean("main_frame_excludes_sub_menu")) {
        	if (mCategoryListAdapter.containsKey(_pos) && !fid.equals("1000")) {
        		mCategoryList.setAdapter(mCategoryListAdapter.get(_pos));
        	} else {
            	List<Map<String, String>> listItems = mMainData.getSimpleAdapterItems(this);
            	SubListAdapter sa = new SubListAdapter(this, listItems, SPEnv.getResourceId(SPMainPane.this,"layout","sub_list_item"), mListColumns, mListViewRes);
            	mCategoryList.setAdapter(sa);
            	if (!fid.equals("1000") && !SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_sub_adapter_cache_disabled")) {
            		mCategoryListAdapter.put(_pos, sa);
            	}
        	}
        	mCategoryList.post(new Runnable() {
				public void run() {
					takeNextAction();
				}
			});
        }
	}

	protected void doAfterSuccessNearbySearch() {
		// After a successful nearby search, opens the pane class registered under 3.
		Intent intent = new Intent(this, ((SPApp)getApplication()).getActivityPaneClass(3));
		startActivity(intent);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Takes a screenshot of the decor view each time the options menu is about to show, when
		// the application allows it.
		if (((SPApp) getApplication()).isScreenshotAvailable()) {
			SPUtil.screenshot(this, getWindow().peekDecorView());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Always returns true, but the menu is only filled when the config enables it.
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_options_menu_enabled")) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(SPEnv.getResourceId(this, "menu", "main_options"), menu);
		}
		return true;
	}
	
    /**
     * Dispatches by resource id from menu items and buttons; always returns false. The position
     * and location actions are skipped while the pane is hidden.
     */
    protected boolean doAction(int id) {
        if(id==SPEnv.getResourceId(this, "id", "main_config")) {
	        Intent i = new Intent(this, SPPreferencePane.class);
	        startActivity(i);
        } else if(id==SPEnv.getResourceId(this, "id", "main_aboutus")) {
			final Intent i = new Intent(SPMainPane.this, ((SPApp)getApplication()).getActivityPaneClass(5));
			i.putExtra("moreurl", true);
			i.putExtra("search", false);
			i.putExtra("title", getString(SPEnv.getResourceId(this, "string", "app_name")));
			i.putExtra("language", SPPOISearch.EXTRA_WITH_LANGUAGE);
			// The about page URL is the about_app string formatted with the version name. If that
			// string is empty, the URL is built from the AP server with "?q=about&" and the
			// rewritten query parameters.
			String url = getString(SPEnv.getResourceId(this, "string", "about_app"));
			if (url == null || url.length() == 0) {
				SPServiceManager sm = SPServiceManager.getInstance();
				url = sm.getAPServerUrl() + "?q=about&" + ((SPApp)getApplication()).rewriteUrl(sm.getAPServerUrlParams());
			} else {
				url = String.format(url, SPEnv.appVersionName);
			}
			url = SPUtil.getValueEncodedUrl(url);
			i.putExtra("url", url);
			startActivity(i);
        } else if(id == SPEnv.getResourceId(this, "id", "main_pos_info") && !mHideMe) {
        	mLocSearchDialogImpl.addCallback(this);
    		mLocSearchDialogImpl.startLocationSearch(null, null, false);
    	} else if(id == SPEnv.getResourceId(this, "id", "location_btn") && !mHideMe) {
    		// Offline, the last fix is printed as latitude and longitude to six decimals, for
    		// example "35.681236,139.767125". Online, an address lookup runs with its callback set
    		// to this pane.
    		if (mIsOffline) {
    			mBottomText.setText(String.format("%.6f,%.6f", mLocation.getLatitude(), mLocation.getLongitude()));
    		} else {
	        	mLocSearchDialogImpl.addCallback(this);
	        	mLocSearchDialogImpl.startLocationSearch(null, null, true);
    		}
        }
        return false;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return doAction(item.getItemId());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		SPUtil.unbindDrawables(mImageDrawables);
		SPUtil.clearBitmap(mImageBitmaps);
		if (mCategoryListAdapter.size() > 0) {
			Iterator<Integer> iterator = mCategoryListAdapter.keySet().iterator();
			while (iterator.hasNext()) {
				SubListAdapter a = mCategoryListAdapter.get(iterator.next());
				SPUtil.clearBitmap(a.getImageBitmaps());
			}
		}
		mCategoryListAdapter = null;
		SPEnv.stopLocListener(this);
		File dir = new File(SPEnv.APP_TEMP_PATH);
		if (dir.exists()) {
			SPFile.deleteFiles(dir.getPath());
			dir.delete();
		}
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("quit_and_kill_process_enabled")) {
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
	}

	protected Dialog onCreateDialog(int id) {
    	// The nearby and location search runners get the first chance to build a dialog for this
    	// id; only ids neither recognises reach the switch.
    	Dialog dialog = mNearbySearchDialogImpl.createDialog(id);
    	if (dialog == null) {
    		dialog = mLocSearchDialogImpl.createDialog(id);
		}
    	if (dialog == null) {
	        switch(id) {
			case QUIT_APP_DIALOG_ID:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	        	
				builder1.setIcon(android.R.drawable.ic_dialog_alert);
				builder1.setTitle(getString(SPEnv.getResourceId(this, "string", "confirm_quit_app")));
	        	
				builder1.setCancelable(true);
				builder1.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				builder1.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder1.create();
				break;
			case LOCATION_SETTING_DIALOG_ID:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
	        	
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setMessage(getString(SPEnv.getResourceId(this, "string", "confirm_location_setting")));

				builder2.setCancelable(true);					
				builder2.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		        		SPMainPane.this.startActivity(i);
					}
				});
				builder2.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder2.create();
				break;
			case LOCATION_GPS_SETTING_DIALOG_ID:
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);

				builder3.setIcon(android.R.drawable.ic_dialog_alert);
				builder3.setMessage(getString(SPEnv.getResourceId(this, "string", "confirm_location_gps_setting")));

				builder3.setCancelable(true);
				builder3.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						SPMainPane.this.startActivity(i);
					}
				});
				builder3.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder3.create();
				break;
			case LOCATION_NETWORK_SETTING_DIALOG_ID:
				AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
		      
				builder4.setIcon(android.R.drawable.ic_dialog_alert);
				builder4.setMessage(getString(SPEnv.getResourceId(this, "string", "confirm_location_network_setting")));

				builder4.setCancelable(true);
				builder4.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						SPMainPane.this.startActivity(i);
					}
				});
				builder4.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder4.create();
				break;
	        case NEW_APP_DIALOG_ID:
	        	AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
	        	
	        	builder5.setIcon(android.R.drawable.ic_dialog_alert);
		        builder5.setTitle(getString(SPEnv.getResourceId(this, "string", "main_new_app")));
		        
		        // The message view is kept in a field so that onPrepareDialog can set mAlertMsg on
		        // it each time the dialog shows.
		        View view = View.inflate(this, SPEnv.getResourceId(this, "layout", "text_display"), null);
		        mNewAppText = (TextView) view.findViewById(SPEnv.getResourceId(this, "id", "display_txt"));
		        builder5.setView(view);

		        builder5.setCancelable(true);
		        builder5.setPositiveButton(getString(android.R.string.ok),
	        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	Intent i = new Intent(Intent.ACTION_VIEW);
		        		i.setData(Uri.parse("market://details?id=" + SPEnv.appPackageNamespace));
		        		SPMainPane.this.startActivity(i);
		            }
		        });
		        builder5.setNegativeButton(getString(android.R.string.cancel), 
	        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();    
		            }
		        });
		        dialog = builder5.create();
				break;
	        case NEW_SERVICE_DIALOG_ID:
	        	AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
	        	
	        	builder6.setIcon(android.R.drawable.ic_dialog_alert);
		        builder6.setTitle(getString(SPEnv.getResourceId(this, "string", "main_new_service")));

		        View view2 = View.inflate(this, SPEnv.getResourceId(this, "layout", "text_display"), null);
		        mNewServiceText = (TextView) view2.findViewById(SPEnv.getResourceId(this, "id", "display_txt"));
		        builder6.setView(view2);

		        builder6.setCancelable(true);
		        builder6.setPositiveButton(getString(android.R.string.ok),
	        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();    
		            }
		        });
		        dialog = builder6.create();
				break;
	        case 5803:
	        case 5805:
	        	dialog = super.onCreateDialog(id);
				break;
	        case 5804:
	        	dialog = super.onCreateDialog(id);
				break;
	        case DIALOG_ID_LOCATION_SEARCH:
				AlertDialog.Builder builder7 = new AlertDialog.Builder(this);

				builder7.setIcon(android.R.drawable.ic_dialog_alert);
				builder7.setMessage(getString(SPEnv.getResourceId(this, "string", "confirm_location_search")));

				builder7.setCancelable(true);
				builder7.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doAction(SPEnv.getResourceId(SPMainPane.this, "id", "main_pos_info"));
					}
				});
				builder7.setNegativeButton(getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder7.create();
				break;
	        case DIALOG_ID_REMIND_FEEDBACK:
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	
	        	builder.setIcon(android.R.drawable.ic_dialog_alert);
		        
		        View view3 = View.inflate(this, SPEnv.getResourceId(this, "layout", "text_display"), null);
		        TextView tv = (TextView) view3.findViewById(SPEnv.getResourceId(this, "id", "display_txt"));
		        tv.setText(getString(SPEnv.getResourceId(this, "string", "main_remind_feedback")));
		        
		        builder.setCustomTitle(view3);
		        
		        // The feedback reminder offers a single-choice list whose picked row is recorded
		        // in mWhichChoice for the OK button.
		        builder.setSingleChoiceItems(SPEnv.getResourceId(this, "array", "remind_choice_array"),
		    		0,
		    		new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	mWhichChoice = which;
			            }
		        });
		        
		        builder.setCancelable(true);
		        builder.setPositiveButton(getString(android.R.string.ok),
	        		new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
						// Choice 0 stops the reminders and opens the store page, choice 1 only
						// closes the dialog so the reminder comes back next launch, and choice 2
						// stops the reminders without opening anything.
						switch (mWhichChoice) {
						case 0:
							SPConfig.setPreferenceBoolean(SPMainPane.this, "pref_main_stop_remind_feedback", true);
							Intent i = new Intent(Intent.ACTION_VIEW);
			        		i.setData(Uri.parse("market://details?id=" + SPEnv.appPackageNamespace));
			        		SPMainPane.this.startActivity(i);
			        		break;
						case 1:
							break;
						case 2:
							SPConfig.setPreferenceBoolean(SPMainPane.this, "pref_main_stop_remind_feedback", true);
							break;
						default:
							break;
						}
		                dialog.cancel();    
		            }
		        });
		        dialog = builder.create();
				break;
	    	default:
	    		dialog = null;
	    		break;
	        }
    		if (dialog == null) {
	        	dialog = createOAuthDialog(id, mCategoryList);
	        }
		}
    	
        return dialog;
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		mNearbySearchDialogImpl.prepareDialog(id, dialog);
		mLocSearchDialogImpl.prepareDialog(id, dialog);
		
		switch (id) {
		case NEW_APP_DIALOG_ID:
			mNewAppText.setText(mAlertMsg);
			break;
		case NEW_SERVICE_DIALOG_ID:
			mNewServiceText.setText(mAlertMsg);
			break;
		case 5803:
			((AlertDialog) dialog).setMessage(mAlertMsg);
			break;
		default:
			break;
		}
    }

	@Override
	protected void onPause() {
		super.onPause();

		if (null != mFacebook) {
			mFacebook.disableListeners();
		}
		
		SPConfig.setPreferenceString(this, "pref_chain_state", SPChainState.getInstance().getChains(0, mChainBeginNo - 1));

		mLocationControl.removeGPSChangedCallback(mLocationGPSIndex);
		mLocationControl.removeNetworkChangedCallback(mLocationNetworkIndex);
		mLocationControl.postStopLocationListener();

		if (mHideMe) {
        	mActionHandler.sendEmptyMessage(1);
        }
	}
    
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Search dialogs are removed before the state is saved so they are not restored along with
        // the activity.
        mNearbySearchDialogImpl.eliminateDialog();
        mLocSearchDialogImpl.eliminateDialog();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		if (null != mFacebook) {
			mFacebook.enableListeners();
		}
		
		mLocationControl.startLocationListener();
		mLocationGPSIndex = mLocationControl.addGPSChangedCallback(this);
		mLocationNetworkIndex = mLocationControl.addNetworkChangedCallback(this);
		SPServiceManager.getInstance().initRootData();
		SpinnerAdapter sa = mCoverFlow.getAdapter();
		// The gallery position is only re-applied once an item has been clicked, without
		// animation.
		if (sa != null && mItemClickId != null) {
			mCoverFlow.setSelection(((GalleryAdapter) sa).getSelectedPos(), false);
		}
		SPChainState.getInstance().setNext(mChainBeginNo);
		mNearbySearchDialogImpl.resumeDialog();
		mLocSearchDialogImpl.resumeDialog();
        String serviceId = SPConfig.getPreferenceString(this, "pref_main_serv_id");
        if (SPEnv.getInstance().getGlobalConfig().optBoolean("enable_sub_list") && (serviceId != null) && serviceId.equals("1000") && sa != null) {
        	changeSubListAdapter(mCoverFlow.getSelectedItemPosition(), serviceId);
        }
		if (!mIsOffline) {
			doAction(SPEnv.getResourceId(this, "id", "location_btn"));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Below SDK 5, back is handled in onKeyDown because onBackPressed only exists from API
		// level 5; later versions reach checkBackKeyPressed through onBackPressed.
		if (SPEnv.getSdkInt() < 5 && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			checkBackKeyPressed();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Back first collapses the cover flow when the down arrow shows that it is hidden; only then
	 * does it ask whether to quit.
	 */
	protected void checkBackKeyPressed() {
		if (mDownArrow.getVisibility() == View.VISIBLE) {
			mDownArrow.performClick();
		} else {
			showDialog(QUIT_APP_DIALOG_ID);
		}
	}
	
	@Override
	public void onBackPressed() {
        checkBackKeyPressed();
    }

	/**
	 * Result of this pane's location search. On return id 10002 the bottom text shows the location
	 * type label and, when known, the short address. Automatic fixes also show the provider and
	 * accuracy, for example "label(gps):address ±30m". The text slides in over one second and, if
	 * configured, slides out after a three-second wait. Returns true.
	 */
	public boolean searchReturned() {
		mLocSearchDialogImpl.removeCallback();
		if (mBottomSlideOut == null) {
			mBottomSlideOut = new TranslateAnimation(0, 0, 0, mBottomText.getHeight());
			mBottomSlideOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					mBottomText.setVisibility(View.INVISIBLE);
				}
			});
			mBottomSlideOut.setStartOffset(3000);
			mBottomSlideOut.setDuration(1000);
		}
		TranslateAnimation taSlideIn = new TranslateAnimation(0, 0, mBottomText.getHeight(), 0);
		taSlideIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				if (SPEnv.getInstance().getGlobalConfig().optBoolean("main_location_text_inactive_hiding")) {
					mBottomText.startAnimation(mBottomSlideOut);
				}
				mBottomText.setSelected(true);
			}
		});
		final SPLocationSearch ls = SPLocationSearch.getInstance();
		int type = ls.getLocationType();
		if (mLocSearchDialogImpl.getSearchReturnId() == 10002) {
			String msg = "";
			String shortAddress = ls.getShortAddress();
			if (shortAddress.length() == 0) {
				if (type == 0) {
					msg = String.format("%s(%s)", 
							getString(SPEnv.getResourceId(this, "string", "loc_auto")),
							ls.getLocationProvider());
				} else if (type == 1) {
					msg = getString(SPEnv.getResourceId(this, "string", "loc_manu"));
				} else if (type == 2) {
					msg = getString(SPEnv.getResourceId(this, "string", "loc_default"));
				}
			} else {
				if (type == 0) {
					boolean hasAccuracy = ls.getLocationHasAccuracy();
					float accuracy = ls.getLocationAccuracy();
					msg = String.format("%s(%s):%s \u00B1%s", 
							getString(SPEnv.getResourceId(this, "string", "loc_auto")),
							ls.getLocationProvider(),
							ls.getShortAddress(),
							hasAccuracy ? SPUtil.distanceTextUnit((int) accuracy) : "N/A");
				} else if (type == 1) {
					msg = String.format("%s:%s",
							getString(SPEnv.getResourceId(this, "string", "loc_manu")),
							ls.getShortAddress());
				} else if (type == 2) {
					msg = String.format("%s:%s",
							getString(SPEnv.getResourceId(this, "string", "loc_default")),
							ls.getShortAddress());
				}
			}
			mPrevLocType = type;
			mBottomText.setText(msg);
			taSlideIn.setDuration(1000);
			mBottomText.setVisibility(View.VISIBLE);
			mBottomText.startAnimation(taSlideIn);
		} else if (type != mPrevLocType) {
			mBottomText.setText("");
			mPrevLocType = type;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(SPEnv.getResourceId(this, "string", "voice_recongnition_default_msg")));
		// Starts free-form speech input, and onActivityResult puts its top match into the keyword
		// field.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The first entry is the recognizer's best match; only it is used.
			mKeywordText.setText(matches.get(0));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both providers store the new fix and rerun the location action, which either prints
	 * coordinates or starts an address lookup.
	 */
	public void onGPSChanged(Location location) {
		mLocation = location;
		doAction(SPEnv.getResourceId(this, "id", "location_btn"));
	}

	public void onNetworkChanged(Location location) {
		mLocation = location;
		doAction(SPEnv.getResourceId(this, "id", "location_btn"));
	}

	/**
	 * Adapter for the cover flow. Each item stands for a page of mItemsPerPage services. Building
	 * it filters out services whose intent is "invisible", fills the pane's mMainServIds in
	 * root-data order and picks the initial position.
	 */
	public static class GalleryAdapter extends BaseAdapter {
		private static final String TAG = GalleryAdapter.class.getSimpleName();

		private static final boolean LOCAL_LOGD = false;
        /** The default main services ID */
        protected Integer[] mImageIds = {};
        /** The context of the application */
        protected WeakReference<Context> mContext;
        /** The current selected service position */
        protected int mSelectedPos;
        /** The width of the image */
        protected int mImageWidth;
        /** The height of the image */
        protected int mImageHeight;
        protected SPPageIndicator mPageIndicator;
        protected int mItemsPerPage;
        
        public GalleryAdapter(Context c) {
    		// The per-page count from config is clamped to at least 1.
    		setItemsPerPage(SPEnv.getInstance().getGlobalConfig().optInt("main_service_items_per_page"));
        	if (mItemsPerPage == 0) mItemsPerPage = 1;
            mContext = new WeakReference<Context>(c);
            Resources res = c.getResources();
            float dimension = res.getDimension(
            		SPEnv.getResourceId(c, "dimen", "main_serv_item_width"));
            // The context must be an SPMainPane: the scale ratios, root data, id array and bitmap
            // cache are all read from it.
            this.mImageWidth = (int)(dimension * ((SPMainPane)c).mTransWidthRatio);
            dimension = res.getDimension(
            		SPEnv.getResourceId(c, "dimen", "main_serv_item_height"));
            this.mImageHeight = (int)(dimension * ((SPMainPane)c).mTransHeightRatio);
            ArrayList<SPLayerData> mainItems = ((SPMainPane) c).mRootData.getListItems();
            ArrayList<SPLayerData> mainLayers = new ArrayList<SPLayerData>();
            int count = mainItems.size();
        	SPVersion appVersion = SPVersion.parse(SPEnv.appVersionName);
    		for (int i = 0; i < count; i++) {
    			SPLayerData layerData = mainItems.get(i);
        		SPMainData mainData = (SPMainData) layerData;
        		SPVersion version = SPVersion.parse(mainData.getAppVer());
        		String intent = mainData.getIntent();
        		if (intent == null) {
        			intent = "";
        		}
        		// The version comparison does not filter out any item
        		appVersion.compareTo(version);
        		boolean b = true;
        		// The only filter is the intent value; a service whose intent is "invisible" is
        		// left out of every display.
        		if (b && !intent.equals("invisible")) {
        			mainLayers.add(layerData);
        		}
    		}
    		count = mainLayers.size();
            ((SPMainPane) c).mMainServIds = new String[count];
            // The start position comes from config, unless a service matches the stored
            // pref_main_serv_id, in which case that service's index is used.
            String initId = SPConfig.getPreferenceString(mContext.get(), "pref_main_serv_id");
            int initPos = SPEnv.getInstance().getGlobalConfig().optInt("main_service_init_item_pos");
            for (int i = 0; i < count; i++) {
            	SPNodeData nd = (SPNodeData) mainLayers.get(i);
            	String id = nd.getId();
            	((SPMainPane) c).mMainServIds[i] = id;
            	if (initId != null && initId.equals(id)) {
            		initPos = i;
            	}
            }
    		if (mItemsPerPage > 1) {
            	// Converts the start position to a page index by rounding down. Position 5 at 4 per
            	// page gives 1, and position 3 gives 0. This only applies when pages hold more
            	// than one item.
            	initPos = initPos / mItemsPerPage;
            }
            setSelectedPos(initPos);
			((SPMainPane) c).mImageBitmaps.clear();
        }

        public int getSelectedPos() {
			return mSelectedPos;
		}

		/**
		 * Keeps the page indicator, when set, in step with the selected position.
		 */
		public void setSelectedPos(int mSelectedPos) {
			this.mSelectedPos = mSelectedPos;
			if (mPageIndicator != null) {
				mPageIndicator.setPage(mSelectedPos);
			}
		}

		public void setItemsPerPage(int num) {
			mItemsPerPage = num < 1 ? 1 : num;
		}

        public int getItemsPerPage() {
			return mItemsPerPage;
		}

		public void setPageIndicator(SPPageIndicator indicator) {
			mPageIndicator = indicator;
			// The indicator is given the page count only once; after that only the current page is
			// updated.
			if (!mPageIndicator.isInitiated()) {
				mPageIndicator.initPages(getCount());
			}
			mPageIndicator.setPage(mSelectedPos);
		}

		public int getCount() {
			// Page count rounded up. For example, 10 services at 4 per page gives 3 pages.
			return (int) Math.ceil((double) ((SPMainPane)mContext.get()).mMainServIds.length / (double) mItemsPerPage);
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new ImageView is built on each call. The bitmap for a position is cached in the pane's
         * shared map, with the stock alert_dark_frame when the icon file is missing, and the
         * service id is put in the view's tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	Context ctx = mContext.get();
            ImageView iv = new ImageView(ctx);
            String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + ((SPMainPane)ctx).mMainServIds[position] + ".png";
            Bitmap bitmap;
            Map<Integer, Bitmap> imageBitmaps = ((SPMainPane) mContext.get()).mImageBitmaps;
            if (imageBitmaps.containsKey(position)) {
            	bitmap = imageBitmaps.get(position);
            } else {
	            if (SPFile.fileExists(filepath)) {
	            	bitmap = SPUtil.decodeBitmap(ctx, filepath);
	            } else {
	            	bitmap = BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.alert_dark_frame);
	            }
	            imageBitmaps.put(position, bitmap);
            }
            iv.setImageBitmap(bitmap);
            iv.setLayoutParams(new Gallery.LayoutParams(mImageWidth, mImageHeight));
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            ((BitmapDrawable)iv.getDrawable()).setAntiAlias(true);
            iv.setId(position);
            iv.setTag(((SPMainPane)ctx).mMainServIds[position]);
            return iv;
        }
        
    }

    /**
     * Sub-list adapter whose only change from SimpleAdapter is in how icons are bound: per-row
     * icon files, a shared fallback icon, a bitmap cache keyed by item id, and hidden icons for
     * some search items.
     */
    public static class SubListAdapter extends SimpleAdapter {
    	private SPMainPane mContext;
		private HashMap<String, Bitmap> mImageBitmaps = new HashMap<String, Bitmap>();
    	private static int mDefWidth;
    	private static int mDefHeight;

		public SubListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mContext = (SPMainPane) context;
			mImageBitmaps.clear();
		}

		@Override
		public void setViewImage(ImageView v, String value) {
			SPLayerData ld = mContext.mMainData.getItemById(value);
			if (ld != null) {
				SPNodeData nd = (SPNodeData) ld;
				if (nd.getType().equals("search")) {
					SPSearchData sd = (SPSearchData) nd.getItemByPosition(0);
					if (sd.getEvent().equals("SuperKeyword") && SPEnv.getInstance().getGlobalConfig().optBoolean("super_keyword_list_icon_disabled")) {
						v.setVisibility(View.INVISIBLE);
						v.setTag(new Object());
						return;
					}
				}
			}
			if (v.getTag() != null) {
				v.setTag(null);
				v.setVisibility(View.VISIBLE);
			}
            String filepath = SPEnv.APP_DATA_FILES_PATH + File.separator + value + ".png";
            if (!SPFile.fileExists(filepath)) {
				filepath = mContext.mListIconPath;
            }
			// The old drawable's callback is dropped before its view is reused.
			Drawable drawable = v.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
				v.setImageDrawable(null);
			}
			if (filepath == null || filepath.length() == 0) {
            	Drawable d = mContext.getResources().getDrawable(SPEnv.getResourceId(mContext, "drawable", "sub_item_icon"));
            	v.setImageDrawable(d);
            	ViewGroup.LayoutParams params = v.getLayoutParams();
            	params.width = d.getIntrinsicWidth();
            	params.height = d.getIntrinsicHeight();
        		v.setLayoutParams(params);
			} else {
				Bitmap bm = null;
				// Bitmaps are cached by item id even when the fallback path was used. The view is
				// sized in pixels from the bitmap, converted when SPReflect.getDensity reports 1.
				if (mImageBitmaps.containsKey(value)) {
	            	bm = mImageBitmaps.get(value);
	        		v.setImageBitmap(bm);
	            } else if (SPFile.fileExists(filepath)) {
	            	bm = SPUtil.decodeBitmap(mContext, filepath);
	            	mImageBitmaps.put(value, bm);
	        		v.setImageBitmap(bm);
	            }
	            if (bm != null) {
    				ViewGroup.LayoutParams params = v.getLayoutParams();
    				params.width = SPReflect.getDensity(bm) == 1 ? SPUtil.convert2Pixel(bm.getWidth()) : bm.getWidth();
    				params.height = SPReflect.getDensity(bm) == 1 ? SPUtil.convert2Pixel(bm.getHeight()) : bm.getHeight();
    				v.setLayoutParams(params);
	            }
			}
		}

		public Map<String, Bitmap> getImageBitmaps() {
			return mImageBitmaps;
        }
    }
    
    /**
     * Holds a grid cell's icon and label so that recycled cells skip findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        TextView text;
    }
    
    /**
     * Pager whose pages are grids of services. Columns and rows come from the pager's measured
     * size divided by the item size, so a 480x600 pager with 120x150 items gives 4x4, or 16
     * services per page. Page views are built once and kept in mItemViews.
     */
    public static class GridPagerAdapter extends PagerAdapter {
        private int mColumns = 4;
        private int mRows = 4;
        private WeakReference<Context> mContext;
        private int mImageWidth;
        private int mImageHeight;
        private int mItemWidth;
        private int mItemHeight;
        private View[] mItemViews;
        int mPage;
        int mItemsPerPage;
        private SPPageIndicator mPageIndicator;
        
        public GridPagerAdapter(Context context, int width, int height) {
        	mContext = new WeakReference<Context>(context);
        	Resources res = context.getResources();
            float dimension = res.getDimension(SPEnv.getResourceId(context, "dimen", "main_serv_item_width"));
            mImageWidth = (int)(dimension * ((SPMainPane)context).mTransWidthRatio);
            dimension = res.getDimension(SPEnv.getResourceId(context, "dimen", "main_serv_item_height"));
            mImageHeight = (int)(dimension * ((SPMainPane)context).mTransHeightRatio);
            mItemWidth = (int) res.getDimension(SPEnv.getResourceId(context, "dimen", "main_service_pager_item_width"));
            mItemHeight = (int) res.getDimension(SPEnv.getResourceId(context, "dimen", "main_service_pager_item_height"));
            mColumns = width / mItemWidth;
            mRows = height / mItemHeight;
            mItemsPerPage = mColumns * mRows;
            // The array is sized to the page count when the adapter is built; instantiateItem
            // returns the stored view for a page that was built before.
            mItemViews = new View[getCount()];
        }

		public int getCount() {
			return (int) Math.ceil((double) ((SPMainPane)mContext.get()).mMainServIds.length / (double) mItemsPerPage);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * The view is removed from the pager but stays in mItemViews, so the page is reused rather
		 * than built again.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		public void setPageIndicator(SPPageIndicator indicator) {
			mPageIndicator = indicator;
			if (!mPageIndicator.isInitiated()) {
				mPageIndicator.initPages(getCount());
			}
			mPageIndicator.setPage(0);
		}

		public Object instantiateItem(ViewGroup container, final int position) {
			View view;
			if (mItemViews[position] != null) {
				view = mItemViews[position];
			} else {
				Context context = container.getContext();
				GridView gv = (GridView) View.inflate(context, SPEnv.getResourceId(context, "layout", "main_service_pager_item"), null);
				gv.setNumColumns(mColumns);
				gv.setAdapter(new GridItemAdapter(position));
				gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int _pos, long id) {
						// Maps a grid cell to a service index. With 16 cells per page, cell 3 on
						// page 1 gives act_pos 19.
						final int act_pos = position * mItemsPerPage + _pos;
						int pos = act_pos;
				    	SPMainPane mainPane = ((SPMainPane) view.getContext());
		            	if (pos < mainPane.mMainServIds.length) {
			            	mainPane.setServiceItemByPosition(pos);
		                    mainPane.doItemClick(false);
		            	}
					}
				});
				view = gv;
				mItemViews[position] = view;
			}
			((ViewGroup) container).addView(view);
			return view;
		}

		/**
		 * The indicator moves only when the current page actually changes.
		 */
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (mPage != position) {
				mPage = position;
				if (mPageIndicator != null) {
					mPageIndicator.setPage(mPage);
				}
			}
		}

		/**
		 * Adapter for one grid page. It always reports mItemsPerPage cells, and cells past the
		 * last service show an empty label.
		 */
		public class GridItemAdapter extends BaseAdapter {
			private static final String PRESS_SUFFIX = "_p";
			private int mPosition;
			
			public GridItemAdapter(int position) {
				mPosition = position;
			}

			public int getCount() {
				return mItemsPerPage;
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Context context = parent.getContext();
				View view;
				ImageView iv;
				TextView tv;
				if (convertView == null) {
					view = View.inflate(context, SPEnv.getResourceId(context, "layout", "main_service_pager_item_child"), null);
					iv = (ImageView) view.findViewById(SPEnv.getResourceId(context, "id", "item_child_img"));
					tv = (TextView) view.findViewById(SPEnv.getResourceId(context, "id", "item_child_txt"));
					// The layout param class must match the parent layout's type, or the parent
					// would reject the params when it lays out the cell.
					if (iv.getParent() instanceof LinearLayout) {
						iv.setLayoutParams(new LinearLayout.LayoutParams(mImageWidth, mImageHeight));
					} else {
						iv.setLayoutParams(new FrameLayout.LayoutParams(mImageWidth, mImageHeight));
					}
					if (tv.getParent() instanceof LinearLayout) {
						tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					} else {
						tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
		            view.setLayoutParams(new GridView.LayoutParams(mItemWidth, mItemHeight));
		            ViewHolder holder = new ViewHolder();
		            holder.icon = iv;
		            holder.text = tv;
		            view.setTag(holder);
				} else {
					view = convertView;
					ViewHolder holder = (ViewHolder) view.getTag();
					iv = holder.icon;
					tv = holder.text;
				}
				// Global service index. With 16 per page, cell 5 on page 2 gives 37.
				int i = position + mPosition * mItemsPerPage;
				SPMainPane mainPane = (SPMainPane) context;
				if (i >= mainPane.mMainServIds.length) {
					tv.setText("");
				} else {
					String sid = mainPane.mMainServIds[i];
					String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + sid + ".png";
					Map<Integer, Bitmap> imageBitmaps = mainPane.mImageBitmaps;
			    	SPLayerData ld = mainPane.mRootData.getItemById(sid);
					Bitmap bm;
					// The normal bitmap is cached in the pane's shared map under the global index.
					if (imageBitmaps.containsKey(i)) {
						bm = imageBitmaps.get(i);
					} else {
						if (SPFile.fileExists(filepath)) {
							bm = SPUtil.decodeBitmap(context, filepath);
						} else {
							bm = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.alert_dark_frame);
						}
						imageBitmaps.put(i, bm);
					}
					StateListDrawable sld = new StateListDrawable();
					int statePressed = android.R.attr.state_pressed;
					int stateSelected = android.R.attr.state_selected;
					int stateFocused = android.R.attr.state_focused;
			        Map<String, Drawable> imageDrawables = mainPane.mImageDrawables;
					BitmapDrawable bd;
					filepath = SPEnv.APP_DATA_FILES_PATH + "/" + sid + ".png";
					// The pressed image is a click-styled copy of the normal image, cached under
					// the id plus "_p".
					if (imageDrawables.containsKey(sid + PRESS_SUFFIX)) {
						bd = (BitmapDrawable) imageDrawables.get(sid + PRESS_SUFFIX);
					} else {
						BitmapDrawable bitmapDrawable;
		                if (SPFile.fileExists(filepath)) {
		                	bitmapDrawable = SPUtil.decodeBitmapDrawable(context, filepath);
		                } else {
		                	bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.alert_dark_frame));
		                }
		                bd = new BitmapDrawable(SPUtil.makeClickBitmap(bitmapDrawable));
		                imageDrawables.put(sid + PRESS_SUFFIX, bd);
					}
					// StateListDrawable uses the first state that matches, so the pressed entry
					// comes first and the stateless entry is added last as the default.
					sld.addState(new int[] { statePressed }, bd);
					filepath = SPEnv.APP_DATA_FILES_PATH + "/" + sid + ".png";
					BitmapDrawable drawable;
					if (imageDrawables.containsKey(sid)) {
						drawable = (BitmapDrawable) imageDrawables.get(sid);
					} else {
		                if (SPFile.fileExists(filepath)) {
		                	drawable = SPUtil.decodeBitmapDrawable(context, filepath);
		                } else {
		                	drawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.alert_dark_frame));
		                }
		                imageDrawables.put(sid, drawable);
					}
					sld.addState(new int[] { stateSelected }, drawable);
					sld.addState(new int[] { stateFocused }, drawable);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(bm);
					bitmapDrawable.setAntiAlias(true);
					sld.addState(new int[] {}, bitmapDrawable);
					iv.setBackgroundDrawable(sld);
					tv.setText(ld.getName());
					iv.setId(i);
					iv.setTag(mainPane.mMainServIds[i]);
				}
				return view;
			}
		}
    }

	/**
	 * Runs a nearby search for a service picked by id outside the main pane: setServiceLayerId
	 * prepares preferences, chain state and search URLs, and startSearch starts the search from
	 * the stored ids.
	 */
	public static class NearbySearchHelper implements SPSearch.Callback {
		private Context mContext;
		private int mChainBeginNo;
		private SPNearbySearch.SearchingDialogImpl mNearbySearchDialogImpl;

		public NearbySearchHelper(Context context) {
			mContext = context;
	        mNearbySearchDialogImpl = new SPNearbySearch.SearchingDialogImpl(context);
		}

		/**
		 * The first four characters are the main service id. A longer id is looked up in the whole
		 * tree as a sub node, and a four-character id uses the main service itself. The
		 * main-service preferences and chain slots are written the same way as in
		 * setServiceItemByMainData. A null id does nothing.
		 */
		public void setServiceLayerId(String id) {
			if (id != null) {
                SPServiceManager sm = SPServiceManager.getInstance();
                sm.initRootData();
            	SPNodeData rootData = sm.getRootData();
            	
            	SPMainData md = (SPMainData) rootData.getItemById(id.substring(0, 4));
            	SPNodeData nd;
            	if (id.length() > 4) {
            		nd = (SPNodeData) rootData.findItemById(id);
            	} else {
            		nd = md;
            	}
				// Save themes of selected main data
				SPConfig.setPreferenceString(mContext, "pref_main_ftcolor", md.getFtColor());
				SPConfig.setPreferenceString(mContext, "pref_main_bgcolor", md.getBgColor());
				SPConfig.setPreferenceBoolean(mContext, "pref_main_has_index", md.isIndexed());

				// Save main data information
				SPConfig.setPreferenceString(mContext, "pref_main_serv_id", md.getId());
				SPConfig.setPreferenceString(mContext, "pref_main_info_style", md.getInfoStyle());
				SPConfig.setPreferenceString(mContext, "pref_main_check_no", md.getCheckKey());
				SPChainState cs = SPChainState.getInstance();
				cs.reset();
				cs.set(cs.getNext(), "index", md.getIndex(), false);
				cs.set(cs.getNext(), "dev", "android", false);
				cs.set(cs.getNext(), "para", md.getParams(), false);
				mChainBeginNo = cs.getNext();
				SPConfig.setPreferenceInt(mContext, "pref_main_chain_no", mChainBeginNo);

            	SPConfig.setPreferenceString(mContext, "pref_sub_serv_id", nd.getId());
        		SPConfig.setPreferenceString(mContext, "pref_sub_serv_type", nd.getType());
        		String type = nd.getType();
        		// For a search node without a form, the scope goes to slot mChainBeginNo, and each
        		// "class", "para" or "device" item fills the next slot in iteration order. Two
        		// class items and one device item land at +1, +2 and +3.
        		if (type.equals("search") && !nd.isSearchFormRequired()) {
        			SPSearchData sd = (SPSearchData) nd.getItemByPosition(0);
        			String qryEvent;
        			if (sd != null) {
        				qryEvent = sd.getEvent();
        			}
        			Map<String, SPLayerData> items = nd.getItems();
        			Iterator<String> iterator = items.keySet().iterator();
        			cs.set(mChainBeginNo, "searchScope", nd.getSearchScope(), false);
        			int i = 0;
        			while (iterator.hasNext()) {
        				sd = (SPSearchData) items.get(iterator.next());
        				qryEvent = sd.getEvent();
        				if (qryEvent.equals("class")) {
    				    	SPValueData vd = (SPValueData) sd;
    				    	cs.set(mChainBeginNo + ++i, vd.getField(), vd.getValue(), false);
        				} else if (qryEvent.equals("para")) {
    				    	SPValueData vd = (SPValueData) sd;
    				    	cs.set(mChainBeginNo + ++i, vd.getField(), vd.getValue(), false);
        				} else if (qryEvent.equals("device")) {
    			        	SPDeviceData dd = (SPDeviceData) sd;
    						cs.set(mChainBeginNo + ++i, dd.getField(), dd.getIntent(), false);
        				}
        			}
        			SPNearbySearch ns = SPNearbySearch.getInstance();
        			sd = (SPSearchData) nd.getDataByEvent("appsearch");
    				// An "appsearch" entry on the node overrides the nearby search URL and method;
    				// without one, the default search server and a null method are used.
    				// "poisearch" sets up POI search the same way.
    				ns.setSearchUrl(sd == null ? SPServiceManager.getInstance().getSearchServerUrl() : ((SPOutSearchData) sd).getValue());
    				ns.setSearchMethod(sd == null ? null : ((SPOutSearchData) sd).getMethod());
        			SPSearchData sd1 = (SPSearchData) nd.getDataByEvent("poisearch");
        			SPPOISearch.getInstance().setSearchUrl(sd1 == null ? SPServiceManager.getInstance().getAPServerUrl() : ((SPOutSearchData) sd1).getValue());
        			SPPOISearch.getInstance().setSearchMethod(sd1 == null ? null : ((SPOutSearchData) sd1).getMethod());
        		}
			}
		}
		
		/**
		 * Reads the main and sub ids stored by setServiceLayerId. When they are equal, the main
		 * service is searched; otherwise the sub node is found inside it. This object is
		 * registered as the callback.
		 */
		public void startSearch() {
            String mainId = SPConfig.getPreferenceString(mContext, "pref_main_serv_id");
            String subId = SPConfig.getPreferenceString(mContext, "pref_sub_serv_id");
            SPServiceManager sm = SPServiceManager.getInstance();
            sm.initRootData();
        	SPNodeData rootData = sm.getRootData();
            SPMainData md = (SPMainData) rootData.getItemById(mainId);
            SPNodeData nd;
            if (mainId.equals(subId)) {
            	nd = md;
            } else {
            	nd = (SPNodeData) md.findItemById(subId);
            }
    		mNearbySearchDialogImpl.setSearchNodeData(nd.getId(), nd.getSearchScope());
            mNearbySearchDialogImpl.addCallback(this);
    		mNearbySearchDialogImpl.startNearbySearch();
		}

		public SPNearbySearch.SearchingDialogImpl getSearchingDialogImpl() {
			return mNearbySearchDialogImpl;
		}

		/**
		 * Unregisters itself, then branches on return id 10002 to the success or failure hook;
		 * returns false.
		 */
		public boolean searchReturned() {
			int code = mNearbySearchDialogImpl.getSearchReturnId();
			mNearbySearchDialogImpl.removeCallback();
			if (code == 10002) {
				doAfterSuccessSearch();
			} else {
				doAfterFailSearch();
			}
			return false;
		}
		
		public void doAfterSuccessSearch() {
			Intent intent = new Intent(mContext, ((SPApp)((Activity) mContext).getApplication()).getActivityPaneClass(3));
			mContext.startActivity(intent);
		}

		/**
		 * Empty hook for failed searches.
		 */
		public void doAfterFailSearch() {

		}

	}
}
