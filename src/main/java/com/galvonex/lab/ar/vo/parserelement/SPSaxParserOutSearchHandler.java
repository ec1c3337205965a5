package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPOutSearchData;

import org.xml.sax.Attributes;

/**
 * Builds one SPOutSearchData entry from event, field, value and method; no name or required flag
 * is read.
 */
public class SPSaxParserOutSearchHandler extends SPSaxParserSearchHandler<SPOutSearchData>
{
	public SPSaxParserOutSearchHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPOutSearchData();
		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setValue(getXMLAttribute(attri, "value"));
		node.setMethod(getXMLAttribute(attri, "method"));
		return "";
	}
}
