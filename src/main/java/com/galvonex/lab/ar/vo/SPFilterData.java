package com.galvonex.lab.ar.vo;

public class SPFilterData extends SPSearchData {
	public static final String MIN_NAME = "0";
	public static final String MIN_VALUE = "0";
	/**
	 * Not final, so the label can be replaced at runtime. Each getArrayAdapterItems call reads the
	 * current value.
	 */
	public static String MAX_NAME = "不限";
	public static final String MAX_VALUE = "*";
	
	public static final String SEARCH_DELIMITER = "^";
	
	private int mInterval;
	
	protected String mUnit;
	
	private int mLower;
	private int mUpper;

	/**
	 * constructor 
	 *             
	 * @param name
	 *            reference to SPSearchData.name
	 * @param event
	 *            reference to SPSearchData.event
	 * @param field
	 *            reference to SPSearchData.field
	 * @param unit
	 *            reference to mUnit
	 * @param lower
	 *            reference to mLower
	 * @param upper
	 *            reference to mUpper
	 * @param interval
	 *            reference to mInterval
	 */
	public SPFilterData(String name, String event, String field, String unit,
			int lower, int upper, int interval) {
		super();
		this.name = name;
		this.event = event;
		this.field = field;
		this.mUnit = unit;
		this.mLower = lower;
		this.mUpper = upper;
		this.mInterval = interval;
	}

	public SPFilterData() {
		super();
		this.name = "";
		this.event = "";
		this.field = "";
		this.mUnit = "";
		this.mLower = 0;
		this.mUpper = 0;
		this.mInterval = 0;
	}

	/**
	 * @param unit
	 *            reference to mUnit
	 */
	public void setUnit(String unit) {
		this.mUnit = unit;
	}

	public String getUnit() {
		return mUnit;
	}

	/**
	 * @param lower
	 *            reference to mLower
	 */
	public void setLower(int lower) {
		this.mLower = lower;
	}

	public int getLower() {
		return mLower;
	}

	/**
	 * @param upper
	 *            reference to mUpper
	 */
	public void setUpper(int upper) {
		this.mUpper = upper;
	}

	public int getUpper() {
		return mUpper;
	}

	/**
	 * @param interval
	 *            reference to mInterval
	 */
	public void setInterval(int interval) {
		this.mInterval = interval;
	}

	public int getInterval() {
		return mInterval;
	}

	/**
	 * 
	 * @param maxOnHead 是否將max放最前面
	 */
	public String[] getArrayAdapterItems(boolean maxOnHead) {
		int additionalItem = maxOnHead? 1:0;
		int size = additionalItem + (int) Math.ceil((double) (mUpper - mLower) / mInterval);
		String[] data = new String[size + 2 - additionalItem];
		data[(maxOnHead? 0:size+1)] = MAX_NAME;
		
		for (int i = additionalItem; i < size; i++) {
			data[i] = mLower + mInterval * (i-additionalItem) + mUnit;
		}
		data[size] = mUpper + mUnit;
		
		return data;
	}
	
	// returns one past the index of the match, or the length if there is none
	public static int getPositionByValue(String value, String[] data){
		int len = data.length;
		boolean isNotFound = true;
		int i;
		for(i = 0; i < len && isNotFound; i++){
			if(data[i].equals(value)) isNotFound = false;
		}
		
		// A match in the last slot also returns len. For example, "b" in {"a","b"} gives 2, the
		// same as no match.
		return i;
	}
}
