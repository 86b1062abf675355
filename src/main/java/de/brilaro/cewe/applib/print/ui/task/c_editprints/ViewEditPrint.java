/*
 * A coordinator layout that hosts a pager of per-print image editors, a navigation strip, three
 * settings rows and three bottom sheets for format, aspect ratio and quantity. init inflates the
 * layout on a background thread, attaches the views through main, then signals mLoaded. The
 * setters and setModel queue their work with mLoaded.then, so it runs only after the views exist.
 * setModel copies the lists and installs a fresh pager adapter. showPrintPosition fills the texts
 * and binds the sheet listeners to the shown print; a format or aspect ratio change resets the
 * print's matrix and rebuilds the model at the same position. A configuration change rebuilds the
 * whole view and restores the page, and detaching interrupts every thread in mThreads.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.util.UtilPageNavigation;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheet;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetAspectRatio;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetFormat;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetPhotoCount;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewImageEditor;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.List;

import std.datasource.DataSourcePool;

public class ViewEditPrint extends CoordinatorLayout {
    /**
     * Groups the init thread so onDetachedFromWindow can interrupt it in one call.
     */
    private ThreadGroup mThreads = new ThreadGroup(ViewEditPrint.class.getName());
    /**
     * Reset at the start of init and signaled once the views are built. Actions queued with then
     * are passed to main::runNow.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    private ViewGroup mLayoutEditor;
    private ViewGroup mLayoutNavigation;
    private ViewGroup mLayoutSettingsFormat;
    private ViewGroup mLayoutSettingsAspectRatio;
    private ViewGroup mLayoutSettingsQuantity;
    private TextView mTextViewEditorFormat;
    private TextView mTextViewNavigation;
    private TextView mTextViewSettingsFormat;
    private TextView mTextViewSettingsAspectRatio;
    private TextView mTextViewSettingsQuantity;
    private ImageButton mButtonPrev;
    private ImageButton mButtonNext;

    private ViewPager2 mViewPagerEditor;
    private ViewBottomSheetFormat mBottomSheetFormat;
    private ViewBottomSheetAspectRatio mBottomSheetAspectRatio;
    private ViewBottomSheetPhotoCount mBottomSheetPhotoCount;
    private List<ViewBottomSheet> mBottomSheets;
    private List<Print> mModelPrints;
    private ImagePreviews mImagePreviews;
    private DataSourcePool mDsp;
    private List<PrintType> mModelPrintTypes;

    /**
     * The most recent init thread. The next init kills it before inflating.
     */
    Thread mInit;
    /**
     * Background job that computes the editor format text. switchThread replaces the job of the
     * previous page.
     */
    Thread mPageThread;

    public ViewEditPrint(Context context) {
        this(context, null);
    }

    public ViewEditPrint(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewEditPrint(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Synchronized so that two calls cannot race while swapping mInit. Resetting mLoaded first
     * makes setters called during a rebuild wait for the new views instead of touching the old
     * ones.
     */
    private synchronized void init() {
        mBottomSheets = new ArrayList<>();
        mLoaded.reset();
        removeAllViews();

        final Thread initOld = mInit;
        mInit = UIController.asyncViewInit(mThreads, () -> {
            try {
                // If this thread is interrupted while waiting for the old one to end, it returns
                // without building anything, and mLoaded stays unsignaled.
                Interrupt.killThread(initOld);
            } catch (InterruptedException e) {
                return;
            }
            // Inflated without a parent off the main thread. The view tree is only attached inside
            // main.runNow below.
            final ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.edit_print, null);

            mLayoutEditor = contentView.findViewById(R.id.editor);
            mTextViewEditorFormat = contentView.findViewById(R.id.editor_format_value);
            mLayoutNavigation = contentView.findViewById(R.id.photo_navigation);
            mTextViewNavigation = contentView.findViewById(R.id.photo_navigation_text);
            mButtonPrev = contentView.findViewById(R.id.photo_navigation_prev);
            mButtonNext = contentView.findViewById(R.id.photo_navigation_next);
            mLayoutSettingsFormat = contentView.findViewById(R.id.settings_format);
            mTextViewSettingsFormat = contentView.findViewById(R.id.settings_format_value);
            mLayoutSettingsAspectRatio = contentView.findViewById(R.id.settings_aspect_ratio);
            mTextViewSettingsAspectRatio = contentView.findViewById(R.id.settings_aspect_ratio_value);
            mLayoutSettingsQuantity = contentView.findViewById(R.id.settings_quantity);
            mTextViewSettingsQuantity = contentView.findViewById(R.id.settings_quantity_value);

            mBottomSheetFormat = new ViewBottomSheetFormat(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
            mLayoutSettingsFormat.setOnClickListener(v -> {
                mBottomSheetFormat.toggleBottomSheet();
            });

            mBottomSheetAspectRatio = new ViewBottomSheetAspectRatio(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
            mLayoutSettingsAspectRatio.setOnClickListener(v -> {
                mBottomSheetAspectRatio.toggleBottomSheet();
            });

            mBottomSheetPhotoCount = new ViewBottomSheetPhotoCount(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
            mLayoutSettingsQuantity.setOnClickListener(v -> {
                mBottomSheetPhotoCount.toggleBottomSheet();
            });

            // Never intercepting touches means swipes on a page go to the image editor and do not
            // change the page. Paging happens through the buttons and the navigation strip.
            mViewPagerEditor = new ViewPager2(getContext()) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    return false;
                }
            };
            mLayoutEditor.addView(mViewPagerEditor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mButtonPrev.setOnClickListener(v -> mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() - 1, true));
            mButtonNext.setOnClickListener(v -> mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() + 1, true));
            // swipeDirection is added to the current index, so a value of -1 goes back one page
            // and +1 goes forward one page.
            UtilPageNavigation.setHorizontalSwipeListener(getContext(), mLayoutNavigation, (swipeDirection) -> {
                mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() + swipeDirection, true);
            });
            UtilPageNavigation.addPageSelectedListener(mViewPagerEditor, this::showPrintPosition);

            main.runNow(() -> {
                // Views are attached through main. The sheets are added after the content so they
                // are drawn above it, each with its own BottomSheetBehavior.
                addView(contentView);

                final LayoutParams layoutParamsBottomSheet1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParamsBottomSheet1.setBehavior(new BottomSheetBehavior<>());
                addView(mBottomSheetFormat, layoutParamsBottomSheet1);
                mBottomSheets.add(mBottomSheetFormat);

                final LayoutParams layoutParamsBottomSheet2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParamsBottomSheet2.setBehavior(new BottomSheetBehavior<>());
                addView(mBottomSheetAspectRatio, layoutParamsBottomSheet2);
                mBottomSheets.add(mBottomSheetAspectRatio);

                final LayoutParams layoutParamsBottomSheet3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParamsBottomSheet3.setBehavior(new BottomSheetBehavior<>());
                addView(mBottomSheetPhotoCount, layoutParamsBottomSheet3);
                mBottomSheets.add(mBottomSheetPhotoCount);
            });

            mLoaded.signal();
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // mBottomSheets is only filled during init, so the check is skipped until loading is done.
        if (mLoaded.isSignaled()) {
            for (ViewBottomSheet sheet : mBottomSheets) {
                final Rect r = new Rect();
                sheet.getHitRect(r);

                // A touch outside a sheet's bounds collapses that sheet. The event is still
                // dispatched to the children afterwards.
                if (!r.contains((int) ev.getX(), (int) ev.getY())) {
                    sheet.collapseBottomSheet();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void updateModelPosition(int position) {
        // Does nothing before the first setModel. Otherwise it rebuilds the pager from the same
        // lists at the given page.
        if (mModelPrints == null) {
            return;
        }
        setModel(mDsp, mModelPrints, position, mModelPrintTypes, mImagePreviews);
    }

    public void updateModelPrints(List<Print> list) {
        if (mModelPrints == null) {
            return;
        }

        // getPosition blocks until loaded. For example, page 3 with a new list of 3 prints gives
        // min(3, 2) = 2. An empty list gives -1, and setModel then skips showPrintPosition.
        int desiredPos = getPosition();
        desiredPos = Math.max(desiredPos, 0);
        desiredPos = Math.min(desiredPos, list.size() - 1);
        setModel(mDsp, list, desiredPos, mModelPrintTypes, mImagePreviews);
    }


    public void setModel(DataSourcePool dsp, List<Print> prints, int position, List<PrintType> printTypes, ImagePreviews imagePreviews) {
        // Deferred until the views exist. The lists are copied, so later changes to the caller's
        // lists do not alter the pages until the next setModel.
        mLoaded.then(() -> {
            mDsp = dsp;
            mModelPrintTypes = new ArrayList<>(printTypes);
            mModelPrints = new ArrayList<>(prints);

            mImagePreviews = imagePreviews;

            // The aspect ratio row is hidden as soon as any print type is an instant print.
            setAspectRatioVisibility(!Collections.any(printTypes, PrintType::isInstantPrint));
            mBottomSheetFormat.setAvailableFormats(mModelPrintTypes);

            // A new adapter on every call recreates all pages, so each page reflects the current
            // print data.
            mViewPagerEditor.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return mModelPrints.size();
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    // Each page gets a new editor. The preview is looked up by the print's
                    // resource when previews are given, and is null otherwise.
                    final ViewImageEditor viewImageEditor = new ViewImageEditor(getContext());
                    viewImageEditor.setPrint(
                            mDsp,
                            mModelPrints.get(position),
                            mModelPrints,
                            imagePreviews != null ? imagePreviews.getPreviewOf(mModelPrints.get(position).resource().get()) : null);
                    container.addView(viewImageEditor);
                    return viewImageEditor;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    container.removeView((View) object);
                }
            });

            mViewPagerEditor.setCurrentItem(position, false);
            // Texts and listeners are refreshed directly. An empty list is skipped because
            // get(position) would fail.
            if (!mModelPrints.isEmpty()) {
                showPrintPosition(position);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Bottom sheets may grow to at least the height from the navigation area down to the bottom.
        if (mLayoutNavigation != null) {
            // For example, a height of 1000, a navigation top of 600 and paddings of 20 and 20
            // give 360. If one sheet measures 400, every sheet gets 400.
            int maxHeight = getMeasuredHeight() - mLayoutNavigation.getTop() - mLayoutNavigation.getPaddingTop() - mLayoutNavigation.getPaddingBottom();
            for (ViewBottomSheet sheet : mBottomSheets) {
                maxHeight = Math.max(maxHeight, sheet.getMeasuredHeight());
            }
            for (ViewBottomSheet sheet : mBottomSheets) {
                sheet.setMaxHeight(maxHeight);
            }
        }
    }

    private void showPrintPosition(int position) {
        // The position must be a valid index. The sheet listeners below are registered again on
        // every call and capture this print and this position.
        final Print print = mModelPrints.get(position);

        // For example, the first of five prints shows "1 / 5".
        setNavigationText((position + 1) + " / " + mModelPrints.size());

        setAspectRatioText(UtilPrintInfo.getAspectRatioText(getContext(), print));

        setQuantityText(String.valueOf(print.quantity().get()) + "×");

        final PrintType printType = UtilPrintTypes.getMatchingPrintFormat(print, mModelPrintTypes);
        if (printType != null) {
            setFormatText(UtilPrintInfo.getProductName(getContext(), printType));
            // The print size text is computed off the main thread. The setter then posts it
            // through mLoaded.
            mPageThread = ThreadUtils.switchThread(mPageThread,
                    () -> setEditorFormatText(UtilPrintInfo.getApproxDecodedPrintSizeText(getContext(), mDsp, print, printType)));
        } else {
            setFormatText("-");
            mPageThread = ThreadUtils.switchThread(mPageThread, () -> setEditorFormatText("-"));
        }

        // Alpha 0 only hides the arrows at the ends of the list; the buttons remain in the layout.
        mButtonPrev.setAlpha(position > 0 ? 1f : 0f);
        mButtonNext.setAlpha(position < mModelPrints.size() - 1 ? 1f : 0f);

        mBottomSheetFormat.selectFormat(printType);
        mBottomSheetFormat.setOnFormatSelectedListener(format -> {
            final String articleId = format.getId();
            // Picking the current format again changes nothing. A new format resets the matrix to
            // null and rebuilds the pages at the same position.
            if (!articleId.equals(print.articleId().get())) {
                print.articleId().set(articleId);
                print.matrix().set(null);
                updateModelPosition(position);
            }
        });

        mBottomSheetAspectRatio.selectAspectRatio(print.aspectRatio().get());
        mBottomSheetAspectRatio.setOnAspectRatioSelectedListener(aspectRatio -> {
            // As with the format, only a different ratio resets the matrix and rebuilds the pages.
            if (print.aspectRatio().get() != aspectRatio) {
                print.aspectRatio().set(aspectRatio);
                print.matrix().set(null);
                updateModelPosition(position);
            }
        });

        mBottomSheetPhotoCount.setAmount(print.quantity().get());
        mBottomSheetPhotoCount.setListenerOnChangeAmount(amount -> {
            // A quantity change needs no new pages, so only the texts and bindings are refreshed.
            print.quantity().set(amount);
            showPrintPosition(position);
        });
    }

    /**
     * Each setter is safe to call before loading finishes, because the change is queued until the
     * views exist.
     */
    public void setNavigationText(CharSequence text) {
        mLoaded.then(() -> mTextViewNavigation.setText(text));
    }

    public void setEditorFormatText(CharSequence text) {
        mLoaded.then(() -> mTextViewEditorFormat.setText(text));
    }

    public void setFormatText(CharSequence text) {
        mLoaded.then(() -> mTextViewSettingsFormat.setText(text));
    }

    public void setAspectRatioVisibility(boolean visible) {
        mLoaded.then(() -> mLayoutSettingsAspectRatio.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public void setAspectRatioText(CharSequence text) {
        mLoaded.then(() -> mTextViewSettingsAspectRatio.setText(text));
    }

    public void setQuantityText(CharSequence text) {
        mLoaded.then(() -> mTextViewSettingsQuantity.setText(text));
    }

    public int getPosition() {
        // Blocks the caller until init has signaled, because mViewPagerEditor is created there.
        mLoaded.awaitUninterruptibly();
        return mViewPagerEditor.getCurrentItem();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits for any running init so the current page can be read. The position falls back to 0
        // if there is no pager.
        mLoaded.awaitUninterruptibly();
        final int position = mViewPagerEditor != null ? mViewPagerEditor.getCurrentItem() : 0;

        // init inflates the layout again for the new configuration. updateModelPosition then
        // queues setModel behind the new load, reusing the stored prints.
        init();
        updateModelPosition(position);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the init thread if it is still running in the group.
        mThreads.interrupt();
    }
}
