/*
 * Fills an SPToolbarData with the query event, field and value from a start tag. It throws if the
 * previous tag is still open and returns an empty string.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPToolbarData;

import org.xml.sax.Attributes;

public class SPSaxParserToolbarHandler extends SPSaxParserSearchHandler<SPToolbarData> {

	public SPSaxParserToolbarHandler() {
		isClosed = true;
	}

	public String startTag(Attributes attri) throws Exception {
		if (!isClosed) {
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		}

		isClosed = !isClosed;

		node = new SPToolbarData();
		node.setEvent(getXMLAttribute(attri, "qryEvent"));
		node.setField(getXMLAttribute(attri, "qryField"));
		node.setValue(getXMLAttribute(attri, "value"));
		
		return "";
	}
}
