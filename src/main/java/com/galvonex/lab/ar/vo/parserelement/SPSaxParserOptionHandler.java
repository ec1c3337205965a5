/*
 * Builds a new SPOptionData from one element and adds its option pairs, taken from the
 * comma-separated selectItem and selectValue lists.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPOptionData;

import org.xml.sax.Attributes;

public class SPSaxParserOptionHandler extends SPSaxParserSearchHandler<SPOptionData>
{
	public SPSaxParserOptionHandler(){ isClosed = true; }

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPOptionData();

		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setName(getXMLAttribute(attri, "showname"));

		String tmp = getXMLAttribute(attri, "required");
		node.setRequired((tmp == null || tmp.equals("N"))?false:true);

		// split drops trailing empty entries, and an absent attribute gives [""]. So when both
		// lists are missing, one pair of empty strings is still added.
		String[] name = getXMLAttribute(attri, "selectItem").split(",");
		String[] value = getXMLAttribute(attri, "selectValue").split(",");
		// Only pairs present in both lists can be added.
		int len = (name.length <= value.length)?name.length:value.length;

		// For example, selectItem "A,B,C" and selectValue "1,2" give len 2, which adds A with 1
		// and B with 2.
		for(int i=0; i<len; i++)
			node.addOptionItem(name[i], value[i]);

		return "";
	}
}
