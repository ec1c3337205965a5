/*
 * Holds loaded settings: the main layer plus maps of named string values, areas and servers. The
 * getters read fixed keys from these maps. String getters return an empty string for a missing
 * key, and server getters return null. Each map must be set before its getters are called, since
 * none is created here.
 */
package com.galvonex.lab.ar.vo;

import java.util.LinkedHashMap;

public class SPSettingData {
	private SPMainData mMainLayer=null;
	private LinkedHashMap<String, String> mKeyMap;
	private LinkedHashMap<String, SPAreaData> mAreaMap;
	private LinkedHashMap<String, SPServerData> mServerMap;
	public SPMainData getMainLayer() {
		return mMainLayer;
	}
	public void setMainLayer(SPMainData mainLayer) {
		this.mMainLayer = mainLayer;
	}
	/**
	 * A missing key yields "" rather than null; e.g. a map without "UpdateTime" gives "".
	 */
	public String getUpdateTime(){
		return mKeyMap.containsKey("UpdateTime") ? (String)mKeyMap.get("UpdateTime") : "";
	}	
	public String getIconUpdateTime(){
		return mKeyMap.containsKey("IconUpdateTime") ? (String)mKeyMap.get("IconUpdateTime") : "";
	}
	/**
	 * Looks up the "SearchServerUrl" entry of the server map; like the other server getters, it
	 * returns null when the key is absent.
	 */
	public  SPServerData getSearchServer(){
		return mServerMap.get("SearchServerUrl");
	}
	public  SPServerData getFileServer(){
		return mServerMap.get("FileServerUrl");
	}
	public String getAndroidAppVer(){
		return mKeyMap.containsKey("AndroidAppVer") ? (String)mKeyMap.get("AndroidAppVer") : "";
	}
	public String getAndroidAppDesc(){
		return mKeyMap.containsKey("AndroidAppDesc") ? (String)mKeyMap.get("AndroidAppDesc") : "";
	}
	public String getAndroidNewInfo(){
		return mKeyMap.containsKey("AndroidNewInfo") ? (String)mKeyMap.get("AndroidNewInfo") : "";
	}
	public  SPServerData getAPServer(){
		return mServerMap.get("APServerUrl");
	}
	public String getAppCode(){
		return mKeyMap.containsKey("AppCode") ? (String)mKeyMap.get("AppCode") : "";
	}
	public  SPServerData getTimeStampServer(){
		return mServerMap.get("TimeStampUrl");
	}
	public LinkedHashMap<String, String> getKeyMap() {
		return mKeyMap;
	}
	public void setKeyMap(LinkedHashMap<String, String> keyMap) {
		mKeyMap = keyMap;
	}
	public LinkedHashMap<String, SPAreaData> getAreaMap() {
		return mAreaMap;
	}
	public void setAreaMap(LinkedHashMap<String, SPAreaData> areaMap) {
		mAreaMap = areaMap;
	}
	public LinkedHashMap<String, SPServerData> getServerMap() {
		return mServerMap;
	}
	public void setServerMap(LinkedHashMap<String, SPServerData> serverMap) {
		mServerMap = serverMap;
	}
	
}
