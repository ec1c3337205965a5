/*
 * Holds a saved favorite as plain fields: a row id, the cid, uid and C values, an address, user1,
 * float coordinates, and a creation-time string. The constructor also copies user1 into the
 * inherited name field, so code that reads name gets the same text.
 */
package com.galvonex.lab.ar.vo;

public class SPFavoriteData extends SPLayerData {
	private int mRowId;
	private String mCid;
	private int mUid;
	private int mC;
	private String mAddress;
	private String mUser1;
	private float mLat;
	private float mLongt;
	private String mCreateTime;
	
	public SPFavoriteData(int rowId, String cid, int uid, int C, String address, String user1, float lat, float longt, String createTime){
		mRowId = rowId;
		mCid = cid;
		mUid = uid;
		mC = C;
		mAddress = address;
		mUser1 = user1;
		mLat = lat;
		mLongt = longt;
		mCreateTime = createTime;
		// Only the constructor links name to user1; a later setUser1 leaves name unchanged.
		name = mUser1;
	}

	public int getRowId() {
		return mRowId;
	}

	public void setRowId(int rowId) {
		this.mRowId = rowId;
	}

	public String getCid() {
		return mCid;
	}

	public void setCid(String cid) {
		this.mCid = cid;
	}

	public int getUid() {
		return mUid;
	}

	public void setUid(int uid) {
		this.mUid = uid;
	}

	public int getC() {
		return mC;
	}

	public void setC(int C) {
		this.mC = C;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getUser1() {
		return mUser1;
	}

	public void setUser1(String user1) {
		this.mUser1 = user1;
	}

	public float getLat() {
		return mLat;
	}

	public void setLat(float lat) {
		this.mLat = lat;
	}

	public float getLongt() {
		return mLongt;
	}

	public void setLongt(float longt) {
		this.mLongt = longt;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}
	
	
}
