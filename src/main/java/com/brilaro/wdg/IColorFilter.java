/*
 * Color filter handle that reports its owning IGraphics and is released through destroy.
 */
package com.brilaro.wdg;

public interface IColorFilter {
	void destroy();

	IGraphics getGraphics();
}
