package de.brilaro.cewe.book.DesignStyleV2;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.model.InnerElementString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * What a design style says about a page: the rules of the page's orientation and the layouts
 * (templates) of its layout collections that fit a number of photos.
 */
public final class PageProperties {

	/**
	 * No layout of the style's collections fits the number of photos.
	 */
	public static class MissingLayoutsException extends Exception {
		public MissingLayoutsException(int minImages, int maxImages) {
			super("no layout for " + minImages + ".." + maxImages + " images");
		}
	}

	/**
	 * What the last search found: the orientation and the layout collections searched.
	 */
	public static class PagePropertiesRuntimeData {
		private Orientation  mOrientation;
		private List<String> mLayoutCollections = new ArrayList<>();

		public Orientation getOrientation() {
			return mOrientation;
		}

		public List<String> getLayoutCollections() {
			return mLayoutCollections;
		}
	}

	private PageProperties() {
	}

	/**
	 * The style's rules for the orientation of the page plane (landscape, portrait or square).
	 *
	 * @throws ApplicationException if the document has no such plane or the style no rules for it
	 */
	public static Orientation findMatchingOrientation(DesignStyleV2 style, ProjectDocument document, CWResources resources,
			GroupId group, PlaneType plane) throws ApplicationException {
		RectF bounds;
		try {
			bounds = document.getPlaneBounds(group, plane);
		} catch (ProjectDocument.ValidationException e) {
			throw new ApplicationException("no plane " + plane + " on " + group, e);
		}
		float w = bounds.right - bounds.left;
		float h = bounds.bottom - bounds.top;
		OrientationEnum type = Math.abs(w - h) < 0.01f * Math.max(w, h) ? OrientationEnum.SQUARE
				: w > h ? OrientationEnum.LANDSCAPE : OrientationEnum.PORTRAIT;
		Orientation orientation = style.getOrientation(type);
		if (orientation == null) {
			throw new ApplicationException("design style " + style.getId() + " has no rules for " + type);
		}
		return orientation;
	}

	/**
	 * The ids of the layouts of the style's collections for the page that have between minImages
	 * and maxImages photo areas, at most maxCount of them, without the excluded ones.
	 *
	 * @param excluded layout ids to leave out, or null
	 */
	public static List<Integer> findMatchingTemplateIds(PagePropertiesRuntimeData data, DesignStyleV2 style,
			ProjectDocument document, GroupId group, PlaneType plane, CWResources resources, int minImages, int maxImages,
			int maxCount, Set<Integer> excluded) throws ApplicationException, MissingLayoutsException {
		Orientation orientation = findMatchingOrientation(style, document, resources, group, plane);
		List<String> collections = new ArrayList<>();
		List<InnerElementString> declared = orientation.getEffectiveRuleset().getLayoutCollections();
		if (declared != null) {
			for (InnerElementString c : declared) {
				collections.add(c.getValue());
			}
		}
		data.mOrientation = orientation;
		data.mLayoutCollections = collections;
		if (collections.isEmpty()) {
			throw new MissingLayoutsException(minImages, maxImages);
		}
		LayoutProvider layouts = resources.getLayoutProvider();
		LayoutProvider.LayoutFilterRef ref = layouts.loadLayoutFilters(collections.toArray(new String[0]));
		List<Integer> ids = new ArrayList<>();
		try {
			List<LayoutProvider.Filter> filter = Collections.<LayoutProvider.Filter>singletonList(
					new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, minImages, maxImages));
			for (String id : layouts.getTemplateIdsByFilter(filter, ref)) {
				if (ids.size() >= maxCount) {
					break;
				}
				try {
					int templateId = Integer.parseInt(id);
					if (excluded == null || !excluded.contains(templateId)) {
						ids.add(templateId);
					}
				} catch (NumberFormatException e) {
					// not a layout of the product data
				}
			}
		} catch (EntityNotFoundException e) {
			throw new ApplicationException("cannot read the layouts of " + collections, e);
		} finally {
			ref.drop();
		}
		return ids;
	}
}
