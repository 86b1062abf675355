package de.brilaro.cewe.wdyppm.v1;

/**
 * The ids of the areas that a product places itself (and that the editor treats specially).
 */
public final class UID
{
   public static final String SPINE_TEXT = "spine_text";
   public static final String SPINE_LOGO = "spine_logo";
   public static final String ARTWORK_IMAGE_BARCODE = "artwork_image_barcode";
   public static final String ARTWORK_ADDRESS = "artwork_address";
   public static final String STAMP_USERAREA = "stamp_userarea";
   /** The prefix of the ids of signature areas. */
   public static final String SIGNATURE_TEXT = "signature_text";

   private UID()
   {
   }
}
