/*
 * Receives SAX element events and routes each element to a handler object held in a
 * name-to-handler map. Most elements are routed by their own name, and a QueryItem is routed by
 * its qryEvent attribute. Layer elements inside MainLayer go to the main layer handler and are
 * attached to the root. Other Layer elements are attached to a parent found by cutting the last
 * four characters off their id. Text arrives through characters, is passed trimmed to the matching
 * handler's endTag and is then cleared, while server URLs, areas and keyed values build up inside
 * their handlers and are read back through the map getters.
 */
package com.galvonex.lab.ar;

import com.galvonex.lab.ar.vo.SPAreaData;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPMainData;
import com.galvonex.lab.ar.vo.SPNodeData;
import com.galvonex.lab.ar.vo.SPServerData;
import com.galvonex.lab.ar.vo.SPToolbarData;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserAreaHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserCheckboxHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserDateTimeHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserDbHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserDeviceHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserFilterHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserKeyHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserLinkHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserMainLayerHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserMediaHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserOptionHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserOutPickerHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserOutSearchHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserServerHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserSubLayerHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserTextHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserToolbarHandler;
import com.galvonex.lab.ar.vo.parserelement.SPSaxParserValueHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

/**
 * Nothing here clears the root node or the handlers, so a second document fed to the same instance
 * adds to the same tree and the same handler maps.
 */
public class SPSaxParserAdapter {
	private static final String TAG = SPSaxParserAdapter.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	
	/**
	 * These strings serve as element names, attribute names and compared values. Several of them
	 * share a string, so they select the same map entry: KEY_PARAM and KEY_SERVER_PARAM are both
	 * para, and the three intent keys are equal.
	 */
	public static final String KEY_NAME = "Name";
	public static final String KEY_QUERYITEM = "QueryItem";			
	/**
	 * Name of the QueryItem attribute whose value, not the element name, picks the handler.
	 */
	public static final String KEY_QRYEVENT = "qryEvent";
	public static final String KEY_QRYFIELD = "qryField";
	public static final String KEY_QRYTYPE = "qryType";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_LAYER = "Layer";
	
	public static final String KEY_DATETIME = "datetime";
	public static final String KEY_DEVICE = "device";
	public static final String KEY_DEVICE_INTENT = "intent";

	
	public static final String KEY_TOOLBAR = "toolbar";
	public static final String KEY_SID = "sid";
	public static final String KEY_AR_SCANNER = "ARScanner";
	public static final String KEY_APPSEARCH = "appsearch";
	public static final String KEY_APPFILE = "appfile";
	public static final String KEY_POISEARCH = "poisearch";
	public static final String KEY_DATE = "Date";

	public static final String KEY_CHECKBOX = "checkbox";
	public static final String KEY_SELECTITEM = "selectItem";
	public static final String KEY_SELECTFIELD = "selectField";
	public static final String KEY_SELECTVALUE = "selectValue";
	
	public static final String KEY_CHECKITEM = "checkItem";
	public static final String KEY_CHECKPK = "checkPk";
	public static final String KEY_CHECKVALUE = "checkValue";
	
	public static final String KEY_OPTION = "option";
	public static final String KEY_NUMERIC = "numeric";
	public static final String KEY_INFOSTYLE = "infoStyle";
	public static final String KEY_INTERVAL = "interval";
	public static final String KEY_LOWER = "lower";
	public static final String KEY_UPPER = "upper";
	
	public static final String KEY_OAUTH = "OAuth";
	public static final String KEY_PICTURE = "picture";
	public static final String KEY_VIDEO = "video";
	public static final String KEY_SOUND = "sound";
	public static final String KEY_GENERAL = "general";

	public static final String KEY_FILELINK = "fileLink";
	public static final String KEY_DBSEARCH = "dbsearch";
	public static final String KEY_WEBSEARCH = "websearch";
	public static final String KEY_OPENLINK = "openLink";
	
	public static final String KEY_INDEX = "index";
	public static final String KEY_BGCOLOR = "bgColor";
	public static final String KEY_TEXT_COLOR = "ftColor";
	
	public static final String KEY_SUPER_KEYWORD = "SuperKeyword";
	public static final String KEY_KEYWORD = "keyword";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_FOREIGNKEY = "fk";
	public static final String KEY_PRIMARYKEY = "pk";
	public static final String KEY_HIDDEN = "hidden";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_QRCODE= "QRCode";
	
	public static final String KEY_N = "N";
	public static final String KEY_Y = "Y";
	
