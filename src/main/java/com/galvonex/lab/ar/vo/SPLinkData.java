/*
 * Holds a link value together with an intent code string. Three checks compare that code with the
 * private constants "1", "2" and "3".
 */
package com.galvonex.lab.ar.vo;

public class SPLinkData extends SPValueData {
	private static final String TOOLBAR_ENABLED = "1";
	private static final String LINKOUT_ENABLED = "2";
	private static final String JUMPOUT_ENABLED = "3";

	/**
	 * Starting at "" makes the checks return false instead of throwing; setIntent(null) would make
	 * them throw a NullPointerException.
	 */
	private String mIntent = "";

	public void setIntent(String intent) {
		this.mIntent = intent;
	}

	public String getIntent() {
		return mIntent;
	}

	public boolean isToolbarEnabled() {
		return mIntent.equals(TOOLBAR_ENABLED);
	}

	public boolean isLinkOutEnabled(){
		return mIntent.equals(LINKOUT_ENABLED);
	}
	
	public boolean isJumpOutEnabled() {
		return mIntent.equals(JUMPOUT_ENABLED);
	}
}
