/*
 * Holds a checkbox field's three comma-separated strings: name:value pairs, ids and values. Each
 * is stored exactly as given and split on FILED_DELIMITER only when it is read back.
 * VALUE_DELIMITER comes from the global config key form_checkbox_value_delimiter, and falls back
 * to "^" when that key is empty or absent.
 */
package com.galvonex.lab.ar.vo;

import android.text.TextUtils;

import com.galvonex.lab.ar.SPEnv;

public class SPCheckboxData extends SPSearchData {
	public static final String NAME_VALUE_CONCAT = ":";
	public static final String FILED_DELIMITER = ",";
	/**
	 * Evaluated once, when the class loads, so a later change to the global config is not seen
	 * here; the config is read a second time when the key is non-empty.
	 */
	public static final String VALUE_DELIMITER = SPEnv.getInstance().getGlobalConfig()
			.optString("form_checkbox_value_delimiter").length() == 0 ? "^"
			: SPEnv.getInstance().getGlobalConfig().optString("form_checkbox_value_delimiter");

	// name:value,name:value
	private String mCheckItems;

	// id,id,...
	private String mCheckParas;

	// value,value,...
	private String mCheckValues;

	/**
	 * ex. name:value,name:value,...
	 * 
	 * @param checks
	 *            reference to mCheckItems
	 */
	public void setCheckItems(String checks) {
		mCheckItems = checks;
	}

	public String[] getCheckItems() {
		// TextUtils.split gives an empty array for "", so an empty string yields zero items rather
		// than one blank item.
		return TextUtils.split(mCheckItems, FILED_DELIMITER);
	}

	/**
	 * ex. id,id,...
	 * 
	 * @param paras
	 *            reference to mCheckParas
	 */
	public void setCheckParas(String paras) {
		mCheckParas = paras;
	}

	public String[] getCheckParas() {
		return TextUtils.split(mCheckParas, FILED_DELIMITER);
	}

	/**
	 * ex. value,value,...
	 * 
	 * @param values
	 *            reference to mCheckValues
	 */
	public void setCheckValues(String values) {
		mCheckValues = values;
	}

	public String[] getCheckValues() {
		return TextUtils.split(mCheckValues, FILED_DELIMITER);
	}
}
