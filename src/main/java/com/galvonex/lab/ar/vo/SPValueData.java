/*
 * Search item carrying a single string value.
 */
package com.galvonex.lab.ar.vo;

public class SPValueData extends SPSearchData {
	protected String value;
	
	/**
	 * Stores its arguments as given; the no-argument constructor sets all four fields to empty
	 * strings.
	 */
	public SPValueData(String name, String event, String field, String value) {
		this.name = name;
		this.event = event;
		this.field = field;
		this.value = value;
	}

	public SPValueData() {
		name = "";
		event = "";
		field = "";
		value = "";
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
