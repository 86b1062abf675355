/*
 * Shows a print project's photos as a swipeable list, with a summary bar under it in portrait or
 * beside it in landscape. Each time the view is attached, a waiting dialog fetches the print types
 * off the main thread. The mPrintTypesQueried gate holds back any work queued through onInit until
 * those types arrive: building the adapter, wiring the next buttons, checking availability and
 * showing snackbars. Whenever the list data changes, the bars are rewritten with the photo count,
 * the total copies and a price fetched asynchronously. Removing a photo offers an undo that
 * restores project history and tells the current screen to refresh.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonSideBar;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.drawables.PrintPreviewDrawable;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter.AdapterPrintPhotos;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.util.UtilRecyclerView;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.history.HistoryDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class ViewPrintListAdvanced<UICtrl extends UIController<?>> extends ViewGroup
{

	/**
	 * Called from the runnable handed to WaitingDialog.forRunnable in onAttachedToWindow; whatever
	 * it returns becomes mPrintTypes, and an empty list sends the user back.
	 */
	public interface PrintTypeSupplier {
		@NotInMain
		List<PrintType> getPrintTypes() throws Exception;
	}

	/**
	 * Held atomically because the query thread writes it while the main and checker threads read
	 * it; it is null until the first query completes.
	 */
	private AtomicReference<List<PrintType>> mPrintTypes = new AtomicReference<>();

	private UIController mController;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	private AdapterPrintPhotos mAdapter;
	private ViewRaisedButtonBottomBar mViewBottomActionBar;
	private ViewRaisedButtonSideBar mViewSideActionBar;
	/**
	 * A private copy of the project's prints that is also passed to the adapter; updateView
	 * refills it in place rather than replacing it.
	 */
	private List<Print> mPrints;
	private CWProjectAbstractPrints mProject;
	/**
	 * Shown as a smaller second line under the counts, but only when showPriceDisclaimer is true.
	 */
	private String mDisclaimer = "";
	private AbsUIS_PrintList mUIS;
	private AbsUIS_PrintList.IPrintListUpdate mPrintListUpdate;
	private ExpandedImageView mExpandedImageView;
	private ImagePreviews mImagePreviews;
	/**
	 * The thread returned by WaitingDialog.forRunnable; it is interrupted on detach so that a
	 * pending query ends.
	 */
	Thread mPrintsQuery;
	/**
	 * The last availability-check thread, passed back into ThreadUtils.switchThread on each new
	 * check.
	 */
	protected Thread mChecker;
	private PrintTypeSupplier mPrintTypesSupplier;

	/**
	 * Queued callbacks wait here until signal() is called after the print types are stored, and
	 * they are dispatched through main::runNow.
	 */
	private TriggerCondition mPrintTypesQueried = new TriggerCondition(main::runNow);

	/**
	 * Builds the whole hierarchy at once, but the adapter and the next buttons only come alive
	 * after the print types arrive.
	 */
	public ViewPrintListAdvanced(final AbsUIS_PrintList uis, final CWProjectAbstractPrints project, final AbsUIS_PrintList.IPrintListUpdate listener, final PrintTypeSupplier printTypesSupplier)
	{
		super(uis.getController().getContext());
		mPrintTypesSupplier = printTypesSupplier;
		mUIS = uis;
		mProject = project;
		mPrintListUpdate = listener;
		mController = uis.getController();
		// Must come before init(), because init's callbacks and updateSnackBarText read mPrints.
		mPrints = getPrints(mProject);
		mExpandedImageView = new ExpandedImageView(mController);
		init();
		// Added last, so it is the topmost child and covers the list and bars when it zooms.
		addView(mExpandedImageView);
	}

	public void setDisclaimer(String disclaimerText)
	{
		mDisclaimer = disclaimerText;
	}

	public boolean hasPhotos()
	{
		return mPrints.size() > 0;
	}

	/**
	 * Route anything that needs mPrintTypes or mAdapter through here, since neither exists before
	 * the query signals.
	 */
	public void onInit( final Runnable runnable )
	{
		mPrintTypesQueried.then( runnable );
	}

	private List<Print> getPrints(CWProjectAbstractPrints project)
	{
		// An empty list when the project has no model, so hasPhotos returns false.
		return project.getModel().isPresent() ? new ArrayList<>(project.getPrints()) : new ArrayList<Print>();
	}

	private void init()
	{
		// Merged pool with the VFS cache; it is used only by the zoomed preview drawable below.
		DataSourcePool fullPool = DataSourcePool.merge(mProject.getDSPool());
		fullPool.setCache(VFS.getCache());

		mRecyclerView = new RecyclerView(new ContextThemeWrapper(getContext(), R.style.ScrollbarRecyclerView));
		mRecyclerView.setHasFixedSize(true);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
		mRecyclerView.addItemDecoration(dividerItemDecoration);
		mLinearLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLinearLayoutManager);

		// The adapter is created lazily because its constructor needs the loaded print types.
		onInit( () -> {
			mAdapter = new AdapterPrintPhotos(getContext(), mProject, mPrintTypes.get(), getImagePreviews());
			mAdapter.setOnItemClickListener((view, position) -> {
				mUIS.setNeedsSave(false);
				// Saves the scroll position under the project id plus "list_state" before moving
				// to the edit screen, so the restore below can return to the same spot.
				Parcelable instanceState = mLinearLayoutManager.onSaveInstanceState();
				mController.saveDataTransient(mProject.getId() + "list_state", getClass(), instanceState);

				// The clicked adapter position is passed as the index of the print to edit,
				// together with the shared previews.
				this.mController.setGoingForward(() -> new UIS_EditPrint<>(this.mController, this.mProject, "going forward", position, mPrintTypes.get(), mImagePreviews));
			});

			// must be final!
			ItemTouchHelper touchHelper = UtilRecyclerView.createSwipeToDismissItemHandler(getContext(), mAdapter::removeItem);
			touchHelper.attachToRecyclerView(mRecyclerView);

			// A first long press on a thumbnail zooms it; echoed long clicks are ignored.
			mAdapter.setOnItemPreviewLongClickListener((view, position, echoLongClick) -> {
				if (!echoLongClick)
				{
					PrintPreviewDrawable watchedImageDrawable = new PrintPreviewDrawable(getContext());
					watchedImageDrawable.setPrint(fullPool, mPrints.get(position),getImagePreview(mPrints.get(position)));
					mExpandedImageView.zoomImageFromThumb(view, watchedImageDrawable);
					// disable global swipe to dismiss, if user expand image view
					touchHelper.attachToRecyclerView(null);
					UtilRecyclerView.interceptNextTouchUpEvent(mRecyclerView, () -> {
						mExpandedImageView.onBackButtonPress();
						touchHelper.attachToRecyclerView(mRecyclerView);
					});
				}
				// Returns false in every case.
				return false;
			});

			mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
			{
				@Override
				public void onChanged()
				{
					updateSnackBarText();
				}

				@Override
				public void onItemRangeInserted(int positionStart, int itemCount)
				{
					updateSnackBarText(); // will update the available count of photos
				}

				@Override
				public void onItemRangeRemoved(int positionStart, int itemCount)
				{
					// After each removal, a snackbar with undo is shown and availability is
					// re-checked, since the remaining prints may now all match or the list may be
					// empty.
					enableSnackBar(true, getContext().getString(R.string.ph_removed_photo));
					checkPrintAvailability();
					updateSnackBarText();
				}
			});

			mAdapter.setModel( mPrints );
			mRecyclerView.setAdapter(mAdapter);

			try
			{
				// Blocks on the future to restore the saved scroll state; any failure is rethrown
				// unchecked.
				Parcelable savedInstanceState = (Parcelable) this.mController.loadDataTransient(mProject.getId() + "list_state", getClass()).get();
				mLinearLayoutManager.onRestoreInstanceState(savedInstanceState);
			}
			catch( InterruptedException | ExecutionException e )
			{
				throw new RuntimeException(e);
			}
		});
		// The list is added before the bars so that the bars draw on top of it.
		this.addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mViewBottomActionBar = new ViewRaisedButtonBottomBar(getContext());
		mViewBottomActionBar.setColorBarBackground(R.color.photodesk_bottom_bar_background);
		mViewBottomActionBar.setPriceText("");

		mViewSideActionBar = new ViewRaisedButtonSideBar(getContext());
		mViewSideActionBar.setBarBackground(getResources().getDrawable(R.drawable.default_structured_background));
		// The counts are filled in right away; they do not depend on the print types.
		updateSnackBarText();

		mViewBottomActionBar.setPriceViewClickListener((view) -> mPrintListUpdate.goToPriceList());
		mViewSideActionBar.setPriceViewClickListener((view) -> mPrintListUpdate.goToPriceList());
        mViewSideActionBar.setPriceViewTextColor(R.color.fg_80);

		RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.addView(mViewBottomActionBar, bottomBarParams);

		RelativeLayout.LayoutParams sideBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		sideBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.addView(mViewSideActionBar, sideBarParams);

		// Kept disabled until checkPrintAvailability confirms every print has a matching format.
		setActionButtonEnabled(false);

		// allow to check print-availability when the print types are available:
		onInit( () ->
		{
			checkPrintAvailability();

			mViewBottomActionBar.setNextButtonClickListener((view) -> mPrintListUpdate.goToNextState());
			mViewSideActionBar.setNextButtonClickListener((view) -> mPrintListUpdate.goToNextState());
		} );

		mViewBottomActionBar.show();
		mViewSideActionBar.show();
	}

	public void scrollToPrint(Print printData)
	{
		// Deferred until the adapter exists; the position is found by equality in mPrints.
		onInit( () -> mRecyclerView.smoothScrollToPosition(mPrints.indexOf(printData)));
	}

	public void setIconActionButton(int icon)
	{
		if (mViewBottomActionBar != null)
		{
			mViewBottomActionBar.setIconActionButton(icon);
			mViewBottomActionBar.setIconActionButtonWithTint(icon, R.color.text_on_cd_main);
		}

		if (mViewSideActionBar != null)
		{
			mViewSideActionBar.setIconActionButton(icon);
			mViewSideActionBar.setIconActionButtonWithTint(icon, R.color.text_on_cd_main);
		}
	}

	public void setActionButtonEnabled(boolean enabled)
	{
		if (mViewBottomActionBar != null)
		{
			mViewBottomActionBar.setActionButtonEnabled(enabled);
		}

		if (mViewSideActionBar != null)
		{
			mViewSideActionBar.setActionButtonEnabled(enabled);
		}
	}

	private void updateSnackBarText()
	{
		Resources r = getContext().getResources();
		// Photos and copies are counted separately, e.g. 3 prints with quantities 2, 1 and 4 give
		// 3 photos and 7 copies.
		int num = mPrints.size();
		String text1 = r.getQuantityString(R.plurals.foto_x, num, mPrints.size());
		int copies = 0;
		for( Print toPrint : mProject.getModel().get().prints() )
		{
			copies = copies + toPrint.quantity().get();
		}
		final int finalCopies = copies;

		// The price is requested asynchronously and the bars are set on the main thread; if the
		// result fails, the price part is left empty.
		mPrintListUpdate.getPrice(mProject.getModel().get().prints()).whenDone( Exec.inMain(), (priceResult)->{
			// The price text starts with " – ", which the side-bar formatter uses as its marker
			// that a price is present.
			String euros = priceResult.isOk() ? " \u2013 "+ Formatter.formatMoney( getContext(),priceResult.get()) : "";
			setBottomBarText(text1,finalCopies,euros,mDisclaimer);
			return Result.none();
		});
	}

	private void setBottomBarText(String photoCount, int copies, String price, String additionalHint)
	{
		if (mPrintListUpdate.showPriceDisclaimer())
		{
			// The bottom bar shows one line, "photos, copies – price", with the disclaimer below
			// it; the side bar stacks photos and copies and puts the price beside them.
			Spanned htmlText = getFormattedTextForBottomBar(photoCount + ", " + getContext().getResources().getQuantityString(R.plurals.copies_x, copies, copies) + price, additionalHint);
			Spanned htmlTextsidebar = getFormattedTextForSideBar(String.format("%s<br>%s", photoCount, getContext().getResources().getQuantityString(R.plurals.copies_x, copies, copies)), additionalHint, price);

			mViewBottomActionBar.setPriceText(htmlText);
			mViewSideActionBar.setPriceText(htmlTextsidebar);
		}
		else
		{
			String text = photoCount + ", " + getContext().getResources().getQuantityString(R.plurals.copies_x, copies, copies);
			mViewBottomActionBar.setPriceText(text);
			mViewSideActionBar.setPriceText(text);
		}

	}

	private Spanned getFormattedTextForBottomBar(String photoQuantities, String additionalHint)
	{
		// The <br> becomes a one-character line break, so the hint spans from firstLineLength + 1
		// to the end; e.g. for a 20-character first line, the hint starts at index 21.
		Spanned htmlText = Html.fromHtml(String.format("%s<br>%s", photoQuantities, additionalHint));

		int textlength = htmlText.length();
		// The raw length is used as the rendered length, which holds only while photoQuantities
		// contains no markup or entities.
		int firstLineLength = photoQuantities.length();
		SpannableStringBuilder spannable = new SpannableStringBuilder(htmlText);

		spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, firstLineLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, firstLineLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), firstLineLength + 1, textlength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int px = UIProperties.dipToPix(12f);
		spannable.setSpan(new AbsoluteSizeSpan(px), firstLineLength + 1, textlength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The hint is drawn at 12dp in black at alpha 120 of 255.
		spannable.setSpan(new ForegroundColorSpan(Color.argb(120, 0, 0, 0)), firstLineLength + 1, textlength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}

	private Spanned getFormattedTextForSideBar(String photoQuantities, String additionalHint, String money)
	{
		// When a price is present, the dash and every space are stripped, e.g. " – 9.99" becomes
		// "9.99", and non-breaking spaces push it away from the counts, with more padding on big
		// tablets.
		if( money.contains( "\u2013" ))
		{
			money = money.replace("\u2013","");
			money = money.replace(" ","");
			if( UIProperties.IsScreenTabletBig())
				photoQuantities = photoQuantities +"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			else
				photoQuantities = photoQuantities +"&nbsp;&nbsp;&nbsp;&nbsp;";
		}
		// Rendered once without the hint, only to measure where the price ends.
		Spanned spannedPhotoQuantities = Html.fromHtml(photoQuantities +" "+ money);
		Spanned htmlText = Html.fromHtml(String.format("%s<br>%s", photoQuantities +" "+ money, "<br>" + additionalHint));

		int textlength = htmlText.length();
		int firstLineLength = spannedPhotoQuantities.length();
		// Despite its name, secondLineLength is the rendered length of the counts plus padding,
		// e.g. "3 photos\n7 copies" plus 4 spaces gives 21, so the price spans 22 to
		// firstLineLength.
		int secondLineLength = Html.fromHtml(photoQuantities).length();

		SpannableStringBuilder spannable = new SpannableStringBuilder(htmlText);
		spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, secondLineLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, secondLineLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), secondLineLength + 1, firstLineLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.NORMAL), secondLineLength + 1, firstLineLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), firstLineLength + 1, textlength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// On smartphones, the counts are enlarged to 16dp.
		if (UIProperties.IsScreenSmarphone())
		{
			int pxFirstLine = UIProperties.dipToPix(16f);
			spannable.setSpan(new AbsoluteSizeSpan(pxFirstLine), 0, secondLineLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		int pxHint = UIProperties.dipToPix(12f,10f);
		spannable.setSpan(new AbsoluteSizeSpan(pxHint), firstLineLength + 1, textlength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		int pxPrice = UIProperties.dipToPix(30f,22f);
		// The price span uses the same bounds as the opposite-alignment span, so the price is
		// right-aligned and large.
		spannable.setSpan(new AbsoluteSizeSpan(pxPrice), secondLineLength + 1, firstLineLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		int color = getContext().getResources().getColor(R.color.fg_80);
		// The hint reuses the RGB of fg_80 at alpha 120.
		spannable.setSpan(new ForegroundColorSpan(Color.argb(120, Color.red(color), Color.green(color), Color.blue(color))), firstLineLength + 1, textlength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return spannable;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Uses right as the full width, e.g. right 1200 in landscape gives a list 800 wide and a
		// side bar from 1200 minus its measured width to 1200.
		int height = getMeasuredHeight();

		if (UtilOrientation.isDeviceInLandscapeMode(getContext()))
		{
			mRecyclerView.layout(0, 0, (int) ((float) right * (2 / 3f)), 0 + mRecyclerView.getMeasuredHeight());
			mViewSideActionBar.layout(right - mViewSideActionBar.getMeasuredWidth(), 0, right, bottom);
		}
		else
		{
			mRecyclerView.layout(0, 0, 0 + mRecyclerView.getMeasuredWidth(), 0 + mRecyclerView.getMeasuredHeight());

			// bottom layout
			int top2 = height - mViewBottomActionBar.getMeasuredHeight();
			mViewBottomActionBar.layout(0, top2, 0 + mRecyclerView.getMeasuredWidth(), top2 + mViewBottomActionBar.getMeasuredHeight());
		}

		// The zoom overlay always covers the whole view.
		mExpandedImageView.layout(0,0,right,height);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The bottom bar may take at most the full height; its own content decides how much.
		int actionBarHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

		if (UtilOrientation.isDeviceInLandscapeMode(getContext()))
		{
			int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			// In landscape the width splits one third to the side bar and two thirds to the list,
			// e.g. 1200 gives 400 and 800.
			int widthSpec = MeasureSpec.makeMeasureSpec((int) (width / 3f), MeasureSpec.EXACTLY);

			mViewSideActionBar.setVisibility(View.VISIBLE);
			mViewSideActionBar.measure(widthSpec, heightSpec);

			mRecyclerView.setPadding(0, 0, 0, 0);

			int widthSpec2 = MeasureSpec.makeMeasureSpec((int) (width / 3f * 2), MeasureSpec.EXACTLY);
			int heightSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			mRecyclerView.measure(widthSpec2, heightSpec2);
		}
		else
		{
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			// The side bar is hidden in portrait but still occupies a child slot; only the bottom
			// bar is measured here.
			mViewSideActionBar.setVisibility(View.INVISIBLE);
			mViewBottomActionBar.measure(widthSpec, actionBarHeightSpec);

			// Bottom padding equal to the bar height lets the last row scroll above the bar.
			mRecyclerView.setPadding(0, 0, 0, mViewBottomActionBar.getBottomBarHeight());
			widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			mRecyclerView.measure(widthSpec, heightSpec);
		}

		mExpandedImageView.measure(widthMeasureSpec,heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	protected void undoLastAction()
	{
		// undo() yields null when there is nothing to undo, and then nothing happens.
		HistoryDescriptor hd = mProject.getHistoryProvider(mProject).undo();
		if (hd != null)
		{
			// History is restored only when the current screen is this list, the photo selection
			// or the edit screen, and each branch lets that screen refresh itself.
			if (mController.getCurrentUIS() == mUIS)
			{
				mProject.restoreFromHistory(hd);
				updateView();
			}
			else if (mController.getCurrentUIS() instanceof UIS_Photoselection)
			{
				mProject.restoreFromHistory(hd);
				((UIS_Photoselection) mController.getCurrentUIS()).onAlienRestoreHistory();
			}
			else if (mController.getCurrentUIS() instanceof UIS_EditPrint)
			{
				mProject.restoreFromHistory(hd);
				((UIS_EditPrint) mController.getCurrentUIS()).backOnUndo();
			}
		}
	}

	public void updateView()
	{
		onInit( () -> {
			// The list is refilled in place so that the adapter and availability check keep
			// working on the same list instance.
			mPrints.clear();
			mPrints.addAll(mProject.getPrints());
			mAdapter.setModel(mPrints);
			mPrintListUpdate.setUndoEnabled(true);
			updateSnackBarText();
			checkPrintAvailability();
		});
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilds the text so its strings and dip sizes are resolved against the new
		// configuration.
		updateSnackBarText();
	}

	public boolean onBackButtonPress()
	{
		return mExpandedImageView.onBackButtonPress();
	}

	public void enableSnackBar(boolean enable, String message)
	{
		// Deferred through the gate; when enable is false nothing happens.
		onInit( () -> {
			if (enable)
			{
				// Skipped while detached, since Snackbar.make needs a parent to attach to.
				if (getParent() != null)
				{
					Snackbar.make(this, message, Snackbar.LENGTH_LONG).setAction(mController.getResources().getString(R.string.actionbar_undo), (view) -> {
						undoLastAction();
					}).show();
				}
				else
				{
					LoggerFactory.getLogger(getClass()).info("Successfully prevented nullpointer-crash! :)");
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mAdapter != null)
		{
			// Destroying the adapter is queued through the gate like its creation, so it runs
			// after the adapter exists.
			onInit( mAdapter::destroy);
		}

		if (mPrintsQuery != null)
		{
			// Interrupting the query makes it end through the InterruptedException path, which
			// navigates back.
			mPrintsQuery.interrupt();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// A fresh query starts on every attach, so print types are reloaded each time the view
		// returns to the window.
		mPrintsQuery = WaitingDialog.forRunnable(getContext(), true, null, () -> {
			try
			{
				mPrintTypes.set(UtilDSError.handleErrorsOrInterrupt(getContext(), () -> mPrintTypesSupplier.getPrintTypes()));
				// The gate is signalled before the empty check, so queued work runs even when no
				// type is supported.
				mPrintTypesQueried.signal();
				if( mPrintTypes.get().isEmpty() )
				{
					// With no supported print types, a message is shown and dismissing it goes
					// back.
					main.runNow( ()-> Dlg.buildMessage(getContext()).setMessage( R.string.dfm_product_unsupported ).setOnDismissListener( (dialog, cancel) -> mPrintListUpdate.goBack()).addButton( R.string.button_okay, Dialog::dismiss ).create().show());
				}
			}
			catch( InterruptedException e )
			{
				main.runNow( ()-> mPrintListUpdate.goBack());
			}
		});
	}

	protected void checkPrintAvailability()
	{
		// Disabled at once, so a stale enabled state cannot be clicked while the background check
		// runs.
		setActionButtonEnabled(false);

		// A snapshot is taken, so later edits to mPrints don't reach the checker thread.
		final List<Print> prints = new ArrayList<>(mPrints);
		mChecker = ThreadUtils.switchThread(mChecker, () -> {

			List<PrintType> printType = mPrintTypes.get();
			// Enabled only when types are loaded and non-empty, prints exist, and every print has
			// a matching format; e.g. 3 prints with one unmatched give false.
			boolean enableActionButton = printType != null && !printType.isEmpty() && !prints.isEmpty() && Collections.all(prints, (e) -> UtilPrintTypes.getMatchingPrintFormat(e, printType) != null);
			main.runNow( () -> setActionButtonEnabled(enableActionButton) );
		});
	}

	/**
	 * Synchronized lazy creation, so the adapter, the zoom preview and the edit screen all share
	 * one previews instance.
	 */
	protected synchronized ImagePreviews getImagePreviews()
	{
		if (mImagePreviews != null)
			return mImagePreviews;
		mImagePreviews = ImagePreviews.create(mProject.getData(), Path.create("previews"));
		return mImagePreviews;
	}

	protected ImagePreview getImagePreview(final Print printData)
	{
		// Returns null until getImagePreviews has created the previews; this method never creates
		// them.
		if (mImagePreviews == null)
			return null;

		return mImagePreviews.getPreviewOf(printData.resource().get());
	}
}
