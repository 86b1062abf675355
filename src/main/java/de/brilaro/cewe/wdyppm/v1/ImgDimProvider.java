package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

/**
 * Gives the pixel size of images, as shown (rotated upright).
 */
public interface ImgDimProvider
{
   Dimension getRotImageSize(Id id) throws IOException;
}
