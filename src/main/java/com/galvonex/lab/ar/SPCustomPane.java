/*
 * Builds a screen from a node tree: either a list of child nodes or a form whose fields come from
 * the node's search items. Each form field gets a numbered slot in the shared SPChainState.
 * SPCustTableAdapter renders a title row and an input row for each input field into a TableLayout,
 * and user input is written back into those slots. On submit the activity rereads the rows and
 * checks required fields. It then returns a result, opens a link, starts a nearby search or posts
 * a transaction. Nested forms, pickers, the camera and the gallery report back through
 * onActivityResult.
 */
package com.galvonex.lab.ar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPLocationSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPPostTransaction;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.social.SPSocialProvider;
import com.galvonex.lab.ar.sys.SPReflect;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPCheckboxData;
import com.galvonex.lab.ar.vo.SPDateTimeData;
import com.galvonex.lab.ar.vo.SPDbData;
import com.galvonex.lab.ar.vo.SPDeviceData;
import com.galvonex.lab.ar.vo.SPFilterData;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPLinkData;
import com.galvonex.lab.ar.vo.SPMainData;
import com.galvonex.lab.ar.vo.SPMediaData;
import com.galvonex.lab.ar.vo.SPNodeData;
import com.galvonex.lab.ar.vo.SPOptionData;
import com.galvonex.lab.ar.vo.SPOutSearchData;
import com.galvonex.lab.ar.vo.SPPickerNodeData;
import com.galvonex.lab.ar.vo.SPSearchData;
import com.galvonex.lab.ar.vo.SPTextData;
import com.galvonex.lab.ar.vo.SPToolbarData;
import com.galvonex.lab.ar.vo.SPValueData;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one node screen. Its slots run from mChainBeginNo up to mChainNextNo - 1 in
 * SPChainState. Slots below mChainBeginNo belong to earlier screens and are saved in onPause.
 * Pictures, POI items and the language parameter are appended past the range at submit time. The
 * activity is also its own SPSearch.Callback for post transactions.
 */
public class SPCustomPane extends SPSocialActivity implements SPSearch.Callback {
	@SuppressWarnings("unused")
	private static final String TAG = SPCustomPane.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean LOCAL_LOGD = false;
	
	/**
	 * Extra keys for launching this pane. NODE_PATH holds either a raw XML resource id, read with
	 * getInt, or a node id string, read with getString; onCreate uses the string only when the int
	 * reads as 0.
	 */
	public static final String NODE_PATH = "nodepath";
	public static final String NODE_FINISH = "nodefinish";
	public static final String NODE_CODE = "nodecode";
	public static final String NODE_TITLE = "nodetitle";
	public static final String NODE_EDIT = "nodeedit";
	public static final String NODE_ARRAY_ATTRIBS = "nodeattribs";
	public static final String NODE_ARRAY_VALUE = "nodevalues";
	/**
	 * A class or para value equal to this marker is replaced by the next caller-supplied value
	 * from NODE_ARRAY_VALUE, consumed from the front of the list.
	 */
	public static final String NODE_INPUT_HOLDER = "@input";

	/**
	 * Node code for the POI editor form. NODE_CODE_POI_EDIT_ATTRIB lists its four result keys in a
	 * fixed order that other code reads by index: 0 name, 1 address, 2 lat, 3 longt. A pickernode
	 * item keeps its picked code under index 2.
	 */
	public static final int NODE_CODE_POI_EDIT = 1;
	public static final String[] NODE_CODE_POI_EDIT_ATTRIB = { 
		"name", "address", "lat", "longt" };
	
	public static int XML_RAW_ID_PICTURE;
	public static int XML_RAW_ID_COMMENT;

	/**
	 * Request codes for onActivityResult. The camera and gallery share one branch and differ only
	 * in where the image file comes from.
	 */
	private static final int REQUEST_PICTURE = 1;
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_LOCATION = 2;
	private static final int REQUEST_POI_ADD = 3;
	private static final int REQUEST_POI_EDIT = 4;

	/**
	 * Dialog ids that onCreateDialog handles after the two search dialog helpers decline them;
	 * onPrepareDialog sets the message of both from mAlertMsg.
	 */
	private static final int DIALOG_ID_FIELD_REQUIRED = 0;
	private static final int DIALOG_ID_POST_DONE = 1;

	/**
	 * A picture file name is the field name, this separator and a unique number, e.g. photo_12345.
	 * Submit matches pictures to a field by the prefix field plus separator, and POI slot names
	 * use it between item and key, e.g. poi1_name.
	 */
	private static final String FIELD_NAME_SEPERATOR = "_";
	/**
	 * A thumbnail sits next to its full picture with this suffix before .jpg, e.g.
	 * photo_12345_t.jpg.
	 */
	private static final String THUMBNAIL_NAME_SUFFIX = "_t";
	private static final String MAIN_ID = "mainid";
	private static final String SUB_ID = "subid";
	private static final String POI_IN_EDITING = "poi_in_editing";
	
	/**
	 * Row view ids in the form table: group row i gets i + 100 and its child row i + 1000, so a
	 * child row is found with findViewById(pos + CHILD_START_BASE). The two ranges stay apart
	 * while there are fewer than 900 fields.
	 */
	private static final int CHILD_START_BASE = 1000;
	private static final int GROUP_START_BASE = 100;

	private LinearLayout mCustGroup;
	private TextView mCustTitle;
	private ImageView mCustLogo;
	private ScrollView mCustScroll;
	/**
	 * Table holding the form rows; rows and text boxes are found in it by id or by tag.
	 */
	TableLayout mCustSearch;
	SPCustTableAdapter mCustTableAdapter;

	SPNodeData mCustNode;
	private int mNodeCode;
	private String mCurrField = "";
	/**
	 * Group positions of the address field and the picture field, recorded by getChildView so that
	 * results from the location chooser, the camera or the gallery update the right row. With more
	 * than one such field, the last one built wins.
	 */
	int mAddrGroupPos;
	int mPicGroupPos;
	/**
	 * Next free chain slot while fields are assigned. After onCreate it is one past the last field
	 * slot, and onResume makes it SPChainState's next index again.
	 */
	int mChainNextNo;
	private String mMainId;
	private String mSubId;
	private String mListIconPath, mListBgPath;
	private String mBgColor, mFontColor;
	private String mAddress;
	private boolean mIsLoadingAddr;
	/**
	 * mIsAddrReplaced tells getChildView to copy mAddress into the address field the next time
	 * that row is built; the row then clears both mAddress and the flag.
	 */
	private boolean mIsAddrReplaced;
	private int mLoadingArrRetryCount;
	/**
	 * Label of the current picker choice, set by updatePicker and passed to SPNearbySearch with a
	 * submitted ll location.
	 */
	String mNote;
	SPLatLng mAddressLatLng;
	/**
	 * Maps each form field name to its chain slot number. Endpoint items that produce no row are
	 * removed from it again.
	 */
	Map<String, Integer> mChainNo = new HashMap<String, Integer>();
	private View mItemView;
	
	/**
	 * Fields that have a title row, filled by getGroupView in table order. Submit treats only
	 * these as form inputs and counts them with pos to find their child rows.
	 */
	private Map<String, String> mGroupFields = new LinkedHashMap<String, String>();
	/**
	 * Picture file name to file uri, in the order taken. Entries whose file no longer exists are
	 * dropped when the picture row is rebuilt.
	 */
	private Map<String, String> mPictures = new LinkedHashMap<String, String>();
	/**
	 * Checked state by checkbox item label. A label that was never set is absent and counts as
	 * unchecked.
	 */
	Map<String, Boolean> mCheckboxes = new LinkedHashMap<String, Boolean>();
	/**
	 * Picker data per pickernode data source. onCreate seeds each source found with null, and the
	 * picker dialog builds the data on first use.
	 */
	Map<String, SPDbAdapter.PickerData> mOutPickerData = new HashMap<String, SPDbAdapter.PickerData>();
	/**
	 * Values that prefill the form, keyed by field name; filters use the field name plus from or
	 * to. The object stays empty unless the pane edits a POI.
	 */
	private JSONObject mEditJson;
	
	/**
	 * Drives the progress and result dialogs of the post transaction. The activity registers
	 * itself as the callback before each post.
	 */
	private SPPostTransaction.SearchingDialogImpl mPostDialogImpl = new SPPostTransaction.SearchingDialogImpl(this);
	/** This form's post URL and method, set on the shared SPPostTransaction when it posts. */
	private String mPostUrl, mPostMethod;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Handles nearby search results. Return id 10002 opens the result pane and clears the
		// pending action; any other id only sends message 1, and only when the activity runs
		// hidden. This callback is attached to mNearbySearchDialogImpl just before each nearby
		// search.
		mNearbySearchCallback = new SPSearch.Callback() {
			@Override
			public boolean searchReturned() {
				if (mNearbySearchDialogImpl.getSearchReturnId() == 10002) {
					doAfterSuccessNearbySearch();
					SPActionManager.getInstance().clearAction(SPCustomPane.this);
				} else if (mHideMe) {
					mActionHandler.sendEmptyMessage(1);
				}
				return true;
			}
		};
		
		setContentView(SPEnv.getResourceId(this, "layout", "cust_service"));
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final SPChainState cs = SPChainState.getInstance();
		final SPServiceManager sm = SPServiceManager.getInstance();
		
		mEditJson = new JSONObject();

