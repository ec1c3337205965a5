package com.galvonex.lab.ar.vo;

public class SPDeviceData extends SPSearchData {
	/**
	 * Code strings for mIntent. The two "address" keys and the two "mobile" keys differ only by
	 * prefix.
	 */
	public static final String DATA_SOURCE = "A";
	public static final String INTENT_PLURK = "PK";
	public static final String INTENT_TWITTER = "TT";
	public static final String INTENT_FACEBOOK = "FB";
	public static final String INTENT_YAHOO_DIGU = "YD";
	public static final String INTENT_ADDRESS_LNG = "longt.address";
	public static final String INTENT_ADDRESS_LAT = "lat.address";
	public static final String INTENT_PHONE_LNG = "longt.mobile";
	public static final String INTENT_PHONE_LAT = "lat.mobile";
	public static final String INTENT_PHONE_SRC = "source";

	private String mIntent;

	/**
	 * constructor
	 * 
	 * @param name
	 *            reference to SPSearchData.name
	 * @param event
	 *            reference to SPSearchData.event
	 * @param field
	 *            reference to SPSearchData.field
	 * @param intent
	 *            reference to mIntent
	 */
	public SPDeviceData(String name, String event, String field, String intent) {
		super();
		this.name = name;
		this.event = event;
		this.field = field;
		this.mIntent = intent;
	}

	/**
	 * Every field starts as "", so getIntent returns non-null unless setIntent is given null.
	 */
	public SPDeviceData() {
		super();
		this.name = "";
		this.event = "";
		this.field = "";
		this.mIntent = "";
	}

	/**
	 * @param intent
	 *            reference to mIntent
	 */
	public void setIntent(String intent) {
		this.mIntent = intent;
	}

	public String getIntent() {
		return mIntent;
	}
}
