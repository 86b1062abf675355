/*
 * Creates ffmpeg-based media objects and loads the "ffmpeg-jni" native library when the class
 * initializes. It turns Java streams and files into input abstractions and opens VideoData media
 * files and media outputs. It also reports supported extensions and builds video recoders through
 * a replaceable factory. File-backed streams, including those wrapped in
 * ImageDecoder.DelegatedStream, are read through their FileChannel rather than as streams. The
 * recoder factory is a static field that is created lazily on first use and can be swapped at any
 * time.
 */
package com.brilaro.wdg.ffmpeg;

import com.brilaro.wdg.ffmpeg.impl.FFMPEGVideoRecoder;
import com.brilaro.wdg.ffmpeg.impl.InputFormat;
import com.brilaro.wdg.ffmpeg.impl.MediaOutputImpl;
import com.brilaro.wdg.ffmpeg.impl.VideoData;
import com.brilaro.wdg.ffmpeg.impl.inputs.FileChannelInput;
import com.brilaro.wdg.ffmpeg.impl.inputs.RandomAccessFileInput;
import com.brilaro.wdg.ffmpeg.impl.inputs.SeekableStreamInput;
import com.brilaro.wdg.ffmpeg.impl.inputs.StreamInput;
import com.brilaro.wdg.skia.ImageDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MediaFileFactory {
	private static VideoRecoderFactory sDefaultVideoRecoderFactory;

	static {
		System.loadLibrary("ffmpeg-jni");
	}

	/**
	 * The checks run in order: a plain FileInputStream, then a delegate wrapping one, then null. A
	 * null input fails both instanceof tests, so it reaches the null check and throws
	 * IllegalArgumentException. Any other stream, including a delegate around a non-file stream,
	 * becomes a plain StreamInput.
	 */
	public static InputAbstraction createStreamInput(InputStream is) throws IllegalArgumentException {
		if (is instanceof FileInputStream) {
			FileInputStream fis = (FileInputStream) is;
			return new FileChannelInput(fis.getChannel());
		}

		if (is instanceof ImageDecoder.DelegatedStream) {
			ImageDecoder.DelegatedStream delegate = (ImageDecoder.DelegatedStream) is;
			if (delegate.getDelegateStream() instanceof FileInputStream) {
				return new FileChannelInput(((FileInputStream) delegate.getDelegateStream()).getChannel());
			}
		}


		if (is == null) {
			throw new IllegalArgumentException("input is NULL");
		}

		return new StreamInput(is);
	}

	/**
	 * Returns a seekable input stream. USAGE is not recommended, because this abstraction may
	 * decrease performance by using constant seek operations.
	 */
	public static SeekableInput createSeekableStreamInput(InputStream input) throws IOException {
		// Mark support is tested first, so a mark-capable stream always gets SeekableStreamInput.
		// FileInputStream does not support mark, so it continues to the channel route. Streams
		// that match no branch are rejected with IllegalArgumentException. A null input fails here
		// with a NullPointerException.
		if (input.markSupported()) {
			return new SeekableStreamInput(input);
		}
		if (input instanceof FileInputStream) {
			FileInputStream fis = (FileInputStream) input;
			return new FileChannelInput(fis.getChannel());
		}

		if (input instanceof ImageDecoder.DelegatedStream) {
			ImageDecoder.DelegatedStream delegate = (ImageDecoder.DelegatedStream) input;
			if (delegate.getDelegateStream() instanceof FileInputStream) {
				return new FileChannelInput(((FileInputStream) delegate.getDelegateStream()).getChannel());
			}
		}

		throw new IllegalArgumentException("Input stream does not support mark(s): " + input);
	}

	/**
	 * The returned input keeps the file open; it is {@link java.io.Closeable} and must be closed once
	 * no longer needed.
	 */
	public static SeekableInput createSeekableFileInput(File f) throws FileNotFoundException {
		return new RandomAccessFileInput(f);
	}

	/**
	 * Creates a new instance of {@link MediaFile}.
	 * Do not forget to call {@link MediaFile#destroy()}!
	 */
	public static MediaFile openMediaFile(InputAbstraction input) throws Exception {
		return new VideoData(input);
	}

	/**
	 * @param extension The extension String in format <subtype>, e.g. m4v.
	 */
	public static boolean formatIsSupported(String extension) {
		return InputFormat.extensionIsSupported(extension);
	}

	public static List<String> getSupportedFormats() {
		return InputFormat.getSupportedExtensions();
	}

	public static MediaOutput openMediaOutput(MediaOutput.ContainerFormat format, String outputPath) throws Exception {
		return new MediaOutputImpl(format, outputPath);
	}

	public static VideoRecoder createFFMpegVideoRecoder() {
		return new FFMPEGVideoRecoder();
	}




	public static VideoRecoder createVideoRecoder(File input) {
		// A null field counts as unset, so the default factory is created on first use and again
		// after the factory was set to null.
		if (sDefaultVideoRecoderFactory == null) {
			 sDefaultVideoRecoderFactory =  new DefaultVideoRecoderFactory();
		}

		return sDefaultVideoRecoderFactory.createVideoRecoder(input);
	}

	/**
	 * Replaces the factory used by {@link #createVideoRecoder(File)}. The default always returns
	 * the ffmpeg based recoder.
	 */
	public static void setDefaultVideoRecoderFactory(VideoRecoderFactory sDefaultVideoRecoderFactory) {
		// Passing null makes the next createVideoRecoder call fall back to a new default factory,
		// and the getter returns null until that happens.
		MediaFileFactory.sDefaultVideoRecoderFactory = sDefaultVideoRecoderFactory;
	}

	public static VideoRecoderFactory getDefaultVideoRecoderFactory() {
		return sDefaultVideoRecoderFactory;
	}



	public interface VideoRecoderFactory{
		VideoRecoder createVideoRecoder(File input);
	}

	private static class DefaultVideoRecoderFactory implements VideoRecoderFactory {

		@Override
		public VideoRecoder createVideoRecoder(File input) {
			// Ignores the input file and returns a new FFMPEGVideoRecoder on each call.
			return MediaFileFactory.createFFMpegVideoRecoder();
		}
	}
}
