/*
 * Collects server records in the inherited map, keyed by tag name. startTag(name, attri) creates
 * the record with its parameters and intent, and endTag stores the passed-in string as its name.
 * The calls must alternate, as isClosed enforces.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPServerData;

import org.xml.sax.Attributes;

public class SPSaxParserServerHandler extends SPSaxParserObjectMapHandler<SPServerData>
{
	public SPSaxParserServerHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		// This overload is inert; it neither opens an element nor changes isClosed.
		return null;
	}

	@Override
	public void addItemById(String id, SPLayerData layer) {}

	@Override
	public String getId() {return null;}

	@Override
	public SPLayerData endTag(String name) throws Exception
	{
		if(isClosed)
			throw new Exception("Element is not openned. endTag() must be called after startTag()");
		isClosed = !isClosed;

		mObjectMap.get(mKey).setName(name);
		return null;
	}

	@Override
	public String startTag(String name, Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		mKey = name;
		// A repeated tag name replaces the earlier record, so only the last one's parameters
		// survive.
		mObjectMap.put(mKey, new SPServerData());

		mObjectMap.get(mKey).setParams(getXMLAttribute(attri, "para"));
		mObjectMap.get(mKey).setIntent(getXMLAttribute(attri, "intent"));
		return super.startTag(name, attri);
	}
}
