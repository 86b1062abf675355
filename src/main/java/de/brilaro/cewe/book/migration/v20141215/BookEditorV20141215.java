/*
 * Wraps a photobook project document together with the construction manual found by its article
 * id, and offers the operations that create, load, save and edit it. create builds a fresh
 * document through initEmpty; the edit overloads wrap an existing or stored one and then read the
 * disclaimer texts back. Page-count changes (addPages, removePages, removePage) all go through the
 * same sequence: rebuild the first/last-page artwork in updateEmptyPages, shift the cover around
 * the new spine width in updateCoverAreas, and, where a design style is set, reapply backgrounds
 * and template. The document, the manual, the cached design style and text colour, and the
 * disclaimer title/description are shared mutable state across these calls.
 */
package de.brilaro.cewe.book.migration.v20141215;

import com.caverock.androidsvg.SVG;
import com.brilaro.wdg.Color;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.RectPointsF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.DesignStyleTemplate;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.Barcode;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.CoverPages;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ProductDefault;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ProductDefaults;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtml;
import de.brilaro.cewe.wdyppm.v20141215.AreaImage;
import de.brilaro.cewe.wdyppm.v20141215.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v20141215.AreaSVG;
import de.brilaro.cewe.wdyppm.v20141215.AreaType;
import de.brilaro.cewe.wdyppm.v20141215.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v20141215.Plane;
import de.brilaro.cewe.wdyppm.v20141215.PlaneType;
import de.brilaro.cewe.wdyppm.v20141215.SubGroupId;
import de.brilaro.cewe.wdyppm.v20141215.UID;
import de.brilaro.cewe.wdyppm.v20141215.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.graphics.RectF;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Reprasentiert edit-Zugriff auf ein Fotobuch Projekt.
 * 
 * Dient als Wrapper und Hilfsklasse für {@link ProjectDocumentBookV20141215}. 
 */
public class BookEditorV20141215 implements Iterable<Group>{
	/**
	 * Unchecked wrapper used throughout the editor, so checked lookup, decoding and I/O failures
	 * surface without changing method signatures.
	 */
	public static class BookEditorException extends RuntimeException{

		private static final long serialVersionUID = 844194744045804838L;
		public BookEditorException() {
			super();
		}
		public BookEditorException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		public BookEditorException(String detailMessage) {
			super(detailMessage);
		}
		public BookEditorException(Throwable throwable) {
			super(throwable);
		}
		
		
	}
	/**
	 * Area ids of the "page not editable" images on the first and last double page;
	 * updateEmptyPages removes and re-adds areas under exactly these ids.
	 */
	public static String ARTWORK_IMAGE_EMPTY_PAGE_FIRST = "ARTWORK_IMAGE_EMPTY_PAGE_FIRST";
	public static String ARTWORK_IMAGE_EMPTY_PAGE_LAST = "ARTWORK_IMAGE_EMPTY_PAGE_LAST";
	/**
	 * Ids of the white images that cover the left half of the first double page and the right half
	 * of the last one.
	 */
	private static final String ARTWORK_IMAGE_WHITE_PAGE_FIRST = "ARTWORK_IMAGE_WHITE_PAGE_FIRST";
	private static final String ARTWORK_IMAGE_WHITE_PAGE_LAST = "ARTWORK_IMAGE_WHITE_PAGE_LAST";
	/**
	 * Prefix of the disclaimer text box ids, completed as prefix + "1" or "2" + "_" + "first" or
	 * "last"; for example "ARTWORK_EMPTY_PAGE_TEXT_2_last" is the description box on the last
	 * double page.
	 */
	private static final String ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE = "ARTWORK_EMPTY_PAGE_TEXT_";
	
	
	/**
	 * Source of raw artwork files, style, layout and article providers used by every lookup in
	 * this editor.
	 */
	private CWResources resources;
	/**
	 * The project document all edits are applied to, and the object that save writes out.
	 */
	private ProjectDocumentBookV20141215 ppm;
	/**
	 * Construction manual for the document's article; supplies plane bounds, spine widths, page
	 * limits, steps and barcode data.
	 */
	private ConstructionManualPhotobook prodParam;

	public static final String UID_PRODUCTION_BACKGROUND_COVER = "cover_production_background";
	public static final String UID_SPINE_TEXT = UID.SPINE_TEXT;
	
	/**
	 * Only stores the references; the factory methods must still call readEmptyPageTexts or
	 * initEmpty before the editor is usable.
	 */
	private BookEditorV20141215(CWResources resources,ProjectDocumentBookV20141215 ppm, ConstructionManualPhotobook prodParam) throws EntityNotFoundException {
		this.resources = resources;
		this.ppm = ppm;
		this.prodParam = prodParam;
    }
	
	/**
	 * Wraps an in-memory project: looks up the manual by the project's article id, then loads the
	 * disclaimer texts, which needs the first-page disclaimer boxes to be present in the document.
	 * Only EntityNotFoundException is wrapped here; other runtime exceptions pass through
	 * unchanged.
	 */
	public static BookEditorV20141215 edit(CWResources resources, ProjectDocumentBookV20141215 project) throws BookEditorException {
		
		try {
			int articleId = project.getArticleIdAsInt();
			ConstructionManualPhotobook prodParam = resources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
			BookEditorV20141215 ret = new BookEditorV20141215(resources, project, prodParam);
			ret.readEmptyPageTexts();
			return ret;
		} catch (EntityNotFoundException e) {
			throw new BookEditorException(e);
		}
		
	}
	/**
	 * Reads the stream at the given path inside the transaction, parses it as XML and unmarshals
	 * the root element into the document class. Any Throwable inside the callback is turned into a
	 * DSErr, and an error result becomes an IOException.
	 */
	private static ProjectDocumentBookV20141215 readProjectData(DataSourceTransaction tx, Path path) throws IOException{
		Result<ProjectDocumentBookV20141215,DSErr> r = DS.read(tx, path, (in)->{
			try {
				Document doc = XMLHelper.load(in);
				XMLUnmarshaller marshaller = new XMLUnmarshaller();
				ProjectDocumentBookV20141215 ret = (ProjectDocumentBookV20141215)marshaller.unmarshal(doc.getDocumentElement(), ProjectDocumentBookV20141215.class);
				return Result.ok(ret);
			} catch (Throwable e) {
				return Result.err(DSErr.auto(e));
			} 

		});
		if(!r.isOk()){
			throw new IOException(r.getErr().asException());
		}
		return r.get();
	}
	
	/**
	 * Same as the in-memory edit, but first loads "project.ppm" from the transaction; here every
	 * Exception, including I/O and parse failures, is wrapped in BookEditorException.
	 */
	public static BookEditorV20141215 edit(CWResources resources, DataSourceTransaction tx) throws BookEditorException {
		try {
			ProjectDocumentBookV20141215 project = readProjectData(tx, Path.create("project.ppm"));
			
			
			int articleId = project.getArticleIdAsInt();
			ConstructionManualPhotobook prodParam = resources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
			BookEditorV20141215 ret = new BookEditorV20141215(resources, project, prodParam);
			ret.readEmptyPageTexts();
			return ret;
		} catch (Exception e) {
			throw new BookEditorException(e);
		}
	}
	
	/**
	 * Builds a new project for a photobook article. A non-photobook article raises
	 * IllegalArgumentException, which is not wrapped; failed lookups are wrapped in
	 * BookEditorException. designStyle may be null, in which case no style, background or template
	 * is applied.
	 */
	public static BookEditorV20141215 create(CWResources resources, int articleId, int singlePagesQuantityTarget, DesignStyle designStyle) throws BookEditorException {

		List<ArticleCategory> categories;
		try {
			categories = resources.getArticleProvider().getArticleCategories(articleId);
		} catch (EntityNotFoundException e) {
			throw new BookEditorException(e);
		}
		
		if(!categories.contains(ArticleCategory.Photobook)){
			throw new IllegalArgumentException("can only create photobooks");
		}
		
		ConstructionManualPhotobook prodParam;
		try {
			prodParam = resources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
		} catch (EntityNotFoundException e) {
			throw new BookEditorException(e);
		}

		ProjectDocumentBookV20141215 project = ProjectDocumentBookV20141215.createEmpty();
		// The article id is stored as a decimal string, matching getArticleIdAsInt used by the
		// edit paths.
		project.setArticleId("" + articleId);
		project.setVersionModel(1);
		project.setVersionSpecification(prodParam.getVersion());
		
		BookEditorV20141215 ret;
		try {
			ret = new BookEditorV20141215(resources, project, prodParam);
		} catch (EntityNotFoundException e) {
			throw new BookEditorException(e);
		}
		// Lays out cover, double pages, artwork and spine, then grows the book toward
		// singlePagesQuantityTarget.
		ret.initEmpty(singlePagesQuantityTarget, designStyle);
		
		return ret;
		
	}
	
