/*
 * Builds a new SPLinkData from one element's event, field, value and intent attributes. Closing
 * and id lookup are left to the search base.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPLinkData;

import org.xml.sax.Attributes;

public class SPSaxParserLinkHandler extends SPSaxParserSearchHandler<SPLinkData>
{
	public SPSaxParserLinkHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		// A fresh node is created on each call, so the node returned by the previous endTag is not
		// changed.
		node = new SPLinkData();

		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setValue(getXMLAttribute(attri, "value"));
		node.setIntent(getXMLAttribute(attri, "intent"));
		return "";
	}
}
