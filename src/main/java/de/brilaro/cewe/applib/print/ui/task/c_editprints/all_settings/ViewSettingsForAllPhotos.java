/*
 * Shows one set of print settings (format, aspect ratio, copies) that applies to every photo of a
 * print project, with a scaled size preview, a price line and three bottom sheets for picking
 * values. The constructor inflates and binds the layout on a background thread, then adds the
 * hatching overlay and signals `loaded` on the main thread; UI work is queued through
 * `loaded.then` so it waits for that signal. `setData` seeds the editor from the project's last
 * used settings. Every later change from a sheet goes through `onDataChanged`, which recomputes
 * the price on a worker thread and animates `targetAspect` and the padding properties. The custom
 * `onMeasure` and `onLayout` stack the top frame above a bottom frame sized to the tallest sheet
 * plus the bottom bar.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.drawables.ArrowDrawable;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.drawables.PrintEditorDrawable;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.ViewEditPrintSettings.Data;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheet;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetAspectRatio;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetFormat;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetPhotoCount;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.math.Vec2f;
import de.brilaro.dsError.UtilDSError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ViewSettingsForAllPhotos extends LoadingFrame implements ViewEditPrintSettings.OnDataChanged, ViewBottomSheetAspectRatio.OnAspectRatioSelected, ViewBottomSheetFormat.OnFormatSelected,
        ViewBottomSheetPhotoCount.OnChangeAmount, ViewBottomSheet.OnCloseSheet, ViewEditPrintSettings.OnViewAction {

    /**
     * Sorted copy built by setData. The comparator orders by ascending print height: for heights
     * 10 and 15 it returns -1, so 10 comes first, and index 0 is the smallest type.
     */
    List<PrintType> availablePrints;
    @BindView(R.id.bottom_bar)
    View bottomBar;
    @BindView(R.id.edit)
    ViewEditPrintSettings editPrintSettings;
    @BindView(R.id.placeholder)
    ImageView placeholderImage;
    @BindView(R.id.button_buy)
    TextView priceText;
    @BindView(R.id.bottomFrame)
    CoordinatorLayout bottomFrame;
    HatchingAndArrows hatchingAndArrows;
    ViewBottomSheetFormat formatSheet;
    ViewBottomSheetAspectRatio aspectRatioSheet;
    ViewBottomSheetPhotoCount photoCountSheet;
    /**
     * Width-to-height ratio of the unhatched middle area that HatchingAndArrows draws. The aspect
     * animator drives it by the property name "targetAspect", so the getter and setter names must
     * match that string.
     */
    float targetAspect = 0f;
    @BindView(R.id.topFrame)
    View topFrame;
    Runnable onClickNext;
    /**
     * Holds every background thread started here, so onDetachedFromWindow can interrupt them all
     * at once.
     */
    ThreadGroup threads = new ThreadGroup(ViewSettingsForAllPhotos.class.getName());
    /**
     * Current price worker, replaced through switchThreadIgnoreInterrupt on each price update.
     */
    Thread updatePriceText;
    /**
     * Price list kept across updates. Once it is non-null, getPriceListToUse returns it unchanged
     * instead of querying again.
     */
    PricelistResponse priceListToUse;
    CWProjectAbstractPrints project;
    /**
     * Signaled on the main thread after inflation and binding; callbacks passed to then() run
     * through main::runNow.
     */
    TriggerCondition loaded = new TriggerCondition(main::runNow);
    /**
     * Current horizontal and vertical padding of the placeholder, animated through the
     * sizeVisPaddingX and sizeVisPaddingY properties.
     */
    int[] sizeVisPadding = {0, 0};
    /**
     * Running animators are kept so the next data change can cancel them before starting new ones.
     */
    ObjectAnimator aspectAnimator = null;
    ObjectAnimator paddingAnimatorX = null;
    ObjectAnimator paddingAnimatorY;
    /**
     * Allows onLayout to replay the current data only once, after the first real layout.
     */
    boolean isFirstLayout = true;
    /**
     * Sheet last opened through openSheet; onCloseSheet resets it to null when that sheet closes.
     */
    ViewBottomSheet activeSheet = null;

    public ViewSettingsForAllPhotos(@NonNull Context context) {
        this(context, null);
    }

    public ViewSettingsForAllPhotos(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewSettingsForAllPhotos(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation, binding and sheet creation run off the main thread. Adding the overlay and
        // signaling loaded are posted to the main thread, so nothing queued on loaded runs before
        // the overlay is attached.
        UIController.asyncViewInit(threads, () -> {
            ViewGroup views = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.settings_for_all_photos, this, false);
            ButterKnife.bind(this, views);
            editPrintSettings.setOnViewAction(this);
            hatchingAndArrows = new HatchingAndArrows(getContext());
            if (UIProperties.IsScreenTablet()) {
                placeholderImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                placeholderImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // All three sheets share one themed context, so they get the same bottom-sheet style.
            final Context themeWrapper = new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetLight);
            addBottomSheet(bottomFrame, formatSheet = new ViewBottomSheetFormat(themeWrapper), CoordinatorLayout.LayoutParams.MATCH_PARENT);
            addBottomSheet(bottomFrame, photoCountSheet = new ViewBottomSheetPhotoCount(themeWrapper), CoordinatorLayout.LayoutParams.MATCH_PARENT);
            addBottomSheet(bottomFrame, aspectRatioSheet = new ViewBottomSheetAspectRatio(themeWrapper), CoordinatorLayout.LayoutParams.MATCH_PARENT);
            aspectRatioSheet.setOnAspectRatioSelectedListener(this);
            formatSheet.setOnFormatSelectedListener(this);
            photoCountSheet.setListenerOnChangeAmount(this);
            switchToView(views, null);
            main.run(() -> {
                addView(hatchingAndArrows);
                loaded.signal();
            });
        });

    }

    /**
     * Blocks the caller until loaded is signaled, so editPrintSettings is bound before it is read.
     */
    public ViewEditPrintSettings.Data getData() throws InterruptedException {
        loaded.await();
        return editPrintSettings.getData();
    }

    /**
     * A non-null priceList is returned as is. Otherwise prices are fetched only for a
     * CWProjectOMSPrints with a store location. Other projects, a missing location or an interrupt
     * give null, and updatePriceText then falls back to the article provider's base price.
     */
    protected PricelistResponse getPriceListToUse(CWProjectAbstractPrints project, PricelistResponse priceList) throws InterruptedException {
        if (priceList != null) {
            return priceList;
        }

        // ok we may query a price list
        final XTCIService service = AbsApplicationCewe.getXtciService(getContext());
        if (project instanceof CWProjectOMSPrints) {
            final StoreLocation loc = UtilStoreLocation.getStoreLocation(project);
            if (loc != null) {
                try {
                    return UtilDSError.handleErrorsOrInterrupt(getContext(), () -> UtilPrintTypes.getPrices(getContext(), loc, service));
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Work starts on a thread in the group: sorting and reading settings happen there, and the UI
     * updates wait on loaded.
     */
    public void setData(final CWProjectAbstractPrints project2, List<PrintType> availablePrints2) {
        Forked.forkInto(threads, () -> {
            this.availablePrints = new ArrayList<>(availablePrints2);
            Collections.sort(this.availablePrints, new Comparator<PrintType>() {
                @Override
                public int compare(PrintType lhs, PrintType rhs) {
                    return -Float.valueOf(rhs.getSize().y).compareTo(lhs.getSize().y);
                }
            });
            this.project = project2;
            final LastUsedSettings lastUsedSettings = project2.getModel().get().lastUsedSettings().get();
            boolean xtciProject = project2 instanceof CWProjectXTCIPrints;
            // When no default article is stored, the smallest sorted type becomes the default. An
            // empty availablePrints list makes get(0) throw here.
            if (lastUsedSettings.defaultArticleId().get() == null || lastUsedSettings.defaultArticleId().get().isEmpty()) {
                lastUsedSettings.defaultArticleId().set(this.availablePrints.get(0).getId());
            }
            PrintType defaultType = PrintType.fromId(getContext(), lastUsedSettings.defaultArticleId().get());
            final Data data = new Data(defaultType, lastUsedSettings.defaultAspectRatio().get(), lastUsedSettings.defaultQuantity().get());


            loaded.then(() -> {
                hatchingAndArrows.setPrintTypes(this.availablePrints);
                setAvailableFormats(this.availablePrints);
                editPrintSettings.setData(data);
                // The aspect ratio row is shown only for CWProjectXTCIPrints projects.
                editPrintSettings.setAspectRatioVisible(xtciProject);
                // apply value to everything else
                aspectRatioSheet.selectAspectRatio(data.aspectRatio);
                formatSheet.selectFormat(data.format);
                photoCountSheet.setAmount(data.quantity);
                onDataChanged(data);
            });
        });
    }

    protected void setAvailableFormats(final List<PrintType> availablePrints) {
        formatSheet.setAvailableFormats(availablePrints);
    }

    /**
     * Synchronized so concurrent callers do not race on the updatePriceText field. The previous
     * worker and the new task go to switchThreadIgnoreInterrupt, and the returned thread is
     * stored.
     */
    protected synchronized void updatePriceText(final Data dataToUse) {
        updatePriceText = ThreadUtils.switchThreadIgnoreInterrupt(threads, updatePriceText, () -> {
            final CWResources ceweResources = AbsApplicationCewe.getCeweResources(getContext());
            priceListToUse = getPriceListToUse(project, priceListToUse);
            Money priceForSingleProduct;
            if (priceListToUse != null) {
                priceForSingleProduct = null;
                // Takes the first article whose id equals the chosen format's article id and has
                // at least one base price; only the first price of that article is used.
                outer:
                for (Article a : priceListToUse.getContent().getArticles().getArticles()) {
                    if (a.getId() != dataToUse.format.getArticleId()) {
                        continue;
                    }
                    Iterator<Price> iterator = a.getBasePrices().getPrices().iterator();
                    Money money = null;
                    if (iterator.hasNext()) {
                        final Price p = iterator.next();
                        try {
                            money = Money.moneyOf(ceweResources.getArticleProvider().getCurrency(), p.getPrice());
                        } catch (EntityNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    if (money != null) {
                        priceForSingleProduct = money;
                        break outer;
                    }
                }
                // When no matching article has a price, the worker throws, and priceText keeps its
                // old text.
                if (priceForSingleProduct == null) {
                    throw new RuntimeException("no price found for article " + dataToUse.format.getArticleId());
                }


            } else {
                try {
                    priceForSingleProduct = ceweResources.getArticleProvider().getArticleBasePrice(dataToUse.format.getArticleId());
                } catch (EntityNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }

            // The prints collection is only iterated to count how many photos the project holds.
            int printCount = 0;
            for (Print p : project.getModel().get().prints()) {
                printCount++;
            }

            // TODO why we need this printCount here?
            final int quant = printCount * dataToUse.quantity;
            final Money price = priceForSingleProduct.mul(quant);
            final String priceFormat = Formatter.formatMoney(getContext(), price);
            final String nPhotoFormatted = getContext().getResources().getQuantityString(R.plurals.copies_x, quant, quant);
            final String text = String.format("%s \u2013 %s", nPhotoFormatted, priceFormat);
            loaded.then(() -> {
                priceText.setText(text);
            });
        });
    }

    public void setOnClickNext(Runnable r) {
        onClickNext = r;
    }

    @OnClick(R.id.next)
    protected void onClickNext() {
        if (onClickNext != null) {
            onClickNext.run();
        }
    }

    /**
     * Formats a length to 0.1 precision, in inches with a double-prime suffix when
     * useImperialSystem says so, otherwise with " cm".
     */
    protected String getLengthString(Resources r, PrintType p, float unitsType) {
        if (UtilPrintInfo.useImperialSystem(getContext(), p)) {
            return String.format("%s\u2033", UtilPrintInfo.formatInInch(getContext(), unitsType, 0.1f));
        }
        return String.format("%s cm", UtilPrintInfo.formatInCm(getContext(), unitsType, 0.1f));
    }

    /**
     * Returns the type with the greatest height; on ties the earlier one wins, and an empty list
     * gives null.
     */
    PrintType getLargestType(List<PrintType> printTypeList) {
        PrintType l = null;
        for (PrintType p : printTypeList) {
            if (l == null) {
                l = p;
            } else if (l.getSize().y < p.getSize().y) {
                l = p;
            }
        }
        return l;
    }

    /**
     * Computes the placeholder padding that scales the preview by this print's height relative to
     * the largest type; the 16:9 factor cancels in relativeSize. Example: a 1600x900 placeholder,
     * largest height 15 and this height 10 give relativeSize 0.667 and a base of min(1600, 1600),
     * so absRelativeSize is 1066, padding x is 267 and padding y is (int)(900-599.6)/2 = 150. It
     * reads the placeholder's current size, so it is zero-based before the first layout.
     */
    int[] determineSizeIndicatingPadding(PrintType p) {
        final float printEditorAspect = 16f / 9f;
        PrintType largestType = getLargestType(availablePrints);
        float largestAspect = largestType.getSize().y * printEditorAspect;
        float printTypeAspect = p.getSize().y * printEditorAspect;
        float relativeSize = printTypeAspect / largestAspect;
        int absRelativeSize = (int) (Math.min(placeholderImage.getWidth(), placeholderImage.getHeight() * printEditorAspect) * relativeSize);
        int relativePaddingX = (placeholderImage.getWidth() - absRelativeSize) / 2;
        int relativePaddingY = (int) (placeholderImage.getHeight() - (absRelativeSize / printEditorAspect)) / 2;
        return new int[]{relativePaddingX, relativePaddingY};
    }

    public float getTargetAspect() {
        return targetAspect;
    }

    /**
     * Animator setter. It requests layout on this view, and on bottomFrame and the overlay only
     * once loaded, because those are null before binding.
     */
    public void setTargetAspect(float targetAspect) {
        this.targetAspect = targetAspect;
        requestLayout();
        if (loaded.isSignaled()) {
            bottomFrame.requestLayout();
            hatchingAndArrows.requestLayout();
        }
    }

    public int[] getSizeVisPadding() {
        return sizeVisPadding;
    }

    /**
     * Stores a two-element copy. The padding is applied on the main thread after loading, and the
     * arrow overlay is moved to the placeholder's new inner bounds.
     */
    public void setSizeVisPadding(final int[] paddings) {
        sizeVisPadding = Arrays.copyOf(paddings, 2);
        loaded.then(() -> {
            placeholderImage.setPadding(paddings[0], paddings[1], paddings[0], paddings[1]);
            layoutArrows();
            requestLayout();
        });
    }

    public void setSizeVisPadding(int x, int y) {
        setSizeVisPadding(new int[]{x, y});
    }

    public int getSizeVisPaddingX() {
        return sizeVisPadding[0];
    }

    public int getSizeVisPaddingY() {
        return sizeVisPadding[1];
    }

    /**
     * X and Y are animated separately, so each setter keeps the other component as it is.
     */
    public void setSizeVisPaddingX(int paddingX) {
        setSizeVisPadding(paddingX, this.sizeVisPadding[1]);
    }

    public void setSizeVisPaddingY(int paddingY) {
        setSizeVisPadding(this.sizeVisPadding[0], paddingY);
    }

    @Override
    public void onDataChanged(final Data data) {
        updatePriceText(data);
        if (data.format != null) {
            final String heightText;
            final String widthText;
            final float aspectToUse;
            // CLASSIC uses the print's own x/y ratio (x 15, y 10 gives 1.5) and both measured
            // lengths. Other ratios use 16:9 and the variable-length label for the width.
            if (data.aspectRatio == PrintAspectRatio.CLASSIC) {
                // Height is fixed, so measure it. Width is column or row.
                Vec2f s = data.format.getSize();
                aspectToUse = s.x / s.y;
                heightText = getLengthString(getContext().getResources(), data.format, data.format.getSize().y);
                widthText = getLengthString(getContext().getResources(), data.format, data.format.getSize().x);
            } else {
                heightText = getLengthString(getContext().getResources(), data.format, data.format.getSize().y);
                widthText = getContext().getResources().getString(R.string.variable_length);
                aspectToUse = 16f / 9f;
            }
            final float finalAspect = aspectToUse;
            final String finalHeightText = heightText;
            final String finalWidthText = widthText;

            // Running animators are cancelled first, so the new 500 ms animations start from the
            // values currently shown rather than fighting the old ones.
            loaded.then(() -> {
                if (paddingAnimatorX != null) {
                    paddingAnimatorX.cancel();
                }
                if (paddingAnimatorY != null) {
                    paddingAnimatorY.cancel();
                }
                if (aspectAnimator != null) {
                    aspectAnimator.cancel();
                }
                final int[] newPadding = determineSizeIndicatingPadding(data.getFormat());

                aspectAnimator = ObjectAnimator.ofFloat(this, "targetAspect", targetAspect, finalAspect).setDuration(500);
                aspectAnimator.start();

                paddingAnimatorX = ObjectAnimator.ofInt(this, "sizeVisPaddingX", sizeVisPadding[0], newPadding[0]).setDuration(500);
                paddingAnimatorX.start();

                paddingAnimatorY = ObjectAnimator.ofInt(this, "sizeVisPaddingY", sizeVisPadding[1], newPadding[1]).setDuration(500);
                paddingAnimatorY.start();

                hatchingAndArrows.setArrowTexts(finalHeightText, finalWidthText);
                hatchingAndArrows.invalidate();
                requestLayout();
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        threads.interrupt();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (!loaded.isSignaled()) {
            return;
        }
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);

        //measure all bottomsheets to have the same frame height
        int childHeight = 0;
        // Each sheet may use up to the full height. The bottom frame becomes the tallest sheet
        // plus the bottom bar, and the top frame gets the rest. Example: height 1920 with a 600 px
        // sheet and a 150 px bar gives a 750 px bottom frame and a 1170 px top frame.
        for (View v : new View[]{formatSheet, aspectRatioSheet, photoCountSheet}) {
            v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
            childHeight = Math.max(v.getMeasuredHeight(), childHeight);
        }

        // measure the bottom bar
        bottomBar.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        childHeight += bottomBar.getMeasuredHeight();

        // finally measure the bottom frame
        bottomFrame.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));

        // and the top frame
        topFrame.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getMeasuredHeight() - childHeight, MeasureSpec.EXACTLY));
        // The overlay is measured to the placeholder's area inside its padding, the same rectangle
        // that layoutArrows assigns.
        hatchingAndArrows.measure(
                MeasureSpec.makeMeasureSpec(placeholderImage.getMeasuredWidth() - placeholderImage.getPaddingLeft() - placeholderImage.getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(placeholderImage.getMeasuredHeight() - placeholderImage.getPaddingTop() - placeholderImage.getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    /**
     * Sets the bounds directly, without a measure or layout pass of that view.
     */
    void setViewBounds(View v, int left, int top, int right, int bottom) {
        v.setLeft(left);
        v.setTop(top);
        v.setRight(right);
        v.setBottom(bottom);
    }

    protected void layoutArrows() {
        setViewBounds(hatchingAndArrows, placeholderImage.getLeft() + placeholderImage.getPaddingLeft(), placeholderImage.getTop() + placeholderImage.getPaddingTop(), placeholderImage
                        .getRight() - placeholderImage.getPaddingRight(),
                placeholderImage.getBottom() - placeholderImage.getPaddingBottom());

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded.isSignaled()) {
            return;
        }
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));

        topFrame.layout(0, 0, topFrame.getMeasuredWidth(), topFrame.getMeasuredHeight());
        bottomFrame.layout(0, topFrame.getBottom(), bottomFrame.getMeasuredWidth(), topFrame.getBottom() + bottomFrame.getMeasuredHeight());

        setViewBounds(placeholderImage, topFrame.getLeft() + topFrame.getPaddingLeft(), topFrame.getTop() + topFrame.getPaddingTop(), topFrame.getRight() - topFrame.getPaddingRight(),
                topFrame.getBottom() - topFrame.getPaddingBottom());

        layoutArrows();

        // The replay runs after a 50 ms delay, once the placeholder has a real size, so
        // determineSizeIndicatingPadding gets nonzero dimensions for the first padding animation.
        if (isFirstLayout && editPrintSettings.getData() != null) {
            isFirstLayout = false;
            // send the current data again to generate all effects (padding, aspect ratio)
            main.runDelayed(50, () -> {
                onDataChanged(new Data(editPrintSettings.getData()));
                requestLayout();
            });
        }
    }

    /**
     * Clicking the already active sheet does nothing. Otherwise all three sheets collapse and the
     * chosen one is toggled. Passing null only collapses all of them.
     */
    protected void openSheet(View v) {
        if (v == activeSheet) {
            return;
        }

        for (ViewBottomSheet s : new ViewBottomSheet[]{aspectRatioSheet, formatSheet, photoCountSheet}) {
            s.collapseBottomSheet();
        }
        activeSheet = (ViewBottomSheet) v;
        if (activeSheet != null) {
            activeSheet.toggleBottomSheet();
        }
    }

    /**
     * Each sheet is anchored to the bottom of the CoordinatorLayout with a BottomSheetBehavior and
     * reports its close to this view.
     */
    protected void addBottomSheet(ViewGroup parent, ViewBottomSheet bottomSheet, int height) {
        final CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.setBehavior(new BottomSheetBehavior());
        parent.addView(bottomSheet, layoutParams);
        bottomSheet.setOnCloseSheet(this);
    }

    @Override
    public void onCloseSheet(ViewBottomSheet viewBottomSheet) {
        if (activeSheet == viewBottomSheet) {
            activeSheet = null;
        }
    }

    @Override
    public void onClickFormat() {
        openSheet(formatSheet);
    }

    @Override
    public void onClickAspectRatio() {
        openSheet(aspectRatioSheet);
    }

    @Override
    public void onClickQuantity() {
        openSheet(photoCountSheet);
    }

    @Override
    public void onAspectRatioSelected(PrintAspectRatio aspectRatio) {
        Data data = editPrintSettings.getData();
        data.aspectRatio = aspectRatio;
        editPrintSettings.setData(data);
        onDataChanged(new Data(data));
    }

    @Override
    public void onFormatSelected(PrintType printType) {
        Data data = editPrintSettings.getData();
        data.format = printType;
        editPrintSettings.setData(data);
        onDataChanged(new Data(data));
    }

    @Override
    public void onChangeAmount(int amount) {
        Data data = editPrintSettings.getData();
        data.quantity = amount;
        editPrintSettings.setData(data);
        onDataChanged(new Data(data));
    }

    /**
     * Drawn over the placeholder's inner area: hatches the side bands outside targetAspect and
     * draws a horizontal width arrow and a vertical height arrow with text bubbles.
     */
    protected class HatchingAndArrows extends View {
        Paint hatchingPaint;
        ArrowDrawable rightLeft;
        ArrowDrawable topBottom;

        public HatchingAndArrows(Context context) {
            super(context);
            Bitmap slantMask = PrintEditorDrawable.createSlantMaskWithColor(getContext().getResources().getColor(R.color.black_70percent_opaque));
            final BitmapShader slantMaskShader = new BitmapShader(slantMask, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            this.hatchingPaint = new Paint();
            this.hatchingPaint.setStyle(Paint.Style.FILL);
            this.hatchingPaint.setColor(Color.argb(76, 0, 0, 0));

            rightLeft = new ArrowDrawable(5, 3);
            topBottom = new ArrowDrawable(48, 80);
            // Both arrows share stroke, colors, text size, tip size and bubble drawable; only
            // their constructor arguments differ.
            for (ArrowDrawable a : new ArrowDrawable[]{rightLeft, topBottom}) {
                a.setStrokeWidth(UIProperties.dipToPix(2f));
                a.setTextColor(Color.BLACK);
                a.setLineColor(Color.WHITE);
                a.setTextSize(UIProperties.dipToPix(15f));
                a.setTipSize(UIProperties.dipToPix(10f));
                a.setTextBubbleDrawable(getContext().getResources().getDrawable(R.drawable.arrow_drawable_bubble));
            }
            rightLeft.setText("");
            topBottom.setText("");
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);
            // The side band width is (width - targetAspect*height)/2, clamped at 0. Example:
            // 1000x500 at aspect 1.5 leaves a 750 px middle and two 125 px bands, 0 to 125 and 875
            // to 1000. When aspect*height reaches the width, no hatching is drawn.
            float pixelLeftWidth = (getWidth() - targetAspect * getHeight()) / 2f;
            pixelLeftWidth = Math.max(0, pixelLeftWidth);
            Rect leftPartRect = new Rect(0, 0, (int) pixelLeftWidth, getHeight());
            Rect rightPartRect = new Rect((int) (getWidth() - pixelLeftWidth), 0, getWidth(), getHeight());
            if (pixelLeftWidth > 0) {
                canvas.drawRect(leftPartRect, hatchingPaint);
                canvas.drawRect(rightPartRect, hatchingPaint);
            }

            // Rebuild from scratch!
            Rect rightLeftBounds = rightLeft.measureBubble();
            // The width arrow spans the unhatched middle, half a bubble height plus the margin
            // above the bottom. The height arrow runs the full height, half a bubble width plus
            // the margin right of the left band.
            int rightLeftZ = getHeight() - rightLeftBounds.height() / 2 - margin;
            Rect rightLeftLine = new Rect(leftPartRect.right, rightLeftZ, rightPartRect.left, rightLeftZ + 1);

            Rect topBottomBounds = topBottom.measureBubble();
            int topBottomX = topBottomBounds.width() / 2 + margin + leftPartRect.right;
            Rect topBottomLine = new Rect(topBottomX, 0, topBottomX + 1, getHeight());

            rightLeft.setBounds(rightLeftLine);
            topBottom.setBounds(topBottomLine);

            rightLeft.draw(canvas);
            topBottom.draw(canvas);
        }

        @Override
        public void invalidate() {
            super.invalidate();
            rightLeft.invalidateSelf();
            topBottom.invalidateSelf();
        }

        /**
         * The height text goes on the vertical arrow and the width text on the horizontal one.
         */
        public void setArrowTexts(final String heightText, final String widthText) {
            topBottom.setText(heightText);
            rightLeft.setText(widthText);
        }

        /**
         * Returns the wider rectangle; a null r1 yields r2, and equal widths also yield r2.
         */
        protected Rect maxRect(Rect r1, Rect r2) {
            if (r1 == null) {
                return r2;
            } else {
                if (r1.width() > r2.width()) {
                    return r1;
                } else {
                    return r2;
                }
            }
        }

        /**
         * Fixes both bubble sizes to the widest text they can show: the height bubble to the
         * widest length over all types, and the width bubble to the variable-length label. This
         * way the bubbles keep their size when the format changes. The height arrow is left with
         * the last type's text until setArrowTexts replaces it.
         */
        public void setPrintTypes(List<PrintType> types) {
            // setup max bounds
            rightLeft.setText(getContext().getResources().getString(R.string.variable_length));
            Rect rightLeftMaxText = rightLeft.measureText();
            Rect topBottomMaxText = null;

            for (PrintType p : types) {
                topBottom.setText(getLengthString(getResources(), p, p.getSize().y));
                topBottomMaxText = maxRect(topBottomMaxText, topBottom.measureText());
            }

            topBottom.setFixedBubbleSize(topBottomMaxText);
            rightLeft.setFixedBubbleSize(rightLeftMaxText);

        }
    }
}
