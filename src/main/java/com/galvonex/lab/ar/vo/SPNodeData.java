/*
 * Holds one node of a configuration tree: its child layer items sit in an id-keyed map and are
 * turned into list rows for display. getSimpleAdapterItems is the main path. A node of type db
 * reloads its children from saved favorites in the database. Any other node filters its children
 * by the selected area and by search event, and may append a favorites entry. The lookup, clone
 * and query methods all walk the same items map, and the search-type queries cast every child to
 * SPSearchData.
 */
package com.galvonex.lab.ar.vo;

import android.content.Context;
import android.database.Cursor;

import com.galvonex.lab.ar.SPDbAdapter;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPServiceManager;
import com.galvonex.lab.ar.config.SPConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SPNodeData extends SPLayerData {
	private static final boolean LOCAL_LOGD=false;
	private static final String TAG=SPNodeData.class.getSimpleName();
	/**
	 * These values are compared against type: TYPE_DB makes getSimpleAdapterItems load favorites,
	 * TYPE_NODE steers deep cloning, and TYPE_SEARCH or TYPE_TRANSACTION enable the search
	 * queries.
	 */
	public static final String TYPE_NODE="node";
	public static final String TYPE_SEARCH="search";
	public static final String TYPE_DB="db";
	public static final String TYPE_TRANSACTION="transaction";
	public static final String TYPE_DEPEND="depend";
	public static final String TYPE_TOOLBAR="toolbar";
	public static final String TYPE_INTENT="intent";
	public static final String INFO_NOT_POI="np";
	public static final String INTENT_INVISIBLE="invisible";
	protected String sid;
	protected String id;
	protected String type;
	protected String infoStyle;
	protected String searchScope;
	protected String subVersion;
	protected String extend;
	protected String passValue;
	/**
	 * Holds an @-separated list of area names; a non-empty value hides this node from its parent's
	 * rows unless the selected area is one of the names.
	 */
	protected String mAreaControl;
	protected String mIntent;
	/**
	 * Children keyed by id; the constructor's LinkedHashMap keeps insertion order, which the
	 * position-based methods depend on.
	 */
	protected Map<String, SPLayerData> items;
	private List<Map<String, String>> adapterItems;
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getInfoStyle() {
		return infoStyle;
	}
	public void setInfoStyle(String infoStyle) {
		this.infoStyle = infoStyle;
	}
	
	public String getSearchScope() {
		return searchScope;
	}
	public void setSearchScope(String searchScope) {
		this.searchScope = searchScope;
	}
	public String getSubVersion() {
		return subVersion;
	}
	public void setSubVersion(String subVersion) {
		this.subVersion = subVersion;
	}
	public String getExtend() {
		return extend;
	}
	public void setExtend(String extend) {
		this.extend = extend;
	}
	public String getPassValue() {
		return passValue;
	}
	public void setPassValue(String passValue) {
		this.passValue = passValue;
	}
	public String getAreaControl() {
		return mAreaControl;
	}
	public void setAreaControl(String areaControl) {
		mAreaControl = areaControl;
	}
	public String getIntent() {
		return mIntent;
	}
	public void setIntent(String intent) {
		mIntent = intent;
	}
	/**
	 * Strings start empty rather than null because the methods call equals on type and id and
	 * length on the area control; infoStyle, searchScope, extend and passValue stay null.
	 */
	public SPNodeData(){		
		name="";
		id="";
		type="";
		sid="";
		subVersion="";
		items=new LinkedHashMap<String, SPLayerData>();
		adapterItems=null;
		mAreaControl="";
		mIntent="";
	}
	/**
	 * The key set is copied to an array on every call, so lookup is linear; a position at or past
	 * the size gives null, while a negative one throws.
	 */
	public SPLayerData getItemByPosition(int position){
		return items.size()>position ? items.get(items.keySet().toArray()[position]) : null;
	}
	public SPLayerData getItemById(String id){
		return items.containsKey(id) ? items.get(id) : null;
	}
	/**
	 * Putting an existing id again replaces the value but keeps its original position in a
	 * LinkedHashMap.
	 */
	public void addItemById(String id,SPLayerData data){
		items.put(id,data);
		if(data instanceof SPFilterData){
		}
	}
	/**
	 * Returns a snapshot copy, so changing the list leaves items untouched, unlike getItems which
	 * hands out the live map.
	 */
	public ArrayList<SPLayerData> getListItems(){
		return new ArrayList<SPLayerData>(items.values());
	}
	public Map<String, SPLayerData> getItems() {
		return items;
	}
	public void setItems(Map<String, SPLayerData> items) {
		this.items = items;
	}
	public List<Map<String, String>> getSimpleAdapterItems(Context ctx) {
		// results are built into a local list; the field is only read here
		List<Map<String, String>> adapterItems=this.adapterItems;
		// Rows are rebuilt when the id is "1000" or no list is held; otherwise the held list is
		// returned unchanged.
		if(id.equals("1000") || adapterItems==null){
			final String[] cols=SPLayerData.simpleListItemColumns;
			if(type.equals(SPNodeData.TYPE_DB)){
				// The favorites key is the first four characters of id, so a db node needs an id
				// at least four long; e.g. id "20051" queries favorites for "2005".
				final String sid=id.substring(0,4);
				SPDbAdapter db=new SPDbAdapter(ctx);
				Cursor cursor=db.getFavorites(sid);
				if(cursor!=null && cursor.moveToFirst()){
					// Children are cleared only once at least one row exists, then refilled keyed
					// by row id; each row maps column 0 to the row id and column 1 to the
					// favorite's name.
					items.clear();
					adapterItems=new ArrayList<Map<String,String>>();
					do{
						SPFavoriteData item=new SPFavoriteData(
								cursor.getInt(cursor.getColumnIndex("_id")),
								cursor.getString(cursor.getColumnIndex("sid")), 
								cursor.getInt(cursor.getColumnIndex("uid")), 
								cursor.getInt(cursor.getColumnIndex("c")), 
								cursor.getString(cursor.getColumnIndex("addr")), 
								cursor.getString(cursor.getColumnIndex("u1")), 
								cursor.getFloat(cursor.getColumnIndex("lat")), 
								cursor.getFloat(cursor.getColumnIndex("longt")), 
								cursor.getString(cursor.getColumnIndexOrThrow("createTime")));
						items.put(String.valueOf(item.getRowId()),item);
						HashMap<String,String> map = new HashMap<String,String>();	
						map.put(cols[0], ""+item.getRowId());
						map.put(cols[1], item.getName());
						adapterItems.add(map);
					}while(cursor.moveToNext());				
					cursor.close();
					db.close();
				}else{
					db.close();
					adapterItems=null;
				}
			}else{
				adapterItems = new ArrayList<Map<String,String>>();
				final List<SPLayerData> dataList=new ArrayList<SPLayerData>(items.values());				
				String areaName;
				// A main node with the favorites preference on and no own "<id>_s" child borrows
				// that entry from the shared favorite main data, renames that shared object to the
				// localized favorites label, and appends it after the real children.
				if(this instanceof SPMainData && SPConfig.getPreferenceBoolean(ctx, "pref_favorite_node")
						&& !items.containsKey(id+"_s")){
					final SPMainData md=SPServiceManager.getInstance().getFavoriteMainData();
					final SPLayerData ld=md.getItemById(id+"_s");
					if(ld!=null){
						ld.setName(ctx.getString(SPEnv.getResourceId(ctx, "string", "main_serv_fav_name")));
						dataList.add(ld);
					}
				}
				Iterator<SPLayerData> iterator=dataList.iterator();
				final String selectedArea=SPConfig.getPreferenceString(ctx, "pref_area_selected");
				while(iterator.hasNext()){
					final Object o=iterator.next();
					HashMap<String,String> map=null;
					if(o instanceof SPNodeData){
						final SPNodeData node=(SPNodeData)o;
						boolean matched=true;
						final String mAreaControl=node.mAreaControl;
						// Wrapping both sides in @ makes this a whole-name match: control
						// "North@South" becomes "@North@South@", which contains "@South@" but not
						// "@Sou@"; a null selected area is searched as "@@".
						if(mAreaControl.length()>0){
							areaName = selectedArea !=null ? selectedArea : "";
							if(("@"+mAreaControl+"@").contains("@"+areaName+"@")==false){
								matched=false;
							}
						}
						if(matched){
							map = new HashMap<String,String>();
							map.put(cols[0], node.getId());
							String cnt="";
							// A db child gets its row count appended from a recursive call, which
							// queries the database again; e.g. three favorites give "Name(3)" and
							// none give "Name(0)".
							if(node.getType().equals(SPNodeData.TYPE_DB)){
								List<Map<String, String>> ai = node.getSimpleAdapterItems(ctx);
								if(ai==null){
									cnt="(0)";
								}else{
									cnt="("+String.valueOf(ai.size())+")";
								}					
							}
							map.put(cols[1], node.getName()+cnt);
						}
					}else if(o instanceof SPSearchData){
						final SPSearchData sd=(SPSearchData)o;
						final String event=sd.getEvent();
						// Search items become rows keyed by field and labelled by name unless
						// their event is one of these nine kinds; children of any other type yield
						// no row.
						if(!event.equals(SPSearchData.EVENT_CLASS) 
								&& !event.equals(SPSearchData.EVENT_PARAM) 
								&& !event.equals(SPSearchData.EVENT_DEVICE) 
								&& !event.equals(SPSearchData.EVENT_OAUTH)
								&& !event.equals(SPSearchData.EVENT_TOOLBAR)
								&& !event.equals(SPSearchData.EVENT_WEBSEARCH)
								&& !event.equals(SPSearchData.EVENT_APPSEARCH)
								&& !event.equals(SPSearchData.EVENT_POISEARCH)
								&& !event.equals(SPSearchData.EVENT_APPFILE)){
							map = new HashMap<String,String>();
							map.put(cols[0], sd.getField());
							map.put(cols[1], sd.getName());
						}
					}
					if(map != null){
						adapterItems.add(map);
					}
				}				
			}
		}
		return adapterItems;
	}	
	/**
	 * Returns the live items map of the child at position when that child is a node, else null;
	 * changes to the result change the child.
	 */
	public Map<String, SPLayerData> getChildItemsByPosition(int position) {
		Map<String, SPLayerData> items=null;
		if(this.items.size()>position){
			final SPLayerData l = getItemByPosition(position);
			if(l instanceof SPNodeData || l instanceof SPMainData){
				SPNodeData node = (SPNodeData) l;
				items = node.getItems();
			}
		}
		return items;
	}
	/**
	 * Linear scan in iteration order; -1 means the key is absent, and key must not be null.
	 */
	public int getChildItemPositionByKey(String key) {
		final Object[] list=items.keySet().toArray();
		int size=list.length;
		int index=-1;
		for(int i=0;i<size;i++){
			if(key.equals(list[i].toString())){
				index=i;
				break;
			}
		}
		return index;
	}
	/**
	 * Checks direct children first, then searches node children depth-first in iteration order and
	 * returns the first match; null when nothing matches or there are no children.
	 */
	public SPLayerData findItemById(String id){
		SPLayerData fn=null;
		if(items.isEmpty()==false){
			if(items.containsKey(id)){
				fn=items.get(id);
			}else{
				final Object[] list=items.values().toArray();
				final int size=list.length;
				for(int i=0;i<size;i++){
					if(list[i] instanceof SPNodeData){
						fn=((SPNodeData)list[i]).findItemById(id);
						if(fn!=null)break;
					}
				}
			}
		}
		return fn;
	}
	/**
	 * Returns the object from the no-argument clone(). With deep set it also walks the children:
	 * when this node is TYPE_NODE or the child is a main node, the child is cloned recursively
	 * with deep equal to !noref, and with noref that copy's items and adapterItems are set to
	 * null; other children use clone().
	 */
	public Object clone(final boolean deep,final boolean noref){
		final SPNodeData clonedObject=(SPNodeData)clone();
		if(clonedObject!=null && deep){
			Map<String,SPLayerData> cloneItems=new LinkedHashMap<String, SPLayerData>();
			Iterator<String> iterator=items.keySet().iterator();
			while(iterator.hasNext()){
				final String key=iterator.next();
				final SPLayerData ld=items.get(key);
				SPLayerData ld1;
				if(type.equals(SPNodeData.TYPE_NODE) || ld instanceof SPMainData){
					ld1= (SPLayerData) ((SPNodeData)ld).clone(noref == false,true);
					if(ld1!=null && noref==true) {
						final SPNodeData nd=(SPNodeData)ld1;
						nd.items=null;
						nd.adapterItems=null;
					}										
				}else{
					ld1= (SPLayerData) ld.clone();
				} 
				cloneItems.put(key, ld1);
			}
		}
		return clonedObject;
	}
	/**
	 * Only search and transaction nodes are scanned; every child is cast to SPSearchData, the loop
	 * reads all of them, and the last OAuth child in order is returned cast to SPDeviceData, or
	 * null.
	 */
	public SPDeviceData getOAuthItem(){
		SPDeviceData dd=null;
		if(type.equals(TYPE_SEARCH) || type.equals(TYPE_TRANSACTION)){
			boolean notFound=true;
			final Iterator<String> iterator=items.keySet().iterator();
			while(iterator.hasNext() && notFound){
				final SPSearchData sd=(SPSearchData) items.get(iterator.next());
				if(sd.getEvent().equals(SPSearchData.EVENT_OAUTH)){
					dd=(SPDeviceData)sd;
				}
			}
		}
		return dd;
	}
	/**
	 * Collects picker children whose data source starts with "http", in order; reset clears each
	 * collected child's picker JSON first. Any other type gives an empty list, never null.
	 */
	public ArrayList<SPDbData> getDynaPickerItems(boolean reset){
		final ArrayList<SPDbData> ddList=new ArrayList<SPDbData>();
		if(type.equals(TYPE_SEARCH) || type.equals(TYPE_TRANSACTION)){
			final Iterator<String> iterator=items.keySet().iterator();
			boolean notFound=true;
			while(iterator.hasNext() && notFound){
				final SPSearchData sd=(SPSearchData) items.get(iterator.next());
				if(sd.getEvent().equals(SPSearchData.EVENT_PICKER)){
					final SPDbData dd=(SPDbData)sd;
					final String src=dd.getDataSource();
					if(src.startsWith("http")){
						if(reset)dd.setPickerJson(null);
						ddList.add(dd);
					}
				}
			}			
		}
		return ddList;
	}
	/**
	 * True for a search node as soon as one child has an input event such as option, keyword or
	 * picker; any other type gives false.
	 */
	public boolean isSearchFormRequired(){
		boolean isFormRequire=false;
		if(type.equals(TYPE_SEARCH)){
			final Iterator<String> iterator=items.keySet().iterator();
			boolean notFound=true;
			while(iterator.hasNext() && notFound){
				final SPSearchData sd=(SPSearchData) items.get(iterator.next());
				final String qryEvent=sd.getEvent();
				if(qryEvent.equals(SPSearchData.EVENT_OPTION)
						|| qryEvent.equals(SPSearchData.EVENT_FILTER)
						|| qryEvent.equals(SPSearchData.EVENT_KEYWORD)
						|| qryEvent.equals(SPSearchData.EVENT_PICKER)
						|| qryEvent.equals(SPSearchData.EVENT_DATETIME)
						|| qryEvent.equals(SPSearchData.EVENT_CHECKBOX)
						|| qryEvent.equals(SPSearchData.EVENT_PICKERNODE)){
					notFound=false;
				} 				
			}
			if(notFound==false)isFormRequire=true;
		}
		return isFormRequire;
	}
	/**
	 * A search node counts as a widget search unless some child is a SuperKeyword, openLink, link
	 * or OAuth item, so a search node with no children gives true.
	 */
	public boolean isWidgetSearch() {
		boolean isWidgetRequire=false;
		if(type.equals(TYPE_SEARCH)){
			isWidgetRequire=true;
			final Iterator<String> iterator=items.keySet().iterator();
			while(iterator.hasNext() && isWidgetRequire){
				final SPSearchData sd=(SPSearchData) items.get(iterator.next());
				final String qryEvent=sd.getEvent();
				if(qryEvent.equals(SPSearchData.EVENT_SUPER_KEYWORD)
						|| qryEvent.equals(SPSearchData.EVENT_OPENLINK)
						|| qryEvent.equals(SPSearchData.EVENT_LINK)
						|| qryEvent.equals(SPSearchData.EVENT_OAUTH)){
					isWidgetRequire=false;
				} 				
			}
		}
		return isWidgetRequire;
	}
	/**
	 * Scans children in order: a child node that is a widget search gives true at once, and an
	 * OAuth search child gives false at once even after an earlier true. Any other search child
	 * except SuperKeyword, openLink or link sets true but keeps scanning; e.g. [keyword, OAuth]
	 * ends false.
	 */
	public boolean isWidgetRequiredNode() {
		boolean isWidgetRequired=false;
		if(type.equals(TYPE_NODE) || type.equals(TYPE_SEARCH)){
			final ArrayList<SPLayerData> items=getListItems();
			if(items!=null && items.size()!=0){
				final Iterator<SPLayerData> itr=items.iterator();
				while(itr.hasNext()){
					final SPLayerData item=itr.next();
					if(item instanceof SPNodeData){
						SPNodeData node=(SPNodeData)item;
						if(node.isWidgetSearch()){
							isWidgetRequired = true;
							break;
						}
					}
					else if(item instanceof SPSearchData){
						final SPSearchData searchData=(SPSearchData)item;
						final String qryEvent=searchData.getEvent();
						if(qryEvent.equals(SPSearchData.EVENT_OAUTH)){
							isWidgetRequired=false;
							break;
						}
						if(!qryEvent.equals(SPSearchData.EVENT_SUPER_KEYWORD)
								&& !qryEvent.equals(SPSearchData.EVENT_OPENLINK)
								&& !qryEvent.equals(SPSearchData.EVENT_LINK)){
							isWidgetRequired=true;
						}
					}
				}
			}
		}	
		return isWidgetRequired;
	}
	/**
	 * Returns the first child of a search node whose event equals the argument exactly, case
	 * included, or null.
	 */
	public SPSearchData getDataByEvent(String event) {
		SPSearchData result=null;
		if(type.equals(TYPE_SEARCH)){
			final Iterator<String> iterator=items.keySet().iterator();
			boolean notFound=true;
			while(iterator.hasNext() && notFound){
				final SPSearchData sd=(SPSearchData) items.get(iterator.next());
				final String qryEvent=sd.getEvent();
				if(qryEvent.equals(event)){
					result=sd;
					notFound=false;
				}
			}
		}
		return result;
	}	
}
