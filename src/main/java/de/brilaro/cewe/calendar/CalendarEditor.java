package de.brilaro.cewe.calendar;

import android.graphics.Color;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;

import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.StyleProvider;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarPageV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.torviria.xsvg.calendar.model.CeWeSVGCalendar;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The editor of a calendar document.
 */
public class CalendarEditor extends CWDocumentEditor<ProjectDocumentCalendar> {
	private final CWResources   mResources;
	private final StyleProvider mStyles;

	public CalendarEditor(ProjectDocumentCalendar document) {
		this(document, null);
	}

	/**
	 * resources: where the calendar design styles (colours and fonts of the pages) and their
	 * templates are looked up.
	 */
	public CalendarEditor(ProjectDocumentCalendar document, CWResources resources) {
		super(document);
		mResources = resources;
		mStyles = resources == null ? null : resources.getStyleProvider();
	}

	/**
	 * Takes the settings over into the document and rebuilds the calendar from them: the design
	 * style's calendarium template (its "1.svg", the cover's "0.svg") is filled for the start year
	 * and month, one sheet per page, put into the style's page layout where it has one, coloured
	 * by the page's colour style, and written as an SVG file into the transaction's data source;
	 * the page's calendarium area at the foot of its safe plane shows it. withCopyright: whether a
	 * page layout's place for the style's copyright gets it or is left empty.
	 */
	public void updateCalendar(DataSourceTransaction tx, CalendariumSettings settings, boolean withCopyright) {
		ProjectDocumentCalendar doc = getDocument();
		doc.setSettings(CalendariumSettings.copy(settings));
		File dir = null;
		try {
			DS_CalendarV1 design = mStyles.getDesignStyleCalendar(settings.getDesignId());
			dir = Files.createTempDirectory("calendar").toFile();
			String name = design.getCalendar();
			Files.write(new File(dir, name.replace("1.svg", "0.svg")).toPath(), read(design, name.replace("1.svg", "0.svg")));
			Files.write(new File(dir, name).toPath(), read(design, name));
			Locale locale = settings.getLocale() != null ? settings.getLocale() : Locale.getDefault();
			List<de.torviria.xsvg.CeWeSVGDocument> sheets = new CeWeSVGCalendar(locale, settings.getStartYear(),
					settings.getStartMonth().getId(), new File(dir, name), null, CeWeSVGCalendar.CalendarType.COVER_SINGLEMONTH)
					.getCalendarPages();
			for (int i = 0; i < sheets.size(); i++) {
				GroupId group = i == 0 ? GroupId.Cover : GroupId.getMonth(i);
				if (!doc.hasGroup(group)) {
					continue;
				}
				Document svg = sheets.get(i).getDom();
				DS_CalendarPageV1 layout = i == 0 ? design.getDefaultCoverPage() : design.getDefaultNormalPage();
				if (layout != null) {
					Document page = parse(read(design, layout.getLayout()));
					CalendarUtils.addCalendariumNormalPage(page, svg);
					if (design.getCopyright() != null && withCopyright) {
						CalendarUtils.addCalendariumNormalPage(page, parse(read(design, design.getCopyright())));
					} else if (design.getCopyright() != null) {
						CalendarUtils.removeNodeNormalPage(page);
					}
					svg = page;
				}
				CalendarUtils.removeStyleReferences(svg);
				CalendarUtils.removeCEWENodesAndAttributes(svg);
				DS_CalendarStyleV1 style = getStyle(design, group);
				if (style != null) {
					CalendarUtils.addEmbeddedCSS(svg, ".cal_background{fill:" + style.getColorBg() + "} text{fill:"
							+ (style.getColorText1() != null ? style.getColorText1() : "#000000") + "}");
				}
				setCalendarium(tx, group, svg);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot build the calendar of design " + settings.getDesignId(), e);
		} finally {
			if (dir != null) {
				for (File f : dir.listFiles()) {
					f.delete();
				}
				dir.delete();
			}
		}
	}

	/**
	 * Writes the page's SVG under a new name (a render element keeps a file's drawing by its name)
	 * and points the group's calendarium area at it, made where the group has none: as wide as the
	 * safe plane, at most 45 % of its height, at its foot, fixed in place.
	 */
	private void setCalendarium(DataSourceTransaction tx, GroupId group, Document svg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(svg), new StreamResult(out));
		Path file = Path.create("calendar", group.name() + "-" + UUID.randomUUID() + ".svg");
		Result<None, DSErr> written = DS.write(tx, file, out.toByteArray());
		Result<DTO, DSErr> dto = written.hasErr() ? Result.err(written.getErr()) : DS.get(tx, file);
		if (dto.hasErr()) {
			throw dto.getErr().asException();
		}
		ProjectDocumentCalendar doc = getDocument();
		Area area = null;
		for (Area a : doc.getGroup(group).getSortedAreas()) {
			if (a.getType() == AreaType.SVGCalendarium) {
				area = a;
			}
		}
		if (area == null) {
			if (doc.getGroup(group).getSubGroup(SubGroupId.ARTWORK_FOREGROUND()) == null) {
				doc.addSubGroup(group, SubGroupId.ARTWORK_FOREGROUND());
			}
			area = doc.addArea(group, SubGroupId.ARTWORK_FOREGROUND(), AreaType.SVGCalendarium);
			String[] viewBox = svg.getDocumentElement().getAttribute("viewBox").trim().split("[\\s,]+");
			float ratio = Float.parseFloat(viewBox[3]) / Float.parseFloat(viewBox[2]);
			com.brilaro.wdg.RectF safe = doc.getPlaneBounds(group, PlaneType.SinglePageSafe);
			float width = Math.min(safe.width(), safe.height() * 0.45f / ratio);
			area.setLeft(safe.left + (safe.width() - width) / 2);
			area.setTop(safe.bottom - width * ratio);
			area.setWidth(width);
			area.setHeight(width * ratio);
			area.getMarkerHelper().setFixedTopLeft(true);
			area.getMarkerHelper().setFixedWidthHeight(true);
			area.getMarkerHelper().setFixedRotation(true);
			area.getMarkerHelper().setFixedRemovalArea(true);
		} else if (area.getAbstraction(AreaSVGCalendarium.class).getSVG() != null) {
			DS.delete(tx, area.getAbstraction(AreaSVGCalendarium.class).getSVG()).logErr();
		}
		area.getAbstraction(AreaSVGCalendarium.class).setSVG(dto.get().get(DTId.class).get());
	}

