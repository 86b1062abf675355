package de.torviria.xsvg;

import java.util.List;

/** A division of an image area into image and text areas. */
public interface Layout {
	List<LayoutArea> getLayoutAreas() throws LayoutException;
}
