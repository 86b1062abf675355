// Stand-in for android-transcoder (not served here): the 720p output preset; without a codec the bitrate is never used.
package net.ypresto.androidtranscoder.format;

public final class MediaFormatStrategyPresets
{
   private static final MediaFormatStrategy ANDROID_720P = new MediaFormatStrategy()
   {
   };

   private MediaFormatStrategyPresets()
   {
   }

   public static MediaFormatStrategy createAndroid720pStrategy()
   {
      return ANDROID_720P;
   }

   public static MediaFormatStrategy createAndroid720pStrategy(int bitrate)
   {
      return ANDROID_720P;
   }
}
