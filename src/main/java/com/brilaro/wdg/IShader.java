/*
 * Holds TileMode, with fixed ids 0 to 2, for gradient and bitmap shaders.
 */
package com.brilaro.wdg;

public interface IShader {
	enum TileMode {
		CLAMP(0), REPEAT(1), MIRROR(2);

		TileMode(int value) {
			mId = value;
		}

		public int getValue() {
			return mId;
		}

		final int mId;

	}

}
