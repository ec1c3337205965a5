/*
 * Supplies one additional item kept apart from the main collection, with its template string.
 */
package com.galvonex.lab.ar.adapter;

public interface SPExtraAdapter<I> {
	
	public I getExtraItem();
	
	public String getExtraTemplate();
}
