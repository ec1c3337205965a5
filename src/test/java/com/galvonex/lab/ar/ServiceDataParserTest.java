/*
 * Checks how SPServiceSaxParser turns one service settings document into an SPSettingData: the
 * header fields, the areas, the server entries and the layer tree with its query items. Most tests
 * parse the shared XML through parse, whose stop tag can end reading early. The last test instead
 * loads the document into SPServiceManager and checks how SPApplication rewrites URL templates
 * from the parsed servers, saved preferences and an HMAC-SHA1 digest.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.vo.SPAreaData;
import com.galvonex.lab.ar.vo.SPMainData;
import com.galvonex.lab.ar.vo.SPNodeData;
import com.galvonex.lab.ar.vo.SPSettingData;
import com.galvonex.lab.ar.vo.SPTextData;
import com.galvonex.lab.ar.vo.SPValueData;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service-data rules the jobs rest on: SPServiceSaxParser feeding SPSaxParserAdapter and its
 * handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDataParserTest {
	/**
	 * Areas are listed south before north to expose document order; the Orphan layer's parent 0009
	 * is no main layer, and the Noodles layer mixes query items that are kept with ones that are
	 * dropped.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QuerySetting>"
			+ "<UpdateTime>2024/05/01</UpdateTime><AppCode>t1</AppCode>"
			+ "<SearchServerUrl para=\"a=1\" intent=\"static\">http://127.0.0.1:18080/search</SearchServerUrl>"
			+ "<FileServerUrl para=\"\" intent=\"dynamic\">http://127.0.0.1:18080/{area}/file</FileServerUrl>"
			+ "<TimeStampUrl para=\"\">http://127.0.0.1:18080/timestamp</TimeStampUrl>"
			+ "<Area value=\"south\" code=\"S\" ccTLD=\"tw\" checkPK=\"k2\" lat=\"22.5\" lon=\"120.25\">South</Area>"
			+ "<Area value=\"north\" code=\"N\" ccTLD=\"tw\" checkPK=\"k1\" lat=\"25.0\" lon=\"121.5\">North</Area>"
			+ "<AppLayer><MainLayer>"
			+ "<Layer id=\"0001\" qryType=\"node\" index=\"Y\"><Name>Food</Name></Layer>"
			+ "<Layer id=\"0002\" qryType=\"node\"><Name>Sights</Name></Layer>"
			+ "</MainLayer><SubLayer>"
			+ "<Layer id=\"00010001\" qryType=\"search\"><Name>Noodles</Name>"
			+ "<QueryItem qryEvent=\"class\" qryField=\"addclass\" value=\"food\"/>"
			+ "<QueryItem qryEvent=\"keyword\" qryField=\"keyword\" showname=\"Word\" required=\"N\" numeric=\"N\" limit=\"20\"/>"
			+ "<QueryItem qryEvent=\"keyword\" qryField=\"phone\" showname=\"Phone\" limit=\"many\"/>"
			+ "<QueryItem qryEvent=\"nosuchevent\" qryField=\"lost\"/>"
			+ "<QueryItem qryEvent=\"keyword\" qryField=\"iPhone\" showname=\"Hidden\"/>"
			+ "</Layer>"
			+ "<Layer id=\"00020001\" qryType=\"node\"><Name>Parks</Name></Layer>"
			+ "<Layer id=\"000200010001\" qryType=\"search\"><Name>City parks</Name></Layer>"
			+ "<Layer id=\"00090001\" qryType=\"node\"><Name>Orphan</Name></Layer>"
			+ "</SubLayer></AppLayer></QuerySetting>";

	private static SPSettingData parse(String stopTag) throws Exception {
		SPSettingData setting = new SPSettingData();
		// The constructor parses at once and fills setting in place; a null stopTag reads the
		// whole document.
		new SPServiceSaxParser(new ByteArrayInputStream(XML.getBytes("UTF-8")), stopTag, setting);
		return setting;
	}

	@Test
	public void layerIdsNestIn4CharacterSteps() throws Exception {
		// Ids nest by prefix: 00010001 is a child of 0001 and 000200010001 a child of 00020001,
		// each level adding 4 characters.
		SPMainData root = parse(null).getMainLayer();

		ArrayList<?> mains = root.getListItems();
		assertEquals(2, mains.size());
		SPNodeData food = (SPNodeData) root.getItemById("0001");
		assertEquals("Food", food.getName());
		assertEquals("Noodles", food.getItemById("00010001").getName());
		// findItemById is called on the root for an id one level below the main layers.
		SPNodeData parks = (SPNodeData) root.findItemById("00020001");
		assertEquals("Parks", parks.getName());
		assertEquals("City parks", parks.getItemById("000200010001").getName());
		// a layer whose parent id is not in the tree is dropped
		assertNull(root.findItemById("00090001"));
	}

	@Test
	public void nameSplitAroundAnEntityKeepsItsSpaces() throws Exception {
		SPSettingData setting = new SPSettingData();
		// The entity can make the SAX parser deliver the name in several character chunks, which
		// must be joined with the spaces on both sides of the ampersand kept.
		String xml = XML.replace("<Name>Food</Name>", "<Name>Food &amp; Drink</Name>");
		new SPServiceSaxParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, setting);

		assertEquals("Food & Drink", setting.getMainLayer().getItemById("0001").getName());
	}

	@Test
	public void queryItemsGoToTheirLayerByQryEventUnderTheirField() throws Exception {
		SPNodeData search = (SPNodeData) parse(null).getMainLayer().findItemById("00010001");

		// A class item becomes a value entry keyed by its qryField and holding its value
		// attribute.
		assertEquals("food", ((SPValueData) search.getItemById("addclass")).getValue());
		SPTextData keyword = (SPTextData) search.getItemById("keyword");
		assertEquals("Word", keyword.getName());
		assertEquals(false, keyword.isRequired());
		assertEquals(false, keyword.isNumeric());
		assertEquals(20, keyword.getLimit());
		// absent required/numeric mean "Y"; a limit that is no number falls back to 0
		SPTextData phone = (SPTextData) search.getItemById("phone");
		assertTrue(phone.isRequired());
		assertTrue(phone.isNumeric());
		assertEquals(0, phone.getLimit());
		// an unknown qryEvent and the "iPhone" field are left out
		assertNull(search.getItemById("lost"));
		assertNull(search.getItemById("iPhone"));
		// Of the five query items only addclass, keyword and phone remain.
		assertEquals(3, search.getItems().size());
		assertTrue(search.isSearchFormRequired());
	}

	@Test
	public void headerAreasAndServersAreReadInDocumentOrder() throws Exception {
		SPSettingData setting = parse(null);

		assertEquals("2024/05/01", setting.getUpdateTime());
		assertEquals("t1", setting.getAppCode());
		LinkedHashMap<String, SPAreaData> areas = setting.getAreaMap();
		// A LinkedHashMap keeps insertion order, so south comes first, as in the XML.
		assertEquals("[south, north]", areas.keySet().toString());
		SPAreaData south = areas.get("south");
		assertEquals("South", south.getName());
		assertEquals("k2", south.getCheckKey());
		// A delta of 0 demands exact values; 22.5 and 120.25 are exact in binary floating point.
		assertEquals(22.5, south.getLat(), 0);
		assertEquals(120.25, south.getLng(), 0);
		assertEquals("http://127.0.0.1:18080/search", setting.getSearchServer().getName());
		assertEquals("a=1", setting.getSearchServer().getParams());
		assertEquals("http://127.0.0.1:18080/timestamp", setting.getTimeStampServer().getName());
		// The document has no AP server entry, so this getter gives null.
		assertNull(setting.getAPServer());
	}

	@Test
	public void stopTagKeepsTheHeaderAndSkipsTheLayers() throws Exception {
		// Parsing ends at AppLayer, so the header and both areas are read but the main layer stays
		// empty.
		SPSettingData setting = parse("AppLayer");

		assertEquals("2024/05/01", setting.getUpdateTime());
		assertEquals(2, setting.getAreaMap().size());
		assertEquals(0, setting.getMainLayer().getListItems().size());
	}

	@Test
	public void serverPlaceholdersAreRewritten() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SPServiceManager sm = SPServiceManager.getInstance();
		// The singleton keeps its data between tests, so it is cleared before this document is
		// loaded.
		sm.clearRootData();
		sm.setDataByXml(new ByteArrayInputStream(XML.getBytes("UTF-8")));
		// Positions are saved as integer millionths of a degree: 25033000 becomes 25.033 and
		// 121565000 becomes 121.565 in the rewritten URL.
		SPConfig.setPreferenceInt(app, "pref_locate_lat", 25033000);
		SPConfig.setPreferenceInt(app, "pref_locate_lng", 121565000);
		// This check number matches north, yet the dynamic file server below still fills {area}
		// with south; the number feeds the digest.
		SPConfig.setPreferenceString(app, "pref_area_check_no", "k1");
		SPApplication rewriter = (SPApplication) app;

		// a dynamic server takes the first area when none is selected; coordinates from the saved position
		assertEquals("http://127.0.0.1:18080/south/file/guide.html?lat=25.033&lng=121.565",
				rewriter.rewriteUrl("{fileServer}/guide.html?lat=$lat&lng={longt}"));
		// the digest signs the text before it with the area key plus the text after it
		String signed = "http://127.0.0.1:18080/search?code=t1&sig=";
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the saved check number followed directly by the template's text after
		// $digest, here &t=5.
		mac.init(new SecretKeySpec("k1&t=5".getBytes("UTF-8"), "HmacSHA1"));
		// The raw MAC is Base64-encoded and then URL-encoded, since Base64 output can hold +, /
		// and = characters that would break the query string.
		String digest = URLEncoder.encode(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes("UTF-8"))), "UTF-8");
		// {searchServer} expands to the server URL without its para attribute, and {appCode} to
		// the parsed app code.
		assertEquals(signed + digest + "&t=5", rewriter.rewriteUrl("{searchServer}?code={appCode}&sig=$digest&t=5"));
	}
}
