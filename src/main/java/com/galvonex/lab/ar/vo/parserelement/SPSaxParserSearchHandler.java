/*
 * Shared closing and id logic for handlers whose node is SPSearchData. endTag ignores the passed
 * name, flips isClosed back and returns the node, and child attachment does nothing.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPSearchData;

import org.xml.sax.Attributes;

public abstract class SPSaxParserSearchHandler<T extends SPSearchData> extends SPSaxParserHandler
{
	protected T node;

	@Override
	public SPLayerData endTag(String name) throws Exception { return endTag(); }

	@Override
	public void addItemById(String id, SPLayerData layer){}

	public SPLayerData endTag() throws Exception
	{
		if(isClosed)
			throw new Exception("Element is not openned. endTag() must be called after startTag()");
		isClosed = !isClosed;

		return node;
	}

	@Override
	public String getId()
	{
		// A field of exactly "iPhone" yields an empty id; any other field is itself the id.
		return node.getField().equals("iPhone") ? "" : node.getField();
	}

	@Override
	public abstract String startTag(Attributes attri) throws Exception;
}