	//Picker
	public static final String KEY_PICKER = "picker";
	public static final String KEY_DATASOURCE = "ds";
	public static final String KEY_FIELDNAME = "fieldName";
	public static final String KEY_RETURNFIELD = "returnField";
	public static final String KEY_TABLENAME = "table";
	
	public static final String KEY_ORDERFIELD = "order";
	public static final String KEY_CHECKPARA = "checkPara";
	
	public static final String KEY_SEARCHSCOPE = "searchScope";
	
	public static final String KEY_SEARCH = "search";

	public static final String KEY_FILTER = "filter";
	
	public static final String KEY_POINODE = "poinode";
	
	public static final String KEY_PICKERNODE = "pickernode";
	
	public static final String KEY_PARAM = "para";
	public static final String KEY_CLASS = "class";
			
	public static final String KEY_METHOD = "method";
	public static final String KEY_NODE = "node";
	public static final String KEY_NODE_INTENT = "intent";
	public static final String KEY_POSITIVE = "positive";
	public static final String KEY_NEGATIVE = "negative";
	public static final String KEY_SHOWNAME = "showname";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_REQUIRED = "required";
	public static final String KEY_PASSVALUE = "passValue";
	
	public static final String KEY_EXTEND = "extend";
	// server p list

	public static final String KEY_SERVER = "server";
	public static final String KEY_SERVER_PARAM = "para";
	public static final String KEY_SERVER_INTENT = "intent";

	// area
	public static final String KEY_AREA = "Area";
	public static final String KEY_AREA_VALUE = "value";
	public static final String KEY_AREA_NAME = "name";
	public static final String KEY_AREA_CODE = "code";
	public static final String KEY_AREA_LAT = "lat";
	public static final String KEY_AREA_LNG = "lon";
	public static final String KEY_AREA_CCTLD = "ccTLD";
	public static final String KEY_AREA_CHECK_KEY = "checkPK";
	public static final String KEY_AREA_CONTROL = "areaControl";

	// serverList
	public static final String KEY_SEARCHSERVER_URL = "SearchServerUrl";
	public static final String KEY_FILESERVER_URL = "FileServerUrl";
	public static final String KEY_TIMESTAMP_URL = "TimeStampUrl";
	public static final String KEY_APSERVER_URL = "APServerUrl";

	public static final String KEY_LINK = "link";
	public static final String KEY_ID = "id";
	

	public static final String KEY_ACTION = "Action";

	public static final String KEY_ICONUPDATETIME = "IconUpdateTime";
	public static final String KEY_UPDATETIME = "UpdateTime";
	public static final String KEY_SUB_VERSION = "av";
	public static final String KEY_APPCODE = "AppCode";
	
	public static final String KEY_APPVER = "AppVer_Android";
	public static final String KEY_ANDROIDAPPVER = "AndroidAppVer";
	public static final String KEY_ANDROIDAPPDESC = "AndroidAppDesc";
	public static final String KEY_ANDROIDNEWINFO = "AndroidNewInfo";
	
	public static final String KEY_EXAMPLE = "example";
	
	public static final String KEY_MAINLAYER = "MainLayer";
	
	public static final String KEY_SUBLAYER = "SubLayer";
	
	public static final String KEY_VALUE = "value";

	private ArrayList<SPAreaData> mAreaList;
	private HashMap<String, SPServerData> mServerMap;
	/**
	 * Maps an element name or a qryEvent value to its handler. One handler instance is registered
	 * under several keys, so those keys share its state.
	 */
	private HashMap<String, SPSaxParserHandler> mMap;
	/**
	 * Root of the parsed tree. Main layer nodes are added here by id, and so are parentless nodes
	 * when the config flag allows it.
	 */
	private SPMainData mRootLayer;
	/**
	 * Last parent found for a sub layer node. It is reused while consecutive nodes share the same
	 * parent id.
	 */
	private SPNodeData mParentNode;
	/**
	 * True from the start of MainLayer until the end of MainLayer or SubLayer. It decides which
	 * layer handler Layer and QueryItem use.
	 */
	private boolean mIsMainLayer;
	/**
	 * qryEvent value of the open QueryItem, kept so that the end event reaches the same handler as
	 * the start event.
	 */
	private String mHandle_key;
	/**
	 * Text gathered for the element now open. It is reset to empty after every end event.
	 */
	private String mChars;

	/**
	 * Handlers are registered before any event can arrive. mChars starts empty so the first chunk
	 * is not joined onto the text null.
	 */
	public SPSaxParserAdapter() {
		mRootLayer = new SPMainData();
		mMap = new HashMap<String, SPSaxParserHandler>();
		initMap();
		mChars = "";
		mAreaList = new ArrayList<SPAreaData>();
		mServerMap = new HashMap<String, SPServerData>();
	}
	
