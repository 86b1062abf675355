/*
 * Common base of canvas, matrix and paint: destroyable objects that report their owning IGraphics.
 */
package com.brilaro.wdg;

public interface IWDGObject extends IDestroyable {

	IGraphics getGraphics();
}
