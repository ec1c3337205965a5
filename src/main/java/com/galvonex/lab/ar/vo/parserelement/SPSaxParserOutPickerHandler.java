/*
 * Builds a new SPPickerNodeData from one element: query event and field, display name, required
 * flag, data source, table, return, display and select fields, and numeric upper and lower bounds.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPPickerNodeData;

import org.xml.sax.Attributes;

public class SPSaxParserOutPickerHandler extends SPSaxParserSearchHandler<SPPickerNodeData>
{
	public SPSaxParserOutPickerHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPPickerNodeData();

		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setName(getXMLAttribute(attri, "showname"));

		String tmp = getXMLAttribute(attri, "required");
		// Only an exact "N" makes the field optional.
		node.setRequired((tmp.equals("N"))?false:true);

		node.setDataSource(getXMLAttribute(attri, "ds"));
		node.setTableName(getXMLAttribute(attri, "table"));
		node.setReturnField(getXMLAttribute(attri, "returnField"));
		node.setFieldName(getXMLAttribute(attri, "fieldName"));
		node.setSelectField(getXMLAttribute(attri, "selectField"));

		try{
			// upper is parsed first, so a bad or missing upper also leaves lower unset. The error
			// is printed and startTag still returns "".
			node.setUpper(Integer.parseInt(attri.getValue("upper")));
			node.setLower(Integer.parseInt(attri.getValue("lower")));
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return "";
	}
}
