/*
 * Toolbar item that holds its child layer items in an ordered list.
 */
package com.galvonex.lab.ar.vo;

import java.util.ArrayList;

public class SPToolbarData extends SPValueData {
	protected ArrayList<SPLayerData> items;

	public SPToolbarData() {
		super();
		items=new ArrayList<SPLayerData>();
	}
	
	public boolean addItem(SPLayerData data){
		return items.add(data);
	}
	
	public ArrayList<SPLayerData> getItems() {
		return items;
	}

	/**
	 * Unlike SPNodeData.getItemByPosition, an out-of-range position throws instead of giving null.
	 */
	public SPLayerData getItembyPosition(int position){
		return items.get(position);
	}

}
