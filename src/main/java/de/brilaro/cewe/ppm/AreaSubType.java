package de.brilaro.cewe.ppm;

/**
 * What an area is used for beyond its type, kept in the area's AREA_SUBTYPE markers.
 */
public enum AreaSubType
{
   /** An image area that shows the QR code of a video of the project. */
   QR_CODE_FOR_VIDEO_STORAGE
}
