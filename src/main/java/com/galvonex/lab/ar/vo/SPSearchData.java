/*
 * Abstract base for search form items: each has an event naming its kind, a field name and a
 * required flag. The EVENT_ constants are the event values that SPNodeData compares with equals,
 * so matching is case-sensitive, e.g. "OAuth" and "Date".
 */
package com.galvonex.lab.ar.vo;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SPSearchData extends SPLayerData 
		implements SPLayerData.SimpleListAdapterItems{
	public static final String EVENT_PARAM="para";
	public static final String EVENT_CLASS="class";
	public static final String EVENT_SUPER_KEYWORD="SuperKeyword";
	public static final String EVENT_OPENLINK="openLink";
	public static final String EVENT_LINK="link";
	public static final String EVENT_PICTURE="picture";
	public static final String EVENT_OAUTH="OAuth";
	public static final String EVENT_VIDEO="video";
	public static final String EVENT_SOUND="sound";
	public static final String EVENT_ADDRESS="address";
	public static final String EVENT_DATETIME="datetime";
	public static final String EVENT_CHECKBOX="checkbox";	
	public static final String EVENT_PICKER="picker";
	public static final String EVENT_PICKERNODE="pickernode";
	public static final String EVENT_OPTION="option";
	public static final String EVENT_FILTER="filter";
	public static final String EVENT_KEYWORD="keyword";
	public static final String EVENT_DEVICE="device";
	public static final String EVENT_TOOLBAR="toolbar";
	public static final String EVENT_FILELINK="fileLink";
	/**
	 * Unlike its neighbors, this constant is a field value, not an event value.
	 */
	public static final String FIELD_CLASS="addclass";
	public static final String EVENT_QRCODE = "QRCode";
	public static final String EVENT_AR_SCANNER = "ARScanner";
	public static final String EVENT_WEBSEARCH = "websearch";
	public static final String EVENT_APPSEARCH = "appsearch";
	public static final String EVENT_POISEARCH = "poisearch";
	public static final String EVENT_APPFILE = "appfile";
	public static final String EVENT_POINODE = "poinode";
	public static final String EVENT_DESCRIPTION = "description";
	public static final String EVENT_GENERAL = "general";
	public static final String EVENT_DBSEARCH = "dbsearch";
	public static final String EVENT_DATE = "Date";

	/**
	 * Holds one of the EVENT_ values and decides how the node queries treat this item.
	 */
	protected String event;
	protected String field;
	protected boolean required;
	
	public void setRequired(boolean required) {
		this.required = required;
	}
	public boolean isRequired() {
		return required;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Builds a new one-row list on each call: column 0 holds the field and column 1 the event,
	 * e.g. field "q" and event "keyword" give one map {col0: "q", col1: "keyword"}. SPNodeData's
	 * own rows for search items use the name as the label instead.
	 */
	@Override
	public List<Map<String, String>> getSimpleAdapterItems(Context ctx) {
		final String[] items=SPLayerData.simpleListItemColumns;
		List<Map<String, String>> children=new ArrayList<Map<String, String>>();
		Map<String, String> curChildMap = new HashMap<String, String>();
        curChildMap.put( items[0],field);
        curChildMap.put( items[1],event );
        children.add(curChildMap);		
		return children;
	}
}