	/**
	 * Writes the current document to "project.ppm" in the given transaction, replacing the stream
	 * the edit path reads.
	 */
	public void save(DataSourceTransaction tx) throws Exception {
		persist(tx, ppm);
		
	}
	private void persist(DataSourceTransaction tx, Object doc) throws Exception {
		saveProjectData(tx, Path.create("project.ppm"), doc);
	}
	/**
	 * Marshals the object under a new root element named "document" and streams the XML to the
	 * path; failures inside the callback become a DSErr and then an IOException.
	 */
	private void saveProjectData(DataSourceTransaction tx, Path p, Object doc) throws IOException {
		Result<Void, DSErr> r = DS.write(tx, p, (out) -> {
			try {
				XMLMarshaller m = new XMLMarshaller();
				Document document = XMLHelper.createDocument("document");
				m.marshal(document.getDocumentElement(), doc);
				XMLHelper.transform(document,out);
				

				return Result.none();
			} catch (Throwable e) {
				return Result.err(DSErr.auto(e));
			}
		});
		if(!r.isOk()){
			throw new IOException(r.getErr().asException());
		}
	}
	
	/**
	 * Iteration covers all groups, cover included, in logical page order.
	 */
	@Override
	public Iterator<Group> iterator() {
		return getGroups(true).iterator();
	}
	
	/**
	 * Liefert Gruppen, also lokigsche Seiten, in der richtigen Reihenfolge
	 * zur Darstellung.
	 * 
	 * @param includeCoverPage
	 */
	public List<Group> getGroups(boolean includeCoverPage) {
		// Sorts a copy, so the document's own group list keeps its order; groups are ordered by
		// ascending logical page number.
		ArrayList<Group> groups = new ArrayList<Group>(ppm.getGroups());
		Collections.sort(groups, new Comparator<Group>() {
			@Override
			public int compare(Group lhs, Group rhs) {
				return lhs.getId().getLogicalPageNumber()-rhs.getId().getLogicalPageNumber();
			}
		});
		
		// The first group after sorting is dropped as the cover; with no groups at all, remove(0)
		// throws IndexOutOfBoundsException.
		if(!includeCoverPage){
			groups.remove(0);
		}
		
		return groups;
	}
	
	/**
	 * Answers from the manual's logo-on-spine flag, not from whether the document currently holds
	 * a spine text area.
	 */
	public boolean hasTextOnSpine(){
		return prodParam.getProduction().getCover().isLogoOnSpine();
	}


	

	public ProjectDocumentBookV20141215 getDocument() {
		return ppm;
	}

	public ConstructionManualPhotobook getConstructionManual() {
		return this.prodParam;
	}

	public CWResources getResources() {
		return resources;
	}
	/**
	 * Ersetzt das Barcode Element auf dem Cover, wenn eines existiert.
	 */
	void updateBarcode() throws BookEditorException {
		try {
			Barcode barcode = prodParam.getProduction().getCover().getBarcode();
			if(barcode == null){
				return;
			}
			
			if(ppm.hasArea(UID.ARTWORK_IMAGE_BARCODE)){
				ppm.removeArea(UID.ARTWORK_IMAGE_BARCODE);
			}
			
			Area barcodeArea = ppm.addArea(GroupId.Cover, SubGroupId.ARTWORK_FOREGROUND(), UID.ARTWORK_IMAGE_BARCODE, AreaType.Image);
			// The barcode bitmap is the raw resource "barcode.png"; its id is used both as image
			// content and for decoding its size.
			DTO tdto = DS.get(resources.getResources(), Path.create("raw","barcode.png")).get();
			barcodeArea.getAbstraction(AreaImage.class).setImage(tdto.get(DTId.class).get());			
			barcodeArea.setLeft(barcode.getLeft());
			barcodeArea.setTop(barcode.getTop());
			barcodeArea.setWidth(barcode.getWidth());
			barcodeArea.setHeight(barcode.getHeight());
			
			UtilWDYPPM.setArtwork(barcodeArea);
			
			ImageInfo imgInfo;
			try {
				imgInfo = ((ImageInfo)UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), resources.getResources(), tdto.get(DTId.class).get()).get());
			} catch (Throwable e) {
				throw new BookEditorException(e);
			}
			
