/*
 * Builds a new SPFilterData from one element's attributes, including its unit and its numeric
 * lower, upper and interval bounds.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPFilterData;

import org.xml.sax.Attributes;

public class SPSaxParserFilterHandler extends SPSaxParserSearchHandler<SPFilterData>
{
	public SPSaxParserFilterHandler(){ isClosed = true; }

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPFilterData();
		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setName(getXMLAttribute(attri, "showname"));

		String tmp = getXMLAttribute(attri, "required");
		node.setRequired((tmp.equals("N"))?false:true);
		node.setUnit(getXMLAttribute(attri, "unit"));

		try{
			// These are parsed in this order inside one try, so the first missing or non-integer
			// value stops the rest. For example, lower="0" with no upper sets lower only and
			// leaves upper and interval unset.
			node.setLower(Integer.parseInt(attri.getValue("lower")));
			node.setUpper(Integer.parseInt(attri.getValue("upper")));
			node.setInterval(Integer.parseInt(attri.getValue("interval")));
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}
}
