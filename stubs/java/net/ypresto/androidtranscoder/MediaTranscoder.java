// Stand-in for android-transcoder (not served here): there is no hardware codec behind it, so every transcode fails with a TranscoderException.
package net.ypresto.androidtranscoder;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;

public final class MediaTranscoder
{
   private static final MediaTranscoder INSTANCE = new MediaTranscoder();

   public enum MTMode
   {
      Simulate, Transcode
   }

   public interface Listener
   {
      void onTranscodeProgress(float progress);
   }

   public static class TranscoderException extends Exception
   {
      public TranscoderException(String message)
      {
         super(message);
      }
   }

   public static MediaTranscoder getInstance()
   {
      return INSTANCE;
   }

   public void transcodeVideoSynchronously(MTMode mode, File input, File output, MediaFormatStrategy strategy,
                                           Listener listener) throws TranscoderException
   {
      throw new TranscoderException("no video codec available to transcode " + input);
   }
}
