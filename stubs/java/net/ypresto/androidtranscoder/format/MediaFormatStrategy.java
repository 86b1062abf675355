// Stand-in for android-transcoder (not served here): the output format a transcode aims at.
package net.ypresto.androidtranscoder.format;

public interface MediaFormatStrategy
{
}
