/*
 * Builds a new SPDeviceData from one element, reading only its event, field and intent attributes;
 * it reads no name or required flag.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPDeviceData;

import org.xml.sax.Attributes;

public class SPSaxParserDeviceHandler extends SPSaxParserSearchHandler<SPDeviceData>
{
	public SPSaxParserDeviceHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPDeviceData();
		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setIntent(getXMLAttribute(attri, "intent"));
		// An empty string is returned here, while getId in the search base derives an id from the
		// field.
		return "";
	}
}
