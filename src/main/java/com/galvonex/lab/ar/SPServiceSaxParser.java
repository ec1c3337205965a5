package com.galvonex.lab.ar;

import com.galvonex.lab.ar.vo.SPSettingData;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the service XML with SAX, feeding each element to an SPSaxParserAdapter, and stores the
 * layer tree, header keys, areas and servers in the given setting data. With a stop tag, parsing
 * ends where that element starts (the header alone is read when it is "AppLayer").
 */
public class SPServiceSaxParser extends DefaultHandler {
	private static final String TAG = SPServiceSaxParser.class.getSimpleName();

	private final SPSaxParserAdapter mAdapter;
	private final String mStopTag;

	/** Thrown to end parsing at the stop tag. */
	private static class StopParsingException extends SAXException {
		private static final long serialVersionUID = 1L;
	}

	public SPServiceSaxParser(InputStream is, SPSettingData settingData) {
		this(is, null, settingData);
	}

	/**
	 * A malformed document keeps whatever was read before the fault.
	 */
	public SPServiceSaxParser(InputStream is, String stopTag, SPSettingData settingData) {
		mAdapter = new SPSaxParserAdapter();
		mStopTag = stopTag;
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(is, this);
		} catch (StopParsingException e) {
			// stopped at the stop tag
		} catch (Exception e) {
			e.printStackTrace();
		}
		settingData.setMainLayer(mAdapter.getRootLayer());
		settingData.setKeyMap(mAdapter.getKeyMap());
		settingData.setAreaMap(mAdapter.getAreaMap());
		settingData.setServerMap(mAdapter.getServerMap());
	}

	private static String tagName(String localName, String qName) {
		return localName == null || localName.length() == 0 ? qName : localName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		final String name = tagName(localName, qName);
		if (mStopTag != null && mStopTag.equals(name)) {
			throw new StopParsingException();
		}
		mAdapter.startElement(name, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		mAdapter.endElement(tagName(localName, qName));
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mAdapter.characters(new String(ch, start, length));
	}
}
