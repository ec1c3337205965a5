package com.galvonex.lab.ar.vo;

public class SPMediaData extends SPSearchData {
	private int mLimit;

	/**
	 * constructor
	 */
	public SPMediaData() {
		super();
		this.mLimit = 0;
	}

	/**
	 * 
	 * @param name
	 *            reference to SPSearchData.name
	 * @param event
	 *            reference to SPSearchData.event
	 * @param field
	 *            reference to SPSearchData.field
	 * @param limit
	 *            reference to mLimit
	 */
	public SPMediaData(String name, String event, String field, int limit) {
		super();
		this.name = name;
		this.event = event;
		this.field = field;
		this.mLimit = limit;
	}

	/**
	 * Widens the int field to long. Values above Integer.MAX_VALUE cannot be stored. The default
	 * is 0.
	 */
	public long getLimit() {
		return mLimit;
	}

	/**
	 * @param limit
	 *            reference to mLimit
	 */
	public void setLimit(int limit) {
		this.mLimit = limit;
	}
}