		mCustGroup = (LinearLayout) findViewById(SPEnv.getResourceId(this, "id", "cust_group"));
		mCustTitle = (TextView) findViewById(SPEnv.getResourceId(this, "id", "cust_title"));
		mCustLogo = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "cust_logo"));

		// When the action manager runs this activity hidden, message 0 goes to the base class
		// handler at once. onPause and a failed nearby search send message 1.
		mHideMe = SPActionManager.getInstance().hideActivity();
		if (mHideMe) {
			mActionHandler.sendEmptyMessage(0);
		}

		String mainId = SPConfig.getPreferenceString(this, "pref_main_serv_id");
		String subId = SPConfig.getPreferenceString(this, "pref_sub_serv_id");
		mMainId = mainId;
		mSubId = subId;
		
		ArrayList<String> nodeValues = null;
		
		// A recreated activity reads the bundle from onSaveInstanceState. That bundle copies the
		// launch extras, so the same keys apply in both cases.
		final Bundle bundle = savedInstanceState != null ? 
				savedInstanceState : getIntent().getExtras();

		int nodeXmlRawId = bundle.getInt(NODE_PATH);
		boolean nodeFinish = bundle.getBoolean(NODE_FINISH);
		mNodeCode = bundle.getInt(NODE_CODE);
		String nodeId = null;
		String column;
		InputStream is;

		String title = bundle.getString(NODE_TITLE);
		
		// A nonzero raw id means a form defined in a raw XML resource, such as the POI editor.
		// Otherwise the node is looked up in the service tree.
		if (nodeXmlRawId != 0) {
			ArrayList<String> nodeAttribs = bundle.getStringArrayList(NODE_ARRAY_ATTRIBS);
			nodeValues = bundle.getStringArrayList(NODE_ARRAY_VALUE);
			if (nodeValues != null) {
				// Copied because the @input handling below removes entries from the front of the
				// list.
				nodeValues = new ArrayList<String>(nodeValues);
			}
			
			//clear last result
			SPPOISearch.getInstance().getResultCache().clear();
			
			is = getResources().openRawResource(nodeXmlRawId);
			// The first item of the parsed dynamic data is the form node.
			mCustNode = (SPNodeData) sm.getDynamicData(is).getItemByPosition(0);
			try {
				is.close();
			} catch (IOException e) { }
			nodeId = mCustNode.getId();
			
			if (mNodeCode == NODE_CODE_POI_EDIT) {
				//clear last result
				SPNearbySearch.getInstance().getResultCache().clear();
				
				// Values arrive in NODE_CODE_POI_EDIT_ATTRIB order, so index 1 is the address and
				// indexes 2 and 3 are latitude and longitude. An add request sends an empty list
				// and skips this block.
				int size = nodeValues.size();
				if (size > 0) {
					if (nodeAttribs.size() > 0) {
						for (int i = 0; i < size; i++) {
							try {
								mEditJson.putOpt(nodeAttribs.get(i), nodeValues.get(i));
							} catch (JSONException e) { }
						}
					}
					mAddressLatLng = new SPLatLng(
							Float.parseFloat(nodeValues.get(2)), 
							Float.parseFloat(nodeValues.get(3)));
					mAddress = nodeValues.get(1);
				}
			}
		} else {
			SPNodeData rootData = sm.getRootData();

			nodeId = bundle.getString(NODE_PATH);

			// After a process restart the root data is rebuilt. Chain slots of earlier screens are
			// restored from the string saved in onPause, but only while SPChainState is still at
			// slot 0.
			if (rootData == null) {
				sm.initRootData();
				rootData = sm.getRootData();

				if (cs.getNext() == 0) {
					cs.restoreChains(SPConfig.getPreferenceString(this, "pref_chain_state"));
				}
			}

			SPMainData mainData = (SPMainData) rootData.getItemById(mainId);
			mMainData = mainData;

			mFontColor = mainData.getFtColor();
			mBgColor = mainData.getBgColor();
			SPConfig.setPreferenceString(this, "pref_main_ftcolor", mFontColor);
			SPConfig.setPreferenceString(this, "pref_main_bgcolor", mBgColor);

			// Basic nodes have equal main and sub ids and use the main data itself.
			mCustNode = (SPNodeData) (mainId.equals(subId) ? mainData : mainData.findItemById(subId));

			//inject system node if indexed
			if (SPConfig.getPreferenceBoolean(this, "pref_favorite_node") && 
					mMainData.isIndexed()) {
				// The favourite node has the id main id plus _s and takes its name from a string
				// resource. onResume refreshes the item count shown on its list row.
				SPMainData md = sm.getFavoriteMainData();
				mFavNode = (SPNodeData) md.getItemById(mainId + "_s");
				mFavNode.setName(getString(SPEnv.getResourceId(this, "string", "main_serv_fav_name")));
			}

			if (nodeId == null) {
				nodeId = subId;
			} else {
				// Node ids are built from 4-character segments, so the node is reached by walking
				// prefixes from the root. For example, id 00010002 visits 0001 and then 00010002.
				mCustNode = rootData;
				int n = nodeId.length();
				for (int i = 0; i < n; i += 4) {
					String id = nodeId.substring(0, i + 4);
					mCustNode = (SPNodeData) mCustNode.getItemById(id);
				}
			}

			mNodeList = bundle.getStringArrayList("nodelist");
			if (mNodeList == null) {
				mNodeList = new ArrayList<String>();
			} else {
				// The saved history may hold ids deeper than the start node. The walk moves down
				// to each longer id in turn and makes it the current node id.
				for (String id : mNodeList) {
					String nid = mCustNode.getId();
					int l = nid.length();
					//move down to a deeper node of the history
					if (!id.equals(nid) && id.length() > l) {
						mCustNode = (SPNodeData) mCustNode.findItemById(id);
						nodeId = id;
					}
				}
			}

			// POI editing of a search result. The values come from the first POI search result, or
			// from its nested object under the NODE_EDIT column when that object exists.
			if (mNodeCode == NODE_CODE_POI_EDIT) {
				//clear last result
				SPNearbySearch.getInstance().getResultCache().clear();
				SPPOISearch poiSearch = SPPOISearch.getInstance();
				poiSearch.getResultCache().clear();
				mEditJson = poiSearch.getResultByIndex(0);
				column = bundle.getString(NODE_EDIT);
				JSONObject o = mEditJson.optJSONObject(column);
				if (o != null) {
					mEditJson = o;
				}
			}

			// Later changes, such as the title override below, are made on the object that clone
			// returns.
			mCustNode = (SPNodeData) mCustNode.clone(true, true);
		}
		mCategoryNode = mCustNode;

		//override json title
		if (title != null) {
			mCustNode.setName(title);
		}

		// Optional per-service images: the list icon (_i) and the list background (_g). A path is
		// kept only if its file exists, and a null path turns that image off in SPCustListAdapter.
		mListIconPath = SPEnv.APP_DATA_FILES_PATH + File.separator + mMainId + "_i" + ".png";
		mListBgPath = SPEnv.APP_DATA_FILES_PATH + File.separator + mMainId + "_g" + ".png";
		if (!SPFile.fileExists(mListIconPath)) {
			mListIconPath = null;
		}
		if (!SPFile.fileExists(mListBgPath)) {
			mListBgPath = null;
		}
		if (mListBgPath != null) {
			// The old background's callback is cleared before the drawable is replaced, so it no
			// longer refers to the view.
			Drawable d = mCustGroup.getBackground();
			if (d != null) {
				d.setCallback(null);
				mCustGroup.setBackgroundDrawable(null);
			}
			BitmapDrawable bd = SPUtil.decodeBitmapDrawable(this, mListBgPath);
			bd.setFilterBitmap(true);
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			mCustGroup.setBackgroundDrawable(bd);
		}

		// custom logo
		String path = SPEnv.APP_DATA_FILES_PATH + "/";
		String ext = ".png";
		String filepath = path + nodeId + ext;
		Bitmap bm = null;
		// Logo order: the node's own png, skipped when main and sub ids are equal. If that file is
		// missing and the global config flag is set, the main id plus _s png is used, and if that
		// is missing too the logo is hidden. Without the flag a missing node logo leaves the
		// layout's default.
		if (SPFile.fileExists(filepath)) {
			if (!mainId.equals(subId)) {	//some basic nodes have mainid == subid
				bm = SPUtil.decodeBitmap(this, filepath);
				mCustLogo.setImageBitmap(bm);
			}
		} else if (SPEnv.getInstance().getGlobalConfig().optBoolean("custom_alternative_logo_enabled")) {
			filepath = path + mainId + "_s" + ext;
			if (SPFile.fileExists(filepath)) {
				bm = SPUtil.decodeBitmap(this, filepath);
				mCustLogo.setImageBitmap(bm);
			} else {
				mCustLogo.setVisibility(View.GONE);
			}
		}
		// When SPReflect reports density 1 for the bitmap, its size is converted with
		// convert2Pixel. Otherwise the bitmap's own pixel size is used.
		if (bm != null) {
			android.view.ViewGroup.LayoutParams params = mCustLogo.getLayoutParams();
			params.width = (SPReflect.getDensity(bm) == 1 ? 
					SPUtil.convert2Pixel(bm.getWidth()) : bm.getWidth());
			params.height = (SPReflect.getDensity(bm) == 1 ? 
					SPUtil.convert2Pixel(bm.getHeight()) : bm.getHeight());
			mCustLogo.setLayoutParams(params);
		}

		SPNodeData nd = mCustNode;

		mCustTitle.setText(nd.getName());

		final String type = nd.getType();
		final List<Map<String, String>> listItems = nd.getSimpleAdapterItems(this);
		final int[] columnsTo = new int[] {
				SPEnv.getResourceId(this, "id", "cust_icon"),
				SPEnv.getResourceId(this, "id", "cust_name") };
		final String[] columnsFrom = SPLayerData.simpleListItemColumns;

		// A pass value of the form key=value is split at the first equals sign and written to the
		// slot at SPChainState's next index: cat=5 gives key cat and value 5. mChainBeginNo is
		// read from SPChainState after this write.
		String passValue = nd.getPassValue();
		if (passValue != null && passValue.length() != 0) {
			int pos = passValue.indexOf("=");
			cs.set(cs.getNext(),
					passValue.substring(0, pos),
					passValue.substring(pos + 1), false);
		}
		mChainBeginNo = cs.getNext();

		// Default endpoints. An appsearch, poisearch or appfile item in the form overrides them
		// below.
		SPNearbySearch.getInstance().setSearchUrl(sm.getSearchServerUrl());
		mPostUrl = sm.getFileServerUrl();
		mPostMethod = "POST";
		
		// A node type shows its children as a clickable list. A click stores the child id in
		// mItemClickId and hands over to the base class item click.
		if (type.equals("node")) {
			// inflate
			View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_node"), mCustGroup);

			// cust list
			mCategoryList = (ListView) this
					.findViewById(SPEnv.getResourceId(this, "id", "cust_list"));
			// to call back context menu
			registerForContextMenu(mCategoryList);

			// The adapter draws icons, colours and backgrounds. A long press on the list opens the
			// OAuth menu built in onCreateContextMenu.
			SPCustListAdapter ca = new SPCustListAdapter(this, listItems,
					SPEnv.getResourceId(this, "layout", "cust_node_list_item"),
					columnsFrom, columnsTo);
			mCategoryList.setAdapter(ca);

			mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Map<String, String> map = (Map<String, String>) arg0.getItemAtPosition(arg2);
					mItemClickId = (String) map.get(columnsFrom[0]);
					doItemClick(false);
				}
			});
		} else if (type.equals("search") || 
				type.equals("transaction") || 
				type.equals("toolbar")) {
			
			// search, transaction and toolbar types build a form. items keeps the node's field
			// definitions in order, and the submit handler walks them again.
			final Map<String, SPLayerData> items;
			SPNodeData toolbarDefaultNode = null;
			
			ViewStub vs = (ViewStub) findViewById(SPEnv.getResourceId(this, "id", "cust_stub"));
			vs.setLayoutResource(SPEnv.getResourceId(this, "layout", "cust_search"));
			((View) vs.getParent()).setVisibility(View.VISIBLE);
			mCustScroll = (ScrollView) vs.inflate();
			mCustSearch = (TableLayout) mCustScroll
					.findViewById(SPEnv.getResourceId(this, "id", "cust_table"));
			items = nd.getItems();
			Iterator<String> iterator = items.keySet().iterator();
			List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
			
			// Example: with mChainBeginNo 3, a search form writes its scope to slot 3, its first
			// field gets slot 4, and so on.
			mChainNextNo = mChainBeginNo;
			
			if (type.equals("search")) {
				cs.set(mChainNextNo++, "searchScope", nd.getSearchScope(), false);
			}
			
			while (iterator.hasNext()) {
				SPSearchData sd = (SPSearchData) items.get(iterator.next());
				String qryEvent = sd.getEvent();
				String qryField = sd.getField();
				
				// A toolbar item switches to the sub node at the toolbar's stored position. That
				// node's first search item and scope are used in place of the toolbar item, and
				// the node is kept as the search node for submit.
				if (qryEvent.equals("toolbar")) {
					SPToolbarData td = (SPToolbarData) nd.getItemByPosition(0);
					nd = (SPNodeData) td.getItembyPosition(Integer.parseInt(td.getValue()));
					
					sd = (SPSearchData) nd.getItemByPosition(0);
					qryEvent = sd.getEvent();
					qryField = sd.getField();

					cs.set(mChainNextNo++, "searchScope", nd.getSearchScope(), false);
					toolbarDefaultNode = nd;
				}
				
				// Every item first takes the next slot; items that produce no row give it back at
				// the end of the loop.
				mChainNo.put(qryField, mChainNextNo++);
				
				boolean group = true;
				
				// Fixed values: a value of @input takes the next caller value, and a value for the
				// field in mEditJson overrides both.
				if (qryEvent.equals("class") || 
						qryEvent.equals("para")) {
					SPValueData vd = (SPValueData) sd;
					String value = vd.getValue();
					if (value.equals(NODE_INPUT_HOLDER)) {
						value = nodeValues.get(0);
						nodeValues.remove(0);
					}
					if (!mEditJson.isNull(qryField)) {
						value = mEditJson.optString(qryField);
					}
					cs.set(mChainNo.get(qryField), qryField, value, false);
				} else if (qryEvent.equals("device")) {
					SPDeviceData dd = (SPDeviceData) sd;
					cs.set(mChainNo.get(qryField), qryField, dd.getIntent(), false);
				} else if (qryEvent.equals("OAuth")) {
					SPDeviceData dd = (SPDeviceData) sd;
					Map<String, Map<String, String>> oauthInfo = 
							((SPApp) getApplication()).getOAuthInfo();
					// OAuth values come from the application's stored map for the item's intent; a
					// missing key becomes an empty string.
					Map<String, String> oauthMap = oauthInfo.get(dd.getIntent());
					String value = oauthMap.get(qryField);
					if (value == null)
						value = "";
					cs.set(mChainNo.get(qryField), qryField, value, false);
				} else if (qryEvent.equals("websearch") || 
						qryEvent.equals("appsearch") || 
						qryEvent.equals("poisearch") || 
						qryEvent.equals("appfile")) {
					// Endpoint items only configure the shared search or post objects and get no
					// row.
					if (qryEvent.equals("appsearch")) {
						SPNearbySearch ns = SPNearbySearch.getInstance();
						ns.setSearchUrl(sd == null ? SPServiceManager.getInstance().getSearchServerUrl()
								: ((SPOutSearchData) sd).getValue());
						ns.setSearchMethod(sd == null ? null : ((SPOutSearchData) sd).getMethod());
					} else if (qryEvent.equals("appfile")) {
						// An appfile url may hold alternatives separated by @, picked by node
						// code: a@b with node code 1 uses b.
						String url = ((SPOutSearchData) sd).getValue();
						if (url.contains("@")) {
							String[] urls = url.split("\\@");
							url = urls[mNodeCode];
						}
						mPostUrl = sd == null ? SPServiceManager.getInstance().getFileServerUrl() : url;
						mPostMethod = sd == null ? null : ((SPOutSearchData) sd).getMethod();
					} else if (qryEvent.equals("poisearch")) {
						SPPOISearch ps = SPPOISearch.getInstance();
						ps.setSearchUrl(sd == null ? SPServiceManager.getInstance().getAPServerUrl()
								: ((SPOutSearchData) sd).getValue());
						ps.setSearchMethod(sd == null ? null : ((SPOutSearchData) sd).getMethod());
					}
					group = false;
				} else {
					// Input fields start with an empty slot, and each gets a child list built from
					// the item's adapter entries.
					cs.set(mChainNo.get(qryField), qryField, "", false);
					
					// An address field with no prefill value starts a location lookup after the
					// rows are built.
					if (qryEvent.equals("address") && 
							mEditJson.isNull(qryField)) {
						mIsLoadingAddr = true;
					}
					if (qryEvent.equals("pickernode")) {
						//prepare for later process
						mOutPickerData.put(((SPPickerNodeData) sd).getDataSource(), null);
					}
					
					List<Map<String, String>> children = sd.getSimpleAdapterItems(this);
					childData.add(children);
				}
				if (!group) {
					mChainNo.remove(qryField);
					mChainNextNo--;
				}
			}
			
			// The adapter gets the node's entries as title rows and one child list per input
			// field; title i and child list i describe the same field.
			mCustTableAdapter = new SPCustTableAdapter(this, listItems, childData);
			
			// For each field, a title row and a child row are added with ids from the base
			// constants, each followed by a 2dp line. The views are sized once the table has been
			// laid out. A field whose title or child view is null gets no rows.
			for (int i = 0, size = mCustTableAdapter.getGroupCount(); i < size; i++) {
				Map<String, String> m = childData.get(i).get(0);
				String[] columns = SPLayerData.simpleListItemColumns;
				String qryField = m.get(columns[0]);
				String qryEvent = m.get(columns[1]);
				SPLayerData layerData = mCustNode.getItemById(qryField);
				
				View groupView = mCustTableAdapter.getGroupView(i);
				View childView = mCustTableAdapter.getChildView(i, 0);
				if (groupView == null || childView== null) {
					continue;
				}
				
				View groupLine = View.inflate(this, 
						SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
				View childLine = View.inflate(this, 
						SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);

				TableRow groupRow = new TableRow(this);
				groupRow.setId(i + GROUP_START_BASE);
				groupRow.addView(groupView);
				mCustSearch.addView(groupRow);
				mCustSearch.addView(groupLine);

				TableRow childRow = new TableRow(this);
				childRow.setId(i + CHILD_START_BASE);
				childRow.addView(childView);
				mCustSearch.addView(childRow);
				mCustSearch.addView(childLine);

				final View gv = groupView;
				// Posted so the width is read after the table has a size; the title view spans the
				// full table width.
				gv.post(new Runnable() {
					@Override
					public void run() {
						android.view.ViewGroup.LayoutParams params = gv.getLayoutParams();
						params.width = mCustSearch.getWidth();
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						gv.setLayoutParams(params);
					}
				});
				
				final View cv = childView;
				childView.post(new Runnable() {
					@Override
					public void run() {
						android.view.ViewGroup.LayoutParams params = cv.getLayoutParams();
						//width = TableLayout - left & right padding
						params.width = mCustSearch.getWidth() - cv.getPaddingLeft() - cv.getPaddingRight();
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						cv.setLayoutParams(params);
					}
				});

				//hr height = 2dp
				android.view.ViewGroup.LayoutParams params = groupLine.getLayoutParams();
				params.width = ViewGroup.LayoutParams.FILL_PARENT;
				params.height = SPUtil.convert2Pixel(2);
				groupLine.setLayoutParams(params);
				params = childLine.getLayoutParams();
				params.width = ViewGroup.LayoutParams.FILL_PARENT;
				params.height = SPUtil.convert2Pixel(2);
				childLine.setLayoutParams(params);
				
				// The checkbox list sits inside the scroll view, so its height is set to fit every
				// item. Example: 3 items of 48px with 1px dividers and no padding give 147px.
				if (qryEvent.equals("checkbox")) {
					final ViewGroup vg = (ViewGroup) childView;
					vg.post(new Runnable() {
						@Override
						public void run() {
							android.view.ViewGroup.LayoutParams params = vg.getLayoutParams();
							
							ListView listView = (ListView) vg;
							params.height = (int) (
									listView.getAdapter().getCount() *
									(
											getResources().getDimension(SPEnv.getResourceId(SPCustomPane.this, "dimen", "cust_checkbox_item_height"))
											+ listView.getDividerHeight()
									)
										+ listView.getListPaddingTop()
										+ listView.getPaddingBottom()
									);
							
							vg.setLayoutParams(params);
						}
					});
				} if (qryEvent.equals("picker") || 
						qryEvent.equals("datetime")) {
					// Picker and time wheels need layout passes before they can be sized and
					// positioned; adjustPicker does this with posted runnables.
					adjustPicker(qryEvent, (ViewGroup) childView.findViewById(
							SPEnv.getResourceId(this, "id", "cust_picker_group")));
				} if (qryEvent.equals("keyword") || 
						qryEvent.equals("description") || 
						qryEvent.equals("address")) {
					final SPTextData data = (SPTextData) layerData;
					final String qf = qryField;
					final EditText editText = (EditText) childView
							.findViewById(SPEnv.getResourceId(this, "id", "cust_text_edit"));
					// Posted so the measured width can be fixed as the layout width. The hint and
					// any prefill from mEditJson are set at the same time.
					editText.post(new Runnable() {
						@Override
						public void run() {
							//width = text box
							android.view.ViewGroup.LayoutParams params = editText.getLayoutParams();
							params.width = editText.getWidth();
							editText.setLayoutParams(params);									
							editText.setHint(data.getExample());
							if (!mEditJson.isNull(qf)) {
								editText.setText(mEditJson.optString(qf));
							}
						}
					});
				} if (qryEvent.equals("poinode") || 
						qryEvent.equals("pickernode")) {
					final String qf = qryField;
					final String qe = qryEvent;
					final ViewGroup vg = (ViewGroup) childView
							.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_group"));
					// Prefills POI items from a JSON array under the field and stores the values
					// in NODE_CODE_POI_EDIT_ATTRIB order. A poinode object gives name, the POI
					// address key, la and lo. A pickernode object puts the value under the POI
					// address key into the third position, which is where its code is read.
					vg.post(new Runnable() {
						@Override
						public void run() {
							android.view.ViewGroup.LayoutParams params = vg.getLayoutParams();
							params.width = vg.getWidth();
							vg.setLayoutParams(params);
							
							if (!mEditJson.isNull(qf)) {
								JSONArray ja = mEditJson.optJSONArray(qf);
								JSONObject o;
								Map<String, String> map;
								int k = 0, 
										lenght = ja.length(), 
										n = NODE_CODE_POI_EDIT_ATTRIB.length;
								for (int i = 0; i < lenght; i++) {
									o = ja.optJSONObject(i);
									if (o != null) {
										k = 0;
										Bundle bundle = new Bundle();
										map = new HashMap<String, String>();
										bundle.putString(NODE_CODE_POI_EDIT_ATTRIB[k++], o.optString("name"));
										bundle.putString(NODE_CODE_POI_EDIT_ATTRIB[k++], 
												o.optString(qe.equals("pickernode") ? ""
														: SPPOISearch.POI_POINTS_ADDR));
										bundle.putString(NODE_CODE_POI_EDIT_ATTRIB[k++], 
												o.optString(qe.equals("pickernode") ? 
														SPPOISearch.POI_POINTS_ADDR : "la"));
										bundle.putString(NODE_CODE_POI_EDIT_ATTRIB[k++], o.optString("lo"));
										for (int j = 0; j < n; j++) {
											String key = NODE_CODE_POI_EDIT_ATTRIB[j];
											map.put(key, bundle.getString(key));
										}
										addPoiItemView(vg, map);
									}
								}
							}
						}
					});
				}
			}

			// Address lookup. Return id 10002 fills the address box, mAddress and mAddressLatLng
			// and removes the callback. Other ids retry the lookup, and after 10 retries
			// mIsLoadingAddr is cleared.
			if (mIsLoadingAddr) {
				//locate the current address
				final SPLocationSearch ls = SPLocationSearch.getInstance();
				final SPLocationSearch.SearchingDialogImpl locationDialogImpl = 
						new SPLocationSearch.SearchingDialogImpl(this);
				// mAddrGroupPos was set while the address child view was built, so this finds its
				// row.
				final TableRow childRow = (TableRow) 
						mCustSearch.findViewById(mAddrGroupPos + CHILD_START_BASE);
				final View childView = childRow.getChildAt(0);
				final View progress = childView.findViewById(
						SPEnv.getResourceId(this, "id", "progress_bar_small"));
				final EditText editText = (EditText) childView
						.findViewById(SPEnv.getResourceId(this, "id", "cust_text_edit"));
				
				locationDialogImpl.addCallback(new SPSearch.Callback() {
					@Override
					public boolean searchReturned() {
						if (locationDialogImpl.getSearchReturnId() == 10002) {
							locationDialogImpl.removeCallback();
							
							mIsLoadingAddr = false;
							mIsAddrReplaced = true; 
							mAddress = ls.getAddress();
							mAddressLatLng = ls.getLocation();
							editText.setText(mAddress);
							progress.setVisibility(View.GONE);
						} else if (mLoadingArrRetryCount < 10) {
							//retry up to 10 times
							locationDialogImpl.startLocationSearch(null, null, true);
							mLoadingArrRetryCount++;
						} else {
							mIsLoadingAddr = false;
						}
						return false;
					}
				});
				locationDialogImpl.startLocationSearch(null, null, true);
				progress.setVisibility(View.VISIBLE);
				mIsLoadingAddr = true; 
			}

			// Footer row with the submit button, added after all field rows.
			TableRow row = new TableRow(this);
			row.addView(View.inflate(this,
					SPEnv.getResourceId(this, "layout", "cust_search_list_footer"), null));
			mCustSearch.addView(row);
			mSubmit = (Button) mCustSearch.findViewById(SPEnv.getResourceId(this, "id", "cust_submit"));
			
			final SPNodeData toolbarNodeData = toolbarDefaultNode;
			// Submit handler. An unselected button takes the base class item click path with OAuth
			// action 5206. Only a selected button reads the form, and it clears the selection
			// first.
			mSubmit.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					if (!v.isSelected()) {
						setOAuthAction(5206);
						doItemClick(false);
					} else {
						setOAuthAction(0);
						v.setSelected(false);
						
						// The button's tag may hold the text box being edited, whose own tag is
						// its field name. Its text is committed before the slots are read.
						Object o = v.getTag();
						SPChainState cs = SPChainState.getInstance();
						String keyword;
						String qryField;
						Map<String, String> content;
						boolean alert = false;
						// Last field slot. Pictures, POI items and the language parameter are
						// appended after it by incrementing csTo.
						int csTo = mChainNextNo - 1;
						//fill the last input
						if (o != null) {
							EditText et = (EditText) o;
							keyword = et.getText().toString();
							qryField = et.getTag().toString();
							mCustTableAdapter.mKeywords.put(qryField, keyword);
							cs.set(mChainNo.get(qryField), qryField, keyword, true);
						}
						// content holds this form's slot values by field name and is updated below
						// as fields are reread.
						content = cs.getItems(mChainBeginNo, csTo);
						
						Iterator<String> iterator = items.keySet().iterator();
						
						SPPostTransaction pt = SPPostTransaction.getInstance();
						pt.setContext(SPCustomPane.this);
						// Set here, as a nested form (the item editor) sets its own on create.
						pt.setSearchUrl(mPostUrl);
						pt.setSearchMethod(mPostMethod);
						//required both latitude & longitude for further process
						pt.setGeoLocation(true);
						// Device location for lat.mobile and longt.mobile items; when it is null
						// those values are empty.
						SPLatLng ll = pt.getLocation();
						SPLinkData ld = null;
						// Walks the fields in definition order and stops at the first required
						// field that fails. pos counts only fields with a title row, which matches
						// their row ids.
						for (int pos = 0; iterator.hasNext() && !alert; ) {
							SPSearchData sd = (SPSearchData) items.get(iterator.next());
							String qryEvent = sd.getEvent();
							qryField = sd.getField();
							
							if (mGroupFields.containsKey(qryField)) {
								// Text fields are reread from their EditText, so text typed but
								// not yet saved counts.
								if (qryEvent.equals("keyword") || 
										qryEvent.equals("description") || 
										qryEvent.equals("address")) {
									SPTextData data = (SPTextData) sd;
									TableRow childRow = (TableRow) 
											mCustSearch.findViewById(pos + CHILD_START_BASE);
									EditText editText = (EditText) childRow.getChildAt(0).findViewById(
											SPEnv.getResourceId(SPCustomPane.this, "id", "cust_text_edit"));
									keyword = editText.getText().toString();
									cs.set(mChainNo.get(qryField), qryField, keyword, true);
									content.put(qryField, keyword);
								}
								// Checkbox values are para:value for each checked item, or just
								// the value when para is empty, joined with
								// SPCheckboxData.VALUE_DELIMITER, e.g. size:L and color:red. With
								// nothing checked the slot stays empty.
								if (qryEvent.equals("checkbox")) {
									keyword = "";
									cs.set(mChainNo.get(qryField), qryField, keyword, true);
									content.put(qryField, keyword);
									
									SPCheckboxData cd = (SPCheckboxData) sd;
									String checkItems[] = cd.getCheckItems();
									String checkParas[] = cd.getCheckParas();
									String checkValues[] = cd.getCheckValues();
									boolean checked;
									int n = checkItems.length;
									String item;
									ArrayList<String> valueList = new ArrayList<String>();
									for (int i = 0; i < n; i++) {
										item = checkItems[i];
										checked = mCheckboxes.containsKey(item) && mCheckboxes.get(item);
										if (checked) {
											valueList.add(checkParas[i] + (checkParas[i].length() == 0 ? "" : ":") + checkValues[i]);
										}
									}
									if (valueList.size() != 0) {
										keyword = TextUtils.join(SPCheckboxData.VALUE_DELIMITER, valueList.toArray());
										cs.set(mChainNo.get(qryField), qryField, keyword, true);
										content.put(qryField, keyword);
									}
								}
								// Required checks by kind. A missing value fails, and pictures
								// need at least one file for the field. POI lists fail when only
								// the placeholder is shown or the count is outside the lower and
								// upper bounds. An option of * fails, and any other kind fails
								// when it is blank after removing spaces.
								if (sd.isRequired()) {
									keyword = content.get(qryField);
									if (keyword == null) {
										alert = true;
									} else if (qryEvent.equals("picture")) {
										// Pictures of this field are matched by name prefix and
										// written to new slots named field plus a running number:
										// photo1, photo2.
										Iterator<String> picIterator = mPictures.keySet().iterator();
										boolean found = false;
										for (int n2 = 0; picIterator.hasNext(); ) {
											String field = picIterator.next();
											if (field.contains(qryField + "_")) {
												found = true;
												csTo++;
												cs.set(csTo, qryField + (++n2), mPictures.get(field), true);
											}
										}
										if (!found) {
											alert = true;
										}
									} else if (qryEvent.equals("poinode")) {
										SPFilterData fd = (SPFilterData) sd;
										TableRow childRow = (TableRow) 
												mCustSearch.findViewById(pos + CHILD_START_BASE);
										ViewGroup vg = (ViewGroup) childRow.getChildAt(0).findViewById(
												SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_group"));
										// A lone child with id android.R.id.empty is the
										// placeholder, meaning no item has been added.
										int n = vg.getChildCount();
										if (n == 1 && vg.getChildAt(0).getId() == android.R.id.empty) {
											alert = true;
										} else if (n < fd.getLower() || n > fd.getUpper()) {
											alert = true;
										} else {
											String field;
											Map<String, String> map;
											View view;
											ViewGroup vg2;
											// Each item's tag map becomes one slot per key, named
											// field, item number, separator and key, e.g.
											// poi1_name and poi1_lat.
											for (int i = 0; i < n; i++) {
												view = vg.getChildAt(i);
												vg2 = (ViewGroup) view.findViewById(SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_text_area"));
												map = (Map<String, String>) vg2.getTag();
												Iterator<String> poiIterator = map.keySet().iterator();
												while (poiIterator.hasNext()) {
													field = poiIterator.next();
													keyword = map.get(field);
													csTo++;
													cs.set(csTo, qryField + (i + 1) + FIELD_NAME_SEPERATOR + field, keyword, true);
												}
											}
										}
									} else if (qryEvent.equals("pickernode")) {
										SPPickerNodeData pd = (SPPickerNodeData) sd;
										TableRow childRow = (TableRow) 
												mCustSearch.findViewById(pos + CHILD_START_BASE);
										ViewGroup vg = (ViewGroup) childRow.getChildAt(0).findViewById(
												SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_group"));
										int n = vg.getChildCount();
										if (n == 1 && vg.getChildAt(0).getId() == android.R.id.empty) {
											alert = true;
										} else if (n < pd.getLower() || n > pd.getUpper()) {
											alert = true;
										} else {
											// The picked codes, kept at attribute index 2, are
											// joined with semicolons into the field's own slot,
											// e.g. A1;B2.
											List<String> tokens = new ArrayList<String>();
											ViewGroup vg2;
											View view;
											Map<String, String> map;
											for (int i = 0; i < n; i++) {
												view = vg.getChildAt(i);
												vg2 = (ViewGroup) view.findViewById(SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_text_area"));
												map = (Map<String, String>) vg2.getTag();
												tokens.add(map.get(NODE_CODE_POI_EDIT_ATTRIB[2]));
											}
											cs.set(mChainNo.get(qryField), qryField, TextUtils.join(";", tokens), true);
										}
									} else if (qryEvent.equals("option")) {
										if (keyword.equals("*")) {
											alert = true;
										}
									} else if (keyword.replace(" ", "").length() == 0) {
										alert = true;
									} else if (qryEvent.equals("keyword")) {
										((SPTextData) sd).isNumeric();
									}
									// Shows the required-field dialog; onPrepareDialog puts this
									// message, which names the field, into it.
									if (alert) {
										mAlertMsg = String.format(
												getString(SPEnv.getResourceId(SPCustomPane.this, 
														"string", "form_mandatory_message")), 
												sd.getName());
										showDialog(DIALOG_ID_FIELD_REQUIRED);
									}
								} else if (qryEvent.equals("picture")) {
									Iterator<String> picIterator = mPictures.keySet().iterator();
									for (int n = 0; picIterator.hasNext(); ) {
										String field = picIterator.next();
										if (field.contains(qryField + "_")) {
											csTo++;
											cs.set(csTo, qryField + (++n), mPictures.get(field), true);
										}
									}
								} else if (qryEvent.equals("poinode")) {
									SPFilterData data = (SPFilterData) sd;
									TableRow childRow = (TableRow) 
											mCustSearch.findViewById(pos + CHILD_START_BASE);
									ViewGroup vg = (ViewGroup) childRow.getChildAt(0).findViewById(
											SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_group"));
									int n = vg.getChildCount();
									if (n == 1 && vg.getChildAt(0).getId() == android.R.id.empty) {
										cs.set(mChainNo.get(qryField), qryField, "", true);
									} else {
										String field;
										String value;
										Map<String, String> map;
										View view;
										ViewGroup vg2;
										for (int i = 0; i < n; i++) {
											view = vg.getChildAt(i);
											vg2 = (ViewGroup) view.findViewById(SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_text_area"));
											map = (Map<String, String>) vg2.getTag();
											Iterator<String> poiIterator = map.keySet().iterator();
											while (poiIterator.hasNext()) {
												field = poiIterator.next();
												value = map.get(field);
												csTo++;
												cs.set(csTo, qryField + (i + 1) + FIELD_NAME_SEPERATOR + field, value, true);
											}
										}
									}
								} else if (qryEvent.equals("pickernode")) {
									SPPickerNodeData data = (SPPickerNodeData) sd;
									TableRow childRow = (TableRow) 
											mCustSearch.findViewById(pos + CHILD_START_BASE);
									ViewGroup vg = (ViewGroup) childRow.getChildAt(0).findViewById(
											SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_group"));
									int n = vg.getChildCount();
									if (n == 1 && vg.getChildAt(0).getId() == android.R.id.empty) {
										cs.set(mChainNo.get(qryField), qryField, "", true);
									} else {
										List<String> tokens = new ArrayList<String>();
										ViewGroup vg2;
										View view;
										Map<String, String> map;
										for (int i = 0; i < n; i++) {
											view = vg.getChildAt(i);
											vg2 = (ViewGroup) view.findViewById(SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_text_area"));
											map = (Map<String, String>) vg2.getTag();
											tokens.add(map.get(NODE_CODE_POI_EDIT_ATTRIB[2]));
										}
										cs.set(mChainNo.get(qryField), qryField, TextUtils.join(";", tokens), true);
									}
								}
								pos++;
							} else if (qryEvent.equals("device")) {
								SPDeviceData data = (SPDeviceData) sd;
								String intent = data.getIntent();
								String value = null;
								if (intent.equals("lat.mobile")) {
									value = ll == null ? "" : String.valueOf(ll.lat);
								} else if (intent.equals("longt.mobile")) {
									value = ll == null ? "" : String.valueOf(ll.lng);
								} else if (intent.equals("lat.address")) {
									value = mAddressLatLng == null ? "" : String.valueOf(mAddressLatLng.lat);
								} else if (intent.equals("longt.address")) {
									value = mAddressLatLng == null ? "" : String.valueOf(mAddressLatLng.lng);
								} else if (intent.equals("source")) {
									value = "A";
								}
								if (value != null) {
									cs.set(mChainNo.get(qryField), qryField, value, true);
									content.put(qryField, value);
								}
							} else if (qryEvent.equals("websearch")) {
								// A link item makes the submit open a web pane instead of starting
								// a search.
								ld = (SPLinkData) sd;
							}
						}
						// With no alert, a form opened with NODE_FINISH returns its values to the
						// caller. Otherwise a link, a search or a transaction starts, depending on
						// the node type.
						if (!alert) {
							if (nodeFinish) {
								// For the POI editor the result carries the four POI attributes
								// from content, which the calling pane's onActivityResult reads by
								// the same keys.
								Intent intent = new Intent();
								switch (mNodeCode) {
								case NODE_CODE_POI_EDIT:
									for (int k = 0, 
											n = NODE_CODE_POI_EDIT_ATTRIB.length; k < n; k++) {
										keyword = NODE_CODE_POI_EDIT_ATTRIB[k];
										intent.putExtra(keyword, content.get(keyword));
									}
									break;
								default:
									break;
								}
								setResult(RESULT_OK, intent);
								finish();
							} else {
								// An ll field holds latitude and longitude joined by an asterisk,
								// e.g. 25.5*121.5. It becomes the transient location, with mNote
								// as its label.
								keyword = content.get("ll");
								if (keyword != null) {
									float lat;
									float lng;
									String latlng[] = keyword.split("\\*");
									lat = Float.parseFloat(latlng[0]);
									lng = Float.parseFloat(latlng[1]);
									String note = mNote;
									SPNearbySearch.getInstance().setTransientLocation(new SPLatLng(lat, lng), note);
								}
								
								boolean toolbar = type.equals("toolbar");
								// The link url gets the chain query string appended, with a ?
								// added first if the url has none.
								if (ld != null) {
									mCustNode.getPassValue();
									String qs = SPChainState.getInstance().getHttpQueryString();
									String ld_url = ld.getValue();
									ld_url += ld_url.contains("?") ? "" : "?";
									ld_url += qs;
									
									Intent intent = new Intent(SPCustomPane.this,
											((SPApp) getApplication()).getActivityPaneClass(5));
									intent.putExtra("moreurl", true);
									intent.putExtra("title", mCustNode.getName());
									intent.putExtra("url", ld_url);
									intent.putExtra("toolbar", ld.isToolbarEnabled());
									intent.putExtra("linkout", ld.isLinkOutEnabled());
									startActivity(intent);
								} else if (type.equals("search") || toolbar) {
									SPNodeData nd = mCustNode;
									SPNearbySearch ns = SPNearbySearch.getInstance();
									boolean alertedOAuth = checkIfOAuth(nd);
									String followingOAuth = ns.getFollowingOAuth();
									int o_id = 0;
									
									if (!alertedOAuth && followingOAuth == null) {
										ns.setRequestHeaders(null);
									} else {
										SPSocialProvider sp = alertedOAuth ? setOAuthProvider(null) : null;
										if (alertedOAuth) {
											o_id = getOAuthId();
										}
										if (sp == null) {
											sp = getOAuthProvider(getOAuthId(followingOAuth));
										}
										if (sp != null) {
											sp.reformSearch(ns, mNearbySearchDialogImpl);
										}
									}

									SPConfig.setPreferenceInt(SPCustomPane.this,
											"pref_oauth_id", alertedOAuth ? o_id : 0);

									SPNodeData nodeData = toolbar ? toolbarNodeData : mCustNode;
									mNearbySearchDialogImpl.setSearchNodeData(
											nodeData.getId(), nodeData.getSearchScope());
									mNearbySearchDialogImpl.addCallback(mNearbySearchCallback);
									mNearbySearchDialogImpl.startNearbySearch();
								} else if (type.equals("transaction")) {
									SPNodeData nd = mCustNode;
									boolean alertedOAuth = checkIfOAuth(nd);
									String followingOAuth = pt.getFollowingOAuth();
									int o_id = 0;
									
									mPostDialogImpl.addCallback(SPCustomPane.this);
									if (!alertedOAuth && followingOAuth == null) {
										pt.setRequestHeaders(null);
									} else {
										SPSocialProvider sp = alertedOAuth ? setOAuthProvider(null) : null;
										if (alertedOAuth) {
											o_id = getOAuthId();
										}
										if (sp == null) {
											sp = getOAuthProvider(getOAuthId(followingOAuth));
										}
										if (sp != null) {
											sp.reformSearch(pt, mPostDialogImpl);
										}
									}

									SPConfig.setPreferenceInt(SPCustomPane.this,
											"pref_oauth_id", alertedOAuth ? o_id : 0);
									
									if (!SPEnv.getInstance().getGlobalConfig().optBoolean("search_without_language_param")) {
										csTo += 1;
										cs.set(csTo, "lang", SPEnv.localeString, true);
									}
									mPostDialogImpl.startPostTransaction(mChainBeginNo, csTo);
								}
							}
						}
					}
				}
			});
		} else if (type.equals("db")) {
			//reserved
		}
	}
	
	
	/**
	 * Opens the search result pane after a successful nearby search.
	 */
	protected void doAfterSuccessNearbySearch() {
		Intent intent = new Intent(this, 
				((SPApp) getApplication()).getActivityPaneClass(3));
		startActivity(intent);
	}

	/**
	 * Context menus. The node list shows the OAuth menu with every item hidden, except Facebook
	 * sharing when the OAuth intent contains FB. The POI edit button shows the POI edit menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int id = v.getId();
		if (id == SPEnv.getResourceId(this, "id", "cust_list")) {
			menu.setHeaderTitle(getString(SPEnv.getResourceId(this, "string", "menu_oauth_title")));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(SPEnv.getResourceId(this, "menu", "oauth_menus"), menu);
			int size = menu.size();
			MenuItem mi;
			for (int i = 0; i < size; i++) {
				mi = menu.getItem(i);
				mi.setVisible(false);
				mi.setEnabled(false);
			}
			String oauthIntent = getOAuthIntent();
			if (oauthIntent != null && oauthIntent.contains("FB")) {
				mi = menu.findItem(SPEnv.getResourceId(this, "id", "menu_share_facebook"));
				mi.setVisible(true);
				mi.setEnabled(true);
			}
			return;
		} else if (id == SPEnv.getResourceId(this, "id", "cust_poi_cover_edit")) { 
			menu.setHeaderTitle(getString(SPEnv.getResourceId(this, "string", "menu_poi_title")));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(SPEnv.getResourceId(this, "menu", "poi_edit_menus"), menu);
		}
	}

	/**
	 * POI menu actions act on the item tagged as being edited in the adapter's current poi group.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == SPEnv.getResourceId(this, "id", "menu_poi_edit")) {
			ViewGroup vg = (ViewGroup) mCustTableAdapter.getPoiGroup();
			Object o = vg.getTag();
			String dataSource;
			if (o == null) {
				o = new Object();
			}
			dataSource = o.toString();
			// A poinode item is edited in a nested POI form that receives the four attributes and
			// their values. The chain's next slot is set past this form first, so the nested form
			// starts its slots after this form's.
			if (dataSource.equals("poinode")) { 
				View view = vg.findViewWithTag(POI_IN_EDITING);
				ViewGroup poiTextArea = (ViewGroup) view
						.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_text_area"));
				ArrayList<String> attribs = new ArrayList<String>();
				ArrayList<String> params = new ArrayList<String>();
				String fieldName;
				Map<String, String> map = (HashMap<String, String>) poiTextArea.getTag();
				for (int i = 0, 
						n = NODE_CODE_POI_EDIT_ATTRIB.length; i < n; i++) {
					fieldName = NODE_CODE_POI_EDIT_ATTRIB[i];
					attribs.add(fieldName);
					params.add(map.get(fieldName));
				}

				//get the latest value
				SPChainState.getInstance().setNext(mChainNextNo);

				Intent i = new Intent(this, 
						((SPApp) getApplication()).getActivityPaneClass(2));
				i.putExtra(SPCustomPane.NODE_TITLE, mCustNode.getName());
				i.putExtra(SPCustomPane.NODE_PATH, SPEnv.getResourceId(this, "raw", "form_poi"));
				i.putExtra(SPCustomPane.NODE_CODE, NODE_CODE_POI_EDIT);
				i.putExtra(SPCustomPane.NODE_FINISH, true);
				i.putStringArrayListExtra(SPCustomPane.NODE_ARRAY_ATTRIBS, attribs);
				i.putStringArrayListExtra(SPCustomPane.NODE_ARRAY_VALUE, params);
				startActivityForResult(i, REQUEST_POI_EDIT);
				return true;
			} else if (dataSource.equals("pickernode")) { 
				ViewGroup vg2 = (ViewGroup) vg.getParent();
				Button btnAdd = (Button) vg2.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_add_btn"));
				btnAdd.setEnabled(false);
				btnAdd.performClick();
			}
		} else if (id == SPEnv.getResourceId(this, "id", "menu_poi_delete")) {
			ViewGroup vg = mCustTableAdapter.getPoiGroup();
			View view = vg.findViewWithTag(POI_IN_EDITING);
			vg.removeView(view);
			if (vg.getChildCount() == 0) {
				addPoiEmptyView(vg, false);
			}
		} else {
			super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Dialogs are looked up in this order: the nearby search helper, the post helper, this pane's
	 * own ids, then the base class OAuth dialogs. For id 5804 the base class is called but its
	 * dialog is dropped, so createOAuthDialog supplies it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = mNearbySearchDialogImpl.createDialog(id);
		if (dialog == null) {
			dialog = mPostDialogImpl.createDialog(id);
		}
		if (dialog == null) {
			AlertDialog.Builder builder;
			switch (id) {
			case DIALOG_ID_FIELD_REQUIRED:
				builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(
						SPEnv.getResourceId(this, "string", 
								"form_mandatory_input")));
				builder.setMessage(getString(
						SPEnv.getResourceId(this, "string", 
								"form_mandatory_message")));
				builder.setCancelable(true);
				builder.setPositiveButton(
						getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog = builder.create();
				break;
			case DIALOG_ID_POST_DONE:
				builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(
						SPEnv.getResourceId(this, "string", 
								"search_dial_response_title")));
				builder.setMessage(getString(
						SPEnv.getResourceId(this, "string", 
								"search_dial_response_error")));
				builder.setCancelable(true);
				builder.setPositiveButton(
						getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								
								// Pressing OK closes the pane only when the post transaction's
								// code is 0.
								SPPostTransaction pt = SPPostTransaction.getInstance();
								boolean success = pt.getCode() == 0;
								if (success) {
									finish();
								}
							}
						});
				dialog = builder.create();
				break;
			case 5803:
			case 5805:
				dialog = super.onCreateDialog(id);
				break;
			case 5804:
				super.onCreateDialog(id);
				dialog = null;
				break;
			default:
				dialog = null;
			}
		}
		if (dialog == null) {
			dialog = createOAuthDialog(id, mCategoryList);
		}
		return dialog;
	}

	/**
	 * Messages are set each time the dialog is shown, because a dialog created once is reused.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		mNearbySearchDialogImpl.prepareDialog(id, dialog);
		mPostDialogImpl.prepareDialog(id, dialog);
		switch (id) {
		case DIALOG_ID_FIELD_REQUIRED:
		case DIALOG_ID_POST_DONE:
		case 5803:
			((AlertDialog) dialog).setMessage(mAlertMsg);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When the application allows screenshots, the window's decor view is passed to
		// SPUtil.screenshot as the options menu is prepared.
		if (((SPApp) getApplication()).isScreenshotAvailable()) {
			SPUtil.screenshot(this, getWindow().peekDecorView());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mFacebook != null) {
	        mFacebook.disableListeners();
		}
		
		// Saves slots 0 up to mChainBeginNo - 1, the state of earlier screens; onCreate restores
		// it after the root data is rebuilt.
		SPConfig.setPreferenceString(this, "pref_chain_state",
				SPChainState.getInstance().getChains(0, mChainBeginNo - 1));
		
		SPEnv.postStopLocListener(this);
		if (mHideMe) {
			mActionHandler.sendEmptyMessage(1);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mFacebook != null) {
	        mFacebook.enableListeners();
		}
		
		// Makes SPChainState continue after this form's slots when returning from a nested pane
		// that moved the next index.
		if (mChainNextNo > 0) {
			SPChainState.getInstance().setNext(mChainNextNo);
		}
		
		SPEnv.startLocListener(this);

		mNearbySearchDialogImpl.resumeDialog();
		mPostDialogImpl.resumeDialog();

		//favorite node
		if (mItemClickId != null && mItemView != null && 
				SPConfig.getPreferenceBoolean(this, "pref_favorite_node") && 
				mMainData.isIndexed()) {
			//update count
			SPNodeData nd = mFavNode;
			// The favourite row text is the name plus the current count, e.g. Favorites(3); it is
			// rewritten only when it has changed.
			List<Map<String, String>> list = nd.getSimpleAdapterItems(this);
			String newText = nd.getName() + (list == null ? "(0)" : "(" + list.size() + ")");
			TextView tv = (TextView) mItemView.findViewById(
					SPEnv.getResourceId(this, "id", "cust_name"));
			String currText = tv.getText().toString();
			if (!currText.equals(newText)) {
				tv.setText(newText);
				tv.invalidate();
			}
		}
		
		takeNextAction();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Launch extras are copied so onCreate can rebuild the same node from the saved bundle.
		// The current history list replaces the one from the extras.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			outState.putAll(extras);
		}
		outState.putString(MAIN_ID, mMainId);
		outState.putString(SUB_ID, mSubId);
		outState.putStringArrayList("nodelist", mNodeList);
		
		super.onSaveInstanceState(outState);
		
		//dismiss dialog
		mNearbySearchDialogImpl.eliminateDialog();
		mPostDialogImpl.eliminateDialog();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the list adapter's cached background drawables.
		if (mCategoryList != null) {
			SPUtil.unbindDrawables(((SPCustListAdapter) mCategoryList.getAdapter()).getImageDrawables());
		}
		
		// Clears the transient location that a submit may have set.
		SPNearbySearch.getInstance().setTransientLocation(null, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			String filepath;
			String filename;
			Bitmap bm = null;
			switch (requestCode) {
			// Camera and gallery results. The image is read from the temp camera file or from the
			// gallery item's file path and decoded with a sample size. It is scaled to 640, saved
			// to the temp folder with a 100dp thumbnail, and then the picture row is rebuilt.
			case REQUEST_CAMERA:
			case REQUEST_PICTURE:
				new SimpleDateFormat("yyyy/MM/dd").format(new Date());
				BitmapFactory.Options options = new BitmapFactory.Options();

				if (requestCode == REQUEST_CAMERA) {
					// The camera's small bitmap extra is kept only as a fallback for when the file
					// cannot be decoded.
					if (data != null) {
						Bundle b = data.getExtras();

						if (b != null) {
							Object o = b.get("data");
							if (o != null) {
								bm = (Bitmap) o;
							}
						}
					}
					filepath = SPEnv.APP_TEMP_PATH + File.separator + "_camera.jpg";
				} else {
					Uri selectedImageUri = data.getData();
					filepath = getMediaStoreImagePath(selectedImageUri);
				}
				File file = new File(filepath);
				if (file.exists()) {
					try {
						// The first decode reads only the size. The sample size grows from 2 until
						// both sides divided by it are at most 640, then steps back by one:
						// 2000x1500 stops at 4 and decodes with 3. The resize below brings the
						// result to 640.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						if (options.outHeight > 0 && options.outWidth > 0) {
							options.inJustDecodeBounds = false;
							options.inSampleSize = 2;
							while ((options.outWidth / options.inSampleSize > 640)
									|| options.outHeight / options.inSampleSize > 640) {
								options.inSampleSize++;
							}
							options.inSampleSize--;
							if (bm != null) {
								SPUtil.clearBitmap(bm);
							}
							bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						}
					} catch (Exception e) {
					}
					// The camera temp file is removed after decoding; gallery files are left in
					// place.
					if (requestCode == REQUEST_CAMERA) {
						file.delete();
					}
				}
				if (bm != null) {
					try {
						Bitmap bitmap = SPUtil.resizeBitmap(bm, 640);
						if (bitmap != bm) {
							SPUtil.clearBitmap(bm);
						}
						
						// Named after the current picture field, so submit can match the picture
						// to its field by prefix.
						filename = mCurrField + FIELD_NAME_SEPERATOR + SPUtil.getUniqueInt();
						String uri = SPEnv.APP_TEMP_PATH + File.separator + filename + ".jpg";
						SPFile.createDirs(SPEnv.APP_TEMP_PATH);
						SPFile.saveData(bitmap, uri, 90);
						
						//thumbnail
						bm = SPUtil.resizeBitmap(bitmap, SPUtil.convert2Pixel(100));
						if (bm != bitmap) {
							SPUtil.clearBitmap(bitmap);
						}
						SPFile.saveData(bm, uri.replace(".jpg", THUMBNAIL_NAME_SUFFIX + ".jpg"), 90);
						SPUtil.clearBitmap(bm);
						mPictures.put(filename, Uri.fromFile(new File(uri)).toString());
						
						//rebuild the picture row
						TableRow childRow = (TableRow) mCustSearch.findViewById(mPicGroupPos + CHILD_START_BASE);
						childRow.removeView(childRow.getChildAt(0));
						System.gc();
						View childView = mCustTableAdapter.getChildView(mPicGroupPos, 0);
						childRow.addView(childView);
					} catch (IOException e) {
					} catch (OutOfMemoryError e) {
					}
				}
				break;
			// The location chooser returns integer GeoPoint coordinates and an address. The
			// address box shows the new text at once, and mIsAddrReplaced makes the next build of
			// the row store the address in the field's slot as well.
			case REQUEST_LOCATION:
				Bundle bundle = data.getExtras();
				int lat = bundle.getInt("lat");
				int lng = bundle.getInt("lng");
				mAddressLatLng = SPLatLng.fromGeoPoint(new GeoPoint(lat, lng));
				mAddress = bundle.getString("address");
				mIsAddrReplaced = true; 
				TableRow childRow = (TableRow) mCustSearch.findViewById(mAddrGroupPos + CHILD_START_BASE);
				EditText editText = (EditText) childRow.getChildAt(0).findViewById(
						SPEnv.getResourceId(this, "id", "cust_text_edit"));
				editText.setText(mAddress);
				break;
			// A new POI from the nested form. The placeholder is removed and an item row is added
			// with the four returned attributes.
			case REQUEST_POI_ADD:
				Map<String, String> map = new HashMap<String, String>();
				bundle = data.getExtras();
				int n = NODE_CODE_POI_EDIT_ATTRIB.length;
				for (int i = 0; i < n; i++) {
					String key = NODE_CODE_POI_EDIT_ATTRIB[i];
					map.put(key, bundle.getString(key));
				}
				// The new item goes to the poi group whose add button was pressed, or to the
				// first poi group in the table when none is recorded.
				ViewGroup vg = mCustTableAdapter.getPoiGroup();
				if (vg == null) {
					vg = (ViewGroup) mCustSearch.findViewById(
							SPEnv.getResourceId(this, "id", "cust_poi_group"));
				}
				addPoiEmptyView(vg, true);
				addPoiItemView(vg, map);
				break;
			// Edited POI values are written in place into the item's tag map, so submit reads
			// them, and the name and address labels are refreshed.
			case REQUEST_POI_EDIT:
				vg = mCustTableAdapter.getPoiGroup();
				View view = vg.findViewWithTag(POI_IN_EDITING);
				ViewGroup poiTextArea = (ViewGroup) view
						.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_text_area"));
				TextView nameView = (TextView) view
						.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_name"));
				TextView addrView = (TextView) view
						.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_addr"));
				map = (HashMap<String, String>) poiTextArea.getTag();
				bundle = data.getExtras();
				n = NODE_CODE_POI_EDIT_ATTRIB.length;
				for (int i = 0; i < n; i++) {
					String key = NODE_CODE_POI_EDIT_ATTRIB[i];
					map.put(key, bundle.getString(key));
				}
				nameView.setText(map.get(NODE_CODE_POI_EDIT_ATTRIB[0]));
				addrView.setText(map.get(NODE_CODE_POI_EDIT_ATTRIB[1]));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Adds one POI item row to vg, with its attribute map as the text area's tag. Tapping the text
	 * makes vg the adapter's current poi group and shows this item's cover, hiding any other cover
	 * tagged true. The cover's edit button tags the item as being edited and opens the context
	 * menu, and the move buttons shift the item whose cover is visible by one place.
	 */
	final void addPoiItemView(final ViewGroup vg, Map<String, String> map) {
		final View view = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_poi_item"), null);
		TextView nameView = (TextView) view.findViewById(
				SPEnv.getResourceId(this, "id", "cust_poi_name"));
		TextView addrView = (TextView) view.findViewById(
				SPEnv.getResourceId(this, "id", "cust_poi_addr"));
		final ViewGroup poiTextArea = (ViewGroup) view
				.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_text_area"));
		final ViewGroup poiCoverArea = (ViewGroup) view
				.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_cover_area"));
		final View btnEdit = view
				.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_cover_edit"));
		View btnMoveDown = view
				.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_cover_movedown"));
		View btnMoveUp = view
				.findViewById(SPEnv.getResourceId(this, "id", "cust_poi_cover_moveup"));
		
		vg.addView(view);
		nameView.setText(map.get(NODE_CODE_POI_EDIT_ATTRIB[0]));
		addrView.setText(map.get(NODE_CODE_POI_EDIT_ATTRIB[1]));
		poiTextArea.setTag(map);
		
		registerForContextMenu(btnEdit);
		
		poiTextArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean editing = true;
				mCustTableAdapter.setPoiGroup(vg);
				//hide the cover shown on another item
				View view = mCustSearch.findViewWithTag(Boolean.valueOf(editing));
				if (view != null) {
					view.setTag(null);
					view.setVisibility(View.INVISIBLE);
				}
				poiCoverArea.setTag(Boolean.valueOf(editing));
				poiCoverArea.setVisibility(View.VISIBLE);
			}
		});
		
		poiCoverArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				poiCoverArea.setVisibility(View.INVISIBLE);
			}
		});
		
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View itemView = mCustSearch.findViewWithTag(POI_IN_EDITING);
				if (itemView != null) {
					itemView.setTag(null);
				}
				view.setTag(POI_IN_EDITING);
				v.showContextMenu();
			}
		});
		
		// Moves the item whose cover is visible down by one. With three items and the cover on the
		// first, it goes to index 1, and the last item stays put.
		btnMoveDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View itemView;
				int n = vg.getChildCount();
				if (n > 1) {
					boolean notFound = true;
					int i = 0;
					itemView = null;
					while (notFound && i < n) {
						itemView = vg.getChildAt(i);
						if (itemView.findViewById(SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_cover_area"))
								.getVisibility() == View.VISIBLE) {
							notFound = false;
						} else {
							i++;
						}
					}
					if (i < n - 1) {
						vg.removeView(itemView);
						vg.addView(itemView, i + 1);
					}
				}
			}
		});
		
		// Moves the item whose cover is visible up by one; the first item stays put.
		btnMoveUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View itemView;
				int n = vg.getChildCount();
				if (n > 1) {
					boolean notFound = true;
					int i = 0;
					itemView = null;
					while (notFound && i < n) {
						itemView = vg.getChildAt(i);
						if (itemView.findViewById(SPEnv.getResourceId(SPCustomPane.this, "id", "cust_poi_cover_area"))
								.getVisibility() == View.VISIBLE) {
							notFound = false;
						} else {
							i++;
						}
					}
					if (i > 0) {
						vg.removeView(itemView);
						vg.addView(itemView, i - 1);
					}
				}
			}
		});
	}

	/**
	 * Called with isAdd true just before an item row is added, which removes the placeholder. It
	 * is called with false after a removal or on a new empty group, which adds the placeholder.
	 */
	final void addPoiEmptyView(ViewGroup view, boolean isAdd) {
		int count = view.getChildCount();
		
		// With isAdd false, the placeholder row (id android.R.id.empty, showing the no-data text)
		// is added when the group is empty or holds exactly one other child. In every other case a
		// leading placeholder is removed; an empty group is left as it is.
		if (!isAdd && (count == 0 || 
				(count == 1 && view.getChildAt(0).getId() != android.R.id.empty))) {
			View v = View.inflate(this, 
					SPEnv.getResourceId(this, "layout", "cust_poi_item"), null);
			TextView nameView = (TextView) v.findViewById(
					SPEnv.getResourceId(this, "id", "cust_poi_name"));
			TextView addrView = (TextView) v.findViewById(
					SPEnv.getResourceId(this, "id", "cust_poi_addr"));
			nameView.setText(
					getString(SPEnv.getResourceId(this, "string", "fav_nodata")));
			addrView.setVisibility(View.GONE);
			v.setId(android.R.id.empty);
			view.addView(v);
		} else {
			View child = view.getChildAt(0);
			if (child != null && child.getId() == android.R.id.empty) {
				view.removeView(child);
			}
		}
	}
	
	/**
	 * Reads the file path of a gallery image from the media store's DATA column in the first row
	 * of the query.
	 */
	private String getMediaStoreImagePath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(
				MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Post transaction callback. It shows the transaction's message in the post-done dialog and
	 * detaches itself, so each post reports once.
	 */
	@Override
	public boolean searchReturned() {
		mAlertMsg = SPPostTransaction.getInstance().getMessage();
		showDialog(DIALOG_ID_POST_DONE);
		mPostDialogImpl.removeCallback();
		return false;
	}

	/**
	 * Sizes a picker or time wheel group after layout. The first post stores the group's id in its
	 * tag and moves its first wheel to the last item. The second post sizes every wheel to full
	 * width, the first wrapping its height, with weights count - i, so two wheels get 2 and 1.
	 * Time wheels are then set back to the value in their tag, and a picker's first wheel is
	 * scrolled to item 0.
	 */
	final void adjustPicker(final String qryEvent, final ViewGroup vg) {
		vg.post(new Runnable() {
			@Override
			public void run() {
				vg.setTag(Integer.valueOf(vg.getId()));
				WheelView wv = (WheelView) vg.getChildAt(0);
				wv.setCurrentItem(wv.getViewAdapter().getItemsCount() - 1);
				vg.post(new Runnable() {
					@Override
					public void run() {
						if (!qryEvent.equals("pickernode")) {
							int count = vg.getChildCount();
							for (int i = 0; i < count; i++) {
								final WheelView wheel = (WheelView) vg.getChildAt(i);
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wheel.getLayoutParams();
								params.width = ViewGroup.LayoutParams.FILL_PARENT;
								params.height = i == 0 ? 
										ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.FILL_PARENT;
								params.weight = count - i;
								wheel.setLayoutParams(params);
								if (qryEvent.equals("datetime")) {
									//restore the initial value kept in the tag
									wheel.post(new Runnable() {
										@Override
										public void run() {
											wheel.setCurrentItem(Integer.parseInt(wheel.getTag().toString()));
										}
									});
								}
							}
							if (qryEvent.equals("picker")) {
								vg.post(new Runnable() {
									@Override
									public void run() {
										WheelView first = (WheelView) vg.getChildAt(0);
										first.setCurrentItem(0, true);
										if (first.getViewAdapter().getItemsCount() == 1) {
											first.scroll(1, 100);
										}
									}
								});
							}
							return;
						}
						// Other groups widen their frame parent to the group's width and move the
						// first wheel to item 0.
						ViewGroup parent = (ViewGroup) vg.getParent();
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
						params.width = vg.getWidth();
						parent.setLayoutParams(params);
						((WheelView) vg.getChildAt(0)).setCurrentItem(0, true);
					}
				});
			}
		});
	}

	/**
	 * List adapter for a node's children. Icons come from per-item files, with the service icon as
	 * fallback. Text colour and optional state backgrounds follow the service colours.
	 */
	public static class SPCustListAdapter extends SimpleAdapter {
		private SPCustomPane mContext;
		private boolean mEnableItemBg;
		private Map<String, Drawable> mImageDrawables = new HashMap<String, Drawable>();

		public SPCustListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mContext = (SPCustomPane) context;
		}
		
		/**
		 * Item backgrounds stay off until enabled here.
		 */
		public void setItemBgEnabled(boolean enabled) {
			mEnableItemBg = enabled;
		}

		@Override
		public void setViewImage(ImageView v, String value) {
			// value is the item id. An id containing _s marks the favourite node: it always uses
			// the service icon, and its row is remembered for the count update in onResume.
			String filepath = SPEnv.APP_DATA_FILES_PATH + File.separator + value + ".png";
			if (value.contains("_s")) {
				filepath = "";
				mContext.mItemView = (View) v.getParent();
			}
			if (!SPFile.fileExists(filepath)) {
				filepath = mContext.mListIconPath;
			}
			if (filepath != null) {
				BitmapDrawable bd = SPUtil.decodeBitmapDrawable(mContext, filepath);
				v.setImageDrawable(bd);
			}

			// item background
			filepath = mContext.mListBgPath;
			// Background drawable: pressed, selected and focused states show the service
			// background colour, or transparent when none is set. The normal state shows the list
			// background image.
			if (filepath != null && SPFile.fileExists(filepath) && mEnableItemBg) {
				Drawable d;
				if (mImageDrawables.containsKey(filepath)) {
					d = mImageDrawables.get(filepath);
				} else {
					d = Drawable.createFromPath(filepath);
					mImageDrawables.put(value, d);
				}
				View view = (View) v.getParent();

				StateListDrawable sld = new StateListDrawable();
				int statePressed = android.R.attr.state_pressed;
				int stateSelected = android.R.attr.state_selected;
				int stateFocused = android.R.attr.state_focused;
				// The colour string may come with or without #; it is normalized to one leading #,
				// e.g. FF8800 becomes #FF8800.
				ColorDrawable cd = new ColorDrawable(
						(mContext.mBgColor != null && 
						mContext.mBgColor.length() != 0) ? 
								Color.parseColor("#" + mContext.mBgColor.replace("#", "")) : 
						mContext.getResources().getColor(android.R.color.transparent));
				sld.addState(new int[] { statePressed }, cd);
				sld.addState(new int[] { stateSelected }, cd);
				sld.addState(new int[] { stateFocused }, cd);
				sld.addState(new int[] {}, d);
				view.setBackgroundDrawable(sld);
			}
		}

		@Override
		public void setViewText(TextView v, String text) {
			// text color
			if (mContext.mFontColor != null && mContext.mFontColor.length() > 0) {
				// Every state uses the service font colour, so pressing a row does not change the
				// text colour.
				int[][] states = new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { android.R.attr.state_selected },
						new int[] { android.R.attr.state_focused },
						new int[] {} };
				int fontColor = Color.parseColor("#"
						+ mContext.mFontColor.replace("#", ""));
				int[] colors = new int[] { fontColor, fontColor, fontColor, fontColor };
				ColorStateList csl = new ColorStateList(states, colors);

				v.setTextColor(csl);
			}
			super.setViewText(v, text);
		}

		public Map<String, Drawable> getImageDrawables() {
			return mImageDrawables;
		}
	}

	/**
	 * Builds the form's title and input views from the group and child lists. Input state is kept
	 * across rebuilds: spinner positions, cached labels, typed text, focus, per-wheel scrolling
	 * flags, picker dialogs and the active poi group.
	 */
	public static class SPCustTableAdapter {
		private static final String FILTER_TO = "to";
		private static final String FILTER_FROM = "from";
		
		private static final int PICKER_VISIBLE_ITEMS = 5;
		private static final int PICKER1_TEXT_SIZE = 16;
		private static final int PICKER2_TEXT_SIZE = 14;

		/**
		 * Spinner positions by spinner key.
		 */
		Map<String, Integer> mSelected = new HashMap<String, Integer>();
		/**
		 * Label arrays by spinner key, built once so rebuilt rows show the same entries.
		 */
		private Map<String, String[]> mArrayItems = new HashMap<String, String[]>();
		/**
		 * Typed text by field name, restored when a text row is rebuilt.
		 */
		Map<String, String> mKeywords = new HashMap<String, String>();
		/**
		 * Field whose text box last had focus; a rebuilt row of that field requests focus again.
		 */
		String focusField = "";
		String unfocusField = "";
		/**
		 * One flag per wheel, in creation order. While a flag is true, change events of that wheel
		 * are ignored, and the value is written when scrolling ends.
		 */
		ArrayList<Boolean> mPickerScrolling = new ArrayList<Boolean>();
		Map<String, Dialog> mOutPickerDialog = new HashMap<String, Dialog>();
		
		/**
		 * Poi group that the latest add, tap or pick applies to.
		 */
		ViewGroup mPoiGroup;
		
		private List<List<Map<String, String>>> mChildList;
		private List<Map<String, String>> mGroupList;
		SPCustomPane mContext;

		public SPCustTableAdapter(SPCustomPane context, 
				List<Map<String, String>> groupData,
				List<List<Map<String, String>>> childData) {
			mContext = context;
			mGroupList = groupData;
			mChildList = childData;
		}

		/**
		 * Cascades a picker change; the wheel's tag is its column n. Below the last column, the
		 * next column is refilled from the selection, centred, and updated the same way, so a
		 * change in column 0 of three refills columns 1 and 2. At the last column the slot gets
		 * the return value for the chosen position, or the value for the last two positions, and
		 * mNote gets the label, e.g. City - District. An empty column clears the slot.
		 */
		@SuppressWarnings("unchecked")
		final void updatePicker(
				final ViewGroup pickerGroup, final SPDbAdapter.PickerData pickerData, 
				final WheelView wheel, final String qryField, 
				int index, int count) {
			Object o = wheel.getTag();
			final int n = Integer.parseInt(o.toString());
			if (n < count - 1) {
				final String[] pickerArray = pickerData.get2DSelectValue(index);	
				ArrayWheelAdapter<String> adapter =
						new ArrayWheelAdapter<String>(mContext, pickerArray);
				adapter.setTextSize(PICKER2_TEXT_SIZE);
				WheelView wv = (WheelView) pickerGroup.getChildAt(n + 1);
				wv.setVisibleItems(PICKER_VISIBLE_ITEMS);
				wv.setViewAdapter(adapter);
				// The new column starts at its middle entry: 5 entries select index 2.
				wv.setCurrentItem(pickerArray.length / 2);
				if (pickerArray.length == 0) {
					SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
							qryField, "", true);
				} else {
					updatePicker(pickerGroup, pickerData, wv, qryField, 
							wv.getCurrentItem(), count);
				}
				
				// The wheels are resized after the new adapters are set: full width, the first
				// wrapping its height, with weights count - i.
				Runnable runFitSize = new Runnable() {
					@Override
					public void run() {
						int count = pickerGroup.getChildCount();
						for (int i = 0; i < count; i++) {
							WheelView child = (WheelView) pickerGroup.getChildAt(i);
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
							params.width = ViewGroup.LayoutParams.FILL_PARENT;
							params.height = i == 0 ? 
									ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.FILL_PARENT;
							params.weight = count - i;
							child.setLayoutParams(params);
						}
					}
				};
				pickerGroup.post(runFitSize);
			} else if (n == count - 1) {
				WheelView wv1;
				WheelView wv2;
				int position1, position2;
				ArrayWheelAdapter<String> wa1, wa2;

				if (count == 1) {
					wv2 = (WheelView) pickerGroup.getChildAt(n);
					position2 = wv2.getCurrentItem();
					wa2 = (ArrayWheelAdapter<String>) wv2.getViewAdapter();
					if (wa2.getItemsCount() == 0) {
						SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
								qryField, "", true);
					} else {
						String text2 = wa2.getItemText(index).toString();
						mContext.mNote = String.format("%s", text2);

						String value = pickerData.getReturnField(position2);
						SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
								qryField, value, true);
					}
				} else {
					wv1 = (WheelView) pickerGroup.getChildAt(n - 1);
					wv2 = (WheelView) pickerGroup.getChildAt(n);
					position1 = wv1.getCurrentItem();
					position2 = wv2.getCurrentItem();
					wa1 = (ArrayWheelAdapter<String>) wv1.getViewAdapter();
					wa2 = (ArrayWheelAdapter<String>) wv2.getViewAdapter();
					if (wa2.getItemsCount() == 0) {
						SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
								qryField, "", true);
					} else {
						String text1 = wa1.getItemText(wv1.getCurrentItem()).toString();
						String text2 = wa2.getItemText(index).toString();
						mContext.mNote = String.format("%s - %s", text1, text2);

						String value = pickerData.get2DReturnValue(position1, position2);
						SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
								qryField, value, true);
					}
				}
			}
		}
		
		final ViewGroup getPoiGroup() {
			return mPoiGroup;
		}
		
		public void setPoiGroup(ViewGroup poiGroup) {
			mPoiGroup = poiGroup;
		}
		
		/**
		 * Shows the cached picker dialog of a data source, if one has been built.
		 */
		public void showOutPickerDialog(String dataSource) {
			Dialog dialog = mOutPickerDialog.get(dataSource);
			if (dialog != null) {
				dialog.show();
			}
		}

		/**
		 * Builds a field's input view by its event. Unknown events, and time pickers with an
		 * intent other than 0, give null. Rebuilding a row calls this again, so state kept in the
		 * adapter and the pane is restored into the new view. Every view returned gets the item
		 * background colour.
		 */
		@SuppressWarnings({ "unchecked", "deprecation" })
		public View getChildView(final int groupPosition, int childPosition) {
			Map<String, String> m = (Map<String, String>) getChild(
					groupPosition, childPosition);
			String[] columns = SPLayerData.simpleListItemColumns;
			final String qryField = m.get(columns[0]);
			String qryEvent = m.get(columns[1]);
			SPLayerData layerData = mContext.mCustNode.getItemById(qryField);

			View v = null;
			int viewId;

			if (qryEvent.equals("checkbox")) {
				v = View.inflate(mContext, 
						SPEnv.getResourceId(mContext, "layout", "cust_checkbox_form"), null);
				ListView listView = (ListView) v;
				SPCheckboxData cd = (SPCheckboxData) layerData;
				listView.setFooterDividersEnabled(false);
				final String[] checkItems = cd.getCheckItems();
				String[] checkValues = cd.getCheckValues();
				int count = checkItems.length;

				//the editjson values
				if (!mContext.mEditJson.isNull(qryField)) {
					// Prefill: each value in the JSON array checks the item with the same value.
					// With values r and g, the array [g] checks the second item; values that match
					// no item are ignored.
					JSONArray ja = mContext.mEditJson.optJSONArray(qryField);
					if (ja != null && ja.length() > 0) {
						int n = ja.length();
						int index;
						String value;
						for (int i = 0; i < n; i++) {
							value = ja.optString(i);
							for (index = 0; index < count && !checkValues[index].equals(value); index++);
							if (index < count) {
								mContext.mCheckboxes.put(checkItems[index], true);
							}
						}
					}
				}

				// Each row carries the item index and its label; only the label is shown.
				List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
				for (int i = 0; i < count; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(columns[0], String.valueOf(i));
					map.put(columns[1], checkItems[i]);
					listItems.add(map);
				}
				//use field 2
				SimpleAdapter sa = new CheckboxSimpleAdapter(mContext,
						listItems, 
						SPEnv.getResourceId(mContext, "layout", "cust_checkbox_item"),
						new String[] { columns[1] },
						new int[] { SPEnv.getResourceId(mContext, "id", "checkbox_name") });
				listView.setAdapter(sa);
				// Clicking a row toggles its box and records the new state under the item's label.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						CheckBox checkBox = (CheckBox) view.findViewById(
								SPEnv.getResourceId(mContext, "id", "checkbox_rect"));
						boolean checked = checkBox.isChecked();
						checkBox.setChecked(!checked);
						mContext.mCheckboxes.put(checkItems[position], !checked);
					}
				});
			} else if (qryEvent.equals("datetime")) {
				SPDateTimeData dd = (SPDateTimeData) layerData;
				String intent = dd.getIntent();
				Calendar rightNow = Calendar.getInstance();
				Date date = rightNow.getTime();

				// Intent 0 is a time picker: hours 0-23 and cyclic minutes 0-59. The wheels are
				// tagged with the current time, which adjustPicker restores. The slot gets the
				// hour text, a colon and two-digit minutes, e.g. 14:05.
				if (intent.equals("0")) {
					v = View.inflate(mContext, 
							SPEnv.getResourceId(mContext, "layout", "cust_picker_time"), null);
					mPickerScrolling.add(Boolean.valueOf(false));
					final int j = mPickerScrolling.size() - 1;
					
					final WheelView hoursWheel = (WheelView) v.findViewById(
							SPEnv.getResourceId(mContext, "id", "hour"));
					final NumericWheelAdapter hoursAdapter = new NumericWheelAdapter(mContext, 0, 23);
					hoursAdapter.setTextSize(16);
					hoursWheel.setViewAdapter(hoursAdapter);
					hoursWheel.setTag(date.getHours());
					
					final WheelView minsWheel = (WheelView) v.findViewById(SPEnv.getResourceId(mContext, "id", "mins"));
					final NumericWheelAdapter minsAdapter = new NumericWheelAdapter(mContext, 0, 59, "%02d");
					minsAdapter.setTextSize(16);
					minsWheel.setViewAdapter(minsAdapter);
					minsWheel.setCyclic(true);
					minsWheel.setTag(date.getMinutes());
					
					OnWheelChangedListener wheelListener = new OnWheelChangedListener () {
						@Override
						public void onChanged(
								WheelView wheel, int oldValue, int newValue) {
							// Ignored while scrolling; the scroll listener writes the value when
							// scrolling ends.
							if (mPickerScrolling.get(j)) {
								return;
							}
							String value = hoursAdapter.getItemText(hoursWheel.getCurrentItem()) + ":"
									+ minsAdapter.getItemText(minsWheel.getCurrentItem());
							SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
									qryField, value, true);
						}
					};
					hoursWheel.addChangingListener(wheelListener);
					minsWheel.addChangingListener(wheelListener);

					OnWheelScrollListener scrollListener = new OnWheelScrollListener () {
						@Override
						public void onScrollingFinished(WheelView wheel) {
							mPickerScrolling.set(j, false);
							String value = hoursAdapter.getItemText(hoursWheel.getCurrentItem()) + ":"
									+ minsAdapter.getItemText(minsWheel.getCurrentItem());
							SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
									qryField, value, true);
						}
						@Override
						public void onScrollingStarted(WheelView wheel) {
							mPickerScrolling.set(j, true);
						}
					};
					hoursWheel.addScrollingListener(scrollListener);
					minsWheel.addScrollingListener(scrollListener);
					
					android.widget.LinearLayout.LayoutParams params = 
							(android.widget.LinearLayout.LayoutParams) hoursWheel.getLayoutParams();
					params.width = SPUtil.convert2Pixel(140);
					params.height = SPUtil.convert2Pixel(140);
					params.setMargins(0, 0, SPUtil.convert2Pixel(4), 0);
					params.gravity = Gravity.CENTER_VERTICAL;
					hoursWheel.setLayoutParams(params);
					
					params = (android.widget.LinearLayout.LayoutParams) minsWheel.getLayoutParams();
					params.width = SPUtil.convert2Pixel(140);
					params.height = SPUtil.convert2Pixel(140);
					params.setMargins(0, 0, SPUtil.convert2Pixel(4), 0);
					params.gravity = Gravity.CENTER_VERTICAL;
					minsWheel.setLayoutParams(params);
				}
			} else if (qryEvent.equals("picker")) {
				v = View.inflate(mContext, 
						SPEnv.getResourceId(mContext, "layout", "cust_picker_form"), null);
				final ViewGroup pickerGroup = (ViewGroup) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "cust_picker_group"));
				// Column 0 is filled now; updatePicker fills the other columns when a column
				// changes.
				SPDbAdapter dbAdapter = new SPDbAdapter(mContext);
				SPDbData data = (SPDbData) layerData;
				final SPDbAdapter.PickerData pd = dbAdapter.getPickerData(
						data.getTableCount(), data.getTableInfo(), 
						0, data.getReturnField());

				final int count = data.getTableCount();
				for (int i = 0; i < count; i++) {
					mPickerScrolling.add(Boolean.valueOf(false));
					final int j = mPickerScrolling.size() - 1;
					
					WheelView wv = (WheelView) View.inflate(mContext, 
							SPEnv.getResourceId(mContext, "layout", "cust_picker_view"), null);
					if (i == 0) {
						String[] pickerArray = pd.getSelectValue();
						ArrayWheelAdapter<String> adapter =
								new ArrayWheelAdapter<String>(mContext, pickerArray);
						adapter.setTextSize(PICKER1_TEXT_SIZE);
						wv.setVisibleItems(PICKER_VISIBLE_ITEMS);
						wv.setViewAdapter(adapter);
					}
					
					// The tag is the column index that updatePicker reads.
					wv.setTag(i);
					wv.addChangingListener(new OnWheelChangedListener () {
						@Override
						public void onChanged(WheelView wheel, int oldValue, int newValue) {
							if (mPickerScrolling.get(j)) {
								return;
							}
							updatePicker(pickerGroup, pd, wheel, qryField, newValue, count);
						}
					});
					
					wv.addScrollingListener(new OnWheelScrollListener () {
						@Override
						public void onScrollingFinished(WheelView wheel) {
							mPickerScrolling.set(j, false);
							updatePicker(pickerGroup, pd, wheel, qryField, wheel.getCurrentItem(), count);
						}
						@Override
						public void onScrollingStarted(WheelView wheel) {
							mPickerScrolling.set(j, true);
						}
					});

					pickerGroup.addView(wv);
					android.widget.LinearLayout.LayoutParams params = 
							(android.widget.LinearLayout.LayoutParams) wv.getLayoutParams();
					params.width = SPUtil.convert2Pixel(140);
					params.height = SPUtil.convert2Pixel(140);
					params.setMargins(0, 0, SPUtil.convert2Pixel(4), 0);
					params.gravity = Gravity.CENTER_VERTICAL;
					wv.setLayoutParams(params);
				}
			} else if (qryEvent.equals("pickernode")) {
				// A pickernode row holds items chosen from a dialog of values; the field's slot
				// gets their codes joined with semicolons.
				v = View.inflate(mContext, 
						SPEnv.getResourceId(mContext, "layout", "cust_poi_form"), null);
				final SPPickerNodeData data = (SPPickerNodeData) layerData;
				final ViewGroup poiGroup = (ViewGroup) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_group"));
				TextView poiText = (TextView) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_text"));
				Button btnAdd = (Button) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_add_btn"));
				poiGroup.setTag("pickernode");
				btnAdd.setTag(data.getDataSource());
				
				final int upper = data.getUpper();
				ViewGroup.OnHierarchyChangeListener listener = 
						new ViewGroup.OnHierarchyChangeListener() {
					@Override
					public void onChildViewRemoved(View parent, View child) {
						mContext.addPoiEmptyView(poiGroup, false);
					}
					@Override
					public void onChildViewAdded(View parent, View child) {
						mContext.addPoiEmptyView(poiGroup, true);
					}
				};
				// Called directly on the empty group, which adds the placeholder row.
				listener.onChildViewRemoved(poiGroup, null);
				poiText.setText(String.format(
						mContext.getString(SPEnv.getResourceId(mContext, "string", "cust_poi_text")), 
						data.getLower(), data.getUpper()));
				
				// store the picked codes of the current poi group
				final Runnable poiAddRun = new Runnable() {
					@Override
					public void run() {
						ViewGroup group = mPoiGroup;
						if (group == null) {
							return;
						}
						// Placeholder rows are skipped: two items with codes A1 and B2 give A1;B2.
						List<String> tokens = new ArrayList<String>();
						for (int i = 0, count = group.getChildCount(); i < count; i++) {
							View view = group.getChildAt(i);
							if (view.getId() == android.R.id.empty) {
								continue;
							}
							ViewGroup vg2 = (ViewGroup) view.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_text_area"));
							Map<String, String> map = (Map<String, String>) vg2.getTag();
							tokens.add(map.get(NODE_CODE_POI_EDIT_ATTRIB[2]));
						}
						SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
								qryField, TextUtils.join(";", tokens), true);
					}
				};
				
				// finish editing and store the picked codes again
				final Runnable poiEditRun = new Runnable() {
					@Override
					public void run() {
						ViewGroup group = mPoiGroup;
						if (group == null) {
							return;
						}
						// The edit mark is cleared before the codes are stored again.
						View itemView = group.findViewWithTag(POI_IN_EDITING);
						if (itemView != null) {
							itemView.setTag(null);
						}
						List<String> tokens = new ArrayList<String>();
						for (int i = 0, count = group.getChildCount(); i < count; i++) {
							View view = group.getChildAt(i);
							if (view.getId() == android.R.id.empty) {
								continue;
							}
							ViewGroup vg2 = (ViewGroup) view.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_text_area"));
							Map<String, String> map = (Map<String, String>) vg2.getTag();
							tokens.add(map.get(NODE_CODE_POI_EDIT_ATTRIB[2]));
						}
						SPChainState.getInstance().set(mContext.mChainNo.get(qryField), 
								qryField, TextUtils.join(";", tokens), true);
					}
				};
				
				// let the user pick a value for a new or the edited item
				final Runnable pickerRun = new Runnable() {
					@Override
					public void run() {
						// Picker data is built on first use from the layer whose id is the data
						// source, then cached in the pane; a source that is not a db layer opens
						// nothing. The dialog is built once per source and reused.
						final String dataSource = data.getDataSource();
						SPDbAdapter.PickerData dialogPickerData = mContext.mOutPickerData.get(dataSource);
						if (dialogPickerData == null) {
							SPLayerData layer = mContext.mCustNode.getItemById(dataSource);
							if (layer instanceof SPDbData) {
								SPDbData db = (SPDbData) layer;
								dialogPickerData = new SPDbAdapter(mContext).getPickerData(
										db.getTableCount(), db.getTableInfo(), 0, db.getReturnField());
								mContext.mOutPickerData.put(dataSource, dialogPickerData);
							}
						}
						if (dialogPickerData == null) {
							return;
						}
						final SPDbAdapter.PickerData pickerData = dialogPickerData;
						Dialog dialog = mOutPickerDialog.get(dataSource);
						if (dialog == null) {
							final String[] items = pickerData.getSelectValue();
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(mContext.mCustNode.getName());
							builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A pick edits the item marked as being edited. Otherwise it
									// adds a new item with name and code, and an empty address and
									// lo.
									setPoiGroup(poiGroup);
									View itemView = poiGroup.findViewWithTag(POI_IN_EDITING);
									if (itemView != null) {
										ViewGroup vg2 = (ViewGroup) itemView.findViewById(
												SPEnv.getResourceId(mContext, "id", "cust_poi_text_area"));
										Map<String, String> map = (Map<String, String>) vg2.getTag();
										map.put(NODE_CODE_POI_EDIT_ATTRIB[0], items[which]);
										map.put(NODE_CODE_POI_EDIT_ATTRIB[2], pickerData.getReturnField(which));
										((TextView) itemView.findViewById(
												SPEnv.getResourceId(mContext, "id", "cust_poi_name"))).setText(items[which]);
										poiGroup.post(poiEditRun);
									} else {
										Map<String, String> map = new HashMap<String, String>();
										map.put(NODE_CODE_POI_EDIT_ATTRIB[0], items[which]);
										map.put(NODE_CODE_POI_EDIT_ATTRIB[1], "");
										map.put(NODE_CODE_POI_EDIT_ATTRIB[2], pickerData.getReturnField(which));
										map.put(NODE_CODE_POI_EDIT_ATTRIB[3], "");
										mContext.addPoiEmptyView(poiGroup, true);
										mContext.addPoiItemView(poiGroup, map);
										poiGroup.post(poiAddRun);
									}
								}
							});
							dialog = builder.create();
							mOutPickerDialog.put(dataSource, dialog);
						}
						showOutPickerDialog(dataSource);
					}
				};
				
				// A disabled button means the edit menu clicked it: the button is enabled again
				// and the pick edits the marked item. Otherwise a pick adds an item while count +
				// 1 stays within upper, after the edit mark is cleared. At the limit nothing
				// opens.
				btnAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The placeholder alone counts as zero items.
						int count = poiGroup.getChildCount();
						if (count == 1 && poiGroup.getChildAt(0).getId() == android.R.id.empty) {
							count = 0;
						}
						if (!v.isEnabled()) {
							// disabled by the edit menu: edit the selected item
							v.setEnabled(true);
						} else if (count + 1 <= upper) {
							View itemView = poiGroup.findViewWithTag(POI_IN_EDITING);
							if (itemView != null) {
								itemView.setTag(null);
							}
						} else {
							return;
						}
						poiGroup.post(pickerRun);
					}
				}); 
			} else if (qryEvent.equals("filter")) {
				// A filter row has a from spinner and a to spinner. The holder in the view's tag
				// carries the field, the unit and both spinners.
				v = View.inflate(mContext,
						SPEnv.getResourceId(mContext, "layout", "cust_filter_spinner"), null);
				Spinner spinFrom = (Spinner) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "cust_filter_from_spinner"));
				Spinner spinTo = (Spinner) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "cust_filter_to_spinner"));
				SPFilterData data = (SPFilterData) layerData;
				
				FilterViewHolder vh = new FilterViewHolder();
				vh.field = qryField;
				vh.unit = data.getUnit();
				vh.from = spinFrom;
				vh.to = spinTo;

				// Filter keys are the field name plus "from" or "to", e.g. "pricefrom". They keep
				// each spinner's position; the field's one slot holds the range as "from^to".
				String keyFrom = qryField + FILTER_FROM;
				String keyTo = qryField + FILTER_TO;
				String[] saFrom;
				String[] saTo;
				
				if (mArrayItems.containsKey(keyFrom)) {
					saFrom = mArrayItems.get(keyFrom);
					saTo = mArrayItems.get(keyTo);
				} else {
					saFrom = data.getArrayAdapterItems(false);
					saTo = data.getArrayAdapterItems(true);
					mArrayItems.put(keyFrom, saFrom);
					mArrayItems.put(keyTo, saTo);
				}

				v.setTag(vh);

				ArrayAdapter<String> aaFrom = new ArrayAdapter<String>(mContext, 
						SPEnv.getResourceId(mContext, "layout", "cust_spinner_item"), saFrom);
				ArrayAdapter<String> aaTo = new ArrayAdapter<String>(mContext, 
						SPEnv.getResourceId(mContext, "layout", "cust_spinner_item"), saTo);
				aaFrom.setDropDownViewResource(
						SPEnv.getResourceId(mContext, "layout", "cust_spinner_dropdown_item"));
				aaTo.setDropDownViewResource(
						SPEnv.getResourceId(mContext, "layout", "cust_spinner_dropdown_item"));

				spinFrom.setAdapter(aaFrom);
				spinTo.setAdapter(aaTo);
				spinFrom.setTag(keyFrom);
				spinTo.setTag(keyTo);

				// Saved spinner positions are restored first; a value in mEditJson then takes
				// precedence.
				if (mSelected.containsKey(keyFrom)) {
					spinFrom.setSelection(mSelected.get(keyFrom).intValue());
				}

				if (!mContext.mEditJson.isNull(keyFrom)) {
					int pos = SPFilterData.getPositionByValue(
							mContext.mEditJson.optString(keyFrom), saFrom);
					spinFrom.setSelection(pos);
				}

				if (mSelected.containsKey(keyTo)) {
					spinTo.setSelection(mSelected.get(keyTo).intValue());
				}

				if (!mContext.mEditJson.isNull(keyTo)) {
					int pos = SPFilterData.getPositionByValue(
							mContext.mEditJson.optString(keyTo), saTo);
					spinTo.setSelection(pos);
				}

				spinFrom.setOnItemSelectedListener(new FromSpinnerListener(this));
				spinTo.setOnItemSelectedListener(new ToSpinnerListener(this));
			} else if (qryEvent.equals("option")) {
				// An option row is one spinner whose labels are cached per field. For a required
				// option the first label is replaced by a string resource.
				v = View.inflate(mContext,
						SPEnv.getResourceId(mContext, "layout", "cust_option_spinner"), null);
				Spinner spinOption = (Spinner) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "cust_option_spinner"));
				SPOptionData data = (SPOptionData) layerData;

				String keyOption = qryField;
				String[] saOption;
				
				if (mArrayItems.containsKey(keyOption)) {
					saOption = mArrayItems.get(keyOption);
				} else {
					saOption = data.getArrayAdapterItems(false);
					if (data.isRequired()) {
						saOption[0] = 
								mContext.getString(SPEnv.getResourceId(mContext, "string", "form_option_not_required_text"));
					}
					mArrayItems.put(keyOption, saOption);
				}

				v.setTag(qryField);

				ArrayAdapter<String> aaOption = new ArrayAdapter<String>(mContext, 
						SPEnv.getResourceId(mContext, "layout", "cust_spinner_item"), saOption);
				aaOption.setDropDownViewResource(
						SPEnv.getResourceId(mContext, "layout", "cust_spinner_dropdown_item"));
				spinOption.setAdapter(aaOption);
				spinOption.setTag(keyOption);

				if (mSelected.containsKey(keyOption)) {
					spinOption.setSelection(mSelected.get(keyOption).intValue());
				}

				if (!mContext.mEditJson.isNull(keyOption)) {
					int pos = data.getPositionByValue(
							mContext.mEditJson.optString(keyOption));
					spinOption.setSelection(pos);
				}
				
				spinOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View view,
							int arg2, long arg3) {
						String field = arg0.getTag().toString();
						// The slot gets the value of the shown label; the first entry of a
						// required option stands for the pseudo item.
						String appValue = ((SPOptionData) mContext.mCustNode.getItemById(field)).getArrayAdapterItems(true)[arg2];
						SPChainState.getInstance().set(mContext.mChainNo.get(field), 
								field, appValue, true);
						mSelected.put(field, arg2);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
			} else if (qryEvent.equals("keyword") ||
					qryEvent.equals("description") ||
					qryEvent.equals("address")) {
				// Keyword, description and address rows share one text box setup. Description
				// shows four lines, limit caps the length and numeric switches to number input.
				if (qryEvent.equals("keyword")) {
					viewId = SPEnv.getResourceId(mContext, "layout", "cust_keyword_form");
				} else if (qryEvent.equals("description")) {
					viewId = SPEnv.getResourceId(mContext, "layout", "cust_description_form");
				} else if (qryEvent.equals("address")) {
					viewId = SPEnv.getResourceId(mContext, "layout", "cust_address_form");
				} else {
					viewId = SPEnv.getResourceId(mContext, "layout", "cust_keyword_form");
				}

				v = View.inflate(mContext, viewId, null);

				final EditText editText = (EditText) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "cust_text_edit"));

				SPTextData data = (SPTextData) layerData;

				if (qryEvent.equals("description")) {
					editText.setLines(4);
					editText.setSingleLine(false);
				}

				int limit = data.getLimit();
				if (limit > 0) {
					InputFilter[] filters = new InputFilter[1];
					filters[0] = new InputFilter.LengthFilter(limit);
					editText.setFilters(filters);
				}

				if (data.isNumeric()) {
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}

				// The field name is both the row's tag and the text box's tag; submit and refocus
				// find the box by it.
				String key = qryField;
				v.setTag(qryField);
				editText.setTag(key);
				if (mKeywords.containsKey(key)) {
					editText.setText(mKeywords.get(key));
				}
				// A rebuilt row of the last focused field asks for focus after layout.
				if (focusField.equals(key)) {
					editText.post(new Runnable() {
						@Override
						public void run() {
							View view = mContext.mCustSearch.findViewWithTag(qryField);
							if (view != null) {
								view.requestFocus();
							}
						}
					});
				}
				
				// The address box is disabled and greyed by multiplying its background with
				// 0xFF888888. The locate button and the cover view each open the POI chooser,
				// whose result arrives as REQUEST_LOCATION.
				if (qryEvent.equals("address")) {
					String addr = mContext.mAddress;
					// A new address is applied once: it fills the box, mKeywords and the slot, and
					// then both values are cleared.
					if (mContext.mIsAddrReplaced) {
						if (addr != null && !addr.equals("")) {
							editText.setText(addr);
							mKeywords.put(key, addr);
							SPChainState.getInstance().set(mContext.mChainNo.get(key), 
									key, addr, true);
						}
						mContext.mAddress = null;
						mContext.mIsAddrReplaced = false;
					}
					final View progress = v.findViewById(
							SPEnv.getResourceId(mContext, "id", "progress_bar_small"));
					// The progress bar stays visible only while a location lookup runs.
					if (!mContext.mIsLoadingAddr) {
						progress.setVisibility(View.GONE);
					}
					editText.setEnabled(false);
					Drawable background = editText.getBackground();
					if (background != null) {
						background.setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
					}
					mContext.mAddrGroupPos = groupPosition;
					final int gp = groupPosition;
					Button btnLocate = (Button) v.findViewById(
							SPEnv.getResourceId(mContext, "id", "cust_locate_btn"));
					btnLocate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mContext.mAddrGroupPos = gp;
							Intent i = new Intent(mContext, 
									((SPApp) mContext.getApplication()).getActivityPaneClass(SPDynamicData.DISPLAY_POICHOOSER));
							i.putExtra(SPPOIChooser.EXTRA_POI_CHOOSER_NODE_ID, mContext.mCustNode.getId());
							i.putExtra(SPPOIChooser.EXTRA_POI_CHOOSER_MODE, SPPOIChooser.POI_CHOOSER_SINGLE);
							// The chooser gets the box's text when the box is enabled, else
							// mAddress; the custom type is added only when the box is enabled.
							i.putExtra(SPPOIChooser.EXTRA_POI_CHOOSER_ADDRESS, 
									editText.isEnabled() ? editText.getText().toString() : mContext.mAddress);
							if (editText.isEnabled()) {
								i.putExtra(SPPOIChooser.EXTRA_POI_CHOOSER_TYPE, 
										SPPOIChooser.POI_CHOOSER_TYPE_CUSTOM);
							}
							mContext.startActivityForResult(i, REQUEST_LOCATION);
						}
					});
				
					View cover = v.findViewById(SPEnv.getResourceId(mContext, "id", "cust_text_cover"));
					cover.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mContext.mAddrGroupPos = gp;
							Intent i = new Intent(mContext, 
									((SPApp) mContext.getApplication()).getActivityPaneClass(SPDynamicData.DISPLAY_POICHOOSER));
							i.putExtra(SPPOIChooser.EXTRA_POI_CHOOSER_TYPE, 
									SPPOIChooser.POI_CHOOSER_TYPE_CUSTOM);
							i.putExtra(SPPOIChooser.EXTRA_POI_CHOOSER_NODE_ID, mContext.mCustNode.getId());
							i.putExtra(SPPOIChooser.EXTRA_POI_CHOOSER_ADDRESS, 
									editText.getText().toString());
							mContext.startActivityForResult(i, REQUEST_LOCATION);
						}
					});
				}

				// Text is saved on every focus change, so a rebuilt row keeps what was typed.
				editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						mKeywords.put(qryField, ((EditText) v).getText().toString());
						if (hasFocus) {
							focusField = qryField;
						} else {
							unfocusField = qryField;
						}
					}
				});

				// The search action saves the text and consumes the event; other actions are left
				// to the default handling.
				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							mKeywords.put(qryField, v.getText().toString());
							if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								unfocusField = qryField;
							}
							return true;
						} else {
							return false;
						}
					}
				});
			} else if (qryEvent.equals("picture")) {
				// A picture row shows a thumbnail for each entry in mPictures whose file still
				// exists and drops entries whose file is gone. It also shows the count taken and
				// the limit minus that count. The buttons are enabled only below the limit.
				// Building this row makes it the target of camera and gallery results.
				v = View.inflate(mContext, 
						SPEnv.getResourceId(mContext, "layout", "cust_picture_form"), null);
				Button btnPic = (Button) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "cust_pic_btn"));
				Button btnCam = (Button) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "cust_cam_btn"));
				TextView txtRemain = (TextView) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "cust_remain"));
				ViewGroup picGroup = (ViewGroup) v.findViewById(
						SPEnv.getResourceId(mContext, "id", "pic_content_group"));
				SPMediaData data = (SPMediaData) layerData;
				mContext.mPicGroupPos = groupPosition;
				mContext.mCurrField = qryField;

				int n = (int) data.getLimit();
				int counter = 0;
				final Map<String, String> pictures = mContext.mPictures;
				Iterator<String> iterator = pictures.keySet().iterator();
				while (iterator.hasNext()) {
					final String field = iterator.next();
					final Uri fileUri = Uri.parse(pictures.get(field));
					final File file = new File(fileUri.getPath());
					if (file.exists()) {
						counter++;
						View picItemView = View.inflate(mContext, 
								SPEnv.getResourceId(mContext, "layout", "cust_picture_item"), null);
						ImageView imgItem = (ImageView) picItemView.findViewById(
								SPEnv.getResourceId(mContext, "id", "pic_item_img"));
						Bitmap bm = SPUtil.decodeBitmap(mContext, fileUri.getPath().replace(
								".jpg", THUMBNAIL_NAME_SUFFIX + ".jpg"));
						imgItem.setImageBitmap(bm);
						picGroup.addView(picItemView);
						android.widget.LinearLayout.LayoutParams params = 
								(android.widget.LinearLayout.LayoutParams) picItemView.getLayoutParams();
						params.width = SPUtil.convert2Pixel(100);
						params.height = SPUtil.convert2Pixel(100);
						params.setMargins(0, 0, SPUtil.convert2Pixel(4), 0);
						picItemView.setLayoutParams(params);
						
						// Tapping a thumbnail offers removal, which deletes the picture and its
						// thumbnail, drops the entry and rebuilds the row.
						picItemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setTitle(mContext.getString(SPEnv.getResourceId(mContext, "string", "picture_title")));
								String[] items = {
										mContext.getString(SPEnv.getResourceId(mContext, "string", "picture_remove"))
								};
								builder.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										// remove the picture and its thumbnail
										file.delete();
										new File(fileUri.getPath().replace(
												".jpg", THUMBNAIL_NAME_SUFFIX + ".jpg")).delete();
										pictures.remove(field);
										dialog.cancel();
										
										//rebuild the picture row
										TableRow childRow = (TableRow) mContext.mCustSearch.findViewById(
												mContext.mPicGroupPos + CHILD_START_BASE);
										childRow.removeView(childRow.getChildAt(0));
										childRow.addView(getChildView(mContext.mPicGroupPos, 0));
									}
								});
								Dialog dialog = builder.create();
								dialog.show();
							}
						});
					} else {
						iterator.remove();
					}
				}
				txtRemain.setText(String.format(
						mContext.getString(SPEnv.getResourceId(mContext, "string", "cust_remain")), 
						counter, n - counter));
				if (counter < n) {
					btnPic.setEnabled(true);
					btnCam.setEnabled(true);
					btnPic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// set gallery intent
							Intent intent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							mContext.startActivityForResult(intent, REQUEST_PICTURE);
						}
					});
					btnCam.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// set camera intent, saved to the temp path read on result
							Intent takePictureIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
									new File(SPEnv.APP_TEMP_PATH + File.separator + "_camera.jpg")));
							mContext.startActivityForResult(takePictureIntent, REQUEST_CAMERA);
						}
					});
				} else {
					btnPic.setEnabled(false);
					btnCam.setEnabled(false);
				}
			} else if (qryEvent.equals("poinode")) {
				// A poinode row lists POIs added through the nested POI form; an item can be added
				// only while the count stays within upper.
				v = View.inflate(mContext,
						SPEnv.getResourceId(mContext, "layout", "cust_poi_form"), null);
				final SPFilterData data = (SPFilterData) layerData;
				final ViewGroup poiGroup = (ViewGroup) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_group"));
				TextView poiText = (TextView) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_text"));
				Button btnAdd = (Button) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "cust_poi_add_btn"));
				poiGroup.setTag("poinode");
				final int upper = data.getUpper();
				ViewGroup.OnHierarchyChangeListener listener = 
						new ViewGroup.OnHierarchyChangeListener() {
					@Override
					public void onChildViewRemoved(View parent, View child) {
						mContext.addPoiEmptyView(poiGroup, false);
					}
					@Override
					public void onChildViewAdded(View parent, View child) {
						mContext.addPoiEmptyView(poiGroup, true);
					}
				};
				listener.onChildViewRemoved(poiGroup, null);
				
				poiText.setText(String.format(
						mContext.getString(SPEnv.getResourceId(mContext, "string", "cust_poi_text")), 
						data.getLower(), data.getUpper()));
				// Records this group as the one the result goes to, then opens the POI form with
				// NODE_FINISH set, so the form returns its values.
				btnAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int count = poiGroup.getChildCount();
						if (count == 1 && poiGroup.getChildAt(0).getId() == android.R.id.empty) {
							count = 0;
						}
						if (count + 1 <= upper) {
							setPoiGroup(poiGroup);
							Intent i = new Intent(mContext, 
									((SPApp) mContext.getApplication()).getActivityPaneClass(2));
							i.putExtra(SPCustomPane.NODE_TITLE, mContext.mCustNode.getName());
							i.putExtra(SPCustomPane.NODE_PATH, SPEnv.getResourceId(mContext, "raw", "form_poi"));
							i.putExtra(SPCustomPane.NODE_CODE, NODE_CODE_POI_EDIT);
							i.putExtra(SPCustomPane.NODE_FINISH, true);
							// a new item starts with no values
							i.putStringArrayListExtra(SPCustomPane.NODE_ARRAY_VALUE, new ArrayList<String>());
							mContext.startActivityForResult(i, REQUEST_POI_ADD);
						}
					}
				});
			}
			if (v != null) {
				v.setBackgroundColor(mContext.getResources()
						.getColor(SPEnv.getResourceId(mContext, "color", "cust_item_bg_color")));
			}
			return v;
		}

		/**
		 * Builds a field's title row; required fields are red and prefixed with *. The field is
		 * added to mGroupFields the first time its title is built, and submit uses that map to
		 * find the input fields.
		 */
		@SuppressWarnings("deprecation")
		public View getGroupView(int groupPosition) {
			View v = View.inflate(mContext, 
					SPEnv.getResourceId(mContext, "layout", "cust_search_list_item"), null);
			TextView tv = (TextView) v.findViewById(
					SPEnv.getResourceId(mContext, "id", "cust_name"));
			String[] columnsFrom = SPLayerData.simpleListItemColumns;
			Map<String, String> group = mGroupList.get(groupPosition);
			String qryField = group.get(columnsFrom[0]);
			String attribName = group.get(columnsFrom[1]);
			SPSearchData srchData = (SPSearchData) mContext.mCustNode.getItemById(qryField);
			String groupTitle = attribName;
			if (srchData.isRequired()) {
				tv.setTextColor(mContext.getResources().getColor(
						SPEnv.getResourceId(mContext, "color", "opaque_red")));
				groupTitle = "*" + groupTitle;
			}
			tv.setText(groupTitle);
			if (!mContext.mGroupFields.containsKey(qryField)) {
				mContext.mGroupFields.put(qryField, attribName);
			}
			return v;
		}

		public int getChildrenCount(int groupPosition) {
			return groupPosition >= mChildList.size() ? 0 : mChildList.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return mGroupList.get(groupPosition);
		}

		public int getGroupCount() {
			return mGroupList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return mChildList.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition * 1000;
		}

		/**
		 * Checkbox list adapter that sets each box from mCheckboxes by the row's label.
		 */
		class CheckboxSimpleAdapter extends SimpleAdapter {
			
			//list item -> (String, String)
			public CheckboxSimpleAdapter(Context context,
					List<? extends Map<String, ?>> data, 
					int resource, String[] from, int[] to) {
				super(context, data, resource, from, to);
			}

			@SuppressWarnings("unchecked")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				CheckBox c = (CheckBox) v
						.findViewById(SPEnv.getResourceId(mContext, "id", "checkbox_rect"));
				HashMap<String, String> map = (HashMap<String, String>) getItem(position);
				String key = map.get(SPLayerData.simpleListItemColumns[1]);
				if (mContext.mCheckboxes.containsKey(key) && mContext.mCheckboxes.get(key)) {
					c.setChecked(true);
				} else {
					c.setChecked(false);
				}

				c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// the item name shown beside the box is the key
						View row = (View) buttonView.getParent();
						TextView name = (TextView) row.findViewById(
								SPEnv.getResourceId(mContext, "id", "checkbox_name"));
						if (name != null) {
							mContext.mCheckboxes.put(name.getText().toString(), isChecked);
						}
					}
				});
				
				return v;
			}
		}
		
		/**
		 * Tag of a filter row's view.
		 */
		static class FilterViewHolder {
			String field;
			String unit;
			Spinner from;
			Spinner to;
		}
		
		/**
		 * No-op wheel listeners; the form code subclasses them anonymously and overrides only the
		 * callbacks it needs.
		 */
		public class OnWheelChangedListener implements kankan.wheel.widget.OnWheelChangedListener {
			@Override
			public void onChanged(WheelView arg0, int arg1, int arg2) {
			}
		}
		
		public class OnWheelScrollListener implements kankan.wheel.widget.OnWheelScrollListener {
			@Override
			public void onScrollingFinished(WheelView arg0) {
			}
			@Override
			public void onScrollingStarted(WheelView arg0) {
			}
		}
	}
}
