/*
 * Fills an SPTextData from a start tag: query event, field, display name, example, required and
 * numeric flags, and a limit. It refuses a new tag while the previous one is open, and it returns
 * an empty string.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPTextData;

import org.xml.sax.Attributes;

public class SPSaxParserTextHandler extends SPSaxParserSearchHandler<SPTextData> {

	public SPSaxParserTextHandler() {
		isClosed = true;
	}

	public String startTag(Attributes attri) throws Exception {
		if (!isClosed) {
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		}

		isClosed = !isClosed;

		node = new SPTextData();

		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setName(getXMLAttribute(attri, "showname"));
		String require = getXMLAttribute(attri, "required");
		// Any value other than exactly "N", including a missing attribute, counts as required.
		node.setRequired(!require.equals("N") ? true : false);
		node.setExample(getXMLAttribute(attri, "example"));

		String numeric = getXMLAttribute(attri, "numeric");
		node.setNumeric(numeric.equals("N") ? false : true);
		// The raw value is read here, so a missing attribute gives parseInt a null. That null, or
		// non-numeric text, falls back to a limit of 0.
		try {
			node.setLimit(Integer.parseInt(attri.getValue("limit")));
		} catch (Exception e) {
			node.setLimit(0);
		}

		return "";
	}
}
