/*
 * Free-text search item with an example string, a numeric flag and a limit.
 */
package com.galvonex.lab.ar.vo;

public class SPTextData extends SPSearchData {
	private String mExample;
	private boolean mNumeric;
	private int mLimit;
	
	public SPTextData(){
		name = "";
		event = "";
		field = "";
		mExample = "";
		mNumeric = false;
	}
	
	/**
	 * Leaves the example null and numeric false, unlike the no-argument constructor, which sets
	 * the example to ""; the limit starts at zero in every case.
	 */
	public SPTextData(String name, String event, String field) {
		this.name = name;
		this.event = event;
		this.field = field;		
	}
	
	public SPTextData(String name, String event, String field, String example, boolean numeric) {
		this(name, event, field);
		mNumeric = numeric;
		mExample = example;
	}
	
	public String getExample() {
		return mExample;
	}

	public void setExample(String example) {
		mExample = example;
	}

	public boolean isNumeric() {
		return mNumeric;
	}

	public void setNumeric(boolean numeric) {
		mNumeric = numeric;
	}

	public void setLimit(int limit) {
		mLimit = limit;
	}

	public int getLimit() {
		return mLimit;
	}
	
}
