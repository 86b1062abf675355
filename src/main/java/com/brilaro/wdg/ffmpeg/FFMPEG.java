/*
 * Ensures the native library before any use. transcode assembles an ffmpeg-style argument list
 * from both absolute paths, the video codec name, the resolution, a quality flag and value, and
 * the audio codec name. It prints that list to standard output and then hands only the two
 * absolute paths to the native entry point. Because the native method is static and synchronized,
 * calls from all instances run one at a time.
 */
package com.brilaro.wdg.ffmpeg;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.internal.Native;

import java.io.File;
import java.util.Arrays;

/**
 * FFMPEG library wrapper.
 *
 * @deprecated
 */
@Deprecated
public class FFMPEG {
	static {
		Native.ensure();
	}

	public void info() {


	}

	public void transcode(File input, File output, VideoEncoder vcodec, VideoQuantizerScale quantizer, Dimension resolution, AudioEncoder acodec) {
		String sourceInputPath = input.getAbsolutePath();
		String targetOutputPath = output.getAbsolutePath();
		// For example, a width of 1280 and a height of 720 give "1280x720".
		String resolutionFlag = "" + resolution.getWidth() + "x" + resolution.getHeight();
		String[] data = {
				"-i",
				sourceInputPath,
				"-vcodec",
				vcodec.getName(),
				"-s",
				resolutionFlag,
				vcodec.getQualityFlag(),
				vcodec.getQualityValue(quantizer),
				"-acodec",
				acodec.getName(),
				targetOutputPath,
				"-y",
				"-benchmark"
		};
		System.out.println("executing: " + Arrays.toString(data));

		nativeInvoke(input.getAbsolutePath(), output.getAbsolutePath());
	}

	private static synchronized native int nativeInvoke(String source, String target);

	public enum VideoQuantizerScale {
		BEST, LEVEL_1, LEVEL_2, WORST
	}

	public enum VideoEncoder {
		/**
		 * Maps the four quantizer levels to -qscale:v values from 1 for BEST to 31 for WORST. In
		 * ffmpeg's scale, lower values mean higher quality.
		 */
		MPEG4("mpeg4") {
			@Override
			String getQualityValue(VideoQuantizerScale enumOption) {
				switch (enumOption) {
					case BEST:
						return "1";
					case LEVEL_1:
						return "6";
					case LEVEL_2:
						return "18";
					case WORST:
						return "31";
					default:
						// This branch is reached only if a quantizer level is added without a
						// matching case here.
						throw new InternalError("not implemented " + enumOption);
				}
			}

			@Override
			String getQualityFlag() {
				return "-qscale:v";
			}
		};

		private final String mName;

		VideoEncoder(String name) {
			this.mName = name;
		}

		abstract String getQualityValue(VideoQuantizerScale qualityScale);

		abstract String getQualityFlag();

		public String getName() {
			return mName;
		}
	}

	public enum AudioEncoder {
		COPY("copy");

		private final String mName;

		AudioEncoder(String name) {
			this.mName = name;
		}

		public String getName() {
			return mName;
		}
	}
}
