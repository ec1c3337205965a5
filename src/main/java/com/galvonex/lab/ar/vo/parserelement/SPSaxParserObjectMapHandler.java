/*
 * Base for handlers that collect keyed records. mObjectMap keeps insertion order, and mKey holds
 * the key of the element currently open.
 */
package com.galvonex.lab.ar.vo.parserelement;

import java.util.LinkedHashMap;

public abstract class SPSaxParserObjectMapHandler<T> extends SPSaxParserHandler
{
	protected LinkedHashMap<String, T> mObjectMap;
	protected String mKey;

	public SPSaxParserObjectMapHandler()
	{
		mObjectMap = new LinkedHashMap<String, T>();
	}

	/**
	 * This returns the map itself, so the caller sees entries added after the call.
	 */
	public LinkedHashMap<String, T> getServerMap() { return mObjectMap; }
}
