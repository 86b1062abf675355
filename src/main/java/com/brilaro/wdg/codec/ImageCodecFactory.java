/*
 * Keeps one process-wide, ordered list of codec classes and hands out fresh codec instances while
 * iterating it. Registration fills a copy of the list, rejects any class already present,
 * including a class repeated within the same call, and then swaps the copy in. A failed call
 * therefore leaves the list unchanged, and an iterator that is already running keeps walking the
 * list it started with.
 */
package com.brilaro.wdg.codec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A global registry for image codecs. By default it contains
 * - CodecWDYR
 */
public class ImageCodecFactory {
	private static ImageCodecFactory sImageCodecFactory = new ImageCodecFactory();
	private List<Class<? extends ImageCodec>> mCodecs = new ArrayList<>();

	private ImageCodecFactory() {
		// register the default codecs
		registerInternal(CodecWDYR.class);
	}

	public static void register(Class<? extends ImageCodec>... codecs) throws ImageCodecException {
		sImageCodecFactory.registerInternal(codecs);
	}

	public static Iterator<ImageCodec> getCodecs() {
		return sImageCodecFactory.getCodecsInternal();
	}

	private Iterator<ImageCodec> getCodecsInternal() throws ImageCodecException {
		return new Iterator<ImageCodec>() {

			private Iterator<Class<? extends ImageCodec>> mIt = mCodecs.iterator();

			@Override
			public boolean hasNext() {
				return mIt.hasNext();
			}

			@Override
			public ImageCodec next() throws ImageCodecException {
				Class<? extends ImageCodec> iterator = mIt.next();
				try {
					// Each next() builds a new instance through the no-argument constructor, and
					// any failure there is wrapped in ImageCodecException.
					return iterator.newInstance();
				} catch (Exception e) {
					throw new ImageCodecException(e);
				}
			}

			@Override
			public void remove() {
				// Removal always throws, so codecs can only be added.
				throw new ImageCodecException("unsupported operation");
			}
		};
	}

	private void registerInternal(Class<? extends ImageCodec>... codecs) throws ImageCodecException {
		ArrayList<Class<? extends ImageCodec>> tmp = new ArrayList<>(mCodecs);
		for (Class<?> c : codecs) {
			for (int i = 0; i < tmp.size(); i++) {
				if (tmp.get(i) == c) {
					throw new ImageCodecException("the codec is already registered: " + c);
				}
			}
			tmp.add((Class<? extends ImageCodec>) c);
		}
		mCodecs = tmp;
	}

	public static class ImageCodecException extends RuntimeException {
		public ImageCodecException() {
		}

		public ImageCodecException(String s) {
			super(s);
		}

		public ImageCodecException(String s, Throwable throwable) {
			super(s, throwable);
		}

		public ImageCodecException(Throwable throwable) {
			super(throwable);
		}
	}
}
