package com.galvonex.lab.ar.vo;

/**
 * An area from the service data: value is its key, name the shown text, code and ccTLD go to
 * the servers, checkKey signs requests, lat and lng place it on the map.
 */
public class SPAreaData extends SPLayerData {
	private String mValue;
	private String mCode;
	private String mCcTLD;
	private String mCheckKey;
	private double mLat;
	private double mLng;

	public SPAreaData() {
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getCcTLD() {
		return mCcTLD;
	}

	public void setCcTLD(String ccTLD) {
		mCcTLD = ccTLD;
	}

	public String getCheckKey() {
		return mCheckKey;
	}

	public void setCheckKey(String checkKey) {
		mCheckKey = checkKey;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double lat) {
		mLat = lat;
	}

	public double getLng() {
		return mLng;
	}

	public void setLng(double lng) {
		mLng = lng;
	}
}
