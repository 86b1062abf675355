package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * A video of a project, reached through a QR code area: the QR code and the video share the
 * name of an AREA_SET_META marker set. Kept as a typed property of the document.
 */
public class PropertiesVideo
{
   private String mAreaSetMeta;
   private Id mVideoURI;
   private Id mPreviewURI;

   public PropertiesVideo(String areaSetMeta)
   {
      mAreaSetMeta = areaSetMeta;
   }

   public String getAreaSetMeta()
   {
      return mAreaSetMeta;
   }

   public Id getVideoURI()
   {
      return mVideoURI;
   }

   public void setVideoURI(Id videoURI)
   {
      mVideoURI = videoURI;
   }

   public Id getPreviewURI()
   {
      return mPreviewURI;
   }

   public void setPreviewURI(Id previewURI)
   {
      mPreviewURI = previewURI;
   }
}
