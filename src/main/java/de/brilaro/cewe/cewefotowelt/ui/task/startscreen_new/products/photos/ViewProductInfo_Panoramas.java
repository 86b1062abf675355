/*
 * Product info view for panorama posters that can be rebuilt from a PhotoFormat.Config.
 * setPhotoFormat saves the format's config as the reconstruction argument and then fills the view.
 * setPhotoConfig is the reconstruction entry: it finds the format on a background task and hands
 * it to setPhotoFormat.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;

/**
 * View to display information on the selected panoramas
 */
public class ViewProductInfo_Panoramas extends ViewProductInfo_Photo {

	public ViewProductInfo_Panoramas(@NonNull Context context) {
		this(context, null);
	}

	public ViewProductInfo_Panoramas(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewProductInfo_Panoramas(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Registers setPhotoConfig for rebuilding the view, with no config until a format is set.
		setReconstructionMethod(this::setPhotoConfig, null);
	}

	@Override
	public void setPhotoConfig(final ViewContext ctx, final PhotoFormat.Config config) {
		// Resolving the format and waiting for the view to load can block, so this runs on a
		// forked task instead of the caller's thread.
		Forked.fork(() -> {
			try {
				PhotoFormat format = PhotoFormat.getByConfig(ctx, config);
				setPhotoFormat(ctx, format);
			} catch (InterruptedException e1) {
				//interrupted: the view is left as it is
			}
		});
	}

	@Override
	public void setPhotoFormat(ViewContext ctx, PhotoFormat format) throws InterruptedException {
		// The config is recorded before waiting, so a rebuild reproduces this format even if
		// loading has not finished.
		setReconstructionMethod(this::setPhotoConfig, format.getConfig());
		mLoaded.await();

		setTitle(format.getTitle());
		setSubtitle(format.getSubtitle());

		// Lists the panorama sub-products in the order UtilProductInfo sorts them, each added with
		// the flag set.
		for (SubProductInfo si : UtilProductInfo.getSortedSubProductInfos(ctx.getArticleProvider(), ctx.getContext(), ArticleCategory.PosterPanorama, false, false, true, false, true)) {
			addSubProductInfo(si, true);
		}

		setInfoArticleDeliveryAndDisclaimer(ctx, format.getArticleCategory());
	}


}
