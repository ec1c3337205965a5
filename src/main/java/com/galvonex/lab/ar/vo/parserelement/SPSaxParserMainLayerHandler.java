/*
 * Reads a main layer element into a new SPMainData and returns its id, which is blanked when the
 * element's Android app version is below 0.0. The inherited layer endTag then names and returns
 * this node.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.SPVersion;
import com.galvonex.lab.ar.vo.SPMainData;

import org.xml.sax.Attributes;

public class SPSaxParserMainLayerHandler extends SPSaxParserLayerHandler<SPMainData>
{
	public SPSaxParserMainLayerHandler()
	{
		isClosed = true;
	}

	@Override
	public String startTag(Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		node = new SPMainData();
		node.setId(getXMLAttribute(attri, "id"));
		node.setType(getXMLAttribute(attri, "qryType"));
		node.setSid(getXMLAttribute(attri, "sid"));
		
		node.setInfoStyle(getXMLAttribute(attri, "infoStyle"));
		node.setSearchScope(getXMLAttribute(attri, "searchScope"));
		node.setIndex(getXMLAttribute(attri, "index"));
		node.setParams(getXMLAttribute(attri, "para"));
		node.setFtColor(getXMLAttribute(attri, "ftColor"));
		node.setBgColor(getXMLAttribute(attri, "bgColor"));
		node.setCheckKey(getXMLAttribute(attri, "checkPk"));
		
		node.setAreaControl(getXMLAttribute(attri, "areaControl"));
		node.setIntent(getXMLAttribute(attri, "intent"));
		
		String appver = getXMLAttribute(attri, "AppVer_Android");
		
		// A missing version defaults to "0.0", which compares equal to the floor and so keeps the
		// id.
		if(appver.length() == 0){
			appver = "0.0";
		}
		node.setAppVer(appver);
		
		SPVersion app = SPVersion.parse(appver);
		// Only a version that SPVersion orders before 0.0 clears the id, which makes startTag
		// return "".
		if(app.compareTo(SPVersion.parse("0.0"))<0){
			node.setId("");
		}
		return node.getId();
	}
}
