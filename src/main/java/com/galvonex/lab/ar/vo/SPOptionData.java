/*
 * Option-list search item whose choices map display names to values in insertion order, with the
 * pseudo entry PSEUDO_NAME mapped to "*" put first by every constructor.
 */
package com.galvonex.lab.ar.vo;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class SPOptionData extends SPSearchData {
	public static String PSEUDO_NAME="不拘";
	public static final String PSEUDO_VALUE="*";
	private LinkedHashMap<String, String> mSelects;
	/**
	 * The pseudo entry goes in before putAll, so it stays first; if selects repeats its key, the
	 * value is replaced but the position is kept.
	 */
	public SPOptionData(String name, String event, String field, LinkedHashMap<String, String> selects) {
		this.name = name;
		this.event = event;
		this.field = field;
		this.mSelects = new LinkedHashMap<String, String>();
		addPseudoItem();
		this.mSelects.putAll(selects);
	}
	
	public SPOptionData(String name, String event, String field) {
		this.name = name;
		this.event = event;
		this.field = field;
		mSelects = new LinkedHashMap<String, String>();
		addPseudoItem();
	}
	
	public SPOptionData() {
		name = "";
		event = "";
		field = "";
		mSelects = new LinkedHashMap<String, String>();
		addPseudoItem();
	}
	
	private void addPseudoItem() {
		mSelects.put(PSEUDO_NAME,PSEUDO_VALUE);
	}
	
	public void addOptionItem(String key, String value) {
		mSelects.put(key, value);
	}
	
	public String getOptionItem(String key) {
		return mSelects.get(key);
	}
	
	public LinkedHashMap<String, String> getSelects() {
		return mSelects;
	}
	
	/**
	 * Values and keys come out in the same order, so index i of one array matches index i of the
	 * other.
	 */
	public String[] getArrayAdapterItems(boolean isValue) {
		final int len = mSelects.size();
		return isValue ? mSelects.values().toArray(new String[len]) : mSelects.keySet().toArray(new String[len]);
	}
	
	/**
	 * Counts entries up to the first whose value equals the argument; with no match it returns the
	 * size, e.g. 3 for three entries, one past the last index.
	 */
	public int getPositionByValue(String value) {	
		int position=0;
		final Iterator<String> iterator=mSelects.keySet().iterator();
		boolean notFound=true;
		while(iterator.hasNext() && notFound){
			final String key=iterator.next();
			final String itemValue=(String) mSelects.get(key);
			if(itemValue.equals(value)) {
				notFound=false;								
			}
			else {
				position++;
			}
		}
		return position;
	}
}
