/*
 * Models one step of the photo product picker on the start screen: choosing a format, then a
 * paper, then a size. Each instance holds the chosen format and paper, a WallDecoSelection that
 * mirrors them, and the current ChoiceLevel, which picks the views and titles it builds.
 * nextChoice, prevChoice and getChoices return modified clones rather than changing the receiver,
 * so every screen keeps its own state object. ChoiceLevel.getValidValues decides which levels
 * exist for the chosen format, and both navigation methods walk that array.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.ViewFull_FindFilial;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.Collections;

public class SelectionStatePhotos implements ISelectionState {

	/**
	 * Current step in the picker; it starts at FORMAT, which the String constructor relies on,
	 * since it never sets this field.
	 */
	private ChoiceLevel mChoiceLevel = ChoiceLevel.FORMAT;
	private PhotoFormat mFormat; //Eine der PhotoFormat Konstanten
	private PhotoPaper mPaper; //Eine der PhotoPaper Konstanten
	/**
	 * Receives the format's material and aspect and the paper's article paper through the setters;
	 * at SIZE level it also holds the article id and size that resetChoice clears.
	 */
	private WallDecoSelection mWallDecoSelection;
	/**
	 * True when the photo product is opened directly from the first start screen page; this adds
	 * PAPER for instant prints and blocks stepping back to FORMAT.
	 */
	private boolean mIsProductOnFirstStartscreenPage = false;

	public SelectionStatePhotos(PhotoFormat format, PhotoPaper paper, WallDecoSelection decoSelection, ChoiceLevel lvl, boolean productOnFirstPage){
		mFormat = format;
		mPaper = paper;
		mWallDecoSelection = decoSelection;
		mChoiceLevel = lvl;
		mIsProductOnFirstStartscreenPage = productOnFirstPage;
	}

	/**
	 * Builds the initial state with no format or paper, so getValidValues offers all three levels;
	 * an empty or unrecognised product name leaves the first-page flag false.
	 */
	public SelectionStatePhotos(String productOnStartscreenPage) {
		if (!productOnStartscreenPage.isEmpty()){
			Product product = Product.fromName(productOnStartscreenPage);
			// getProduct always returns Product.PHOTO, so the flag is only set when the name
			// resolves to the photo product.
			if (product != null && product.equals(getProduct())){
				mIsProductOnFirstStartscreenPage = true;
			}
		}
		mWallDecoSelection = new WallDecoSelection(null);
	}

	@Override
	public Product getProduct() {
		return Product.PHOTO;
	}

	@Override
	public ISelectionState nextChoice() {
		// The sequence depends on the chosen format; for a panorama poster it is FORMAT, PAPER,
		// SIZE, so from PAPER (index 1) the clone moves to SIZE, and from SIZE (index 2) there is
		// no next step and null is returned.
		ChoiceLevel[] allChoices = ChoiceLevel.getValidValues(mFormat, mIsProductOnFirstStartscreenPage);
		int index = Collections.indexOf(allChoices, mChoiceLevel);
		if(index + 1 < allChoices.length) {
			// Works on a clone so the state behind the current screen stays unchanged for back
			// navigation.
			SelectionStatePhotos clone = clone();
			clone.mChoiceLevel = allChoices[index + 1];
			return clone;
		}
		return null;
	}

	@Override
	public ISelectionState prevChoice() {
		ChoiceLevel[] allChoices = ChoiceLevel.getValidValues(mFormat, mIsProductOnFirstStartscreenPage);
		int index = Collections.indexOf(allChoices, mChoiceLevel);
		if(index - 1 >= 0) {
			// When the product came from the first start screen page, the FORMAT level at index 0
			// is never returned to; null signals that there is no earlier step.
			if (index - 1 == 0 && mIsProductOnFirstStartscreenPage){
				return null;
			}
			else {
				SelectionStatePhotos clone = clone();
				// resetChoice runs while the clone is still at the old level, so leaving SIZE
				// clears the article id and size picked there.
				clone.resetChoice();
				clone.mChoiceLevel = allChoices[index-1];
				return clone;
			}
		}
		return null;
	}

	public void resetChoice(){
		// Only the SIZE level owns data that must be cleared; FORMAT and PAPER keep their
		// selections when leaving.
		if (mChoiceLevel == ChoiceLevel.SIZE) {
			mWallDecoSelection.setArticleId(null);
			mWallDecoSelection.setSize(null);
		}
	}

	@Override
	public String getActionBarTitle(ViewContext ctx) {
		switch (mChoiceLevel){
			case FORMAT:
				return ctx.getContext().getString(R.string.nav_formats);
			case PAPER:
				return ctx.getContext().getString(R.string.as_timeline_paper);
			case SIZE:
				// At SIZE the bar shows the chosen format's own title, so a format must be set by
				// then.
				return mFormat.getActionbarTitle();
		}
		throw new IllegalStateException();
	}

	@Override
	public String getPageTitle(ViewContext ctx) {
		// Only FORMAT and PAPER have a page title; a SIZE state reaches the exception.
		switch (mChoiceLevel){
			case FORMAT:
				return getProduct().getTitle(ctx);
			case PAPER:
				return mFormat.getTitle();
		}
		throw new IllegalStateException();
	}

	@Override
	public AbsViewStart createTileView(ViewContext ctx, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
		switch (mChoiceLevel){
			case FORMAT:
				return new ViewTile_PhotoFormat(ctx, this, listenerSwitchToNextState);
			case PAPER:
				return new ViewTile_PhotoPaper(ctx, this, listenerSwitchToNextState);
		}
		throw new IllegalStateException();
	}

	@Override
	public AbsViewSelState createChoiceView(ViewContext ctx) {
		switch (mChoiceLevel){
			case FORMAT:
			case PAPER:
				return new ViewSelStateChoicePage(ctx, this);
		}
		throw new IllegalStateException();
	}

	@Override
	public AbsViewStart createFullView(ViewContext ctx) {
		switch (mChoiceLevel){
			case FORMAT:
				return new ViewFull_Products(ctx, this);
			case PAPER:
				// An instant print opened from the first start screen page shows the store finder
				// instead of a paper list at the PAPER step.
				if (mFormat.getPageType() == PageType.INSTANTPRINT && mIsProductOnFirstStartscreenPage) {
					return new ViewFull_FindFilial(ctx, this);
				}
				else {
					return new ViewSelStateFullChoicePage(ctx, this);
				}
			case SIZE:
				return new ViewFull_PhotoChooseSize(ctx, this);
		}
		throw new IllegalStateException();
	}

	@Override
	public View createFooter(ViewContext ctx) {
		return null;
	}

	public ViewProductInfo createProductInfoView(ViewContext ctx) throws InterruptedException {
		// Picks the info view by format: instant prints get the store search view, panorama
		// posters the panorama view, everything else the plain photo view; mFormat must be set.
		if (mFormat.getPageType() == PageType.INSTANTPRINT){
			ViewProductInfo_InstantPrint productView = new ViewProductInfo_InstantPrint(ctx.getContext());
			productView.setState(ctx, this);
			return productView;
		}
		else {
			if(mFormat.getArticleCategory() == ArticleCategory.PosterPanorama){
				ViewProductInfo_Panoramas productView = new ViewProductInfo_Panoramas(ctx.getContext());
				productView.setPhotoFormat(ctx ,mFormat);
				return productView;
			}
			else{
				ViewProductInfo_Photo productView = new ViewProductInfo_Photo(ctx.getContext());
				productView.setPhotoFormat(ctx ,mFormat);
				return productView;
			}
		}
	}

	@Override
	public DisclaimerConfig getDisclaimerConfig(ViewContext ctx) {
		// With no format chosen yet, the disclaimer uses the first valid format that has an
		// article category; null is returned if none has one.
		if(mFormat == null) {
			for (PhotoFormat pf : PhotoFormat.getValidValues(ctx)) {
				final ArticleCategory articleCategory = pf.getArticleCategory();
				if (articleCategory != null) {
					return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, articleCategory, PriceListCategories.allCategories());
				}
			}
		} else {
			if (mFormat.getArticleCategory() != null) {
				return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, mFormat.getArticleCategory(), PriceListCategories.allCategories());
			}
		}
		return null;
	}

	@Override
	public SelectionStatePhotos clone() {
		// The WallDecoSelection is cloned too, so the new state's setters do not change the
		// original's selection.
		return new SelectionStatePhotos(mFormat, mPaper, mWallDecoSelection.clone(), mChoiceLevel, mIsProductOnFirstStartscreenPage);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SelectionStatePhotos that = (SelectionStatePhotos) o;
		// Two states are equal only when level, format, paper, wall deco selection and first-page
		// flag all match.
		return !(!Objects.equals(mChoiceLevel, that.mChoiceLevel) || !Objects.equals(mFormat, that.mFormat)|| !Objects.equals(mPaper, that.mPaper)
				|| !Objects.equals(mWallDecoSelection, that.mWallDecoSelection)|| !Objects.equals(mIsProductOnFirstStartscreenPage, that.mIsProductOnFirstStartscreenPage));
	}

	public PhotoFormat getFormat() {
		return mFormat;
	}

	public void setFormat(PhotoFormat format) {
		mFormat = format;
		// Dereferences format, so null is not accepted here; the wall deco selection takes the
		// format's article category as material and its aspect category.
		mWallDecoSelection.setMaterial(format.getArticleCategory());
		mWallDecoSelection.setAspect(format.getAspectCategory());
	}

	public PhotoPaper getPaper() {
		return mPaper;
	}

	public void setPaper(PhotoPaper paper) {
		mPaper = paper;
		// Unlike setFormat, a null paper is accepted and clears the wall deco selection's paper.
		mWallDecoSelection.setPaper(paper == null ? null : paper.getArticlePaper());
	}

    public WallDecoSelection getWallDecoSelection() {
        return mWallDecoSelection;
    }

    @Override
	public List<ISelectionState> getChoices(ViewContext ctx) {
		List<ISelectionState> res = new ArrayList<>();

		// Builds one clone per option at the current level, each with that option applied; a SIZE
		// state yields an empty list.
		switch (mChoiceLevel) {
			case FORMAT:
				for (PhotoFormat f : PhotoFormat.getValidValues(ctx)) {
					SelectionStatePhotos newFormat = clone();
					newFormat.setFormat(f);
					res.add(newFormat);
				}
				break;
			case PAPER:
				for (PhotoPaper p : PhotoPaper.getValidValues(ctx, getFormat())) {
					SelectionStatePhotos newPaper = clone();
					newPaper.setPaper(p);
					res.add(newPaper);
				}
				break;
		}

		return res;
	}

	@Override
	public View createTeaser(ViewContext ctx, IParentScrollController parent) {
		return null;
	}

	/**
	 * The steps of the picker in their fixed order; getValidValues returns the subset that applies
	 * to a format.
	 */
	static enum ChoiceLevel {
		FORMAT,
		PAPER,
		SIZE;

		static ChoiceLevel[] getValidValues(PhotoFormat format, boolean productOnFirstStartscreenPage) {
			//kein Format gewaehlt => zeige alles
			if (format == null) {
				return values();
			}
			// Instant prints have a PAPER step only when started from the first start screen page,
			// where it leads to the store finder.
			if (format.getPageType() == PageType.INSTANTPRINT){
				if (productOnFirstStartscreenPage){
					return new ChoiceLevel[] { ChoiceLevel.FORMAT, ChoiceLevel.PAPER };
				}
				return new ChoiceLevel[] { ChoiceLevel.FORMAT};
			}
			// Photo prints and creative prints end after the format; panorama posters add paper
			// and size; any other category throws.
			switch (format.getArticleCategory()) {
				case Photoprint:
				case PrintCreative:
					return new ChoiceLevel[] { ChoiceLevel.FORMAT };
				case PosterPanorama:
					return new ChoiceLevel[] { ChoiceLevel.FORMAT, ChoiceLevel.PAPER, ChoiceLevel.SIZE };
				default:
					throw new IllegalArgumentException();
			}
		}

	}
}
