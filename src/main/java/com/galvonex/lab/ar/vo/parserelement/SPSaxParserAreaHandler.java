/*
 * Collects area records into the inherited insertion-ordered map. startTag(name, attri) builds a
 * record from the element's attributes and remembers its key in mKey, and endTag then stores the
 * passed-in string as that record's name. The two calls must alternate, and isClosed enforces
 * this.
 */
package com.galvonex.lab.ar.vo.parserelement;

import com.galvonex.lab.ar.vo.SPAreaData;
import com.galvonex.lab.ar.vo.SPLayerData;

import org.xml.sax.Attributes;

public class SPSaxParserAreaHandler extends SPSaxParserObjectMapHandler<SPAreaData>
{
	public SPSaxParserAreaHandler()
	{
		isClosed = true;
	}

	// start tag for Base class.
	@Override
	public String startTag(Attributes attri) throws Exception
	{
		// This attribute-only overload does nothing here and leaves isClosed unchanged, so only
		// the named overload opens an element.
		return null;
	}

	@Override
	public String startTag(String name, Attributes attri) throws Exception
	{
		if(!isClosed)
			throw new Exception("Element is not closed. startTag() must be closed with endTag()");
		isClosed = !isClosed;

		SPAreaData item = new SPAreaData();

		item.setValue(getXMLAttribute(attri, "value"));
		item.setCode(getXMLAttribute(attri, "code"));
		item.setCcTLD(getXMLAttribute(attri, "ccTLD"));
		item.setCheckKey(getXMLAttribute(attri, "checkPK"));
		try{
			// Both values are parsed in one try, lat first. If lat parses but lon is missing or
			// malformed, only lat is set; the trace is printed and parsing continues.
			item.setLat(Double.parseDouble(attri.getValue("lat")));
			item.setLng(Double.parseDouble(attri.getValue("lon")));
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// The raw value attribute is used as the key, so a missing value gives a null key, and a
		// repeated value replaces the earlier record.
		mKey = attri.getValue("value");
		mObjectMap.put(mKey, item);

		return super.startTag(name, attri);
	}

	// addItemById() and getId() for Base class.
	@Override
	public void addItemById(String id, SPLayerData layer) {}

	@Override
	public String getId() {return null;}

	// end tag for SPAreaData.
	@Override
	public SPLayerData endTag(String name) throws Exception
	{
		if(isClosed)
			throw new Exception("Element is not openned. endTag() must be called after startTag()");
		isClosed = !isClosed;

		// This looks up the record that the matching startTag stored under mKey.
		mObjectMap.get(mKey).setName(name);
		return null;
	}
}
