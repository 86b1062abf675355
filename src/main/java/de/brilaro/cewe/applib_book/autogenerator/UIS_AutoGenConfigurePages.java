package de.brilaro.cewe.applib_book.autogenerator;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.views.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentStylePB_V2;
import de.brilaro.cewe.applib_book.ui.task.assistent.Autogenerator;
import de.brilaro.cewe.applib_book.views.sliderbar.AdapterConfigurePages;
import de.brilaro.cewe.applib_book.views.sliderbar.ISliderBar;
import de.brilaro.cewe.applib_book.views.sliderbar.ViewSliderBar;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.Money;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import std.Optional;
import std.concurrent.FlatLock;

public class UIS_AutoGenConfigurePages extends AbsUIS {

    /**
     * Wizard settings shared with the neighbouring states; this screen writes the chosen total
     * page count and the photos-per-page limits into it.
     */
    private InfoAssistent mSettings;
    /**
     * File picker location, passed through to the style state on Back and copied into the
     * generated project's editor settings on Next.
     */
    private Optional<IFilePicker.LocationSettings> mFilepickerUISettings;
    private AdapterConfigurePages mAdapterConfigurePages;
    /**
     * Layout filter handed back unchanged to the style state on Back; loaded from the layout
     * provider when the caller passes null.
     */
    private LayoutProvider.LayoutFilterRef mFilterRef;
    /**
     * Preview bitmaps keyed by total page count, so returning to an earlier slider position shows
     * the image without generating it again.
     */
    private HashMap<Integer, Bitmap> mBitmapCache;
    private Bitmap mBitmapLoading;

    private ViewGroup mLayout;
    /**
     * Slider whose positions are indexes into mAdapterConfigurePages; each index maps to one total
     * page count and price.
     */
    private ViewSliderBar mPagesSelect;
    /**
     * Preview generation still in flight, or null; it is cancelled before a new one starts and
     * when the state is left.
     */
    private ListenableFuture<Bitmap> mPreviewFuture;
    /**
     * Adapter index last passed to selectPageCount; -1 means nothing has been selected yet, and
     * updateBottomBarText does nothing until it is set.
     */
    private int mLastSliderPosition = -1;
    private ViewPleaseWait mViewPleaseWait;
    private ImageView mPreview;
    private TextView mInfoText;
    private LinearLayout mContentLinearLayout;
    private ViewRaisedButtonBottomBar mBottomBar;
    private TextView mWarnings;
    /**
     * Generation counter for previews: every selection increments it, and a callback only touches
     * the views if the number it captured is still the current value.
     */
    private AtomicInteger mPreviewSequence = new AtomicInteger();
    /**
     * When goingBackward is true, the saved settings replace the passed-in ones. The
     * photos-per-page limits must be read from the article's construction manual before initUI
     * runs, because initUI's page suggestion divides by the default count and its warning compares
     * against the maximum.
     */
    public UIS_AutoGenConfigurePages(UIController controller, InfoAssistent settings, Optional<IFilePicker.LocationSettings> filepickerUISettings, LayoutProvider.LayoutFilterRef filterRef, boolean goingBackward) throws SwitchingException{
        super(controller, UIS_AutoGenConfigurePages.class.getSimpleName());
        mSettings = settings;
        mFilepickerUISettings = filepickerUISettings;

        if (goingBackward) {
            // Restores what releasePriorStateChange saved when this state was left for another
            // one.
            loadLastState();
        } else {
            // Moving forward still pops the store, so an older snapshot cannot be restored by a
            // later backward visit.
            deleteLastState();
        }

        mAdapterConfigurePages = new AdapterConfigurePages(controller, mSettings);

        mFilterRef = filterRef;
        if (mFilterRef == null) {
            mFilterRef = controller.getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider().loadLayoutFilters();
        }
        mBitmapCache = new HashMap<>();

        if (mBitmapLoading == null)
            mBitmapLoading = BitmapFactory.decodeResource(controller.getResources(), R.drawable.spinner_76_inner_holo);

        try {
            ConstructionManualPhotobook book =  controller.getCEWE().getModule(CWMResources.class).getFactory().getConstructionManualsProvider().getConstructionManualPhotobook(mSettings.getIdArticle());

            mSettings.setMaxPhotosPerPage((int) book.getDesign().getAssistent().getImagesPerPage().getMaxImages());
            mSettings.setDefaultPhotosPerPage(book.getDesign().getAssistent().getImagesPerPage().getDefaultImages());
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            // Without a construction manual the photos-per-page limits stay unset, so construction
            // is aborted instead of continuing with them.
            throw new RuntimeException(e);
        }

        initUI();

        addView(mLayout);

        setBackgroundColor(controller.getContext().getResources().getColor(de.brilaro.cewe.applib.book.R.color.light_background), false);
    }

