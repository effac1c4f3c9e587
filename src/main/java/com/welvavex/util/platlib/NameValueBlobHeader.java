/*
 * Header of a points blob, returned by the native header call. PreGeneratedPointsFile reads
 * placeCode and quadKeyPrefix from it and caches them.
 */
package com.welvavex.util.platlib;

public class NameValueBlobHeader
{
	public int nameValueBlobContentVersionNumber;
	public String placeCode;
	public String quadKeyPrefix;
	public String sectionTitleInLayersMenu;
	public int mapLegendImageIndex;
	public String layersMenuTitle;
	public String layersMenuIconLabel;
	public String layersMenuShortTitle;
	public int layersMenuImageIndex;
	public int layersMenuImageNameOverlayIndex;
	public String layersMenuDescription;
	public String whatToPurchaseForAccess;
	public String whatToPurchaseForAccessHtml;
	public String layersMenuHelpNoAccessHtml;
	public String layersMenuHelpHtml;
	public String title;
	public String blobCategory;
	public String nameValueBlobProducerContentID;
	public String tileProducerContentID;
	public int multiMarkerImageIndex;
	public int [] limitOfMarkersPerQuad;
}
