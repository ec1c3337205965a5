/*
 * Holds key names for POI picture data: picture info, a total count, thumbnail and picture URLs,
 * and a picture id.
 */
package com.galvonex.lab.ar;

public interface SPPOIConst 
{
	public static final String POI_PICTURE_INFO = "pic_info";
	public static final String POI_PICTURE_TOTAL = "pic_num";
	public static final String POI_THUMBNAIL_URL = "pics_url";
	public static final String POI_PICTURE_URL = "pic_url";
	public static final String PICTURE_ID = "id";
}
