/*
 * Builds a new SPMediaData from one element's event, field, display name, required flag and
 * numeric limit.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPMediaData;

import org.xml.sax.Attributes;

public class SPSaxParserMediaHandler extends SPSaxParserSearchHandler<SPMediaData>
{
	public SPSaxParserMediaHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPMediaData();

		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setName(getXMLAttribute(attri, "showname"));

		String tmp = getXMLAttribute(attri, "required");
		node.setRequired((tmp.equals("N"))?false:true);

		try
		{
			// A missing or non-integer limit throws here. The trace is printed, the limit stays
			// unset, and startTag still succeeds.
			node.setLimit(Integer.parseInt(attri.getValue("limit")));
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return "";
	}
}