	public SPMainData getRootLayer(){
		return mRootLayer;
	}
	
	/**
	 * Registers each handler under every key it serves. endElement and getKeyMap reach the key
	 * handler through KEY_NAME, and getServerMap reaches the server handler through
	 * KEY_TIMESTAMP_URL, so those two registrations must stay.
	 */
	private void initMap() {

		SPSaxParserSubLayerHandler subLayerHandler = new SPSaxParserSubLayerHandler();
		mMap.put(KEY_LAYER, subLayerHandler);
		
		SPSaxParserMainLayerHandler mainLayerHandler = new SPSaxParserMainLayerHandler();
		mMap.put(KEY_MAINLAYER, mainLayerHandler);
		
		SPSaxParserValueHandler valeHandler = new SPSaxParserValueHandler();
		// One value handler serves class, para, Date, dbsearch and SuperKeyword, so a lookup
		// through KEY_SERVER_PARAM lands here as well.
		mMap.put(KEY_CLASS, valeHandler);
		mMap.put(KEY_PARAM, valeHandler);
		mMap.put(KEY_DATE, valeHandler);
		mMap.put(KEY_DBSEARCH, valeHandler);
		mMap.put(KEY_SUPER_KEYWORD, valeHandler);

		SPSaxParserLinkHandler linkHandler = new SPSaxParserLinkHandler();
		mMap.put(KEY_LINK, linkHandler);
		mMap.put(KEY_FILELINK, linkHandler);
		mMap.put(KEY_WEBSEARCH, linkHandler);
		mMap.put(KEY_QRCODE, linkHandler);
		mMap.put(KEY_AR_SCANNER, linkHandler);
		mMap.put(KEY_OPENLINK, linkHandler);

		SPSaxParserOutSearchHandler outSearchHandler = new SPSaxParserOutSearchHandler();
		mMap.put(KEY_APPSEARCH, outSearchHandler);
		mMap.put(KEY_POISEARCH, outSearchHandler);
		mMap.put(KEY_APPFILE, outSearchHandler);

		SPSaxParserDeviceHandler deviceHandler = new SPSaxParserDeviceHandler();
		mMap.put(KEY_DEVICE, deviceHandler);
		mMap.put(KEY_OAUTH, deviceHandler);

		SPSaxParserDateTimeHandler datetimeHandler = new SPSaxParserDateTimeHandler();
		mMap.put(KEY_DATETIME, datetimeHandler);

		SPSaxParserOptionHandler optionHandler = new SPSaxParserOptionHandler();
		mMap.put(KEY_OPTION, optionHandler);

		SPSaxParserDbHandler pickerHandler = new SPSaxParserDbHandler();
		mMap.put(KEY_PICKER, pickerHandler);

		SPSaxParserToolbarHandler toolbarHandler = new SPSaxParserToolbarHandler();
		mMap.put(KEY_TOOLBAR, toolbarHandler);

		SPSaxParserCheckboxHandler checkboxHandler = new SPSaxParserCheckboxHandler();
		mMap.put(KEY_CHECKBOX, checkboxHandler);
		
		SPSaxParserOutPickerHandler outpickerHandler = new SPSaxParserOutPickerHandler();
		mMap.put(KEY_PICKERNODE, outpickerHandler);
		
		SPSaxParserFilterHandler filterHandler = new SPSaxParserFilterHandler();
		mMap.put(KEY_FILTER, filterHandler);
		mMap.put(KEY_POINODE, filterHandler);
		
		SPSaxParserMediaHandler mediaHanlder = new SPSaxParserMediaHandler();
		mMap.put(KEY_SOUND, mediaHanlder);
		mMap.put(KEY_PICTURE, mediaHanlder);
		mMap.put(KEY_VIDEO, mediaHanlder);
		mMap.put(KEY_GENERAL, mediaHanlder);
		
		SPSaxParserTextHandler textHandler = new SPSaxParserTextHandler();
		mMap.put(KEY_KEYWORD, textHandler);
		mMap.put(KEY_DESCRIPTION,textHandler);		
		mMap.put(KEY_ADDRESS, textHandler);		
		
		SPSaxParserServerHandler serverHandler = new SPSaxParserServerHandler();
		mMap.put(KEY_SEARCHSERVER_URL, serverHandler);
		mMap.put(KEY_FILESERVER_URL, serverHandler);
		mMap.put(KEY_TIMESTAMP_URL, serverHandler);
		mMap.put(KEY_APSERVER_URL, serverHandler);
		
		SPSaxParserAreaHandler areaHandler = new SPSaxParserAreaHandler();
		mMap.put(KEY_AREA,areaHandler);	
		
		SPSaxParserKeyHandler keyHandler = new SPSaxParserKeyHandler();
		mMap.put(KEY_UPDATETIME, keyHandler);	
		mMap.put(KEY_ICONUPDATETIME, keyHandler);	
		mMap.put(KEY_NAME, keyHandler);	
		mMap.put(KEY_ANDROIDAPPVER,keyHandler);	
		mMap.put(KEY_ANDROIDAPPDESC, keyHandler);	
		mMap.put(KEY_ANDROIDNEWINFO, keyHandler);	
		mMap.put(KEY_APPCODE,keyHandler);
	}

