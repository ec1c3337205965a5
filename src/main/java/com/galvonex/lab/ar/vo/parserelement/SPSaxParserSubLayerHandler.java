/*
 * Builds an SPNodeData from a start tag's attributes, copying id, query type, sid, info style and
 * search scope directly and setting the optional attributes only when they are non-empty. The
 * isClosed flag makes a second startTag throw while the element is still open. The method returns
 * the node id, which is blanked when the "av" version sorts below "0.0".
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.SPVersion;
import com.galvonex.lab.ar.vo.SPNodeData;

import org.xml.sax.Attributes;

public class SPSaxParserSubLayerHandler extends SPSaxParserLayerHandler<SPNodeData> {
	private static final String TAG = SPSaxParserSubLayerHandler.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

	
	public SPSaxParserSubLayerHandler() {
		isClosed = true;
	}
	
	public String startTag(Attributes attri) throws Exception {
		if (!isClosed) {
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		}

		// Marks the element open, so any further startTag throws until isClosed is true again.
		isClosed = !isClosed;

		node = new SPNodeData();

		node.setId(getXMLAttribute(attri, "id"));
		node.setType(getXMLAttribute(attri, "qryType"));
		node.setSid(getXMLAttribute(attri, "sid"));
		node.setInfoStyle(getXMLAttribute(attri, "infoStyle"));
		node.setSearchScope(getXMLAttribute(attri, "searchScope"));
		String areaControl = getXMLAttribute(attri, "areaControl");
		if (areaControl.length() > 0) {
			node.setAreaControl(areaControl);
		}		
		String intent = getXMLAttribute(attri, "intent");
		if (intent.length() > 0) {
			node.setIntent(intent);
		}

		String appVer = getXMLAttribute(attri, "av");
		// A missing "av" becomes "0.0", which passes the version check below.
		if (appVer.length() == 0) {
			appVer = "0.0";
		}
		node.setSubVersion(appVer);

		// if minimal requirement goes wrong
		if (SPVersion.parse(appVer).compareTo(SPVersion.parse("0.0")) < 0) {
			// A version ordered below 0.0 clears the id, so this call returns an empty string.
			node.setId("");
		}

		String extend = getXMLAttribute(attri, "extend");
		if (extend.length() > 0) {
			node.setExtend(extend);
		}
		
		String passValue = getXMLAttribute(attri, "passValue");
		if (passValue.length() > 0) {
			node.setPassValue(passValue);
		}

		return node.getId();
	}	
	
}