			// Stretches the decoded pixel size onto the area size taken from the manual, so the
			// bitmap fills the area exactly and its aspect ratio is not kept.
			float mat[] = UtilWDYPPM.scaleMatrix_stretch(imgInfo.getSize().getWidth(), imgInfo.getSize().getHeight(), barcodeArea.getWidth(), barcodeArea.getHeight(), false);
			barcodeArea.getAbstraction(AreaImage.class).setImageMatrix(mat);
			barcodeArea.getAbstraction(AreaImage.class).setImage(tdto.get(DTId.class).get());
			
		} catch (Throwable e) {
			throw new BookEditorException(e);
		} 
		
		
	}
	/**
	 * Ersetzt im Logo im Buchrücken (hat es eines) und setzt immer einen (leeren) Text dazu
	 */
	void updateSpineLogoAndText(){
		try {
			
			if(ppm.hasArea(UID.SPINE_LOGO)){
				ppm.removeArea(UID.SPINE_LOGO);
			}
			
			if(ppm.hasArea(UID.SPINE_TEXT)){
				ppm.removeArea(UID.SPINE_TEXT);
			}
			
			if(!prodParam.getProduction().getCover().isLogoOnSpine()){
				return;
			}
			
			// Spine width depends on the current single page count, so this must run after the
			// double pages exist.
			int singlePages = getSinglePages();
			float spineWidth = prodParam.getPPMManual().getSpineCoverDeclaration(singlePages).getWidth();

			// The cover's LeftPageCut plane; the spine is taken to start at its right edge, x =
			// plane width.
			Plane rightCover = ppm.getPlane(GroupId.Cover, PlaneType.LeftPageCut);
			
			DTO tdto = DS.get(getResources().getResources(), Path.create("raw","spinelogo.svg")).get();
			float aspectRatio;
			try {
				// The logo's aspect ratio is its SVG view box width over height, for example a 200
				// x 100 box gives 2; a read or parse failure is wrapped in BookEditorException.
				Result<Float,DSErr> r = DS.read(getResources().getResources(), tdto.get(DTId.class).get(), (in)->{
					try {
						SVG svg = SVG.getFromInputStream(in);
						RectF rect = svg.getDocumentViewBox();
						com.brilaro.wdg.RectF viewBox = new com.brilaro.wdg.RectF(rect.left, rect.top, rect.right, rect.bottom);
						float r2 = viewBox.width()/viewBox.height();
						
						return Result.ok(Float.valueOf(r2));
					} catch (Throwable ex) {
						return Result.err(DSErr.auto(ex));
					}
					
				});
				if(!r.isOk()){
					throw r.getErr().asException();
				}
				
				aspectRatio = r.get();
			} catch (Exception e) {
				throw new BookEditorException(e);
			}
			
			
			Area spineLogoArea = ppm.addArea(GroupId.Cover, SubGroupId.USER(), UID.SPINE_LOGO, AreaType.SVG);
			// Rotated by 270 degrees, so the box's width runs along the spine's length and its
			// height across the spine's thickness.
			spineLogoArea.setRotation(270);
			// Thickness is 70 % of the spine width and length follows the aspect ratio, for
			// example a 100 wide spine and ratio 2 give 70 x 140.
			spineLogoArea.setHeight(spineWidth*0.7f);
			spineLogoArea.setWidth(spineLogoArea.getHeight()*aspectRatio);
			
			// Puts the unrotated box's centre at x = plane width + spineWidth/2, the middle of the
			// spine; with plane width 3000 and the box above, left = 3000 - 70 + 50 = 2980.
			spineLogoArea.setLeft(rightCover.getWidth()-spineLogoArea.getWidth()/2f+spineWidth/2);
			// Places the logo toward the bottom of the cover, 50 units plus half the logo's length
			// above the plane's lower edge.
			spineLogoArea.setTop(rightCover.getHeight()-50-spineLogoArea.getWidth()/2f);
			spineLogoArea.getAbstraction(AreaSVG.class).setSVG(tdto.get(DTId.class).get());
			
			// Locks content, rotation, position, size and stacking so the logo cannot be edited,
			// while still allowing the content to be swapped.
			spineLogoArea.setFixedContent(true);
			spineLogoArea.setFixedContentSwappable(true);
			spineLogoArea.setFixedRotation(true);
			spineLogoArea.setFixedTopLeft(true);
			spineLogoArea.setFixedWidthHeight(true);
			spineLogoArea.setFixedZ(true);

			// Band kept free for the logo along the spine: its length plus a 100 unit gap.
			float dy = spineLogoArea.getWidth()+100;
			
			Area spineTextArea = this.ppm.addArea(GroupId.Cover, SubGroupId.USER(), UID.SPINE_TEXT, AreaType.Html);
			spineTextArea.setFixedWidthHeight(true);
			spineTextArea.setRotation(270);
			// The text box spans the full spine thickness; its length is the plane height minus
			// that band.
			spineTextArea.setHeight(spineWidth);
			spineTextArea.setWidth(rightCover.getHeight()-dy );
			spineTextArea.setLeft(rightCover.getWidth()-spineTextArea.getWidth()/2+spineWidth/2);
			// The unrotated centre is at y = H/2 - dy/2, so a box of length H - dy reaches from
			// the top of the plane down to H - dy, clear of the logo band.
			spineTextArea.setTop(rightCover.getHeight()/2-spineTextArea.getHeight()/2-dy/2);
			
			ITypeface typeface = SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
			
			// Always starts with empty text in regular Arial, sized and coloured by
			// setTextOnSpine.
			setTextOnSpine("", typeface);
		} catch (Throwable e) {
			throw new BookEditorException(e);
		}


	}
	
	
	
	/**
	 * Only accepts a document with no groups, otherwise throws. The order matters: planes and
	 * double pages first, then artwork, because checkPages in updateEmptyPages needs a valid page
	 * count. Growth to the target comes last, so its updateCoverAreas call can shift the spine
	 * areas created before it.
	 */
	private void initEmpty(int targetQuantity,DesignStyle designStyle){
		if(ppm.getGroups().size()!=0){
			throw new BookEditorException("only works on empty doc");
		}
		
		Group coverPage = ppm.addGroup(GroupId.Cover);

		for(de.brilaro.cewe.wdyppm.v1.PlaneType planeType: prodParam.getPPMManual().getPlaneTypesCover()){
			
			// Cover planes are sized for the target quantity; updateCoverAreas later recomputes
			// them from the actual count once pages are added.
			com.brilaro.wdg.RectF bounds = prodParam.getPPMManual().getBoundsCover(planeType, targetQuantity);
			ppm.putPlane(coverPage.getId(), convert(planeType), new Plane(bounds));
		}

		for(SubGroupId id : SubGroupId.values()){
			ppm.addSubGroup(coverPage.getId(), id );
		}
		
		for(de.brilaro.cewe.wdyppm.v1.PlaneType planeType: prodParam.getPPMManual().getPlaneTypesDoublePage()){
			com.brilaro.wdg.RectF bounds = prodParam.getPPMManual().getBoundsDoublePage(planeType);
			// Double-page planes are stored once with a null group and only connected to each
			// double page below, so every double page shares the same bounds.
			ppm.putPlane(null, convert(planeType), new Plane(bounds));
		}
		
		/*
		 * Mindestanzahl an Doppelseiten anlegen
		 */
		int minSinglePages = getConstructionManual().getProduction().getPages().getMinSinglePages();
		// Enough double pages for the minimum page count under getSinglePages' formula: a minimum
		// of 24 gives (24+2)/2 = 13 double pages, and 13*2-2 = 24 single pages.
		int initQuantity = (minSinglePages+2)/2;
		for(int start = 0; start < initQuantity;start++){
			Group doublePage = ppm.addGroup(GroupId.getDoublePage(start));
			for(SubGroupId id : SubGroupId.values()){
				ppm.addSubGroup(doublePage.getId(), id);
			}
			
			for(de.brilaro.cewe.wdyppm.v1.PlaneType planeType: prodParam.getPPMManual().getPlaneTypesDoublePage()){
				ppm.connectPlane(doublePage.getId(), convert(planeType));
			}
		}

		
		updateBarcode();
		updateEmptyPages();
		if(designStyle!=null){
			ppm.setDesignStyle(""+designStyle.getId().getValue());
			createBackground(designStyle,0);
			createTemplate(designStyle,0);
		}
		
		
		updateSpineLogoAndText();

		
		// Always grows in blocks of 8 single pages by integer division, each block being one
		// addPages call: target 40 with minimum 24 gives 2 calls, and target 30 gives 0.
		int multiplesOf8 = (targetQuantity-prodParam.getProduction().getPages().getMinSinglePages())/8;
		addPages(multiplesOf8);
	}

	/**
	 * Lazily loaded style for the document's style id; the looked-up value is kept and reused on
	 * later calls. Null when the document has no style.
	 */
	private DesignStyle designStyle;
	public DesignStyle getDesignStyle() throws BookEditorException{
		if(ppm.getDesignStyle()==null){
			return null;
		}
		if(designStyle==null){
			try {
				designStyle = getResources().getStyleProvider().getDesignStylePhotobook(ppm.getDesignStyle());
			} catch (EntityNotFoundException e) {
				throw new BookEditorException(e);
			}
		}
		return designStyle;
	}
	/**
	 * Cached text colour as ARGB; opaque black (0xFF000000) when the document has no design style,
	 * otherwise parsed from the style's font colour. Failures are wrapped in BookEditorException.
	 */
	private Integer designTextColor;
	public int getDesignTextColor() throws BookEditorException{
		if(designTextColor==null){
			if(ppm.getDesignStyle()==null){
				designTextColor = Integer.valueOf(0xFF000000);
				return designTextColor;
			}
			try {
				String c = getResources().getStyleProvider().getDesignStylePhotobook(ppm.getDesignStyle()).getFonts().getColor();
				designTextColor = Color.parseColor(c);
			} catch (Exception e) {
				throw new BookEditorException(e);
			}
		}
		return designTextColor.intValue();
	}

	/**
	 * Does nothing when there is no spine text area. The text size is the manual's recommended
	 * content width in points for the current page count, so it changes with the spine;
	 * updateCoverAreas reapplies it after page changes.
	 */
	public void setTextOnSpine(String val, ITypeface f) {
		if(!ppm.hasArea(UID.SPINE_TEXT)){
			return;
		}
		
		HtmlTextEditorPPM spine = HtmlTextEditorPPM.editHTML(ppm.getArea(UID.SPINE_TEXT).getAbstraction(AreaHtml.class));
		spine.setText(val);
		
		spine.setColor(getDesignTextColor());
		
		float recommendedWidth = prodParam.getPPMManual().getSpineCoverDeclaration(getSinglePages()).getRecommendedContentWidthPT();
		spine.setTextSize(recommendedWidth,Unit.POINT);
		
		spine.setFont(f);
		spine.setAlignment(BlockElement.InlineElementLayouter.Mode.LEFT);
		spine.invalidate();
		
		
	}
	/**
	 * Writes the text into the first Html area on the cover in sorted order, skipping the spine
	 * text, and stops after that one area; a cover without such an area is left unchanged.
	 */
	public void setTextOnCover(String val) {
		Group coverPage = ppm.getGroup(GroupId.Cover);

		for(Area a: coverPage.getSortedAreas()){
			if(a.getType()!=AreaType.Html){
				continue;
			}
			if(a.getId().equals(UID.SPINE_TEXT)){
				//skip spine text
				continue;
			}
			HtmlTextEditorPPM cover = HtmlTextEditorPPM.editHTML(a.getAbstraction(AreaHtml.class));
			cover.setText(val);
			cover.setColor(getDesignTextColor());
			cover.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
			cover.invalidate();
			break;
		}
		

	}
	
	/**
	 * Applies the style's text style, then picks a default layout set from the manual and records
	 * its layout variant on the document. An EntityNotFoundException from any template lookup ends
	 * the method and is only logged, so the product variant set before it stays in place.
	 */
	private void createTemplate(DesignStyle style, int startAt){
		
		UtilEditor.createTextStyle(style);

		try {
			//finde erstes , dessen design layout variante matcht, sonst das erste
			List<InnerElementString> designlayouts = style.getLayoutVariants();
			List<ProductDefaults> defaultlayouts = this.prodParam.getDesign().getAssistent().getDefaultLayouts().getDefaultLayouts();
			ProductDefaults pd = null;
			// Keeps the first default layout set whose variant also appears in the style's list;
			// the manual's order decides between several matches.
			for(ProductDefaults p : defaultlayouts){
				boolean searchedFound = false;
				for(InnerElementString i : designlayouts){
					if(i.getValue().equals(p.getLayoutvariant())){
						searchedFound = true;
						break;
					}
				}
				if(searchedFound){
					pd = p;
					break;
				}
			}
			if(pd==null){
				LoggerFactory.getLogger(getClass()).debug("Hey, it is not found any variant designlayout that matchs with the default layout in manual");
				// Falls back to the first default layout set; an empty list of defaults makes
				// get(0) throw IndexOutOfBoundsException, which is not caught here.
				pd = defaultlayouts.get(0);
			}
			
			this.ppm.setProductVariant(pd.getLayoutvariant());
			
			// Page type "Normal" with alignment left or right, and "FullCover" unless its layout
			// is "emptypage", trigger a template lookup by layout id.
			for(ProductDefault val :pd.getDefaults()){
				if(val.getPageType().equals("Normal")){
					if(val.getAlignment().equals("left")){
						resources.getLayoutProvider().getTemplateById(val.getLayout());
						
					}else if(val.getAlignment().equals("right")){
						resources.getLayoutProvider().getTemplateById(val.getLayout());
					}
				}else if(val.getPageType().equals("FullCover")){
					if(!val.getLayout().equals("emptypage")){
						resources.getLayoutProvider().getTemplateById(val.getLayout());
						
					}
				}
			}
			
			
			// Reports an image's rotated size by decoding its header from the VFS pool; any decode
			// failure becomes IOException.
			ImgDimProvider imgDimProvider = new ImgDimProvider() {
				
				@Override
				public Dimension getRotImageSize(Id id) throws IOException {
					try {
						ImageInfo inf = ((ImageInfo)UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), resources.getVFSPool(), id).get());
						return inf.getRotatedSize();
					} catch (Throwable e) {
						throw new IOException(e);
					}
					
				}
			};

			
			// Uses the one-sided centre test of isAreaInMarkedPlane to decide plane membership.
			UtilEditor.TemplateProvider templateProvider = new UtilEditor.TemplateProvider() {
				@Override
				public boolean isAreaInPlane(Area a, com.brilaro.wdg.RectF p) {
					return BookEditorV20141215.isAreaInMarkedPlane(a, p);
				}
			};
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(getClass()).error("failed to apply layout", e);
		} 
		
	}
	/**
	 * A plane starting at x = 0 counts as the left page and tests centre < right; any other plane
	 * tests centre > left. For example, an area with left 900 and width 300 has centre 1050: it is
	 * outside the plane 0..1000 but inside 1000..2000.
	 */
	public static boolean isAreaInMarkedPlane(Area userArea, com.brilaro.wdg.RectF p){
		float centerX = userArea.getLeft()+userArea.getWidth()/2;
		boolean inPlane;
		if(p.left==0){
			inPlane = centerX<p.right;
		}else{
			inPlane = centerX>p.left;
		}
		return inPlane;
	}
	
	/**
	 * Id prefixes of per-page background areas; the full id appends the document's next UUID, and
	 * lookups match by prefix.
	 */
	private static final String UID_PRODUCTION_BACKGROUND_RIGHT = "page_production_background_right_";
	private static final String UID_PRODUCTION_BACKGROUND_LEFT = "page_production_background_left_";
	/**
	 * Extensions tried in this order when resolving "backgrounds/<templateId><ext>"; the first one
	 * that exists wins.
	 */
	String[] exts = new String[]{".png",".jpg",".jpeg"};
	/**
	 * Style 211 gets an independently drawn random template for the cover and for each half of
	 * each double page; every other style uses its first background template everywhere. startAt
	 * is an index into the double-page list with the cover excluded, and only 0 also sets the
	 * cover.
	 */
	private void createBackground(DesignStyle designStyle,int startAt){
		String bg = null;

		/*
		 * Alle Stile außer 211 nutzen den Hintergrund des ersten Templates für alle Seiten.
		 */
		if(designStyle.getId().getValue()!=211){
			
			boolean found = false;
			// A failure for one extension is swallowed so the next can be tried; if none resolves,
			// the method throws.
			for(String ext : exts){
				try {
					bg = "backgrounds/" + 
					     ((DesignStyleTemplate) designStyle.getBackground().getTemplates().getTemplates().get(0)).getId() + 
					     ext;
					Id id = Id.create(resources.getResources().getId(), Path.parse(bg).get());
					DS.get(resources.getResources(), id).get();
					found = true;
					break;
					
				} catch (Throwable e) {
					// nächste Endung probieren
				}
			}
			if(!found){
				throw new BookEditorException("Error chosing bg");
			}
			
			DTO bgdto = DS.get(resources.getResources(), Path.parse(bg).get()).get();
			
			if(startAt==0){
				setProductionBackgroundCover(bgdto.get(DTId.class).get());
			}
			
			List<Group> groups = getGroups(false);
			// Both halves receive the same id, so the second setter finds equal backgrounds and
			// aligns them LEFT and RIGHT.
			for(int i= startAt;i < groups.size() ;i++ ){
				setProductionBackgroundRight(groups.get(i).getId(), bgdto.get(DTId.class).get());
				setProductionBackgroundLeft(groups.get(i).getId(), bgdto.get(DTId.class).get());
			}

		}else{
			// A new unseeded Random on every call, so repeated page additions draw unrelated
			// backgrounds.
			Random rtemplate = new Random();
			
			int count_template = designStyle.getBackground().getTemplates().getTemplates().size();
			
			if(startAt==0){
				setProductionBackgroundCover(getRandomBackground(designStyle,rtemplate,-1,count_template));
			}
			
			List<Group> groups = getGroups(false);
			for(int i= startAt;i < groups.size() ;i++ ){
				setProductionBackgroundRight(groups.get(i).getId(), getRandomBackground(designStyle,rtemplate,-1,count_template));
				setProductionBackgroundLeft(groups.get(i).getId(), getRandomBackground(designStyle,rtemplate,-1,count_template));
			}
		}
		
	}
	/**
	 * Draws a template index in 0..count_template-1, redrawing while it equals template; callers
	 * pass -1, so the first draw is always kept. A count of 0 makes nextInt throw, and that is
	 * wrapped like the missing-file case.
	 */
	private Id getRandomBackground(DesignStyle designStyle,Random rtemplate,int template,int count_template){
		try {
			int tmpl;
			do{
				tmpl = rtemplate.nextInt(count_template);
			}while(tmpl==template);
			
			String bg;
			for(String ext : exts){
				try {
					bg = "backgrounds/" + 
					     ((DesignStyleTemplate) designStyle.getBackground().getTemplates().getTemplates().get(tmpl)).getId() + 
					     ext;
					Id id = Id.create(resources.getResources().getId(), Path.parse(bg).get());
					DS.get(resources.getResources(), id).get();
					return id;
					
				} catch (Throwable e) {
					// nächste Endung probieren
				}
			}
			throw new BookEditorException("nobg");

		} catch (Throwable e) {
			throw new BookEditorException(e);
		} 
		
	}
	
	/**
	 * Rebuilds all artwork on the first and last double pages from scratch, so it can run after
	 * any page change; the previous last page loses its artwork because the areas are found by id.
	 * It first validates the page count and throws IllegalStateException when the manual rejects
	 * it.
	 */
	void updateEmptyPages() throws BookEditorException{
		checkPages();
				
		if (ppm.hasArea(ARTWORK_IMAGE_WHITE_PAGE_FIRST)) {
			ppm.removeArea(ARTWORK_IMAGE_WHITE_PAGE_FIRST);
		}

		if (ppm.hasArea(ARTWORK_IMAGE_WHITE_PAGE_LAST)) {
			ppm.removeArea(ARTWORK_IMAGE_WHITE_PAGE_LAST);
		}

		if (ppm.hasArea(ARTWORK_IMAGE_EMPTY_PAGE_FIRST)) {
			ppm.removeArea(ARTWORK_IMAGE_EMPTY_PAGE_FIRST);
		}
		
		if (ppm.hasArea(ARTWORK_IMAGE_EMPTY_PAGE_LAST)) {
			ppm.removeArea(ARTWORK_IMAGE_EMPTY_PAGE_LAST);
		}

		if(ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + "first")){
			ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + "first");
		}
		if(ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2" + "_" + "first")){
			ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2" + "_" + "first");
		}
		if(ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + "last")){
			ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + "last");
		}
		if(ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2" + "_" + "last")){
			ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2" + "_" + "last");
		}
		
		try {
			// The first double page uses the shared LeftPageCut bounds: white cover, then the
			// image, then the text boxes anchored below that image, so the image must be added
			// before its boxes.
			addWhite(getFirstDoublePage(), ARTWORK_IMAGE_WHITE_PAGE_FIRST, ppm.getPlaneBounds(null, PlaneType.LeftPageCut));

			
			addEmptyImageFirst(getFirstDoublePage(), ARTWORK_IMAGE_EMPTY_PAGE_FIRST, ppm.getPlaneBounds(null, PlaneType.LeftPageCut));
			addEmptyPageTextBoxes(getFirstDoublePage(), ppm.getPlaneBounds(null, PlaneType.LeftPageCut), ARTWORK_IMAGE_EMPTY_PAGE_FIRST, true);

			
			// User elements centred inside the last page's right half are deleted before it is
			// covered.
			ensureEmptyPage(getLastDoublePage(), ppm.getPlaneBounds(null, PlaneType.RightPageCut));
			
			addWhite(getLastDoublePage(), ARTWORK_IMAGE_WHITE_PAGE_LAST, ppm.getPlaneBounds(null, PlaneType.RightPageCut));
			addEmptyImageLast(getLastDoublePage(), ARTWORK_IMAGE_EMPTY_PAGE_LAST, ppm.getPlaneBounds(null, PlaneType.RightPageCut));
			addEmptyPageTextBoxes(getLastDoublePage(), ppm.getPlaneBounds(null, PlaneType.RightPageCut), ARTWORK_IMAGE_EMPTY_PAGE_LAST, false);
			
			// Reapplies the stored title and description to the new boxes, so texts survive page
			// changes.
			setTextNonEditablePageDisclaimer(emptyPageTitle, emptyPageDesc);
			
		} catch (Exception e) {
			throw new BookEditorException(e);
		}
		

		
	}
	/**
	 * Only the USER subgroup is scanned; artwork and background areas on that half are kept.
	 */
	private void ensureEmptyPage(GroupId forGId,com.brilaro.wdg.RectF intoPlane) {
		/*
		 * Keine Nutzer-Elemente erlaubt
		 */
		for(Area area : ppm.getGroup(forGId).getSubGroup(SubGroupId.USER()).getSortedAreas()){
			if(isAreaInPlane(area, intoPlane)){
				ppm.removeArea(area.getId());
			}
		}
		
	}
	/**
	 * Strict on both sides, unlike isAreaInMarkedPlane: an area whose centre lies exactly on a
	 * plane edge counts as outside.
	 */
	private static boolean isAreaInPlane(Area area,com.brilaro.wdg.RectF intoPlane){
		float centerX = area.getLeft()+area.getWidth()/2;
		return intoPlane.left<centerX && centerX<intoPlane.right;
	}
	
	/**
	 * Disclaimer texts default to "-" and are replaced by readEmptyPageTexts or
	 * setTextNonEditablePageDisclaimer.
	 */
	private String emptyPageTitle = "-";
	private String emptyPageDesc = "-";
	
	
	/**
	 * Stores the texts for later rebuilds and writes the title to both "1" boxes and the
	 * description to both "2" boxes; any missing box is skipped.
	 */
	public void setTextNonEditablePageDisclaimer(String title, String desc) {
		emptyPageTitle = title;
		emptyPageDesc = desc;
		
		setEmptyPageText(emptyPageTitle, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + "first",  true);
		setEmptyPageText(emptyPageTitle, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + "last",  true);
		setEmptyPageText(emptyPageDesc, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2" + "_" + "first",  false);
		setEmptyPageText(emptyPageDesc, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2" + "_" + "last",  false);
	}
	/**
	 * Reads from the first-page boxes only, relying on both pages carrying the same texts as
	 * written by setTextNonEditablePageDisclaimer; the edit paths need these boxes to exist.
	 */
	private void readEmptyPageTexts() {
		Area a11 = ppm.getArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + "first");
		Area a12 = ppm.getArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2" + "_" + "first");
		
		emptyPageTitle = HtmlTextEditorPPM.editHTML(a11.getAbstraction(AreaHtml.class)).getText();
		emptyPageDesc = HtmlTextEditorPPM.editHTML(a12.getAbstraction(AreaHtml.class)).getText();
	}
	/**
	 * Title boxes get 16 pt bold Arial, description boxes 12 pt regular Arial, both in grey
	 * 0xff666666 and centred; a missing box id makes this a no-op.
	 */
	private void setEmptyPageText(String val, String vareaId, boolean isTitle) {
		if(!ppm.hasArea(vareaId)){
			return;
		}

		HtmlTextEditorPPM cover = HtmlTextEditorPPM.editHTML(ppm.getArea(vareaId).getAbstraction(AreaHtml.class));
		cover.setText(val);
		if(isTitle){
			cover.setTextSize(16,Unit.POINT);
			cover.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.BOLD_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
		}else{
			cover.setTextSize(12,Unit.POINT);
			cover.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
		}

		cover.setColor(0xff666666);
		cover.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
		cover.invalidate();
		
	}
	
	/**
	 * Adds the title box ("1") and the description box ("2") across the full plane width, each 100
	 * high and stacked. The first starts 100/3 below the anchor's bottom: with the anchor at top
	 * 400 and height 200, the boxes start at 633.33 and 733.33.
	 */
	private void addEmptyPageTextBoxes(GroupId groupID, com.brilaro.wdg.RectF acutalPlane,String anchorVareaID, boolean isFirst){

		
		String pos = isFirst?"first":"last";

		Area firstTextBox = ppm.addArea(groupID, SubGroupId.ARTWORK_FOREGROUND(), ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1" + "_" + pos, AreaType.Html);

		UtilWDYPPM.setArtwork(firstTextBox);
		Area secondTextBox = ppm.addArea(groupID, SubGroupId.ARTWORK_FOREGROUND(), ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2"+ "_" + pos, AreaType.Html);
		UtilWDYPPM.setArtwork(secondTextBox);
		
		Area anchor = this.ppm.getArea(anchorVareaID);
		float textBoxTop=anchor.getTop()+anchor.getHeight()+100.0f/3.0f;
		
		
		firstTextBox.setLeft(acutalPlane.left);
		firstTextBox.setWidth(acutalPlane.width());
		firstTextBox.setTop(textBoxTop);
		firstTextBox.setHeight(100);

		secondTextBox.setLeft(acutalPlane.left);
		secondTextBox.setWidth(acutalPlane.width());
		secondTextBox.setTop(textBoxTop+100);
		secondTextBox.setHeight(100);
		
		
	}
	
	
	/**
	 * Fügt ein weißes Bild als Artwork über die angegebene Fläche ein.
	 * @param gId 
	 * @param areaId
	 * @param acutalPlane 
	 * @throws BookEditorException 
	 */
	private void addWhite(GroupId gId, String areaId, com.brilaro.wdg.RectF acutalPlane) throws BookEditorException {

		try {
			Area empty_first = ppm.addArea(gId, SubGroupId.ARTWORK_FOREGROUND(), areaId, AreaType.Image);
			empty_first.set(acutalPlane);
			UtilWDYPPM.setArtwork(empty_first);
			DTO tdto = DS.get(getResources().getResources(), Path.create("raw","white.png")).get();
			
			ImageInfo inf = ((ImageInfo)UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), getResources().getResources(), tdto.get(DTId.class).get()).get());
			Dimension s = inf.getRotatedSize();
			
			float mat[] = UtilWDYPPM.scaleMatrix_stretch(s.getWidth(), s.getHeight(), empty_first.getWidth(), empty_first.getHeight(), false);
			empty_first.getAbstraction(AreaImage.class).setImageMatrix(mat);
			
			
			
			empty_first.getAbstraction(AreaImage.class).setImage(tdto.get(DTId.class).get());
		} catch (Throwable e) {
			throw new BookEditorException(e);
		} 
	
	}
	/**
	 * The image is one fifth of the plane height, with its width taken from the image's aspect
	 * ratio, centred horizontally and placed at top = nh/2. For example, with a plane 2000 wide
	 * and high starting at 2000 and an image of 300 x 200: nh = 400, nw = 600, left = 2700, top =
	 * 200. Failures are thrown as IOException.
	 */
	private void addEmptyImageLast(GroupId gId, String areaId, com.brilaro.wdg.RectF acutalPlane) throws IOException {

		
		try {
			DTO tdto = DS.get(getResources().getResources(), Path.create("raw","page_not_editable.png")).get();
			ImageInfo inf = ((ImageInfo)UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), getResources().getResources(), tdto.get(DTId.class).get()).get());
			Dimension s = inf.getRotatedSize();
			float ratio = ((float)s.getWidth())/((float)s.getHeight());

			
			float nh = acutalPlane.height()/5.0f;
			/*
			 * Breite mit Ratio errechnen
			 */
			float nw = ratio*nh;
			
			Area empty_last = ppm.addArea(gId, SubGroupId.ARTWORK_FOREGROUND(), areaId, AreaType.Image);
			
			empty_last.setLeft(acutalPlane.left+acutalPlane.width()/2 - nw/2);
			empty_last.setTop(nh/2);
			empty_last.setWidth(nw);
			empty_last.setHeight(nh);
			UtilWDYPPM.setArtwork(empty_last);
			
			//Fitted to area

			float mat[] = UtilWDYPPM.scaleMatrix_stretch(s.getWidth(), s.getHeight(), empty_last.getWidth(), empty_last.getHeight(), false);
			empty_last.getAbstraction(AreaImage.class).setImageMatrix(mat);
			

			empty_last.getAbstraction(AreaImage.class).setImage(tdto.get(DTId.class).get());
		} catch (Throwable e) {
			throw new IOException(e);
		} 
	
	}
	/**
	 * Same sizing as addEmptyImageLast, but placed vertically around the middle: top = H/2 -
	 * nh/1.33. For H = 2000 that gives nh = 400 and top ≈ 699.25.
	 */
	private void addEmptyImageFirst(GroupId gId, String areaId, com.brilaro.wdg.RectF acutalPlane) throws IOException {

		
		try {
			DTO tdto = DS.get(getResources().getResources(), Path.create("raw","page_not_editable.png")).get();
			ImageInfo inf = ((ImageInfo)UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), getResources().getResources(), tdto.get(DTId.class).get()).get());
			Dimension s = inf.getRotatedSize();
			float ratio = ((float)s.getWidth())/((float)s.getHeight());
			
			
	
			/*
			 * Breite mit Ratio errechnen
			 */
			float nh = acutalPlane.height()/5.0f;
			float nw = ratio*nh;

			float f = 1.33f;
			Area empty_first = ppm.addArea(gId, SubGroupId.ARTWORK_FOREGROUND(), areaId, AreaType.Image);
			empty_first.setLeft(acutalPlane.left+acutalPlane.width()/2 - nw/2);
			empty_first.setTop(acutalPlane.height()/2-nh/f);
			empty_first.setWidth(nw);
			empty_first.setHeight(nh);
			UtilWDYPPM.setArtwork(empty_first);
			
			//Fitted to area
			float mat[] = UtilWDYPPM.scaleMatrix_stretch(s.getWidth(), s.getHeight(), empty_first.getWidth(), empty_first.getHeight(), false);
			empty_first.getAbstraction(AreaImage.class).setImageMatrix(mat);
			
			
			
			empty_first.getAbstraction(AreaImage.class).setImage(tdto.get(DTId.class).get());
		} catch (Throwable e) {
			throw new IOException(e);
		} 
		
	}


	/**
	 * Counts every group except one, which is taken to be the cover.
	 */
	public int getDoublePages() {
		/*
		 * erste Gruppe ist Cover
		 */
		return ppm.getGroupsInternal().size()-1;
	}

	/**
	 * Only defined for the production type "simple"; any other type raises InternalError. Two
	 * single pages are subtracted for the left half of the first and the right half of the last
	 * double page, which updateEmptyPages covers with artwork: 13 double pages give 24.
	 */
	public int getSinglePages() {
		/*
		 * nur für simple gut
		 */
		if(!prodParam.getProduction().getType().equals("simple")){
			throw new InternalError("fix me");
		}
		
		return getDoublePages()*2-2;
	}

	/**
	 * Always the fixed DoublePage0 id, regardless of which groups exist.
	 */
	public GroupId getFirstDoublePage() {
		return GroupId.DoublePage0;
	}

	/**
	 * Scans all groups, the cover included, and keeps the highest logical page number; ties keep
	 * the earlier group, and an empty document yields null.
	 */
	public GroupId getLastDoublePage() {
		GroupId max = null;
		for(int i=0,l=ppm.getGroupsInternal().size();i<l;i++){
			Group group = (Group) ppm.getGroupsInternal().get(i);
			if(max==null){
				max = group.getId();
			}else{
				if(max.getLogicalPageNumber()<group.getId().getLogicalPageNumber()){
					max = group.getId();
				}
			}
		}
		return max;
	}

	/**
	 * True only for the first double page, whose left half holds the non-editable artwork.
	 */
	public boolean isLeftPageEmpty(GroupId gId) {
		return gId==getFirstDoublePage();
	}

	/**
	 * True only for the current last double page, which changes whenever pages are added or
	 * removed.
	 */
	public boolean isRightPageEmpty(GroupId gId) {
		return gId==getLastDoublePage();
	}

	
	/**
	 * Asks the manual whether the count after one step would still be valid, for example 24 + 4 =
	 * 28.
	 */
	public boolean canAddPages(){
		int p = getSinglePages();
		return prodParam.getPPMManual().isValidQuantity(p +prodParam.getProduction().getPages().getStepsSinglePages());
	}
	
	public boolean canRemovePages(){
		int p = getSinglePages();
		return prodParam.getPPMManual().isValidQuantity(p -prodParam.getProduction().getPages().getStepsSinglePages());
	}
	/**
	 * Adds one step per iteration; if the maximum is reached part-way, the exception leaves the
	 * steps already added in place.
	 */
	public void addPages(int multiplesOfMinimumSteps) throws BookEditorException{
		for(int i=0;i<multiplesOfMinimumSteps;i++){
			addPages();
		}
	}
	public List<GroupId> addPages() throws BookEditorException{
		return addPages(false);
		
	}
	/**
	 * Appends stepsSinglePages/2 double pages after the current last one (4 single pages give 2
	 * double pages) and returns their ids. Then, in this order: artwork moves to the new last
	 * page, the cover is resized, and backgrounds and template are applied from the old last
	 * page's number. ignoreLayout lets updateCoverAreas fall back when the manual has no spine
	 * entry.
	 */
	public List<GroupId> addPages(boolean ignoreLayout) throws BookEditorException{
		if(!canAddPages()){
			throw new RuntimeException("cannot add any pages anymore, maximum reached");
		}
		
		GroupId last = getLastDoublePage();
		int oldPages = getSinglePages();
		
		int steps = prodParam.getProduction().getPages().getStepsSinglePages()/2;
		
		List<GroupId> insert = new ArrayList<GroupId>();
		
		// The old last page's logical number is kept as the background start index, because
		// getLastDoublePage changes once groups are added.
		int oldActualPage = last.getLogicalPageNumber();
		for(int num=last.getLogicalPageNumber();num<last.getLogicalPageNumber()+steps;num++){
			GroupId gID = GroupId.getDoublePage(num);
			/*
			 * DoublePage
			 */
			Group doublePage = ppm.addGroup(gID);
			insert.add(gID);
			for(SubGroupId id : SubGroupId.values()){
				ppm.addSubGroup(doublePage.getId(), id);
			}
			
			for(de.brilaro.cewe.wdyppm.v1.PlaneType planeType: prodParam.getPPMManual().getPlaneTypesDoublePage()){
				ppm.connectPlane(gID, convert(planeType));
			}
			
		}
		updateEmptyPages();
		
		
		/*
		 * recalculate the spine
		 */
		updateCoverAreas(oldPages, getSinglePages(),ignoreLayout);
		
		/*
		 * hole hintergrund, das muss nachträglich genau so verteilt werden, wie
		 * beim anlegen
		 */
		try {
			if(ppm.getDesignStyle()!=null){
				DesignStyle style = getResources().getStyleProvider().getDesignStylePhotobook(getDocument().getDesignStyle());
				if(style!=null){
					createBackground(style,oldActualPage);
					createTemplate(style,oldActualPage);
				}
			}
			
		} catch (EntityNotFoundException e) {
			throw new BookEditorException(e);
		}
		return insert;
	}
	/**
	 * Removes stepsSinglePages/2 double pages counting down from the last one, then rebuilds the
	 * artwork and resizes the cover. Backgrounds are not reapplied because no new pages need them.
	 */
	public List<GroupId> removePages() throws BookEditorException{
		if(!canRemovePages()){
			throw new RuntimeException("cannot remove any pages anymore, minimum reached");
		}
		
		GroupId last = getLastDoublePage();
		int oldPages = getSinglePages();
		int steps = prodParam.getProduction().getPages().getStepsSinglePages()/2;
		
		
		
		List<GroupId> deleted = new ArrayList<GroupId>();
		
		// Ids are formed from num - 1 for each num counting down from the last page's logical
		// number, steps of them in total.
		for(int num=last.getLogicalPageNumber();num>last.getLogicalPageNumber()-steps;num--){
			GroupId gID = GroupId.getDoublePage(num-1);
			
			ppm.removeGroup(gID);
			deleted.add(gID);
			
		}
		updateEmptyPages();
		
		
		/*
		 * recalculate the spine
		 */
		updateCoverAreas(oldPages, getSinglePages(),false);
		return deleted;
		
		
	}

	/**
	 * Ids in display order, cover first.
	 */
	public List<GroupId> getGroupIDs(){
		List<GroupId> groups = new ArrayList<GroupId>();
		for(Group g: getGroups(true)){
			groups.add(g.getId());
		}
		return groups;
	}
	
	/**
	 * Reorders pages by renumbering rather than moving content. The source is parked under a
	 * temporary id, each page between source and target shifts one slot toward the source, and the
	 * source takes the target's old id. Moving list position 3 to position 5, for example, shifts
	 * positions 4 and 5 one slot forward.
	 */
	public synchronized void movePage(GroupId gidFrom, GroupId gidTo) {
		
		if(gidFrom==gidTo){
			return;
		}
		//Cover can't move
		if(gidFrom==GroupId.Cover || gidTo == GroupId.Cover){
			throw new BookEditorException("Cover can't be moved!");
		}
		
		// Snapshot of the order before any id changes, since the renumbering below would otherwise
		// change positions mid-loop.
		List<GroupId> newDeck = getGroupIDs();
		
		/*
		 * Erzeuge eine "andere" ID für die Seite, damit es nicht zu Konflikten kommt
		 */
		GroupId temp = GroupId.TemporaryDoublePage;
		ppm.changeGroupId(gidFrom, temp);
		
		
		if(gidTo.getLogicalPageNumber()>gidFrom.getLogicalPageNumber()){
			int ti = newDeck.indexOf(gidFrom)+1;// nächstes
			int ttil = newDeck.indexOf(gidTo);
			for(int i = ti; i <= ttil;i++){
				GroupId advanced = newDeck.get(i);
				// eine Doppelseite nach vorne
				GroupId newId = GroupId.getDoublePage(advanced.getLogicalPageNumber()-2);
				
				ppm.changeGroupId(advanced, newId);
			}
		}else if(gidTo.getLogicalPageNumber()<gidFrom.getLogicalPageNumber()){
			int ti = newDeck.indexOf(gidFrom)-1;// vorhandenes
			int ttil = newDeck.indexOf(gidTo);
			for(int i = ti; i >= ttil;i--){
				GroupId advanced = newDeck.get(i);
				// eine Doppelseite nach hinten
				GroupId newId = GroupId.getDoublePage(advanced.getLogicalPageNumber());
				
				ppm.changeGroupId(advanced, newId);
			}
		}
		
		ppm.changeGroupId(temp, gidTo);
		
	}
	/**
	 * Non-last pages are first moved to the end and then removed there. A fresh empty page is
	 * appended afterwards, so the page count, and with it the spine width, stays the same.
	 */
	public synchronized void removePage(GroupId delete) {
		
		//Cover can't delete
		if(delete==GroupId.Cover){
			throw new BookEditorException("Cover can't be deleted!");
		}
		
		int oldPages = getSinglePages();
		if(delete==getLastDoublePage()){
			ppm.removeGroup(delete);
		}else{
			
			/*
			 * Verschiebe delete bis zur letzten Seite und lösche die Seite dort.
			 */
			movePage(delete, getLastDoublePage());
			ppm.removeGroup(getLastDoublePage());
		}
		
		addOneEmptyPage(getLastDoublePage().getLogicalPageNumber(),oldPages );
		
	}
	/**
	 * Builds one double page with every subgroup and the shared planes, rebuilds the artwork and
	 * cover, and applies backgrounds from lastPage. When called from removePage the old and new
	 * counts match, so updateCoverAreas returns early.
	 */
	public void addOneEmptyPage(int lastPage,int oldPages) {

		GroupId id = GroupId.getDoublePage(lastPage);

		Group doublePage = ppm.addGroup(id);

		for(SubGroupId subGroupId : SubGroupId.values()){
			ppm.addSubGroup(doublePage.getId(), subGroupId);
		}
		for(de.brilaro.cewe.wdyppm.v1.PlaneType planeType: prodParam.getPPMManual().getPlaneTypesDoublePage()){
			ppm.connectPlane(id, convert(planeType));
		}
		updateEmptyPages();
		
		/*
		 * recalculate the spine
		 */
		updateCoverAreas(oldPages, getSinglePages(),false);
		
		/*
		 * hole hintergrund, das muss nachträglich genau so verteilt werden, wie
		 * beim anlegen
		 */
		try {
			if(ppm.getDesignStyle()!=null){
				DesignStyle style = getResources().getStyleProvider().getDesignStylePhotobook(getDocument().getDesignStyle());
				if(style!=null){
					createBackground(style,lastPage);
					createTemplate(style,lastPage);
				}
			}
			
		} catch (EntityNotFoundException e) {
			throw new BookEditorException(e);
		}
	}
	
	/**
	 * Maps between the two PlaneType types by constant name.
	 */
	private static PlaneType convert(de.brilaro.cewe.wdyppm.v1.PlaneType wdptype){
		return PlaneType.fromString(wdptype.name());
	}
	private static de.brilaro.cewe.wdyppm.v1.PlaneType convert(PlaneType wdptype){
		return de.brilaro.cewe.wdyppm.v1.PlaneType.fromString(wdptype.name());
	}
	
	/**
	 * Doppelseiten und Gesamtseiten können hinzugekommen sein. Dann muss das Cover angepasst werden.
	 * @param oldSinglePages 
	 */
	private void updateCoverAreas(int oldSinglePages,int newSinglePages,boolean ignoreLayout){
		
		Area backgroundCover = null;
		
		if(ppm.hasArea(UID_PRODUCTION_BACKGROUND_COVER)){
			backgroundCover = ppm.getArea(UID_PRODUCTION_BACKGROUND_COVER);
		}
		
		Area spineLogo = null;
		if(ppm.hasArea(UID.SPINE_LOGO)){
			spineLogo = ppm.getArea(UID.SPINE_LOGO);
		}
		
		Area spineText = null;
		if(ppm.hasArea(UID_SPINE_TEXT)){
			spineText = ppm.getArea(UID_SPINE_TEXT);
		}

		int singlePagesOld = oldSinglePages;
		int singlePagesNew = newSinglePages;
		
		float spineWidthOld;
		float spineWidthNew;
		
		logger.info("pages changed, from {} to {}",singlePagesOld,singlePagesNew);
		
		/*
		 * bei ignoreLayout auf Fallback-Breiten ausweichen
		 */
		if(ignoreLayout){
			try {
				spineWidthOld = prodParam.getPPMManual().getSpineCoverDeclaration(singlePagesOld).getWidth();
			} catch (Exception e) {
				logger.warn("failed to getSpineCoverDeclaration {} for singlePagesOld {}",e.getMessage(),singlePagesOld);
				spineWidthOld = ((CoverPages)prodParam.getProduction().getCover().getPages().get(0)).getWidth();
			} 
			try {
				spineWidthNew = prodParam.getPPMManual().getSpineCoverDeclaration(singlePagesNew).getWidth();
			} catch (Exception e) {
				logger.warn("failed to getSpineCoverDeclaration {} for singlePagesNew {}",e.getMessage(),singlePagesNew);
				spineWidthNew = spineWidthOld;
			} 
			
		}else{
			spineWidthOld = prodParam.getPPMManual().getSpineCoverDeclaration(singlePagesOld).getWidth();
			spineWidthNew = prodParam.getPPMManual().getSpineCoverDeclaration(singlePagesNew).getWidth();
		}
		
		
		logger.info("spine changed, from {} mm => {} mm",spineWidthOld/10,spineWidthNew/10);
		
		// Positive when the book grows: the front half and everything on it must move right by the
		// extra spine width.
		float delta = spineWidthNew-spineWidthOld;
		
		/*
		 * wenn diff. = 0 ist, ist nichts zu tun.
		 */
		if(delta==0){
			logger.info("difference is 0, nothing to do");
			return;
		}

		
		/*
		 * Verschiebe front und back
		 */
		for(de.brilaro.cewe.wdyppm.v1.PlaneType planeType: prodParam.getPPMManual().getPlaneTypesCover()){
			com.brilaro.wdg.RectF dim = prodParam.getPPMManual().getBoundsCover(planeType, newSinglePages);
			
			Plane p = ppm.getPlane(GroupId.Cover, convert(planeType));
			p.getInset().set(dim);
		}
		
		
		
		RectPointsF inscratch = new RectPointsF();
		
		RectPointsF rightCover = new RectPointsF(ppm.getPlaneBounds(GroupId.Cover, PlaneType.RightPageCut));

		/*
		 * verschiebe jedes Element des Covers, welches sich über der Grenze befindet
		 * 
		 * Spezialfall: logo könnte über die kante stehen...
		 */
		for(Area coverArea : ppm.getGroup(GroupId.Cover).getSubGroup(SubGroupId.USER())){
			if(coverArea==backgroundCover){
				continue;
			}
			
			UtilWDYPPM.calculateProjection(coverArea, inscratch);
			
			// Overlap is tested against the cover's RightPageCut plane using each area's projected
			// outline, so rotated areas are tested by their actual footprint.
			if(inscratch.intersects(rightCover)){
				
				if(spineLogo==coverArea||spineText==coverArea){
					//skip
				}else{
					/*
					 * verschiebe das Objekt
					 */
					logger.info("found area which intersects front cover, move {} by {}",coverArea.getId(),delta);
					coverArea.move(delta, 0);
				}
			}
		}
		
		float extraHeight=0;
		// The logo's long side grows by delta and its other side keeps the ratio, and it moves up
		// by delta. For example, 140 x 70 with delta 20 becomes 160 x 80, moved up by 20.
		if(spineLogo!=null){
			com.brilaro.wdg.RectF old = new com.brilaro.wdg.RectF();
			spineLogo.get(old);
			
			float ratio = old.width()/old.height();
			float newWidth = old.width()+delta;
			float newHeight = newWidth/ratio;
			
			/*
			 * Wird nur wichtig für Spine Text
			 */
			extraHeight = (newWidth - old.width());
			
			logger.info("changing spine logo width by {}  ratio={} => new dimension {} x {} change is {} and {}",
					delta,ratio,newWidth,newHeight,(newWidth - old.width()),(newHeight - old.height()));
			
			spineLogo.move(0, -extraHeight);
			spineLogo.setWidth(newWidth);
			spineLogo.setHeight(newHeight);
			
		}
		
		if(spineText!=null){
			com.brilaro.wdg.RectF old = new com.brilaro.wdg.RectF();
			spineText.get(old);
			
			// The text shortens by the logo's growth, thickens by delta and shifts right by
			// delta/2 + extraHeight/2. With delta 20 and a logo present it moves by (20, -20);
			// without a logo it moves by (10, 0).
			spineText.setWidth(spineText.getWidth()-extraHeight);
			spineText.setHeight(spineText.getHeight()+delta);
			spineText.move(delta/2+extraHeight/2, -extraHeight);
			
			//tausche schriftgröße
			
			HtmlTextEditorPPM spinetext = HtmlTextEditorPPM.editHTML(spineText.getAbstraction(AreaHtml.class));
			float recommendedWidth = prodParam.getPPMManual().getSpineCoverDeclaration(newSinglePages).getRecommendedContentWidthPT();
			spinetext.setTextSize(recommendedWidth,Unit.POINT);
			spinetext.invalidate();
			
			logger.info("changing spine text width by {}. New textsize is {}",delta,recommendedWidth);
			
			
		}
		
		// Re-creating the background resizes it to the new SinglePageBleed bounds while keeping
		// its image.
		if(backgroundCover!=null){
			setProductionBackgroundCover(backgroundCover.getAbstraction(AreaProductionBackground.class).getBackground());
		}
		
	}
	
	/**
	 * Rejects null with IllegalArgumentException and replaces any existing cover background with
	 * one covering the cover's SinglePageBleed plane, aligned CENTER2. Returns the single new area
	 * id.
	 */
	public List<String> setProductionBackgroundCover(Id background){
		if(background==null){
			throw new IllegalArgumentException();
		}
		if(ppm.hasArea(UID_PRODUCTION_BACKGROUND_COVER)){
			ppm.removeArea(UID_PRODUCTION_BACKGROUND_COVER);	
		}
		
		
		Area areaCover = ppm.addArea(GroupId.Cover, SubGroupId.USER(), UID_PRODUCTION_BACKGROUND_COVER, AreaType.ProductionBackground);
		
		
		AreaProductionBackground col = areaCover.getAbstraction(AreaProductionBackground.class);
		col.setBackground(background);
		col.setAlignment(BackgroundAlignment.CENTER2);
		col.getArea().set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));
		
		List<String> ids = new ArrayList<String>(1);
		ids.add(areaCover.getId());
		return ids;
	}
	
	/**
	 * Sets the left half's background, creating its area if needed. If both halves now show the
	 * same image, they are aligned LEFT and RIGHT; otherwise both are CENTER. Returns the left and
	 * right ids, creating the right area as a side effect if absent.
	 */
	public List<String> setProductionBackgroundLeft(GroupId doublePageID, Id background){
		if(!GroupId.isDoublePage(doublePageID)){
			throw new IllegalArgumentException();
		}
		if(background==null){
			throw new IllegalArgumentException();
		}
		
		
		
		
		AreaProductionBackground col_left = getLeftBackgroundArea(doublePageID);
		col_left.setBackground(background);
		
		if(doublePageBackgroundsEqual(doublePageID)){
			col_left.setAlignment(BackgroundAlignment.LEFT);
			getRightBackgroundArea(doublePageID).setAlignment(BackgroundAlignment.RIGHT);
		}else{
			col_left.setAlignment(BackgroundAlignment.CENTER);
			getRightBackgroundArea(doublePageID).setAlignment(BackgroundAlignment.CENTER);
		}
		
		List<String> ids = new ArrayList<String>(2);
		ids.add(getLeftBackgroundArea(doublePageID).getArea().getId());
		ids.add(getRightBackgroundArea(doublePageID).getArea().getId());
		return ids;
	}
	/**
	 * Mirror of setProductionBackgroundLeft for the right half, with the same alignment rule and
	 * return order (left id first).
	 */
	public List<String> setProductionBackgroundRight(GroupId doublePageID, Id background){
		if(!GroupId.isDoublePage(doublePageID)){
			throw new IllegalArgumentException();
		}
		if(background==null){
			throw new IllegalArgumentException();
		}
		
		
		
		AreaProductionBackground col_right = getRightBackgroundArea(doublePageID);
		col_right.setBackground(background);
		
		if(doublePageBackgroundsEqual(doublePageID)){
			col_right.setAlignment(BackgroundAlignment.RIGHT);
			getLeftBackgroundArea(doublePageID).setAlignment(BackgroundAlignment.LEFT);
		}else{
			col_right.setAlignment(BackgroundAlignment.CENTER);
			getLeftBackgroundArea(doublePageID).setAlignment(BackgroundAlignment.CENTER);
		}
		List<String> ids = new ArrayList<String>(2);
		ids.add(getLeftBackgroundArea(doublePageID).getArea().getId());
		ids.add(getRightBackgroundArea(doublePageID).getArea().getId());
		return ids;
	}
	
	/**
	 * An unset left background always counts as different, even when the right one is also unset.
	 */
	private boolean doublePageBackgroundsEqual(GroupId id){
		AreaProductionBackground col_left = getLeftBackgroundArea(id);
		AreaProductionBackground col_right = getRightBackgroundArea(id);
		
		
		if(col_left.getBackground()==null){
			return false;
		}
		return col_left.getBackground().equals(col_right.getBackground());
	}
	
	/**
	 * Uses the first BACKGROUND area whose id has the left prefix and resets its bounds to the
	 * LeftPageCut plane on every call, so it follows plane changes. It creates the area with a
	 * fresh UUID suffix when none exists.
	 */
	private AreaProductionBackground getLeftBackgroundArea(GroupId id){
		for(Area area : ppm.getGroup(id).getSubGroup(SubGroupId.BACKGROUND())){
			
			if(area.getId().startsWith(UID_PRODUCTION_BACKGROUND_LEFT)){
				area.set(ppm.getPlaneBounds(id, PlaneType.LeftPageCut));
				return area.getAbstraction(AreaProductionBackground.class);
			}
		}
		String newID = UID_PRODUCTION_BACKGROUND_LEFT+ppm.nextUUID(); 
		Area backgroundArea = ppm.addArea(id, SubGroupId.BACKGROUND(), newID, AreaType.ProductionBackground);
		

		backgroundArea.set(ppm.getPlaneBounds(id, PlaneType.LeftPageCut));
		
		return backgroundArea.getAbstraction(AreaProductionBackground.class);
	}
	
	/**
	 * Right-half counterpart, bound to the RightPageCut plane.
	 */
	private AreaProductionBackground getRightBackgroundArea(GroupId id){
		for(Area area : ppm.getGroup(id).getSubGroup(SubGroupId.BACKGROUND())){
			
			if(area.getId().startsWith(UID_PRODUCTION_BACKGROUND_RIGHT)){
				area.set(ppm.getPlaneBounds(id, PlaneType.RightPageCut));
				return area.getAbstraction(AreaProductionBackground.class);
			}
		}
		String newID = UID_PRODUCTION_BACKGROUND_RIGHT+ppm.nextUUID();
		Area backgroundArea = ppm.addArea(id, SubGroupId.BACKGROUND(), newID, AreaType.ProductionBackground);
		

		backgroundArea.set(ppm.getPlaneBounds(id, PlaneType.RightPageCut));
		
		return backgroundArea.getAbstraction(AreaProductionBackground.class);
	}
	
	/**
	 * Throws IllegalStateException when the manual does not accept the current single page count;
	 * it runs before any artwork is rebuilt.
	 */
	private void checkPages() {
		int pageC =  getSinglePages();
		
		if (!prodParam.getPPMManual().isValidQuantity(pageC)) {
			throw new IllegalStateException("the current singlePage quantity is invalid " + pageC);
		}
	}
	
	/**
	 * Shared logger used by updateCoverAreas to report page, spine and position changes.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BookEditorV20141215.class);
}