	/**
	 * Dispatches a start event. Layer and MainLayer are handled by name, QueryItem by its qryEvent
	 * attribute, and anything else by its own name; names with no handler are ignored. An
	 * exception from a handler is caught and dropped, so parsing goes on with the next event.
	 */
	public void startElement(String localName, Attributes attributes) {
		try {
			if (localName.equals(KEY_LAYER)) {
				// Inside MainLayer a Layer is built by the main layer handler, and elsewhere by
				// the sub layer handler. endElement makes the same choice, so the start and end
				// events reach one handler.
				if (mIsMainLayer)
					mMap.get(KEY_MAINLAYER).startTag(attributes);
				else
					mMap.get(KEY_LAYER).startTag(attributes);

			} else if (localName.equals(KEY_MAINLAYER)) {
				// MainLayer itself creates nothing. It only switches later Layer and QueryItem
				// elements to the main layer handler.
				mIsMainLayer = true;
			} else if (localName.equals(KEY_QUERYITEM)) {
				// Example: a QueryItem with qryEvent websearch is started by the link handler. A
				// missing or unmapped qryEvent gives a null handler, and the start is skipped.
				mHandle_key = attributes.getValue(KEY_QRYEVENT);
				SPSaxParserHandler handler = mMap.get(mHandle_key);
				if (handler != null) {
					handler.startTag(attributes);
				}
			} else {
				SPSaxParserHandler handler = mMap.get(localName);
				if (handler != null) {
					// The element name is passed along because one handler serves several names,
					// such as picture, video, sound and general for the media handler.
					handler.startTag(localName,attributes);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Dispatches an end event and finishes the matching object. Layer nodes are linked into the
	 * tree, QueryItem results are added to the open layer, and other elements receive their
	 * trimmed text. mChars is cleared after the try block, so it is cleared even when a handler
	 * throws.
	 */
	public void endElement(String localName) {
		try {
			if (localName.equals(KEY_MAINLAYER)) {
				// Both MainLayer and SubLayer end main layer mode. SubLayer has no handler, so its
				// start event does nothing.
				mIsMainLayer = false;
				// here is the main layer end element
			} else if (localName.equals(KEY_SUBLAYER)) {
				mIsMainLayer = false;
				// here is the out layer end element
			} else if (localName.equals(KEY_LAYER)) {
				// The layer's name is read under Name from the key handler's map, the same map
				// that getKeyMap returns.
				String mNameValue = ((SPSaxParserKeyHandler) mMap.get(KEY_NAME))
						.getServerMap().get(KEY_NAME);

				if (mIsMainLayer) {
					SPNodeData node = (SPNodeData) mMap
							.get(KEY_MAINLAYER).endTag(mNameValue);
					// Main layer nodes go straight under the root, keyed by their own id.
					String nodeid = node.getId();
					mRootLayer.addItemById(nodeid, node);
				} else {
					SPNodeData node = (SPNodeData) mMap
							.get(KEY_LAYER).endTag(mNameValue);
					String nodeid = node.getId();

					// A node with an empty id is neither linked nor given its extend items.
					if (nodeid.length() == 0)
						return;
					
					try {
						// Ids nest in four-character steps: a node 00010002 has the parent 0001.
						// An id shorter than four characters makes substring throw. The catch
						// below then prints the trace and leaves the node unlinked, but its extend
						// is still resolved.
						String parentid = nodeid.substring(0,
								nodeid.length() - 4);
						
						// The parent is looked up again only when the parent id changes, so
						// siblings listed one after another need just one findItemById call on the
						// root.
						if (mParentNode == null
								|| !mParentNode.getId().equals(parentid)) {
							mParentNode = (SPNodeData) mRootLayer
									.findItemById(parentid);
						}
						if (mParentNode != null) {
							// Children of a toolbar node go into its first item rather than into
							// the node itself. That first item must be an SPToolbarData or the
							// cast throws.
							if (mParentNode.getType().equals(KEY_TOOLBAR)) {
								SPToolbarData x = (SPToolbarData) mParentNode
										.getItemByPosition(0);
								((SPToolbarData) mParentNode.getItemByPosition(0))
										.addItem(node);
							} else {
								mParentNode.addItemById(nodeid, node);
							}
						} else {
							// When no parent is found, the node joins the root only if the global
							// config flag parser_no_parent_enabled is true. Otherwise it is added
							// nowhere.
							if (SPEnv.getInstance().getGlobalConfig()
									.optBoolean("parser_no_parent_enabled")) {
								mRootLayer.addItemById(nodeid, node);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// ------------- handle duplicate node
					if (node.getExtend() != null
							&& node.getExtend().length() != 0) {
						// A node whose extend names another id takes that node's items. The id is
						// searched first under the current parent and then from the root; if
						// neither search finds it, the node keeps its own items.
						SPNodeData tempNode = null;
						if (mParentNode != null) {
							tempNode = (SPNodeData) mParentNode
									.findItemById(node.getExtend());
						}
						if (tempNode == null) {
							tempNode = (SPNodeData) mRootLayer
									.findItemById(node.getExtend());
						}
						if (tempNode != null) {
							node.setItems(tempNode.getItems());
						}
					}
				}

			} else if (localName.equals(KEY_QUERYITEM)) {
				// The handler comes from the qryEvent saved at the start, and its endTag result is
				// stored in the open layer handler under the handler's id. If the start found no
				// handler, the call on null throws and the outer catch skips the item.
				SPSaxParserHandler handler = mMap.get(mHandle_key);
				if (mIsMainLayer) {
					mMap.get(KEY_MAINLAYER)
							.addItemById(handler.getId(),handler.endTag(""));
				} else {
					mMap.get(KEY_LAYER)
							.addItemById(handler.getId(),handler.endTag(""));
				}
			} else if (localName.equals(KEY_NAME)) {
				// Name text reaches the key handler trimmed, so indentation and line breaks from
				// the XML layout are not stored.
				mMap.get(KEY_NAME).endTag(mChars.trim());
			} else {
				// Other mapped elements get their gathered text trimmed; for example, a keyword
				// element holding " Museum " gives Museum to the text handler.
				SPSaxParserHandler handler = mMap.get(localName);
				if (handler != null) {
					handler.endTag(mChars.trim());
				}
			}
		} catch (Exception e) {
		}
		// Because the text is cleared at every end event, text that comes before a nested element
		// is lost, and a parent receives only the text after its last child.
		mChars = "";
	}

	/**
	 * Chunks are joined as they arrive, and the whole text is trimmed when the element ends.
	 * Chunks "a " and "b" give "a b".
	 */
	public void characters(String characters) {
		if (characters != null) {
			mChars += characters;
		}
	}

	/**
	 * Forwards to the handler under key and returns the id it gives. An unmapped key makes
	 * mMap.get return null, so the call throws NullPointerException.
	 */
	public String startTag(String key, Attributes attri) throws Exception {
		String id = mMap.get(key).startTag(attri);
		return id;
	}

	/**
	 * Returns whatever the handler under key builds from name. An unmapped key throws
	 * NullPointerException.
	 */
	public SPLayerData endTag(String key, String name) throws Exception {
		SPLayerData data = mMap.get(key).endTag(name);
		return data;
	}
	
	/**
	 * Lets a caller store an item in a handler chosen by key, the same way QueryItem results are
	 * added to the open layer.
	 */
	public void addItemById(String key, String id, SPLayerData item){
		mMap.get(key).addItemById(id, item);
	}

	/**
	 * Returns the map held by the area handler; no copy is made here.
	 */
	public LinkedHashMap<String, SPAreaData> getAreaMap() {
		return ((SPSaxParserAreaHandler) mMap.get(KEY_AREA)).getServerMap();
	}
	
	/**
	 * Gives the same map that endElement reads the layer name from.
	 */
	public LinkedHashMap<String, String> getKeyMap() {
		return ((SPSaxParserKeyHandler) mMap.get(KEY_NAME)).getServerMap();
	}
	

	/**
	 * Any of the four server URL keys reaches the same handler; KEY_TIMESTAMP_URL is simply the
	 * one used for the lookup.
	 */
	public LinkedHashMap<String, SPServerData> getServerMap() {
		return ((SPSaxParserServerHandler) mMap.get(KEY_TIMESTAMP_URL))
				.getServerMap();
	}
}
