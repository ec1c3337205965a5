/*
 * Base contract for the per-element handlers. startTag opens an element and returns an id string,
 * endTag closes it and may return layer data, and isClosed tracks which of the two is due.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPLayerData;

import org.xml.sax.Attributes;

public abstract class SPSaxParserHandler
{
	protected boolean isClosed;

	public abstract String startTag(Attributes attri) throws Exception;
	public String startTag(String name, Attributes attri) throws Exception { return null; }
	public abstract SPLayerData endTag(String name) throws Exception;

	public abstract void addItemById(String id, SPLayerData layer);
	public abstract String getId();

	protected String getXMLAttribute(Attributes attri, String field)
	{
		String rv = attri.getValue(field);
		// Absent attributes become "", so callers can call equals on the result without a null
		// check.
		if(rv == null)
			rv = "";
		return rv;
	}
}