	/**
	 * A file of the design style, from its folder in the resource store.
	 */
	private byte[] read(DS_CalendarV1 design, String name) throws Exception {
		Result<byte[], DSErr> r = DS.readBytes(mResources.getResources(),
				Id.createChild(Id.create("cw", design.getPath().split("/")), name));
		if (r.hasErr()) {
			throw r.getErr().asException();
		}
		return r.get();
	}

	private static Document parse(byte[] svg) throws Exception {
		return DocumentFactory.newDocumentBuilderFactory().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(svg));
	}

	/**
	 * The text style of the group: the cover or page font and size of the document's design style,
	 * in the text colour of the group's colour style (the default style where the group has none);
	 * black where the style names no text colour, no typeface where the font is not imported.
	 */
	public TextStyle createFontConfig(IGraphics graphics, GroupId groupId) throws EntityNotFoundException {
		CalendariumSettings settings = getDocument().getSettings();
		if (mStyles == null) {
			throw new EntityNotFoundException("no design styles for calendar " + settings.getDesignId());
		}
		DS_CalendarV1 design = mStyles.getDesignStyleCalendar(settings.getDesignId());
		DS_CalendarStyleV1 style = getStyle(design, groupId);

		boolean cover = groupId == GroupId.Cover;
		String family = style != null ? (cover ? style.getFontFamilyCover() : style.getFontFamilyPage()) : null;
		if (family == null) {
			family = cover ? design.getFontFamilyCover() : design.getFontFamilyPage();
		}
		int color = Color.BLACK;
		if (style != null && style.getColorText1() != null) {
			color = Color.parseColor(style.getColorText1());
		}
		FontFamily fonts = family == null ? null : graphics.getFontManager().getFontFamily(family);
		ITypeface typeface = fonts == null ? null : fonts.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
		float size = cover ? design.getFontSizeCover() : design.getFontSizePage();
		return new TextStyle(typeface, color, Scalar.UnitLength.length(size, Scalar.UnitLength.Point));
	}

	/**
	 * The colour style of the group: its own, else the document's custom default, else the
	 * design's default; null if the design has none of that name.
	 */
	private DS_CalendarStyleV1 getStyle(DS_CalendarV1 design, GroupId groupId) {
		CalendariumSettings settings = getDocument().getSettings();
		CalendariumSettings.PageDesignStyle pageStyle = settings.getDesignStyle(groupId);
		String styleName = pageStyle != null ? pageStyle.getStyleId() : settings.getCustomDefaultStyle();
		for (DS_CalendarStyleV1 s : design.getAllStyles()) {
			if (styleName != null ? styleName.equals(s.getName()) : s.isDefaultValue()) {
				return s;
			}
		}
		return null;
	}
}
