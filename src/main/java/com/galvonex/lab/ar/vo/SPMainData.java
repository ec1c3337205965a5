/*
 * Holds top-level node settings: index, info style, params, app version, check key, and font and
 * background colours. All of these are plain get/set fields; isIndexed is true when the index is
 * non-empty.
 */
package com.galvonex.lab.ar.vo;

public class SPMainData extends SPNodeData {
	private String mIndex;
	private String mAppVer;
	private String mParams;
	private String mFtColor;
	private String mBgColor;
	private String mCheckKey;

	/**
	 * The colour fields are not set here, so they stay null. The no-argument constructor sets
	 * every field to "" instead.
	 */
	public SPMainData(String index, String infoStyle, String params,
			String appVer, String checkKey) {
		super();
		mIndex = index;
		this.infoStyle = infoStyle;
		mAppVer = appVer;
		mParams = params;
		mCheckKey = checkKey;
	}

	public SPMainData() {
		super();
		mIndex = "";
		this.infoStyle = "";
		mAppVer = "";
		mParams = "";
		mFtColor = "";
		mBgColor = "";
		mCheckKey = "";
	}

	public String getCheckKey() {
		return mCheckKey;
	}

	public void setCheckKey(String checkKey) {
		this.mCheckKey = checkKey;
	}
	
	public String getIndex() {
		return mIndex;
	}
	
	/**
	 * Any non-empty index counts as indexed; a null index, set through a constructor or setIndex,
	 * makes this throw.
	 */
	public boolean isIndexed(){
		return (mIndex.length()!=0);
	}

	public void setIndex(String index) {
		this.mIndex = index;
	}

	@Override
	public String getInfoStyle() {
		return infoStyle;
	}

	@Override
	public void setInfoStyle(String infoStyle) {
		this.infoStyle = infoStyle;
	}

	public void setParams(String params) {
		mParams = params;
	}

	public String getParams() {
		return mParams;
	}

	public void setAppVer(String appVer) {
		mAppVer = appVer;
	}

	public String getAppVer() {
		return mAppVer;
	}

	public String getFtColor() {
		return mFtColor;
	}

	public void setFtColor(String ftColor) {
		this.mFtColor = ftColor;
	}

	public String getBgColor() {
		return mBgColor;
	}

	public void setBgColor(String bgColor) {
		this.mBgColor = bgColor;
	}
}
