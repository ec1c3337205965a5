/*
 * Gives the app local data access over two SQLite files: database.db, holding county, town and
 * place tables, and userdatabase.db, holding favorites and search history. Both handles live in
 * static fields that all instances share, so most methods call open() first, which reopens
 * whichever handle is closed, and close() on any instance closes both for everyone. Place searches
 * measure distance from the caller's position, sort nearest first and return JSON with a Result
 * array plus tN and tR counts; writeCodeResult instead puts an error code into tR. Picker data
 * builds one- or two-level selection lists, either from tables or from a JSON group tree.
 */
package com.galvonex.lab.ar;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constant interfaces are implemented so their names can be used without qualification.
 * Instances hold only the context, the helpers and the latest cursor. The database handles
 * themselves are static, so two adapters built on different contexts still share one open database
 * of each kind.
 */
public class SPDbAdapter implements
		SPIndexConst,SPNearbyConst,
		SPDbConst,SPPOIConst
{
	/**
	 * Pairs a cursor position with its distance so toListJson can sort rows by distance and later
	 * jump back to each row. Sorting these small objects avoids reordering the cursor itself.
	 */
	private class sortVO implements Comparable<sortVO> {
		public int seq;
		public double distance;

		@Override
		public int compareTo(sortVO another) {
			// Gives ascending order by distance from the sign of the difference. For example, 12.5
			// against 30.0 gives -1, so the 12.5 row comes first. Equal distances give 0, and
			// Collections.sort is stable, so such rows keep their cursor order.
			return (distance - another.distance < 0) ? -1 : (distance - another.distance > 0) ? 1 : 0;
		}
	}

	/**
	 * Static, so the callback given to the most recent two-argument constructor is seen by every
	 * DatabaseHelper.onUpgrade. The one-argument constructor leaves any earlier callback in place.
	 */
	private static Callback mCallback;
	/**
	 * Helper for database.db, replaced by a new one each time open() finds sDb closed.
	 */
	protected DatabaseHelper mDbHelper;
	/**
	 * Shared by every adapter. A close() from any instance affects queries running on the others.
	 */
	protected static SQLiteDatabase sDb;
	
	/**
	 * Helper for userdatabase.db, recreated by open() whenever sUDb is closed.
	 */
	protected DatabaseHelper mUDbHelper;
	protected static SQLiteDatabase sUDb;
	
	private static final String TAG = SPDbAdapter.class.getSimpleName();
	protected static final int DEFAULT_PAGE = 1;
	protected static final int DEFAULT_COUNT = 60;
	protected Context mContext = null;
	/**
	 * The latest cursor handed to a caller. Query methods store their result here so closeCursor()
	 * and close() can release it. Each new query replaces the reference.
	 */
	protected Cursor mCursor;
	private static final boolean LOCAL_LOGD = false;
	
	public static final String COLUMN_TYPE_VARCHAR = "VARCHAR";
	public static final String COLUMN_TYPE_INT = "INTEGER";
	public static final String COLUMN_TYPE_DOUBLE = "DOUBLE";
	
	/**
	 * Keys of the JSON objects built by the list, detail and favorite methods. JSON_TAG_D and
	 * JSON_TAG_DISTANCE share the value "d".
	 */
	public static final String JSON_TAG_A="a";
	public static final String JSON_TAG_ADDRESS="address";
	public static final String JSON_TAG_AA="aa";
	public static final String JSON_TAG_AD="ad";
	public static final String JSON_TAG_BI="bi";
	public static final String JSON_TAG_C="c";
	public static final String JSON_TAG_D="d";
	public static final String JSON_TAG_DESC_CONTENT="content";
	public static final String JSON_TAG_DESC_TITLE="title";
	public static final String JSON_TAG_DESC_TOTAL="desc_total";
	public static final String JSON_TAG_DETAIL_FLAG="detail_flag";
	public static final String JSON_TAG_DETAIL_URL="detail_url";
	public static final String JSON_TAG_DISTANCE="d";
	public static final String JSON_TAG_EXITINFO="exitInfo";
	public static final String JSON_TAG_EXPAND="expand";
	public static final String JSON_TAG_FBID="fb_id";
	public static final String JSON_TAG_I="I";
	public static final String JSON_TAG_LA = "la";
	public static final String JSON_TAG_LAD="lad";
	public static final String JSON_TAG_LB="lb";
	public static final String JSON_TAG_LG= "lg";
	public static final String JSON_TAG_LI="li";
	public static final String JSON_TAG_LINK_INTENT="link_intent";
	public static final String JSON_TAG_LM="lm";
	public static final String JSON_TAG_LO = "lo";
	public static final String JSON_TAG_LOC="loc";
	public static final String JSON_TAG_LT="lt";
	public static final String JSON_TAG_LW="lw";
	public static final String JSON_TAG_M="m";
	public static final String JSON_TAG_ORIGAREA="origarea";
	public static final String JSON_TAG_QT="t";
	public static final String JSON_TAG_RESULT = "Result";
	public static final String JSON_TAG_RESULTSET = "ResultSet";
	public static final String JSON_TAG_SEQ="seq";
	public static final String JSON_TAG_TEL="tel";
	public static final String JSON_TAG_TI="tI";
	public static final String JSON_TAG_TN="tN";
	public static final String JSON_TAG_TR="tR";
	public static final String JSON_TAG_U="u";
	public static final String JSON_TAG_U1="u1";
	public static final String JSON_TAG_URL = "url";
	public static final String JSON_TAG_VBID="vbid";
	
	/**
	 * Column names. KEY_TYPE and KEY_USER1 have the same text as the JSON tags c and u1.
	 * KEY_ADDRESS ("addr") is the favorite table column, while place tables use KEY_FULL_ADDRESS.
	 */
	public static final String KEY_TYPE = "c";
	public static final String KEY_ADDRESS = "addr";
	public static final String KEY_USER1 = "u1";
	public static final String KEY_AREA = "area";
	public static final String KEY_UID = "uid";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LONGT = "longt";
	public static final String KEY_SERVICE_ID = "sid";
	public static final String KEY_CREATED = "createTime";
	public static final String KEY_NAME = "name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_X = "x";
	public static final String KEY_Y = "y";
	public static final String KEY_DISPLAY = "display";
	public static final String KEY_ORIGAREA = "origarea";
	public static final String KEY_TEL = "tel";
	public static final String KEY_WEB = "web";
	public static final String KEY_KEYWORD = "keyword";
	public static final String KEY_ADDCLASS = "addclass";
	public static final String KEY_LANG = "lang";
	
	public static final String KEY_BUSINESSTIME = "businessTime";
	public static final String KEY_ENDTIME = "endTime";
	public static final String KEY_RECENT = "recent";
	public static final String KEY_TERN = "tern";
	
	public static final String KEY_FULL_ADDRESS = "address";
	/** Default Title of datatable for Opening **/
	public static final String TITLE_OPENING = "Opening";
	/** Default Title of datatable for End Time **/
	public static final String TITLE_ENDING = "End Time";
	/** Default Title of datatable for Description **/
	public static final String TITLE_RELATIVE = "Description";
	/** Default Title of datatable for Tranffic **/
	public static final String TITLE_TRAFFIC = "Traffic";
	/** Default Title of datatable for Consumer Information**/
	public static final String TITLE_CONSUMER = "Consumer Information";
	/**
	 * Columns whose text becomes entries of desc_total in toDetailJson.
	 */
	public static final String KEY_TRAFFIC_DESC = "traffic_desc";
	public static final String KEY_FEE_DESC = "fee_desc";
	public static final String KEY_SPOT_DESC = "spot_desc";
	
	/** Default Title of datatable for Room Price**/
	public static final String TITLE_ROOM_PRICE = "Room Price";
	/** Default Title of datatable for Room Number**/
	public static final String TITLE_ROOM_NUM = "Room Number";
	/**
	 * Columns read only for hoteldata rows. They appear only in the hoteldata projection in
	 * getPoiDetail.
	 */
	public static final String KEY_ROOM_PRICE = "room_price";
	public static final String KEY_ROOM_NUM = "room_num";
	
	/**
	 * Table names. The county, town and place tables live in database.db, and favorite and
	 * SearchLog live in userdatabase.db.
	 */
	public static final String TABLE_SUNMOONDATA="sunmoondata";
	public static final String TABLE_POIMAINDATA="poimaindata";
	public static final String TABLE_HOTELDATA="hoteldata";
	public static final String TABLE_FAVORITE="favorite";
	public static final String TABLE_COUNTY="county";
	public static final String TABLE_COUNTY_EN="county_en";
	public static final String TABLE_TOWN="town";
	public static final String TABLE_TOWN_EN="town_en";
	public static final String TABLE_SEARCHLOG = "SearchLog";
	
	
	/**
	 * Codes that writeCodeResult puts into tR. "-1" means a missing argument, "0" means no
	 * matching rows and "-2" means coordinates outside the accepted range.
	 */
	public static final String RSCODE_PARA_ERR="-1";
	public static final String RSCODE_NODATA="0";
	public static final String RSCODE_LALO_ERR="-2";

	protected String mLang;

	protected final String LANG_EN = "en";
	protected final String LANG_JP = "ja";
	protected final String LANG_KO = "ko";
	protected final String LANG_CN = "cn";
	protected final String LANG_TW = "zh";
	
	//Database version
	public int DATABASE_VERSION = 1;
	/**
	 * Both versions default to 1 and are replaced by init() from string resources before any
	 * helper is built. SQLiteOpenHelper compares them with the stored version to decide whether
	 * onUpgrade runs.
	 */
	public int USER_DATABASE_VERSION = 1;
	/**
	 * Lets the host decide upgrades. When checkDbVersion returns true for a database name and a
	 * pair of versions, the SQL list from getUpdateSqls is run. Otherwise the bundled file is
	 * installed again.
	 */
	public interface Callback{
		public boolean checkDbVersion(String dbName, int oldVersion,
				int DATABASE_VERSION2);
		public String[] getUpdateSqls(String dbName, int newVersion);
	}
	
	/**
	 * Versions must be read before open(), because open() passes them to the helpers. The
	 * open-then-close pair runs any install or upgrade at construction and then releases the
	 * handles. Later queries reopen them lazily through open().
	 */
	public SPDbAdapter(Context myContext) {
		mContext = myContext;
		init();
		open();
		close();
	}
	
	/**
	 * The callback is stored before open(), so an onUpgrade triggered during this first open
	 * already sees it.
	 */
	public SPDbAdapter(Context context, Callback callBack) {
		mCallback = callBack;
		mContext = context;
		init();
		open();
		close();
	}
	/**
	 * Holds picker rows by position. mSelectValue holds the labels and mReturnField the return
	 * strings of the first level. Two maps keyed by the same positions hold each row's child
	 * labels and child return strings. The array size fixed at construction bounds every position
	 * check.
	 */
	public class PickerData{
		String[] mSelectValue;
		String[] mReturnField;
		
		LinkedHashMap<Integer, String[]> m2dSelect; 
		LinkedHashMap<Integer, String[]> m2dReturn; 
		
		/**
		 * The size is usually the number of first-level rows. The maps start empty, so a position
		 * without children has no entry.
		 */
		public PickerData(int size)
		{
			mSelectValue = new String[size];
			mReturnField = new String[size];
			
			m2dSelect = new LinkedHashMap<Integer, String[]>(); 
			m2dReturn = new LinkedHashMap<Integer, String[]>(); 
		}

		/**
		 * Rejects positions at or past the array length instead of growing the array.
		 */
		public boolean addSelectValue(int position, String value){
			if (position >= mSelectValue.length)
				return false;
			
			mSelectValue[position]=value;
			return true;
		}
		/**
		 * Replaces the array, which also changes the bound used by addSelectValue,
		 * set2DSelectValue and the getters.
		 */
		public void setSelectValue(String[] selectValues){
			mSelectValue = selectValues;
		}
		
		public boolean addReturnValue(int position,String value){
			if (position >= mReturnField.length)
				return false;
			
			mReturnField[position]=value;
			return true;
		}
		/**
		 * Same as getReturnField(int), so an out-of-range position gives null.
		 */
		public String getReturnValue(int position)
		{
			return getReturnField(position);			
		}
		public void setReturnField(String[] returnFields){
			mReturnField = returnFields;
		}	
		
		/**
		 * The bound comes from mSelectValue, so children can only be attached to existing
		 * first-level positions. Setting the same position again overwrites the earlier child
		 * list.
		 */
		public boolean set2DSelectValue(int position, String[] selectValues)
		{
			if (position >= mSelectValue.length)
				return false;
			
			//pos,selectValues {A2,A2,A3...}
			//[0,a1,a1,a1],[1,a2,a2,a2].....
			m2dSelect.put(position, selectValues);
			return true;
		}
		
		
		/**
		 * Bounded by mReturnField length rather than mSelectValue. The two only agree while both
		 * arrays keep the size given to the constructor.
		 */
		public boolean set2DReturnField(int position, String[] returnFields)
		{
			if (position >= mReturnField.length)
				return false;
			
			//pos,selectValues {A2,A2,A3...}
			//[0,a1,a1,a1],[1,a2,a2,a2].....
			m2dReturn.put(position, returnFields);
			return true;
		}

		public String[] getSelectValue(){
			return mSelectValue;
		}	
		
		public String[] getReturnField(){
			return mReturnField;
		}	
		
		public String getSelectValue(int position){
			if (position >= mSelectValue.length)
				return null;
			
			return mSelectValue[position];
		}		
		
		public String getReturnField(int position){
			if (position >= mReturnField.length)
				return null;
			
			return mReturnField[position];
		}	
		/**
		 * Returns null both for an out-of-range position and for a position that never received
		 * children.
		 */
		public String[] get2DSelectValue(int position){
			if (position >= mSelectValue.length)
				return null;
			
			return m2dSelect.get(position);
		}
		
		public String[] get2DReturnField(int position){
			if (position >= mReturnField.length)
				return null;
			
			return m2dReturn.get(position);
		}
		/**
		 * Returns null when either index is out of range or the row has no children. For example,
		 * with children {"A","B"} at position 1, (1,1) gives "B" and (1,2) gives null.
		 */
		public String get2DSelectValue(int position,int position2){
			String rs = null;
			if (position >= mSelectValue.length)
				return null;
			
			String[] st = m2dSelect.get(position);
			if (st!=null){
				if (position2<st.length)
					rs = st[position2];
			}
			
			return rs;
		}
		/**
		 * Same lookup as get2DSelectValue(int,int), on the return-string map.
		 */
		public String get2DReturnValue(int position,int position2){
			String rs = null;
			if (position >= mReturnField.length)
				return null;
			
			String[] st = m2dReturn.get(position);
			if (st!=null){
				if (position2<st.length)
					rs = st[position2];
			}
			
			return rs;
		}
	}
	
	/**
	 * The resource lookup goes through SPEnv.getResourceId by type and name. An empty string or a
	 * value that Integer.parseInt rejects leaves the version at its default, and only a stack
	 * trace is printed.
	 */
	private void init(){
		//Get db_version of string
		String db_version = mContext.getString(SPEnv.getResourceId(mContext, "string", "db_version"));
		String db_user_version =  mContext.getString(SPEnv.getResourceId(mContext, "string", "db_user_version"));
		if(db_version != null && db_version.length() >0){
			try{
				DATABASE_VERSION = Integer.parseInt(db_version);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		if(db_user_version != null && db_user_version.length() >0){
			try{
				USER_DATABASE_VERSION = Integer.parseInt(db_user_version);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the main and the user database if they are not open yet.
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public void open() throws SQLException {
		// Each handle is recreated only when it is null or closed, so repeated calls are cheap.
		// getWritableDatabase is where SQLiteOpenHelper compares versions and calls onCreate or
		// onUpgrade.
		if(sDb == null || sDb.isOpen() == false){
			mDbHelper = new DatabaseHelper(mContext, "database.db", null, DATABASE_VERSION);
		    sDb = mDbHelper.getWritableDatabase();
		}
		if(sUDb == null || sUDb.isOpen() == false){
			mUDbHelper = new DatabaseHelper(mContext, "userdatabase.db",null, USER_DATABASE_VERSION);
		    sUDb = mUDbHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Setting the field to null lets a second call do nothing.
	 */
	protected void closeCursor(){
		if(mCursor!=null && mCursor.isClosed() == false){
			mCursor.close();
		}
		mCursor = null;
	}
	
	/**
	 * Closing the static handles here closes them for every adapter. The next call to open() from
	 * any instance builds new helpers.
	 */
	public void close(){
		
		closeCursor();
		
		if(sDb!=null && sDb.isOpen()){
			sDb.close();
		}
		if(sUDb!=null && sUDb.isOpen()){
			sUDb.close();
		}
		if(mDbHelper!=null){
			mDbHelper.close();
		}
	}

	/**
	 * Which table is read depends on whether the config_locale_folder string resource equals "zh".
	 * Rows are ordered by the display column, and the cursor is also kept in mCursor.
	 */
	public Cursor getCountys() {
		open();
		if(mContext.getString(SPEnv.getResourceId(mContext, "string", "config_locale_folder")).equals("zh") ){
			mCursor = sDb.query(TABLE_COUNTY, new String[] { KEY_ROWID,
					KEY_NAME, KEY_ORIGAREA, KEY_LAT,KEY_LONGT },
					null, null, null, null, KEY_DISPLAY);
		}else{
			mCursor = sDb.query(TABLE_COUNTY_EN, new String[] { KEY_ROWID,
				KEY_NAME, KEY_ORIGAREA, KEY_LAT, KEY_LONGT},
				null, null, null, null, KEY_DISPLAY);
		}
		return mCursor;
	}
	
	/**
	 * origarea is written straight into the where clause as a number. Rows come back in _id order
	 * from the table chosen by the same locale test as getCountys.
	 */
	public Cursor getTowns(int origarea) {
		open();
		if(mContext.getString(SPEnv.getResourceId(mContext, "string", "config_locale_folder")).equals("zh") ){
			mCursor = sDb.query(TABLE_TOWN, new String[] { KEY_ROWID,
					KEY_NAME, KEY_ORIGAREA,KEY_LAT, KEY_LONGT },
					KEY_ORIGAREA + "=" + origarea, null, null, null, KEY_ROWID);
		}else{
			mCursor = sDb.query(TABLE_TOWN_EN, new String[] { KEY_ROWID,
					KEY_NAME, KEY_ORIGAREA,KEY_LAT, KEY_LONGT },
					KEY_ORIGAREA + "=" + origarea, null, null, null, KEY_ROWID);
		}
		return mCursor;
	}
	
	/**
	 * Returns false without touching the database when sid or addrName is null or empty.
	 * createTime is stored as epoch milliseconds. The area column is filled only when the
	 * pref_area_selected preference is non-empty. A row saved without an area does not match the
	 * area-filtered queries below. Success means insert returned a row id other than -1.
	 */
	public boolean insertFavorite(String sid, String uid, String addrName,
			float lat, float longt,  String addr, int type) {
		if(sid != null && !sid.equals("") && (addrName != null && !addrName.equals(""))){
			open();
			ContentValues initialValues = new ContentValues();
			Date now = new Date();
			initialValues.put(KEY_SERVICE_ID, sid);
			initialValues.put(KEY_UID, uid);
			initialValues.put(KEY_USER1, addrName);
			initialValues.put(KEY_LAT, lat);
			initialValues.put(KEY_LONGT, longt);
			initialValues.put(KEY_ADDRESS, addr);
			initialValues.put(KEY_TYPE, type);
			initialValues.put(KEY_CREATED, now.getTime());
			String selected_area = SPConfig.getPreferenceString(mContext, "pref_area_selected");
			if(selected_area!=null&&selected_area.length()>0)
				initialValues.put(KEY_AREA, selected_area);
			return sUDb.insert(TABLE_FAVORITE, null, initialValues) != -1;
		}else{
			return false;
		}
	}

	/**
	 * True only when at least one row with that _id was removed.
	 */
	public boolean deleteFavorite(int rowId) {
		open();
		return sUDb.delete(TABLE_FAVORITE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Removes every row for the uid in every area. String.valueOf turns a null uid into the text
	 * "null", which is then matched literally.
	 */
	public boolean deleteFavoriteByUid(String uid) {
		open();
		return sUDb.delete(TABLE_FAVORITE, KEY_UID + "=?", new String[] { String.valueOf(uid) }) > 0;
	}
	
	/**
	 * When pref_area_selected is set, only favorites saved under that area are returned. Otherwise
	 * all favorites are returned. Both branches order by _id.
	 */
	public Cursor getAllFavorites() {
		open();
		String selected_area = SPConfig.getPreferenceString(mContext, "pref_area_selected");
		if(selected_area!=null&&selected_area.length()!=0){
			mCursor = sUDb.query(TABLE_FAVORITE, new String[] { KEY_ROWID, KEY_SERVICE_ID,KEY_UID,
					KEY_USER1, KEY_LAT, KEY_LONGT, KEY_ADDRESS, KEY_TYPE, KEY_CREATED },
					KEY_AREA+"=?", new String[] { selected_area }, null, null, KEY_ROWID);
		}else{
			mCursor = sUDb.query(TABLE_FAVORITE, new String[] { KEY_ROWID, KEY_SERVICE_ID,KEY_UID,
					KEY_USER1, KEY_LAT, KEY_LONGT, KEY_ADDRESS, KEY_TYPE, KEY_CREATED},
					null, null, null, null, KEY_ROWID);
		}
		return mCursor;
	}
	
	/**
	 * An empty sid means no service filter. Example: sid "s1" with area "A" gives the selection
	 * "sid=? and area=?" with arguments {"s1","A"}. With no area set, sid "s1" gives "sid=?" and
	 * an empty sid gives no selection at all.
	 */
	public Cursor getFavorites(String sid) {
		open();
		String selected_area = SPConfig.getPreferenceString(mContext, "pref_area_selected");
		if(selected_area!=null&&selected_area.length()!=0){
			mCursor = sUDb.query(TABLE_FAVORITE, new String[] { KEY_ROWID, KEY_SERVICE_ID,
					KEY_UID, KEY_USER1, KEY_LAT, KEY_LONGT, KEY_ADDRESS, KEY_TYPE, KEY_CREATED},
					(sid == null || sid.length() == 0)?KEY_AREA+"=?":KEY_SERVICE_ID+"=? and "+KEY_AREA+"=?",
					(sid == null || sid.length() == 0)?new String[] { selected_area }:new String[] { sid, selected_area },
							null, null, KEY_ROWID);
		}else{
			mCursor = sUDb.query(TABLE_FAVORITE, new String[] { KEY_ROWID, KEY_SERVICE_ID,
					KEY_UID, KEY_USER1, KEY_LAT, KEY_LONGT, KEY_ADDRESS, KEY_TYPE, KEY_CREATED },
					(sid == null || sid.length() == 0)?null:KEY_SERVICE_ID+"=?",
					(sid == null || sid.length() == 0)?null:new String[] { sid },
							null, null, KEY_ROWID);
		}
		return mCursor;
	}
	/**
	 * Newest search terms come first, because recent holds the insert time in milliseconds.
	 */
	public Cursor getKeywordHistory(){
		open();
		mCursor = sUDb.query(TABLE_SEARCHLOG, new String[] { KEY_ROWID, KEY_TERN},
				null,null, null, null, KEY_RECENT+" desc");
		return mCursor;
	}
	/**
	 * Same as the unfiltered version, limited to one service id.
	 */
	public Cursor getKeywordHistory(String sid){
		open();
		mCursor = sUDb.query(TABLE_SEARCHLOG, new String[] { KEY_ROWID, KEY_TERN},
				KEY_SERVICE_ID+"=?",new String[] { String.valueOf(sid) }, null, null, KEY_RECENT+" desc");
		return mCursor;
	}
	/**
	 * An existing row with the same term is deleted first, in any service. The fresh insert then
	 * carries the current time, which moves the term to the top of the recent-first ordering and
	 * keeps one row per term. A null or empty term returns false.
	 */
	public boolean insertKeywordHistory(String tern, String sid){
		if(tern != null && tern.length() != 0){
			open();
			if(existKeyword(tern)){
				sUDb.delete(TABLE_SEARCHLOG, KEY_TERN + "=?", new String[] { tern });
			}

			ContentValues initialValues = new ContentValues();
			Date now = new Date();
			initialValues.put(KEY_SERVICE_ID, sid);
			initialValues.put(KEY_TERN, tern);
			initialValues.put(KEY_RECENT, now.getTime());
			
			return sUDb.insert(TABLE_SEARCHLOG, null, initialValues) != -1;
		}
		return false;
	}
	/**
	 * Uses its own cursor and closes it, so mCursor and the cursor a caller may hold are left
	 * alone.
	 */
	public boolean existKeyword(String tern){
		open();
		Cursor c = sUDb.query(TABLE_SEARCHLOG, new String[] {KEY_ROWID},
				KEY_TERN + "=?", new String[] { tern }, null, null, null);
		boolean exists = c!=null&&c.getCount()>0;
		c.close();
		
		return exists;
	}
	/**
	 * A limit of 0 returns every favorite.
	 */
	public String getFavoritesToJSON(String sid, final SPLatLng cLoc) {
		return getFavoritesToJSON(sid, cLoc, 0);
	}

	/**
	 * Builds the JSON by string formatting rather than with JSONObject. A limit of zero or less
	 * keeps all rows. tR and tN both hold the full row count even when the limit drops rows. An
	 * empty result gives the empty string, not an empty ResultSet.
	 */
	public String getFavoritesToJSON(String sid, final SPLatLng cLoc, int defMaxCount) { //defMaxCount <= 0 : unlimited
		
		String strSearch;
		String res;
        Cursor c = getFavorites(sid);
		if (c!=null && c.moveToFirst()) {
			int trCount = c.getCount();
		    // The first format fills tR and tN and turns %%s into %s, leaving one slot for the
		    // joined rows at the end. With 3 rows this gives "tR": "3", "tN": "3", "t": "0".
		    strSearch = "{\""+JSON_TAG_RESULTSET+"\": { \""+JSON_TAG_TR+"\": \"%s\", \""+JSON_TAG_TN+"\": \"%s\", \"t\": \""+"0"+"\", \""+JSON_TAG_RESULT+"\": [%%s]}}";
	        strSearch = String.format(strSearch,trCount,trCount);

	        // Text fields are quoted. The distance d and the bearing aa are written as bare
	        // numbers, so they parse as JSON numbers.
	        res = "{ \""+JSON_TAG_U+"\": \"%s\", \""+JSON_TAG_AD+"\": \"%s\", \""+JSON_TAG_U1+"\": \"%s\", \""+JSON_TAG_C+"\": \"%s\", \""+
	        		JSON_TAG_LA+"\": \"%s\", \""+JSON_TAG_LO+"\": \"%s\", \""+JSON_TAG_DISTANCE+"\": %s, \""+JSON_TAG_AA+"\": %s }";
	        StringBuilder dataSet = new StringBuilder();
	        List<JSONObject> list = new ArrayList<JSONObject>();
	        final SPLatLng currLoc = cLoc;
		    double lat,lng;
			SPLatLng pLoc;
			int dis;
			double bearing;

	        do {
	        	lat = c.getDouble(c.getColumnIndex(KEY_LAT));
	        	lng = c.getDouble(c.getColumnIndex(KEY_LONGT));
				pLoc = new SPLatLng(lat, lng);
				// The distance is truncated to an int for d. Sorting below recomputes it in full
				// precision from la and lo.
				dis = (int)SPUtil.distance(currLoc, pLoc);
				bearing = SPUtil.bearing(currLoc.toGeoPoint(), pLoc.toGeoPoint());

				String jsonStr = String.format(res, c.getString(c.getColumnIndex(KEY_UID)),
						c.getString(c.getColumnIndex(KEY_ADDRESS)),
						c.getString(c.getColumnIndex(KEY_USER1)),
						c.getString(c.getColumnIndex(KEY_TYPE)),
						lat, lng, dis, bearing);
				// A row whose text breaks the JSON parse, such as an unescaped quote in the
				// address, is dropped without notice.
				try {
					JSONObject json = new JSONObject(jsonStr);
					list.add(json);
				} catch (JSONException e) {
				}
	        } while (c.moveToNext());
			// This cursor is the same object stored in mCursor by getFavorites, so it is closed
			// here once the rows are copied.
			c.close();

			// Orders by distance recomputed from the la and lo strings, read back with getDouble.
			// If either value cannot be read, the comparator returns 0 and treats the pair as
			// equal.
			Collections.sort(list, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject jsonObject, JSONObject jsonObject2) {
					int ret = 0;

					try {
						double dst1 = SPUtil.distance(currLoc, new SPLatLng(jsonObject.getDouble(JSON_TAG_LA), jsonObject.getDouble(JSON_TAG_LO)));
						double dst2 = SPUtil.distance(currLoc, new SPLatLng(jsonObject2.getDouble(JSON_TAG_LA), jsonObject2.getDouble(JSON_TAG_LO)));
						ret = Double.compare(dst1, dst2);
					} catch (JSONException e) {
					}

					return ret;
				}
			});

			// Example: 8 favorites with defMaxCount 5 emit the 5 nearest, while tR and tN still
			// say 8.
			int count = list.size();
			if(defMaxCount>0){
				count = Math.min(count,defMaxCount);
			}
			for (int i=0;i<count;i++) {
				JSONObject json = list.get(i);
				if (i>0) {
					dataSet.append(",");
				}
				dataSet.append(json.toString());
			}

	        return String.format(strSearch,dataSet.toString());
		}else {
			return "";
		}
	}

	/**
	 * The cursor is already moved to its first row. With no matching _id, moveToFirst returns
	 * false and reading columns would fail, so callers need to check getCount().
	 */
	public Cursor getFavorite(int rowId) throws SQLException {
		open();
		mCursor = sUDb.query(TABLE_FAVORITE, new String[] {
				KEY_ROWID, KEY_SERVICE_ID,KEY_UID, KEY_USER1, KEY_LAT, KEY_LONGT, KEY_ADDRESS, KEY_TYPE, KEY_CREATED},
				KEY_ROWID + "=" + rowId, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Deletes every row for the uid in all areas before inserting. If insertFavorite then rejects
	 * an empty sid or name, the old row is already gone and false is returned.
	 */
	public boolean updateFavorite(String sid, String uid, String addrName, float lat, float longt, String addr ,int type) {
		deleteFavoriteByUid(uid);
		return insertFavorite(sid, uid, addrName, lat, longt, addr , type);
	}
	
	/**
	 * Limited to the selected area when that preference is set, so the same uid saved under
	 * another area reads as absent. The cursor is kept in mCursor.
	 */
	public boolean existsFavorite(String uid) {
        open();
		String selected_area = SPConfig.getPreferenceString(mContext, "pref_area_selected");
		if(selected_area!=null&&selected_area.length()!=0){
        	mCursor = sUDb.query(TABLE_FAVORITE, new String[] { KEY_ROWID },
        			KEY_UID+"=? and "+KEY_AREA+"=?", new String[] { String.valueOf(uid), selected_area }, null, null, null);
		}else{
        	mCursor = sUDb.query(TABLE_FAVORITE, new String[] { KEY_ROWID },
        			KEY_UID+"=?", new String[] { String.valueOf(uid) }, null, null, null);
		}
        boolean rs = (mCursor !=null&&mCursor.getCount() > 0);
        return rs;
    }
	
	/**
	 * Expects a uid formed as in toListJson: two leading characters, taken from the lang column,
	 * followed by the row _id. Examples: "3012" reads sunmoondata row "12", "10123456" (longer
	 * than 7) reads hoteldata row "123456", and "1045" reads poimaindata row "45". A uid of 2
	 * characters or fewer gives code "-1".
	 */
	public JSONObject getPoiDetail(String uid,String q) {
		JSONObject jobj;
		if (uid != null && uid != "" && uid.length() > 2) {
			String seq = uid.substring(2);
			open();
			if(uid.startsWith("30")){
				mCursor = sDb.query(TABLE_SUNMOONDATA,
					new String[] { KEY_ROWID, KEY_FULL_ADDRESS, KEY_LAT,
							KEY_LONGT, KEY_NAME, KEY_LANG, KEY_TEL, KEY_WEB, KEY_ORIGAREA, KEY_BUSINESSTIME, KEY_ENDTIME, KEY_TRAFFIC_DESC,  KEY_FEE_DESC, KEY_SPOT_DESC},
					KEY_ROWID+"=?", new String[] { seq }, null, null, null);
				
			}else if(uid.length() > 7){//hoteldata
				mCursor = sDb.query(TABLE_HOTELDATA,
						new String[] { KEY_ROWID, KEY_FULL_ADDRESS, KEY_LAT,
								KEY_LONGT, KEY_NAME, KEY_LANG, KEY_TEL, KEY_WEB, KEY_ORIGAREA, KEY_BUSINESSTIME, KEY_ENDTIME, KEY_TRAFFIC_DESC,  KEY_FEE_DESC, KEY_SPOT_DESC, KEY_ROOM_NUM, KEY_ROOM_PRICE},
						KEY_ROWID+"=?", new String[] { seq }, null, null, null);
			}else{
				mCursor = sDb.query(TABLE_POIMAINDATA,
						new String[] { KEY_ROWID, KEY_FULL_ADDRESS, KEY_LAT,
								KEY_LONGT, KEY_NAME, KEY_LANG, KEY_TEL, KEY_WEB, KEY_ORIGAREA, KEY_BUSINESSTIME, KEY_ENDTIME, KEY_TRAFFIC_DESC,  KEY_FEE_DESC, KEY_SPOT_DESC},
						KEY_ROWID+"=?", new String[] { seq }, null, null, null);
			}
			// An empty cursor becomes code "0". Otherwise toDetailJson formats the first row.
			if (mCursor == null || mCursor.getCount() == 0) {
				jobj = writeCodeResult(RSCODE_NODATA);
			} else {
				jobj = toDetailJson(mCursor);
			}
		} else {
			jobj = writeCodeResult(RSCODE_PARA_ERR);
		}
		
		return jobj;
	}
	
	/**
	 * info must hold six arrays indexed by level, in this order: id column, parent column, name
	 * column, return fields, order-by fields and table. The value "id" is renamed to "_id" in
	 * place, which changes the caller's arrays. Returns null when level is not below depth or when
	 * the query cursor is null.
	 */
	public PickerData getPickerData(int depth, List<String[]> info,int level, String on){
		PickerData picker;
		//data structure
		String[] id;
		String[] parent;
		String[] name;
		String[] fields;
		String[] groups;
		String[] tables;
		
		if (depth > level){
			open();
			id = info.get(0);
			for (int i=0;i<id.length;i++)
			{//ID to _ID
				if (id[i].length()>0){
					if (id[i].equals("id")){
						id[i] = "_id";
					}
				}
			}
			
			parent = info.get(1);
			name = info.get(2);
			fields = info.get(3);
			groups = info.get(4);
			tables = info.get(5);
			// The return fields are joined into one comma-separated string. Passed as a single
			// projection entry, it still selects each column, because the projection is joined
			// into the SQL text.
			String fs="";
			String gs="";
			//query parameter
			//select field parse
			for (int i=0;i<fields.length;i++)
			{
				if (fields[i].length()>0){
					if (fields[i].equals("id")){
						fields[i] = "_id";
					}
				}
				
				if (i == 0){
					fs+=fields[i]; 
				}else{
					fs+=","+fields[i]; 
				}
			}
			//order by field parse
			for (int i=0;i<groups.length;i++)
			{
				if (groups[i].length()>0){
					if (groups[i].equals("id")){
						groups[i] = "_id";
					}
				}
				
				if (i == 0){
					gs+=groups[i]; 
				}else{
					gs+=","+groups[i]; 
				}
			}
			String query;
			// On the last level every row is read, together with the return fields. On higher
			// levels only id and name are selected, which is why the return-field loop below runs
			// only when level+1 >= depth.
			if (level+1 >= depth)
			{
				mCursor = sDb.query(tables[level], 
						new String[]{ id[level],name[level], fs} ,
						null, null, null, null,gs);
			}else{
				//only rows that have children in the next level
				query="SELECT a."+id[level]+", a."+name[level]+" FROM "+tables[level]+" a WHERE EXISTS (SELECT 1 FROM "+tables[level+1]+" b WHERE a."+ id[level]+" = b."+parent[level+1]+")";
				if (gs.length() > 0){
					query +=  " ORDER BY "+ gs;
				}
				Log.d(TAG, "sql="+query);
				mCursor = sDb.rawQuery(query,null);
			}
					
			if (mCursor == null)
			{//Failure
				return null;
			}else {
				int iCount = mCursor.getCount();
				int index,i;
				int currentLevel_rIdIndex,currentLevel_sIdIndex;
				
				// Sized to the row count, so every index from 0 to count-1 is filled by the loop
				// below.
				picker = new PickerData(iCount);
				
				//Column Type of current level
				String col_query = "PRAGMA table_info(" + tables[level] + ")";
				Cursor col_cursor = sDb.rawQuery(col_query,null);
				col_cursor.moveToFirst();
				int currentLevelNameIndex = col_cursor.getColumnIndex("name");
				int currentLevelTypeIndex = col_cursor.getColumnIndex("type");
				String currentLevelName;
				String currentLevelType;
				HashMap<String, String> cur_level_columnType_map = new HashMap<String, String>(); 
				while (col_cursor.isAfterLast() == false){
					currentLevelName = col_cursor.getString(currentLevelNameIndex);
					currentLevelType = col_cursor.getString(currentLevelTypeIndex);
					cur_level_columnType_map.put(currentLevelName, currentLevelType); 
					col_cursor.moveToNext();
				}
				col_cursor.close();
				
				mCursor.moveToFirst();
				index = 0;
				while (mCursor.isAfterLast() == false){
					currentLevel_sIdIndex = mCursor.getColumnIndex(name[level]);
					picker.addSelectValue(index, mCursor.getString(currentLevel_sIdIndex));
					currentLevel_rIdIndex = mCursor.getColumnIndex(id[level]);
					String id_value = mCursor.getString(currentLevel_rIdIndex);
					
					
					//Get return data
					int rfIndex;
					String rValue_grp="";
					String grp_type="";
					String columnName;
					//First level
					for (int fcount=0; fcount < fields.length; fcount++) {
						// return values are only read on the last level
						if (level+1>=depth) {
							if (fcount==0){
								rValue_grp +="*";
							}
							
							//get data type for current columnName(field) and write data to rValue_grp
							columnName = fields[fcount];
							// Declared DOUBLE is read with getDouble, INTEGER with getInt, and
							// VARCHAR, any other type or a column missing from the map with
							// getString. A double therefore prints in Java form, for example
							// 121.5.
							if (cur_level_columnType_map.containsKey(columnName)) {
								grp_type = cur_level_columnType_map.get(columnName);
								
								if(grp_type.equals(COLUMN_TYPE_DOUBLE)) {
									rfIndex = mCursor.getColumnIndex(columnName);
									rValue_grp += mCursor.getDouble(rfIndex);
								} else if(grp_type.equals(COLUMN_TYPE_VARCHAR)) {
									rfIndex = mCursor.getColumnIndex(columnName);
									rValue_grp += mCursor.getString(rfIndex);
								} else if(grp_type.equals(COLUMN_TYPE_INT)) {
									rfIndex = mCursor.getColumnIndex(columnName);
									rValue_grp += mCursor.getInt(rfIndex);
								} else {
									rfIndex = mCursor.getColumnIndex(columnName);
									rValue_grp +=mCursor.getString(rfIndex);
								}
							} else {
								// Default type:VARCHAR
								rfIndex = mCursor.getColumnIndex(columnName);
								rValue_grp += mCursor.getString(rfIndex);
							}
						}
					}					
					picker.addReturnValue(index, rValue_grp);
					
					// For each parent row, the children are the next table's rows whose parent
					// column equals this row's id. Their labels and return strings are stored
					// under this row's index.
					if (depth>1)
					{//More than 1 level,we need to get another 2D array
						if (level < depth-1){
							//child level
							String rValue1 = "";
							
							//2D id,name
							String grp_type_2D = "";
							//Second level fields type
							String sql_for_multiple_field_query = "PRAGMA table_info(" + tables[level+1] + ")";
							Cursor cursor_for_multiple_field_query = sDb.rawQuery(sql_for_multiple_field_query,null);
							cursor_for_multiple_field_query.moveToFirst();
							int columnNameindex_for_query = cursor_for_multiple_field_query.getColumnIndex("name");
							int colum_tpye_for_query = cursor_for_multiple_field_query.getColumnIndex("type");
							String columnName_for_query;
							String column_type_for_query;
							HashMap<String, String> secondLevelColumnType = new HashMap<String, String>(); 
							//Save second level field and data type to hashmap secondLevelColumnType
							while (cursor_for_multiple_field_query.isAfterLast() == false) {
								columnName_for_query = cursor_for_multiple_field_query.getString(columnNameindex_for_query);
								column_type_for_query = cursor_for_multiple_field_query.getString(colum_tpye_for_query);
								secondLevelColumnType.put(columnName_for_query, column_type_for_query); 
								cursor_for_multiple_field_query.moveToNext();
							}
							cursor_for_multiple_field_query.close();
							
							//get all second level data based on _ID(String id_value)
							Cursor mCursorChild = 
									sDb.query(
											tables[level+1], 
											new String[]{ name[level+1], fs },
											parent[level+1]+"="+id_value, 
											null, null, null, null);
							
							// A parent whose query returns no child rows still receives empty
							// arrays, not null.
							if (mCursorChild!=null)
							{
								mCursorChild.moveToFirst();
								iCount = mCursorChild.getCount();
								String[] childSelects = new String[iCount];
								String[] childReturns = new String[iCount];
								i=0;
								while (mCursorChild.isAfterLast() == false)
								{//Get All,no need to consider page
									currentLevel_sIdIndex = mCursorChild.getColumnIndex(name[level+1]);
									childSelects[i] = mCursorChild.getString(currentLevel_sIdIndex);
									
									rValue1 ="";
									
									// Child return values are joined with "*". Example: fields
									// {a,b} with a INTEGER 1 and b VARCHAR "x" give "1*x".
									for (int fcount=0; fcount < fields.length; fcount++)
									{
										if (fcount!=0)
											rValue1 +="*";
										//get second level field value
										
										columnName_for_query =fields[fcount];
										if (secondLevelColumnType.containsKey(columnName_for_query)){
											grp_type_2D = secondLevelColumnType.get(columnName_for_query);
											if(grp_type_2D.equals(COLUMN_TYPE_DOUBLE)) {
												rfIndex = mCursorChild.getColumnIndex(columnName_for_query);
												rValue1 += mCursorChild.getDouble(rfIndex);
											} else if(grp_type_2D.equals(COLUMN_TYPE_VARCHAR)) {
												rfIndex = mCursorChild.getColumnIndex(columnName_for_query);
												rValue1 += mCursorChild.getString(rfIndex);
											} else if(grp_type_2D.equals(COLUMN_TYPE_INT)) {
												rfIndex = mCursorChild.getColumnIndex(columnName_for_query);
												rValue1 += mCursorChild.getInt(rfIndex);
											} else {
												rfIndex = mCursorChild.getColumnIndex(columnName_for_query);
												rValue1+=mCursorChild.getString(rfIndex);
											}
										}else{
											//unknown column type is read as VARCHAR
											rfIndex = mCursorChild.getColumnIndex(fields[fcount]);
											rValue1+=mCursorChild.getString(rfIndex);
										}
									}
									childReturns[i]=rValue1;
									mCursorChild.moveToNext();
									i++;
								}
								mCursorChild.close();
								picker.set2DSelectValue(index, childSelects);
								picker.set2DReturnField(index, childReturns);
							}
						}
					}
					index++;
					mCursor.moveToNext();
				}
				return picker;
			}
		}else
		{//Invalid level
			return null;
		}
	}
	
	/**
	 * Builds the picker from JSON instead of tables. fields names the group key for each level,
	 * for example "areas,towns". select_fields gives the label key for each level, and
	 * return_fields gives keys whose non-empty values are joined with "*". Any null or empty
	 * argument, a missing ResultSet or an empty first group returns null. Only the first two
	 * levels are read.
	 */
	public PickerData getPickerData(JSONObject jobj_groupInfo,String select_fields,String return_fields,String fields){
		String sfields[] =null;
		String rfields[] =null;
		String fields_groups[]  =null;
		JSONArray result_set = null;
		PickerData picker=null;
		// check if param not null
		if (jobj_groupInfo == null) {
			return null;
		} else if (select_fields == null || select_fields.length() == 0) {
			return null;
		} else if (return_fields == null || return_fields.length() == 0) {
			return null;
		}else if (fields == null || fields.length() == 0) {
			return null;
		}
		
		//api data
		sfields = select_fields.split(",");
		rfields = return_fields.split(",");
		fields_groups = fields.split(",");
		// depth is the number of group names. When it exceeds 1, select_fields must also name a
		// second key, because sfields[1] is read for the children.
		int depth = fields_groups.length;
		
		String currentGroup_fields="";
		
		if (jobj_groupInfo != null) {
			JSONObject jobjResultSet = jobj_groupInfo.optJSONObject(JSON_TAG_RESULTSET);
			if (jobjResultSet == null) {
				return null;
			}

			currentGroup_fields = fields_groups[0];
			result_set = jobjResultSet.optJSONArray(currentGroup_fields);
			if (result_set == null || result_set.length() == 0) {
				return null;
			}else{
				//get first level group values 
				JSONObject record;
				//select field
				String sf;
				//return field
				String rf;
				String data = "";
				int result_length = result_set.length();
				
				picker = new PickerData(result_length);
				for (int i=0;i < result_length ;i++)
				{
					record = result_set.optJSONObject(i);
					sf = record.optString(sfields[0]);
					picker.addSelectValue(i, sf);
					data = "";
					for (int j = 0; j < rfields.length; j++) {
						rf = record.optString(rfields[j]);
						// Empty values are skipped, so no doubled separators appear. Example: id
						// "5", lat "" and lng "121" give "5*121".
						if (rf.length()!=0){
							if (data.length()>0){
								data += "*" + rf;
							}else{
								data = rf;
							}
						}
					}
					picker.addReturnValue(i, data);
					
					if (depth>1)
					{//More than 1 level ,child
						JSONArray childs = record.optJSONArray(fields_groups[1]);
						JSONObject rc;
						String[] childSelects = null;
						String[] childReturns = null;

						if (childs != null && childs.length() != 0)
						{
							childSelects = new String[childs.length()];
							childReturns = new String[childs.length()];
							for (int rcount=0;rcount < childs.length() ;rcount++)
							{
								rc = childs.optJSONObject(rcount);
								childSelects[rcount] = rc.optString(sfields[1]);
								
								data = "";
								for (int cj = 0; cj < rfields.length; cj++) {
									rf = rc.optString(rfields[cj]);
									if (rf.length()!=0){
										if (data.length()>0){
											data += "*" + rf;
										}else{
											data = rf;
										}
									}
								}
								childReturns[rcount] = data;
							}
							picker.set2DSelectValue(i, childSelects);
							picker.set2DReturnField(i, childReturns);
						}else{
							return picker;
						}
					}
				}
				
			}
		}
		return picker;
	}

	/**
	 * A non-empty keyword takes priority over addclass. With neither given, the result carries
	 * code "-1".
	 */
	public JSONObject poiSearch(String keyword, String addclass, double lat,
			double longt, int page, int count) {
		if(keyword != null && keyword.length()>0){
			return keywordSearch(keyword,lat, longt, page, count);
		}else if(addclass != null && addclass.length()>0){
			return classificationSearch(addclass, lat, longt, page, count);
		}else{
			return writeCodeResult(RSCODE_PARA_ERR);
		}
	}
	
	/**
	 * Coordinates outside latitude 18 to 27 or longitude 110 to 125 give code "-2" before the
	 * database is touched. The class "hotel" lists all hotel rows that have coordinates. Classes
	 * starting with "sm" search sunmoondata, and any other class searches poimaindata, in both
	 * cases by exact addclass match. count is passed on to toListJson, where 0 means every row.
	 */
	protected JSONObject classificationSearch(String addclass, double lat, double longt,
			int page, int count) {
		JSONObject jobj;
		if(addclass != null && addclass.length()!=0 ){
			if((lat > 27) || (lat < 18) ||  (longt > 125) || (longt < 110)) {
				// limit require range
				jobj = writeCodeResult(RSCODE_LALO_ERR);
	    	} else {
	    		String type = addclass.trim();
	    		open();
	    		if(type.equals("hotel")){
					mCursor = sDb.query(TABLE_HOTELDATA,
							new String[] { KEY_ROWID, KEY_NAME, KEY_LANG,
									KEY_FULL_ADDRESS, KEY_LAT, KEY_LONGT},
							KEY_LAT+" is not null and "+KEY_LONGT+" is not null",
							null, null, null, KEY_ROWID);
				}else if(type.startsWith("sm")){
					mCursor = sDb.query(TABLE_SUNMOONDATA,
							new String[] { KEY_ROWID, KEY_NAME, KEY_LANG,
									KEY_FULL_ADDRESS, KEY_LAT, KEY_LONGT},
							KEY_LAT+" is not null and "+KEY_LONGT+" is not null and "+KEY_ADDCLASS+"=?",
							new String[] { type }, null, null, KEY_ROWID);
				}else{
					mCursor = sDb.query(TABLE_POIMAINDATA,
							new String[] { KEY_ROWID, KEY_NAME, KEY_LANG,
									KEY_FULL_ADDRESS, KEY_LAT, KEY_LONGT},
							KEY_LAT+" is not null and "+KEY_LONGT+" is not null and "+KEY_ADDCLASS+"=?",
							new String[] { type }, null, null, KEY_ROWID);
				}
				
				if (mCursor == null || mCursor.getCount() == 0) {
					jobj = writeCodeResult(RSCODE_NODATA);
				} else {
					jobj = toListJson(mCursor,lat,longt,count);
				}
	    	}
	    } else {
	    	jobj = writeCodeResult(RSCODE_PARA_ERR);
	    }

		return jobj;
	}
	
	/**
	 * Uses the default page and a count of 60.
	 */
	protected JSONObject keywordSearch(String keyword, double lat, double longt){
		return keywordSearch(keyword, lat, longt, DEFAULT_PAGE, DEFAULT_COUNT);
	}
	
	/**
	 * get count of result.
	 * @param String keyword 
	 * @param double lat 
	 * @param double longt 
	 * @param int count 
	 * */
	protected JSONObject keywordSearch(String keyword, double lat, double longt,
			int count) {
		return keywordSearch(keyword, lat, longt, DEFAULT_PAGE, count);
	}
	
	/**
	 * Database search.
	 * @param String keyword
	 * @param double lat
	 * @param double longt
	 * @param int page 
	 * @param int count
	 * 
	 * @return JSONObject result
	 **/
	protected JSONObject keywordSearch(String keyword, double lat, double longt,
			int page, int count) {

		// A null keyword gives code "-1". After the same coordinate range check as
		// classificationSearch, poimaindata and hoteldata are searched together. UNION drops rows
		// that are identical in all six selected columns.
		JSONObject jobj;
		if (keyword!= null && keyword !="") {
			if((lat > 27) || (lat < 18) ||  (longt > 125) || (longt < 110)) {
				// limit require range
				jobj = writeCodeResult(RSCODE_LALO_ERR);
	    	} else {
				open();
				// search both poi and hotel data by keyword
				String sql = "select "+KEY_ROWID+","+KEY_NAME+","+KEY_LANG+","+KEY_FULL_ADDRESS+","+KEY_LAT+","+KEY_LONGT+
						" from "+TABLE_POIMAINDATA+" where "+KEY_LAT+" is not null and "+KEY_LONGT+" is not null and "+ KEY_KEYWORD + " like ?"+
						" union "+
						"select "+KEY_ROWID+","+KEY_NAME+","+KEY_LANG+","+KEY_FULL_ADDRESS+","+KEY_LAT+","+KEY_LONGT+
							      " from "+TABLE_HOTELDATA+" where "+KEY_LAT+" is not null and "+KEY_LONGT+" is not null and "+ KEY_KEYWORD + " like ?";
				// The keyword is matched anywhere in the keyword column, for example "tea" becomes
				// "%tea%". Any % or _ typed by the user acts as an SQL LIKE wildcard.
				String pattern = "%" + keyword + "%";
				mCursor = sDb.rawQuery(sql, new String[] { pattern, pattern });
				
				if (mCursor == null || mCursor.getCount() == 0) {
					jobj = writeCodeResult("0");
				} else {
					jobj = toListJson(mCursor,lat,longt,count);
				}
				
	    	}
	    } else {
	    	jobj = writeCodeResult("-1");
	    }
		return jobj;
	}
	
	/**
	 * Fills the list-item keys that the local data has no values for, so each item has the same
	 * shape. c is always "1".
	 */
	protected void putListSearchDefaultJson(JSONObject jobj) throws JSONException {
		jobj.put(JSON_TAG_FBID, "");
		jobj.put(JSON_TAG_C, "1");
		jobj.put(JSON_TAG_LG, "");
		jobj.put(JSON_TAG_LW, "");
		jobj.put(JSON_TAG_LB, "");
		jobj.put(JSON_TAG_LAD, "");
		jobj.put(JSON_TAG_LM, "");
		jobj.put(JSON_TAG_LI, "");
		jobj.put(JSON_TAG_LT, "");
		jobj.put(JSON_TAG_M, "");
		jobj.put(JSON_TAG_I, "");
		jobj.put(JSON_TAG_A, "");
		jobj.put(JSON_TAG_TI, "");
		jobj.put(JSON_TAG_VBID, "");
	}
	

	
	/**
	 * First pass: compute each row's distance from the given point, keeping the cursor position as
	 * seq. After sorting, up to count nearest rows are emitted, and a count of 0 means all rows.
	 * tN is the total row count and tR the number emitted. Example: 10 rows with count 3 give tN
	 * "10" and tR "3".
	 */
	protected JSONObject toListJson(Cursor cursor,double lat, double longt,int count){
		JSONObject result = new JSONObject();
		
		cursor.moveToFirst();
		try{
			int tr = cursor.getCount(),seq=0;
			if(count == 0)
				count = tr;
			
			ArrayList<sortVO> dislist = new ArrayList<sortVO>();

			while(cursor.isAfterLast() == false){
				double dis = SPUtil.distance(new SPLatLng(lat, longt), new SPLatLng(cursor.getDouble(cursor.getColumnIndex(KEY_LAT)), cursor.getDouble(cursor.getColumnIndex(KEY_LONGT))));
				sortVO sortvo = new sortVO();
				sortvo.seq = seq;
				sortvo.distance = dis;
				dislist.add(sortvo);
				
				seq++;
				cursor.moveToNext();
			}
			Collections.sort(dislist);
			
			JSONArray array = new JSONArray();
			int disListSize = dislist.size();
			for (int i=0;i<count && i<disListSize;i++)
			{
				sortVO vo = dislist.get(i);
				// Returns to the row behind this entry. seq was assigned in cursor order during
				// the first pass, so it equals the cursor position.
				cursor.moveToPosition(vo.seq);
	
				JSONObject jobj = new JSONObject();
				// u is lang followed by _id, the same form that getPoiDetail splits with
				// substring(2).
				jobj.put(JSON_TAG_U, cursor.getString(cursor.getColumnIndex(KEY_LANG)) + cursor.getString(cursor.getColumnIndex(KEY_ROWID)));
				// avoid address is null
				jobj.put(JSON_TAG_AD, cursor.getString(cursor.getColumnIndex(KEY_FULL_ADDRESS)) == null?"":cursor.getString(cursor.getColumnIndex(KEY_FULL_ADDRESS)));
				jobj.put(JSON_TAG_U1, cursor.getString(cursor.getColumnIndex(KEY_NAME)));
				jobj.put(JSON_TAG_LA, cursor.getString(cursor.getColumnIndex(KEY_LAT)));
				jobj.put(JSON_TAG_LO, cursor.getString(cursor.getColumnIndex(KEY_LONGT)));
				
				putListSearchDefaultJson(jobj);
				
				jobj.put(JSON_TAG_DISTANCE, String.valueOf(vo.distance));
				jobj.put(JSON_TAG_AA, String.valueOf(SPUtil.bearing(new SPLatLng(lat, longt), new SPLatLng(cursor.getDouble(cursor.getColumnIndex(KEY_LAT)), cursor.getDouble(cursor.getColumnIndex(KEY_LONGT))))));
				
				array.put(jobj);
			}
			result.put(JSON_TAG_RESULT, array);
			// t holds the current time, formatted by the default DateFormat for the device locale.
			result.put(JSON_TAG_QT, DateFormat.getInstance().format(new Date()));
			result.put(JSON_TAG_TN, String.valueOf(tr));
			if(tr<count)
				result.put(JSON_TAG_TR, String.valueOf(tr));
			else
				result.put(JSON_TAG_TR, String.valueOf(count));
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Runs the given SQL as is on the main database without calling open(), so sDb must already be
	 * open. Each row becomes an object with u1, ad and d, read from columns of those names. putOpt
	 * leaves a key out when its value is null. tN and tR both hold the row count.
	 */
	public JSONObject dbSearch(String sql) {
		mCursor = sDb.rawQuery(sql, null);
		if (mCursor == null || mCursor.getCount() == 0) {
			writeCodeResult(RSCODE_NODATA);
		}
		mCursor.moveToFirst();
		JSONObject nObj = new JSONObject();
		JSONArray jArr = new JSONArray();
		int size = mCursor.getCount();
		while(mCursor.isAfterLast() == false){
			JSONObject customerObj=new JSONObject();
			try{
				customerObj.putOpt(JSON_TAG_U1,mCursor.getString(mCursor.getColumnIndex(JSON_TAG_U1)));
				customerObj.putOpt(JSON_TAG_AD,mCursor.getString(mCursor.getColumnIndex(JSON_TAG_AD)));
				customerObj.putOpt(JSON_TAG_D,mCursor.getString(mCursor.getColumnIndex(JSON_TAG_D)));
			}catch (JSONException e) {
				e.printStackTrace();
				writeCodeResult(RSCODE_PARA_ERR);
			}
        	jArr.put(customerObj);
            mCursor.moveToNext();
        }
		try{
			nObj.put(JSON_TAG_TN, String.valueOf(size));
			nObj.put(JSON_TAG_TR, String.valueOf(size));
			nObj.put(JSON_TAG_RESULT, jArr);
		}	catch (JSONException e) {
			e.printStackTrace();
			writeCodeResult(RSCODE_PARA_ERR);
		}
		return nObj;
	}
	
	/**
	 * Formats the first row as a one-item Result with tN and tR set to "1". desc_total gets titled
	 * entries in a fixed order: fee, traffic, opening, end time and description, followed by room
	 * number and price for hotel rows. Empty or null texts are left out. Any JSONException
	 * replaces the whole result with code "0".
	 */
	protected JSONObject toDetailJson(Cursor cursor){
		JSONObject result;
		
		if (cursor == null || cursor.getCount() == 0) {
			result = writeCodeResult(RSCODE_NODATA);
		} else {
			mCursor.moveToFirst();
			result = new JSONObject();
			JSONArray array = new JSONArray();
			try {
				result.put(JSON_TAG_RESULT, array);
				result.put(JSON_TAG_QT, "");
				result.put(JSON_TAG_TN, "1");
				result.put(JSON_TAG_TR, "1");

				JSONObject jobj = new JSONObject();
				array.put(jobj);

				String lang = cursor.getString(cursor.getColumnIndex(KEY_LANG));
				String U = lang + cursor.getString(cursor.getColumnIndex(KEY_ROWID));
				jobj.put(JSON_TAG_U, U);
				jobj.put(JSON_TAG_C,"1");
				jobj.put(JSON_TAG_ADDRESS, cursor.getString(cursor.getColumnIndex(KEY_FULL_ADDRESS)));
				jobj.put(JSON_TAG_U1, cursor.getString(cursor.getColumnIndex(KEY_NAME)));
				jobj.put(JSON_TAG_LA, cursor.getString(cursor.getColumnIndex(KEY_LAT)));
				jobj.put(JSON_TAG_LO, cursor.getString(cursor.getColumnIndex(KEY_LONGT)));
				jobj.put(JSON_TAG_FBID, "");
				jobj.put(JSON_TAG_ORIGAREA, cursor.getString(cursor.getColumnIndex(KEY_ORIGAREA)));
				jobj.put(JSON_TAG_BI,  "Y");
				
				JSONArray desc_total = new JSONArray();
				jobj.put(JSON_TAG_DESC_TOTAL, desc_total);
				String bussinessTime = cursor.getString(cursor.getColumnIndex(KEY_BUSINESSTIME));
				String endTime = cursor.getString(cursor.getColumnIndex(KEY_ENDTIME));
				String trafficInfo = cursor.getString(cursor.getColumnIndex(KEY_TRAFFIC_DESC));
				String spotDesc = cursor.getString(cursor.getColumnIndex(KEY_SPOT_DESC));
				String feeDesc = cursor.getString(cursor.getColumnIndex(KEY_FEE_DESC));
				
				if(feeDesc!=null && feeDesc.length()>0){
					JSONObject feeJobj = new JSONObject();
					feeJobj.put(JSON_TAG_DESC_TITLE, TITLE_CONSUMER);
					feeJobj.put(JSON_TAG_DESC_CONTENT, feeDesc);
					desc_total.put(feeJobj);
				}
				
				if(trafficInfo!=null && trafficInfo.length()>0){
					JSONObject trafficJobj = new JSONObject();
					trafficJobj.put(JSON_TAG_DESC_TITLE, TITLE_TRAFFIC);
					trafficJobj.put(JSON_TAG_DESC_CONTENT, trafficInfo);
					desc_total.put(trafficJobj);
				}
				if(bussinessTime!=null && bussinessTime.length()>0){
					JSONObject openingJobj = new JSONObject();
					openingJobj.put(JSON_TAG_DESC_TITLE, TITLE_OPENING);
					openingJobj.put(JSON_TAG_DESC_CONTENT, bussinessTime);
					desc_total.put(openingJobj);
				}
				if(endTime!=null && endTime.length()>0){
					JSONObject endJobj = new JSONObject();
					endJobj.put(JSON_TAG_DESC_TITLE, TITLE_ENDING);
					endJobj.put(JSON_TAG_DESC_CONTENT, endTime);
					desc_total.put(endJobj);
				}
				if(spotDesc!=null && spotDesc.length()>0){
					JSONObject spotJobj = new JSONObject();
					spotJobj.put(JSON_TAG_DESC_TITLE, TITLE_RELATIVE);
					spotJobj.put(JSON_TAG_DESC_CONTENT, spotDesc);
					desc_total.put(spotJobj);
				}
				// Mirrors the table choice in getPoiDetail. Only a u that does not start with "30"
				// and is longer than 7 characters came from hoteldata, the only projection that
				// includes the room columns.
				if(U.startsWith("30") == false){
					if(jobj.getString("u").length() > 7){//hoteldata has room details
						String room_num = cursor.getString(cursor.getColumnIndex(KEY_ROOM_NUM));
						String room_price = cursor.getString(cursor.getColumnIndex(KEY_ROOM_PRICE));
						if(room_num!=null && room_num.length()>0){
                            JSONObject room_num_Jobj = new JSONObject();
                            room_num_Jobj.put(JSON_TAG_DESC_TITLE, TITLE_ROOM_NUM);
                            room_num_Jobj.put(JSON_TAG_DESC_CONTENT, room_num);
                            desc_total.put(room_num_Jobj);
                        }
						if(room_price!=null && room_price.length()>0){
	                        JSONObject room_price_Jobj = new JSONObject();
	                        room_price_Jobj.put(JSON_TAG_DESC_TITLE, TITLE_ROOM_PRICE);
	                        room_price_Jobj.put(JSON_TAG_DESC_CONTENT, room_price);
	                        desc_total.put(room_price_Jobj);
	                    }
					}
				}
				// get picture paths  ==>get picture count 
				AssetManager asmanager = mContext.getAssets();
				String pic_path  = mContext.getString(SPEnv.getResourceId(mContext, "string", "pictures_root_folder"))+File.separator+mContext.getString(SPEnv.getResourceId(mContext, "string", "pictures_images_folder"))+File.separator;
				String pic_url = "file:///android_asset/"+pic_path;
				
				String pics_path = mContext.getString(SPEnv.getResourceId(mContext, "string", "pictures_root_folder"))+File.separator+mContext.getString(SPEnv.getResourceId(mContext, "string", "pictures_thumbs_folder"))+File.separator;
				String pics_url = "file:///android_asset/"+pics_path;
				
				String seq = cursor.getString(cursor.getColumnIndex(KEY_ROWID));
				String[] files = null;
	        	JSONArray pic_info = new JSONArray();
				int pic_num = 0;
				try{
					// Pictures are looked up in the asset folder lang/_id under the images folder.
					// Each file becomes an id of the form lang/_id/file, relative to pic_url. An
					// IOException leaves pic_num at 0 and pic_info empty.
					files = asmanager.list(pic_path+lang+File.separator+seq);
					if(files!=null){
						pic_num = files.length;
						for(int f=0;f<pic_num;f++){
							 pic_info.put(new JSONObject().put("id",lang+File.separator+seq+File.separator+ files[f]));
						}
					}
				}catch(IOException ex){
					ex.printStackTrace();
				}
	    		
				jobj.put("pic_num", String.valueOf(pic_num));
				jobj.put("pic_url", pic_url);
				jobj.put("pics_url", pics_url);
				jobj.put("pic_info", pic_info);
				
				jobj.put(JSON_TAG_D, "G");
				jobj.put(JSON_TAG_EXPAND, "N");
				
				
				jobj.put(JSON_TAG_SEQ, cursor.getString(cursor.getColumnIndex(KEY_ROWID)));
				jobj.put(JSON_TAG_TEL, cursor.getString(cursor.getColumnIndex(KEY_TEL)));// phone
				jobj.put(JSON_TAG_URL, cursor.getString(cursor.getColumnIndex(KEY_WEB)));

				jobj.put(JSON_TAG_DETAIL_URL, "");//detail url
				jobj.put(JSON_TAG_DETAIL_FLAG, "");//Detail flag
				jobj.put(JSON_TAG_LINK_INTENT, "");
				jobj.put(JSON_TAG_EXITINFO, new JSONArray());
				jobj.put(JSON_TAG_LOC, new JSONArray());
			}catch (JSONException e) {
				e.printStackTrace();
				result = writeCodeResult(RSCODE_NODATA);
			}
		
		}
		
		return result;
	}
	
	/**
	 * Builds the error or empty shape: the code goes into tR, tN and t are "0", and Result is
	 * empty, so callers tell outcomes apart through tR. Example: "-2" gives
	 * {"tR":"-2","tN":"0","t":"0","Result":[]}.
	 */
	protected JSONObject writeCodeResult(String code){
		JSONObject result = new JSONObject();
		try {
			result.put(JSON_TAG_TR, code);
			result.put(JSON_TAG_TN, RSCODE_NODATA);
			result.put(JSON_TAG_QT, RSCODE_NODATA);
			JSONArray array = new JSONArray();
			result.put(JSON_TAG_RESULT,array);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	protected static class DatabaseHelper extends SQLiteOpenHelper {
		private Context mContext;
		private String mDbName;
	    /**
	     * mDbName and mContext are set before the install check because onCreate reads both.
	     */
	    public DatabaseHelper(Context context,String name,
	    		SQLiteDatabase.CursorFactory factory, int version) {
	        super(context, name, factory, version);
	        mDbName = name;
	        mContext = context;
	        // The bundled file is installed before the first open: copied over a connection that
	        // is already open, it would be overwritten by that connection's own pages.
	        if(!context.getDatabasePath(name).exists()){
	        	onCreate(null);
	        }
	    }
	
	    /**
	     * The db argument is never used, which is what lets the constructor call this with null.
	     * The bundled file is chosen by database name, and any other name installs nothing. An
	     * IOException from the install is swallowed, so a failed copy only shows when the database
	     * is later opened or queried.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
		   SPFileAdapter fa = new SPFileAdapter(mContext);
	       try {
	    	   if(mDbName.equals("database.db")){
	    		   fa.installDb(false);
	    	   }else if(mDbName.equals("userdatabase.db")){
	    		   fa.installUserDb(false);
	    	   }
		   } catch (IOException e) {
		   }
	    }
	    
	    @Override
	    public synchronized void close() {
	    	super.close();
	    }
	    
	    /**
	     * When the callback approves, all update statements run in one transaction. If any
	     * statement fails, or the SQL list is null, the transaction is not marked successful and
	     * endTransaction rolls everything back. Without a callback, or when it declines, onCreate
	     * installs the bundled file.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	if(mCallback != null && mCallback.checkDbVersion(mDbName,oldVersion, newVersion)){
	    		String[] sqls = null;
	    		sqls = mCallback.getUpdateSqls(mDbName, newVersion);
	    		boolean success = true;
	    		db.beginTransaction();
	    		try{
	    			for(String sql:sqls){
    	    			db.execSQL(sql);
	    			}
	    		}catch(Exception ex){
	    			success = false;
	    		}
	    		if(success){
	    			db.setTransactionSuccessful();
	    		}
	    		db.endTransaction();
	    	}else{
	    		 onCreate(db);
	    	}
	    }
	}
}
