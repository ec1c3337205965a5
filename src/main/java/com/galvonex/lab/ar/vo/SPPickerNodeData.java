/*
 * Extends SPDbData with upper and lower integer values, both zero until their setters are called.
 */
package com.galvonex.lab.ar.vo;

public class SPPickerNodeData extends SPDbData {
	private static final boolean LOCAL_LOGD=false;
	private static final String TAG=SPPickerNodeData.class.getSimpleName();
	private int mUpper;
	private int mLower;
	
	public void setUpper(int upper) {
		mUpper = upper;
	}

	public int getUpper() {
		return mUpper;
	}

	public void setLower(int lower) {
		mLower = lower;
	}

	public int getLower() {
		return mLower;
	}
	
}
