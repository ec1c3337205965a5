/*
 * Builds a new SPDateTimeData in node from one element's attributes, including its intent and its
 * positive and negative values. The inherited search endTag hands that node back.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPDateTimeData;

import org.xml.sax.Attributes;

public class SPSaxParserDateTimeHandler extends SPSaxParserSearchHandler<SPDateTimeData>
{
	public SPSaxParserDateTimeHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPDateTimeData();
		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setName(getXMLAttribute(attri, "showname"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setIntent(getXMLAttribute(attri, "intent"));
		
		node.setPositive(getXMLAttribute(attri, "positive"));
		node.setNegative(getXMLAttribute(attri, "negative"));
		
		String tmp = getXMLAttribute(attri, "required");
		// Only an exact "N" clears required; an absent attribute becomes "" and so yields true.
		node.setRequired((tmp.equals("N"))?false:true);
		return "";
	}
}
