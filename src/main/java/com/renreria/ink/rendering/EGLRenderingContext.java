package com.renreria.ink.rendering;

/**
 * Settings of the rendering context of an ink canvas.
 */
public final class EGLRenderingContext {

	private EGLRenderingContext() {
	}

	/** Bits per color channel, depth and stencil of the drawing surface. */
	public static class EGLConfiguration {
		private final int red;
		private final int green;
		private final int blue;
		private final int alpha;
		private final int depth;
		private final int stencil;

		public EGLConfiguration(int red, int green, int blue, int alpha, int depth, int stencil) {
			this.red = red;
			this.green = green;
			this.blue = blue;
			this.alpha = alpha;
			this.depth = depth;
			this.stencil = stencil;
		}

	}
}
