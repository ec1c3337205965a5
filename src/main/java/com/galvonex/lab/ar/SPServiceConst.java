/*
 * Fixed names for the query settings zip, its XML file, and the push-click log.
 */
package com.galvonex.lab.ar;

public interface SPServiceConst {
	public static final String ZIP_NAME = "QuerySetting.zip";
	public static final String XML_NAME = "QuerySetting.xml";
	public static final String C2DM_LOG_NAME = "push_click.log";
}
