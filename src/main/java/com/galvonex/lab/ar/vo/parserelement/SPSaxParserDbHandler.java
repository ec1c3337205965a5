/*
 * Maps one database-backed element's attributes onto a new SPDbData: query event and field,
 * display name, required flag, and the data source, table, key, return, display, select and order
 * fields. Missing attributes become empty strings, and the search base's endTag returns the node.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPDbData;

import org.xml.sax.Attributes;

public class SPSaxParserDbHandler extends SPSaxParserSearchHandler<SPDbData>
{
	public SPSaxParserDbHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPDbData();

		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setName(getXMLAttribute(attri, "showname"));

		String tmp = getXMLAttribute(attri, "required");
		// The field is required unless the attribute is exactly "N".
		node.setRequired((tmp.equals("N"))?false:true);

		node.setDataSource(getXMLAttribute(attri, "ds"));
		node.setTableName(getXMLAttribute(attri, "table"));
		node.setPrimaryKey(getXMLAttribute(attri, "pk"));
		node.setForeignKey(getXMLAttribute(attri, "fk"));
		node.setReturnField(getXMLAttribute(attri, "returnField"));
		node.setFieldName(getXMLAttribute(attri, "fieldName"));
		node.setSelectField(getXMLAttribute(attri, "selectField"));
		node.setOrderField(getXMLAttribute(attri, "order"));

		return "";
	}
}
