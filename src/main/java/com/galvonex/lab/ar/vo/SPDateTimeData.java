/*
 * Adds to the device data two strings, positive and negative, that both start as "" rather than
 * null. The INTENT constants mark time-only, date-only, or date-and-time.
 */
package com.galvonex.lab.ar.vo;

public class SPDateTimeData extends SPDeviceData {
	public static final String INTENT_TIME = "0";
	public static final String INTENT_ONLY_DATE = "1";
	public static final String INTENT_DATE_AND_TIME = "2";

	private String mPositive = "";
	private String mNegative = "";

	public void setPositive(String positive) {
		mPositive = positive;
	}

	public String getPositive() {
		return mPositive;
	}

	public void setNegative(String negative) {
		mNegative = negative;
	}

	public String getNegative() {
		return mNegative;
	}
}
