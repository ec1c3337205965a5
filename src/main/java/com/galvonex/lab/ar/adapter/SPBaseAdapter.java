/*
 * Abstract contract for a paged item source: a collection of type C holds items of type I, fetched
 * by index, next to a stored user GeoPoint.
 */
package com.galvonex.lab.ar.adapter;

import com.google.android.maps.GeoPoint;

public abstract class SPBaseAdapter<C, I> {

	public abstract C getAllItems();

	public abstract void setAllItems(C items);
	
	public abstract I getItem(int which);
	
	public abstract GeoPoint getUserLocation();
	
	public abstract void setUserLocation(GeoPoint loc);
	
	public abstract int getMaxPage();
	
	public abstract boolean isOrdered();
	
	public abstract int getNumPerPage();
	
	/**
	 * Callback that receives the items of type C belonging to one page number.
	 */
	public static interface PageBinder<C> {
		public void setPageItems(C items, int page);
	}
}
