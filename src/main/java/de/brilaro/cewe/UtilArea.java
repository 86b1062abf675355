package de.brilaro.cewe;

import com.brilaro.wdg.RectF;

import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and links of areas. Corner points are given as {top left x, y, top right x, y, bottom
 * left x, y, bottom right x, y}, the form {@link de.brilaro.core.math.UtilMath#areRectsColliding}
 * takes.
 */
public final class UtilArea {

	@SuppressWarnings("unchecked")
	private static final Class<? extends AreaBase>[] CONTENTS = new Class[]{AreaImage.class, AreaHtml.class, AreaSVG.class, AreaDrawing.class};

	private UtilArea() {
	}

	/**
	 * The corners of the rectangle.
	 *
	 * @return out
	 */
	public static float[] getPlanePoints(RectF rect, float[] out) {
		out[0] = rect.left;
		out[1] = rect.top;
		out[2] = rect.right;
		out[3] = rect.top;
		out[4] = rect.left;
		out[5] = rect.bottom;
		out[6] = rect.right;
		out[7] = rect.bottom;
		return out;
	}

	/**
	 * The corners of the area on its page, turned by its rotation around its centre.
	 *
	 * @param matrix a matrix to work with; it is overwritten
	 * @return out
	 */
	public static float[] getAreaConverted(Area area, float[] out, IMatrix matrix) {
		float l = area.getLeft();
		float t = area.getTop();
		float r = l + area.getWidth();
		float b = t + area.getHeight();
		float[] corners = {l, t, r, t, l, b, r, b};
		matrix.setRotate(area.getRotation(), (l + r) / 2f, (t + b) / 2f);
		matrix.mapPoints(out, corners);
		return out;
	}

	/**
	 * The other areas of the document that share an entanglement marker with the area.
	 */
	public static List<Area> getAllEntangledAreas(Area area) {
		List<Area> result = new ArrayList<>();
		Markers.MarkerSet<String> sets = area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
		ProjectDocument doc = area.getParentDocument();
		if (doc == null || sets == null || sets.getSize() == 0) {
			return result;
		}
		for (Group group : doc.getGroups()) {
			for (Area other : group.getSortedAreas()) {
				if (other == area) {
					continue;
				}
				for (String set : sets) {
					if (other.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(set)) {
						result.add(other);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Whether no area entangled with the given one has content (true if there are none).
	 */
	public static boolean areAllEntangledAreasEmpty(Area area) {
		for (Area other : getAllEntangledAreas(area)) {
			for (Class<? extends AreaBase> c : CONTENTS) {
				AreaBase content = other.getAbstraction(c);
				if (content != null && !content.isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}
}
