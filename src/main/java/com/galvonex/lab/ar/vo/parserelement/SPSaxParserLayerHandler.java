/*
 * Shared close and lookup logic for handlers whose node is SPNodeData. endTag names the node and
 * returns it, and id lookup and child attachment are passed to that node.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPNodeData;

public abstract class SPSaxParserLayerHandler<T extends SPNodeData> extends SPSaxParserHandler
{
	protected T node;

	@Override
	public SPLayerData endTag(String name) throws Exception
	{
		if(isClosed)
			throw new Exception("Element is not openned. endTag() must be called after startTag()");
		isClosed = !isClosed;

		node.setName(name);
		return node;
	}

	@Override
	public void addItemById(String id, SPLayerData layer)
	{
		// Empty ids are skipped, so nothing is attached under "".
		if(id.length() != 0)
			node.addItemById(id, layer);
	}

	@Override
	public String getId() { return node.getId(); }
}