    private void deleteLastState() {
        getController().popLastState(this);
    }

    private void loadLastState() {
        // The map comes back in the layout written by saveLastState; a null result leaves the
        // constructor's arguments in place.
        Map<String, Object> map = (Map<String, Object>) getController().popLastState(this);
        if (map != null) {
            mSettings = (InfoAssistent) map.get("infoAssistant");
            mFilepickerUISettings = (Optional<IFilePicker.LocationSettings>)map.get("filepickerSettings");
        }
    }

    /**
     * Snapshot keyed by the same two strings that loadLastState reads back; any change to a key
     * must be made in both places.
     */
    private void saveLastState(InfoAssistent infoAssistent, Optional<IFilePicker.LocationSettings> filepickerSettings) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("infoAssistant", infoAssistent);
        map.put("filepickerSettings", filepickerSettings);
        getController().pushLastState(this, map);
    }

    /**
     * Moves the slider to the adapter entry that matches the stored page count. The loop checks
     * every entry, so the last match wins. A count with no matching entry throws.
     * setupPageCountSuggestion normally fills in a count during construction, so position 0 is
     * used only when that count is not positive.
     */
    @Override
    protected void onAppear() {
        super.onAppear();
        if (mSettings.getNumTotalPages() > 0) {
            boolean found = false;
            for (int i = 0; i < mAdapterConfigurePages.getCount(); i++) {
                if (mAdapterConfigurePages.getTotalPages(i) == mSettings.getNumTotalPages()) {
                    mPagesSelect.setPosition(i);
                    selectPageCountNumber(i);
                    found = true;
                }
            }
            if (!found)
                throw new RuntimeException("Impossible Page-Count - Not handling Article-Addons correctly?");
        } else {
            selectPageCountNumber(0);
        }
    }

    /**
     * Builds a two-line price label: the first line keeps the normal style and the second is drawn
     * 12dip and gray. The offsets assume fromHtml turns the "<br>" into one newline and leaves the
     * first line's length unchanged. For example, a 14-character first line is spanned 0–14, the
     * newline sits at 14, and the second line runs from 15 to the end.
     */
    private Spanned getFormattedTextForBottomBar(String firstLine, String secondLine) {
        String htmlText = String.format("%s<br>%s", firstLine, secondLine);

        Spanned html = Html.fromHtml(htmlText);
        int allTextLength = html.length();
        int firstLength = firstLine.length();
        SpannableStringBuilder hbuild = new SpannableStringBuilder(html);
        AlignmentSpan am = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        hbuild.setSpan(am, 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan ss = new StyleSpan(Typeface.NORMAL);
        hbuild.setSpan(ss, 0, firstLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        am = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        hbuild.setSpan(am, firstLength + 1, allTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AbsoluteSizeSpan as = new AbsoluteSizeSpan(UIProperties.dipToPix(12f));
        hbuild.setSpan(as, firstLength+1, allTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan bs = new ForegroundColorSpan(Color.GRAY);
        hbuild.setSpan(bs, firstLength+1, allTextLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return hbuild;
    }

    /**
     * Looks up the page count and price for an adapter index and applies them as if the slider had
     * moved there.
     */
    private void selectPageCountNumber(int i) {
        final int totalPages = mAdapterConfigurePages.getTotalPages(i);
        final Money price = mAdapterConfigurePages.getItem(i).getPrice();
        selectPageCount(totalPages, price, i);
    }

    /**
     * Order matters: the page count is written into mSettings before updateBottomBarText and
     * updateWarnings, because both read it from there. On a cache hit, any pending preview is
     * cancelled and the sequence is bumped, so a late callback from the cancelled work cannot
     * replace the cached image.
     */
    private void selectPageCount(final int totalPages, final Money price, final int sliderPosition) {
        mLastSliderPosition = sliderPosition;
        updateConfigText(totalPages);

        mSettings.setNumTotalPages(totalPages);
        updateBottomBarText();
        updateWarnings();

        if (mBitmapCache.containsKey(totalPages)) {
            if (mPreviewFuture != null) {
                mPreviewFuture.cancel(true);
                mPreviewFuture = null;
            }
            mPreviewSequence.incrementAndGet();
            mViewPleaseWait.setVisibility(INVISIBLE);
            mPreview.setVisibility(VISIBLE);
            mPreview.setImageBitmap(mBitmapCache.get(totalPages));
            mPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            if (mPreviewFuture != null) {
                mPreviewFuture.cancel(true);
            }
            // Generating the sequence number and replacing mPreviewFuture under this lock pairs
            // with the callback clearing mPreviewFuture under the same lock.
            synchronized (mPreview) {
                final int nr = mPreviewSequence.incrementAndGet();

                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
                // The preview is requested as a square whose side is the shorter screen edge, for
                // example 1080 for a 1080×1920 display.
                int min = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels);

                mViewPleaseWait.setVisibility(VISIBLE);
                mPreview.setVisibility(INVISIBLE);
                mViewPleaseWait.invalidate();
                mPreview.invalidate();

                mPreviewFuture = Autogenerator.generatePreview(getController(), mSettings, min, min);
                mPreviewFuture.addCallback(new PostFutureCallback<Bitmap>() {
                    @Override
                    protected void onCompleted(final Bitmap returnCode) {
                        // The bitmap is cached even when the result is stale, so selecting that
                        // page count again later is a cache hit.
                        mBitmapCache.put(totalPages, returnCode);
                        getController().post(() -> {
                            // A newer selection has already incremented the counter; showing this
                            // bitmap would replace the preview for the current choice.
                            if (nr != mPreviewSequence.get()) {
                                return;
                            }
                            mViewPleaseWait.setVisibility(INVISIBLE);
                            mPreview.setVisibility(VISIBLE);
                            mPreview.setImageBitmap(returnCode);
                            mPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        });
                        synchronized (mPreview) {
                            mPreviewFuture = null;
                        }
                    }

                    @Override
                    protected void onFailed(Throwable t) {
                        super.onFailed(t);
                        // The dialog offers a retry that reruns selectPageCount with the same
                        // arguments, and its other paths leave the screen through
                        // dispatchBackButtonClick.
                        DefaultFutureManager.showExceptionDialog(getController(), t, () -> selectPageCount(totalPages, price, sliderPosition), () -> dispatchBackButtonClick(), (dialog, positiveButton) -> {
                            if (positiveButton) {
                                dispatchBackButtonClick();
                            }
                        });
                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();
                    }
                });
                // Progress is only available when the preview is a ListenableFutureTask; otherwise
                // the wait view shows no progress value.
                if (mPreviewFuture instanceof ListenableFutureTask) {
                    mViewPleaseWait.setProgress(0.f);
                    ((ListenableFutureTask)mPreviewFuture).addCallbackProgress(new FutureProgressCallback<Float, Bitmap>() {

                        float lastValue = 0.f;
                        @Override
                        public void onProgressUpdate(Float progress) {
                            // Updates from a superseded preview are dropped.
                            if (nr == mPreviewSequence.get()) {
                                // Progress is compared in steps of 0.001, so 0.4567 and then
                                // 0.4569 both give 456 and the second update is skipped, which
                                // avoids redrawing the wait view for changes too small to matter.
                                if ((int)(progress*1000.f) == (int)(lastValue*1000.f)) {
                                    return;
                                }
                                lastValue = progress;
                                mViewPleaseWait.setProgress(progress);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {

                        }

                        @Override
                        public void onSuccess(Bitmap result) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilds the price label from the last slider position. In portrait the short disclaimer
     * replaces the normal one, so the label is refreshed again from onSizeChanged when the screen
     * rotates.
     */
    private void updateBottomBarText() {
        if (mLastSliderPosition == -1) {
            return;
        }
        final int totalPages = mAdapterConfigurePages.getTotalPages(mLastSliderPosition);
        final Money price = mAdapterConfigurePages.getItem(mLastSliderPosition).getPrice();
        String disclaimer = PriceDisclaimer.getPriceDisclaimer(getController(), PriceDisclaimer.DisclaimerType.NORMAL, false);
        String price_disclaimer = mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT?PriceDisclaimer.getShortDisclaimer(mController.getContext(), PriceDisclaimer.DisclaimerType.NORMAL, false):disclaimer;
        // The first line reads as the formatted page-count string, an en dash and the formatted
        // price; the disclaimer becomes the small gray second line.
        Spanned formattedTextForBottomBar = getFormattedTextForBottomBar(String.format(getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.x_pages), totalPages) + " \u2013 " + Formatter.formatMoney(mController.getContext(), price), price_disclaimer);
        mBottomBar.setPriceText(formattedTextForBottomBar);
    }

    /**
     * Constructs the contents of this state. Called by the constructor.
     */
    protected void initUI() {
        // The inflater uses a SpinnerTheme wrapper so the inflated views pick up that style.
        mLayout = (ViewGroup)LayoutInflater.from(new ContextThemeWrapper(getContext(), de.brilaro.cewe.applib.book.R.style.SpinnerTheme)).inflate(de.brilaro.cewe.applib.book.R.layout.uis_autogen_configure_pages, null);
        ScrollView layout = (ScrollView)mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.content);
        layout.setPadding(UIProperties.GetPadding(), UIProperties.GetPadding(),UIProperties.GetPadding(),UIProperties.GetPadding());

        float preview = UIProperties.pt(10f,9f,7f,6f);
        float title_preview = UIProperties.pt(12f,11f,9f,8f);
        mPagesSelect = new ViewSliderBar(mContext);
        FrameLayout pagesLayout = (FrameLayout)mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.pages_select);
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, mPagesSelect.getSolidSizeHeight());
        // One horizontal inset picked by UIProperties.dipToPix is reused for the slider margins
        // and the text paddings, so they line up.
        int paddingLeft = UIProperties.dipToPix(100f, 30f, 5f);
        layoutparams.setMargins(paddingLeft, UIProperties.dipToPix(50f, 30f, 15f), paddingLeft, 0);
        pagesLayout.addView(mPagesSelect, layoutparams);

        mInfoText = (TextView)  mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.info_text);
        mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PT, preview);
        mInfoText.setPadding(paddingLeft, UIProperties.dipToPix(25f, 10f, 0f),paddingLeft, 0);

        mWarnings = (TextView)  mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.warnings);
        mWarnings.setPadding(paddingLeft, UIProperties.GetPadding(), paddingLeft, 0);
        mWarnings.setTextSize(TypedValue.COMPLEX_UNIT_PT, preview);

        mContentLinearLayout = (LinearLayout) mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.content_linear_layout);

        TextView t = (TextView)  mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PT, title_preview);
        t.setPadding(paddingLeft+UIProperties.dipToPix(10f), UIProperties.GetMargin(), paddingLeft+UIProperties.dipToPix(10f), UIProperties.GetMargin());

        mViewPleaseWait = new ViewPleaseWait(mContext);
        ViewGroup previewContainer = (ViewGroup)mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.preview);
        // A container that gives the wait view and the preview the same measure specs and the same
        // bounds, so the two overlap exactly and their visibility decides which one is seen.
        ViewGroup viewGroup = new ViewGroup(mContext) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                mViewPleaseWait.layout(l, t, r, b);
                mPreview.layout(l, t, r, b);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                mViewPleaseWait.measure(widthMeasureSpec, heightMeasureSpec);
                mPreview.measure(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            }
        };
        mPreview = new ImageView(getContext());
        mPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        viewGroup.addView(mViewPleaseWait);
        viewGroup.addView(mPreview);
        previewContainer.addView(viewGroup);

        // Landscape puts the preview and the text side by side; portrait keeps them stacked and
        // only centers the text-and-spinner column.
        if(UtilOrientation.isDeviceInLandscapeMode(getController())) {
            mContentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        else {
            ((LinearLayout)mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.text_and_spinner_layout)).setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // Bottom bar is content, not ActionBar
        ViewGroup bottomBarExtension = (ViewGroup)mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.bottom_panel);
        mBottomBar = new ViewRaisedButtonBottomBar(getContext());
        bottomBarExtension.addView(mBottomBar);
        mBottomBar.setPriceViewClickListener(v ->
            ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, getController(), "",
                    getController().getPriceListCategoriesForStandardSideMenu(), PriceListCategories.PHOTOBOOK.getArticleCategories()[0 /*should the first one be taken?*/], null));

        mBottomBar.setNextButtonClickListener(v -> goToNextState());
        mBottomBar.setPriceText("");
        mBottomBar.show();

        // The bottom padding adds the bar's height so the bar does not cover the end of the
        // scrolling content.
        mContentLinearLayout.setPadding(UIProperties.dipToPix(10f), UIProperties.dipToPix(10f), UIProperties.dipToPix(10f), mBottomBar.getBottomBarHeight() + UIProperties.dipToPix(10f));
            
        mPagesSelect.setOrientation(LinearLayout.HORIZONTAL);
        mPagesSelect.setAdapter(mAdapterConfigurePages);
        mPagesSelect.setListener(new ISliderBar.ISliderBarListener() {
            @Override
            public void onSliderStartTrackingTouch(ISliderBar view) {

            }

            @Override
            public void onSliderStopTrackingTouch(ISliderBar view) {

            }

            @Override
            public void onSliderChanged(ISliderBar view, int prevPosition, int newPosition, boolean fromUser) {
                int totalPages = mAdapterConfigurePages.getTotalPages(newPosition);
                // Positions that map to the page count already stored are ignored, which also
                // stops onAppear's own setPosition call from starting a second preview.
                if (mSettings.getNumTotalPages() == totalPages)
                    return;

                selectPageCount(totalPages, mAdapterConfigurePages.getItem(newPosition).getPrice(), newPosition);
            }
        });

        setActionBar();

        // Runs after the adapter is attached and the constructor has set the photos-per-page
        // limits, both of which it depends on.
        setupPageCountSuggestion();
        updateWarnings();
    }

    /**
     * Suggests the first adapter page count at or above selected photos divided by default photos
     * per page, using integer division. For example, 50 photos at 2 per page gives 25, so entries
     * 24, 26, 28 yield 26. With no such entry, Integer.MAX_VALUE is clamped to the last entry's
     * count. The suggestion is stored only when no count is set yet, but it always appears in the
     * info text.
     */
    private void setupPageCountSuggestion() {

        int minPagesforAllPhotos = Integer.MAX_VALUE;

        for (int i = 0; i < mAdapterConfigurePages.getCount(); i++) {
            int pages = mAdapterConfigurePages.getTotalPages(i);
            if (pages >= mSettings.getSelectedPhotos().size() / mSettings.getDefaultPhotosPerPage()) {
                minPagesforAllPhotos = pages;
                break;
            }
        }

        minPagesforAllPhotos = Math.min(minPagesforAllPhotos, mAdapterConfigurePages.getTotalPages(mAdapterConfigurePages.getCount()-1));

        if (mSettings.getNumTotalPages() <= 0)
            mSettings.setNumTotalPages(minPagesforAllPhotos);

        updateConfigText(minPagesforAllPhotos);
    }

    /**
     * Appends a photos-per-page figure when there is at least one photo per page, for example 50
     * photos over 26 pages gives about 1.92; below 1 it states that not all pages will be filled.
     */
    private void updateConfigText(int pagecount) {
        String texttext = String.format(getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.book_page_count_suggestion), mSettings.getSelectedPhotos().size(), pagecount);
        float perPage = mSettings.getSelectedPhotos().size() / (float)pagecount;
        String rest;
        if (perPage >= 1.f) {
            rest = getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.photos_per_page, perPage);
        } else {
            rest =  getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.not_all_pages_filled);
        }
        mInfoText.setText(texttext + rest);
    }

    private void updateWarnings() {
        // The comparison uses floating-point division, so 100 photos on 24 pages (about 4.17)
        // exceeds a maximum of 4 even though integer division would give exactly 4.
        if ((mSettings.getSelectedPhotos().size() / (float) mSettings.getNumTotalPages()) > mSettings.getMaxPhotosPerPage()) {
            mWarnings.setText(String.format(getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.book_warning_too_much_photos_per_page), mSettings.getMaxPhotosPerPage()));
            mWarnings.setVisibility(VISIBLE);
        } else {
            mWarnings.setVisibility(GONE);
        }
    }


    /**
     * Lays out the inflated content layout.
     *
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The inflated layout takes the whole bounds given to this state.
        mLayout.layout(l, t, r, b);
    }

    /**
     * Measures the inflated content layout.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mLayout.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release() {
        super.release();
    }

    /**
     * Applies the same orientation split as initUI, except that landscape re-centers the
     * text-and-spinner column on both axes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout)mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.text_and_spinner_layout)).setGravity(Gravity.CENTER);
        } else {
            mContentLinearLayout.setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout)mLayout.findViewById(de.brilaro.cewe.applib.book.R.id.text_and_spinner_layout)).setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Runs when leaving this state: stops preview work and saves the settings so that a backward
     * return can restore them. Returning false does not run onAfterCleanUp here.
     */
    @Override
    protected boolean releasePriorStateChange(Runnable onAfterCleanUp) {
        if (mPreviewFuture != null) {
            mPreviewFuture.cancel(true);
            mPreviewFuture = null;
        }
        saveLastState(mSettings, mFilepickerUISettings);
        return false;
    }

    private void setActionBar() {
        getActionbarConfigurator().clear();
        // The Up action goes through dispatchBackButtonClick, so it respects the same navigation
        // lock as the back button.
        getActionbarConfigurator().setHierarchyUpAction(item -> dispatchBackButtonClick());
        getActionbarConfigurator().setTitle(getContext().getResources().getString(de.brilaro.cewe.applib.book.R.string.number_of_pages)).apply();
    }


    /**
     * Shared by Next and Back: whoever takes it first owns navigation until the switch or the
     * generation finishes.
     */
    private FlatLock mGoToNextLock = new FlatLock();
    /**
     * While the lock is held, Back only cancels a running project generation and reports that it
     * did not leave the screen. Otherwise it takes the lock and schedules the switch to the style
     * state with the current settings. The lock is released inside switchState, when the switch
     * actually happens.
     */
    @Override
    public boolean dispatchBackButtonClick() {
        if (mGoToNextLock.isLocked()) {
            if (wizardFuture != null) {
                wizardFuture.cancel(true);
                wizardFuture = null;
            }
            return false;
        }
        if (!mGoToNextLock.tryLock())
            return false;

        setGoingBackward(new AbsUserInterfaceState.OnSwitchState() {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                mGoToNextLock.unlock();
                return new UIS_AssistentStylePB_V2(getController(), "autogenerator", mSettings, mFilepickerUISettings, mFilterRef);
            }
        });

        return true;
    }

    /**
     * A size change can come from a rotation, which changes which disclaimer updateBottomBarText
     * picks.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBottomBarText();
    }

    /**
     * Project generation started by Next; Back cancels it through this field while the navigation
     * lock is held.
     */
    private ListenableFuture wizardFuture;
    /**
     * Starts auto-generation under the navigation lock, so double taps do nothing. The future
     * manager shows a cancelable progress view with the image-info message from the start. Every
     * exit path except a successful switch releases the lock: a null result, cancellation,
     * onFinished, and a missing entity.
     */
    private void goToNextState() {
        if (!mGoToNextLock.tryLock())
            return;
        try {
            wizardFuture = Autogenerator.autoGenerateProject(getController(), mSettings);
            UIController uiController = getController();

            uiController.getFutureManager().prepare(wizardFuture).setCancelable(true).setMessageObject(de.brilaro.cewe.applib.book.R.string.load_image_infos).setProgressDelay(0).attach().addCallback(new PostFutureCallback<CWProjectBook>() {
                @Override
                protected void onCompleted(CWProjectBook result) {
                    wizardFuture = null;
                    // A null project means nothing was generated; the user stays on this screen
                    // and may try again.
                    if (result == null) {
                        mGoToNextLock.unlock();
                        return;
                    }
                    uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(getController().getCEWE().getModule(CWMResources.class).getFactory(), result);
                    // Copies the picker location into the new project's editor settings, so the
                    // editor's file picker can start where the user left off.
                    if (mFilepickerUISettings.isPresent()) {
                        IFilePicker.LocationSettings s = mFilepickerUISettings.get();
                        EditorSettings settings = result.getModel().get().getEditorSettings();
                        settings.setFilePickerSourceId(s.getSourceId());
                        settings.setFilePickerDirectory(s.getDirectory().asNullable());
                        settings.setFilePickerFirstVisibleFile(s.getFirstVisibleFile().asNullable());
                    }
                    ProjectSpecifics.switchToUISPhotobook(UIStates.UIDirection.Forward, uiController, "clicking on bastelmenu", result, true);
                }

                @Override
                protected void onCancelled(CWProjectBook result) {
                    super.onCancelled(result);
                    mGoToNextLock.unlock();
                    if (result != null) {
                        // A project that was cancelled after it was created is removed from the
                        // workspace, so it does not remain there.
                        uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().remove(result.getId());
                    }
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    mGoToNextLock.unlock();
                }
            });

        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            mGoToNextLock.unlock();
        }
    }
}
