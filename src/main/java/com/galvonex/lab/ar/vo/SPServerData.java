/*
 * Layer entry that adds a parameter string and an intent string, both null until set.
 */
package com.galvonex.lab.ar.vo;

public class SPServerData extends SPLayerData {
	private String mParams;
	private String mIntent;
	public String getParams() {
		return mParams;
	}
	public void setParams(String params) {
		this.mParams = params;
	}
	public String getIntent() {
		return mIntent;
	}
	public void setIntent(String intent) {
		mIntent = intent;
	}
	
}
