/*
 * Turns one checkbox element's attributes into a new SPCheckboxData held in node. The inherited
 * search endTag returns that node, and getId derives the id from its field.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPCheckboxData;

import org.xml.sax.Attributes;

public class SPSaxParserCheckboxHandler extends SPSaxParserSearchHandler<SPCheckboxData>
{
	public SPSaxParserCheckboxHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPCheckboxData();

		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setName(getXMLAttribute(attri, "showname"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setCheckItems(getXMLAttribute(attri, "checkItem"));
		node.setCheckParas(getXMLAttribute(attri, "checkPara"));
		node.setCheckValues(getXMLAttribute(attri, "checkValue"));

		String tmp = getXMLAttribute(attri, "required");
		// Any value other than exactly "N" counts as required, so a missing attribute (read as "")
		// or a lowercase "n" both give true.
		node.setRequired((tmp.equals("N"))?false:true);
		return "";
	}
}
