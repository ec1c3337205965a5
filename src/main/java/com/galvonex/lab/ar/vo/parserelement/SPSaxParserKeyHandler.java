/*
 * Records pairs of names in the inherited map. startTag(name, attri) keeps the tag name in mKey,
 * and the following endTag stores the passed-in string under it.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPLayerData;

import org.xml.sax.Attributes;

public class SPSaxParserKeyHandler extends SPSaxParserObjectMapHandler<String>
{
	public SPSaxParserKeyHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		// This overload is inert and leaves isClosed unchanged.
		return null;
	}

	@Override
	public String startTag(String name, Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		mKey = name;
		return super.startTag(name, attri);
	}

	@Override
	public void addItemById(String id, SPLayerData layer){}

	@Override
	public String getId() { return null; }

	@Override
	public SPLayerData endTag(String name) throws Exception
	{
		if(isClosed)
			throw new Exception("Element is not openned. endTag() must be called after startTag()");
		isClosed = !isClosed;

		// A repeated key overwrites the earlier value but keeps its first position in the
		// LinkedHashMap.
		mObjectMap.put(mKey, name);
		return null;
	}
}
