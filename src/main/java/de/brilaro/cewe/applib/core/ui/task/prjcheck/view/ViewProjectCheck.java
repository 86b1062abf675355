/*
 * Shows the result of a project check: a list of pages with issues, a preview of the selected page
 * with its issues marked, and a footer that sums errors and warnings and controls the next button.
 * The layout is inflated and bound through UIController.asyncViewInit and attached on the main
 * thread, and mBound is signalled once the fields are bound. setIssues builds the renderer and
 * adapter on the calling thread and defers all widget work until mBound fires. showPreview waits
 * on mImageLayouted for a measured preview area, then renders on a swapped render thread, first at
 * low and then at high resolution. mPreviewSequence lets delayed animations tell whether their
 * preview is still the latest.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.IssueModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.PageModel;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import std.annotations.InMain;
import std.annotations.NotInMain;

public class ViewProjectCheck extends FrameLayout
{

   /**
    * List position of the first page row
    */
   protected static int FIRST_PAGE_INDEX;

   protected CWProject         mProject;
   protected PageModelAdapter  mPageModelAdapter;
   protected PPMRenderer       mRenderer;
   protected Thread            mRenderThread;
   protected PageModel         mSelectedItem;
   /**
    * Signalled from onLayout once the preview area has a usable size; showPreview defers its work
    * through then() on it, so getImageMaxWidth/Height are only read after layout.
    */
   protected TriggerCondition  mImageLayouted = new TriggerCondition();
   protected TriggerCondition  mBound         = new TriggerCondition(main::runNow);
   protected Runnable          mOnEditPage;
   protected Runnable          mOnNext;
   @BindView (R.id.pages_list)
   protected ListView          mPagesView;
   @BindView (R.id.preview_frame)
   protected ViewGroup         mPreviewView;
   @BindView(R.id.preview_edit_text)
   protected TextView          mButtonEditPage;
   @BindView(R.id.preview_image)
   protected AppCompatImageView mImagePreview;
   @BindView(R.id.next_button)
   protected Button            mButtonNext;
   @BindView(R.id.footer_description)
   protected TextView          mFooterDescription;

   /**
    * Incremented at the start of each render; a delayed callback compares its captured value with
    * the current one to see whether a newer preview has started since.
    */
   AtomicInteger mPreviewSequence = new AtomicInteger();

   public ViewProjectCheck(@NonNull Context context)
   {
      this(context, null);
   }

   public ViewProjectCheck(@NonNull Context context, @Nullable AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public ViewProjectCheck(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
      // Inflates with attachToRoot false so that only the binding happens here and the view is
      // added later through main.runNow.
      UIController.asyncViewInit(new Runnable()
      {
         @Override
         public void run()
         {
            final View view = LayoutInflater.from(context).inflate(R.layout.project_check, ViewProjectCheck.this, false);
            ButterKnife.bind(ViewProjectCheck.this, view);
            // Signalled right after binding, before the addView below is dispatched, so queued
            // setIssues work may find the fields set before the layout is attached.
            mBound.signal();
            main.runNow(new Runnable()
            {
               @Override
               public void run()
               {
                  addView(view);
               }
            });
         }
      });

   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom)
   {
      super.onLayout(changed, left, top, right, bottom);
      // The fields stay null until the asynchronous bind, and a zero-sized preview frame or edit
      // text would make the size getters meaningless; onLayout can run many times, so signal may
      // be called repeatedly.
      if (mImagePreview != null && mPreviewView != null && mButtonEditPage != null && mPreviewView.getHeight() > 0
            && mPreviewView.getWidth() > 0 && mButtonEditPage.getHeight() > 0)
      {
         mImageLayouted.signal();
      }
   }

   /**
    * Width left for the image: frame width minus its horizontal padding and the image's side
    * margins, e.g. 400 - 16 - 16 - 8 - 8 = 352. The image must sit in a LinearLayout or the cast
    * throws.
    */
   protected int getImageMaxWidth(){
      LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) mImagePreview.getLayoutParams();
      return mPreviewView.getWidth() - mPreviewView.getPaddingLeft() - mPreviewView.getPaddingRight()
            - imageLayoutParams.leftMargin - imageLayoutParams.rightMargin;
   }
   /**
    * Height left for the image: frame height minus vertical padding, the image's vertical margins,
    * and the edit text's height and margins, e.g. 600 - 20 - 10 - 48 - 12 = 510.
    */
   protected int getImageMaxHeight(){
      LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) mImagePreview.getLayoutParams();
      LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) mButtonEditPage.getLayoutParams();
      return mPreviewView.getHeight() - mPreviewView.getPaddingTop() - mPreviewView.getPaddingBottom()
            - imageLayoutParams.topMargin  - imageLayoutParams.bottomMargin
            - mButtonEditPage.getHeight() - textLayoutParams.topMargin - textLayoutParams.bottomMargin;
   }

   protected void showPreview(final PageModel item, final List<Issue> issues)
   {
      mImageLayouted.then(new Runnable()
      {
         @Override
         public void run()
         {
            // Sizes are read once here, after layout, and passed into the render thread as finals.
            final int rw = getImageMaxWidth();
            final int rh = getImageMaxHeight();

            // switchThread replaces mRenderThread with a thread running this render; the
            // InterruptedException catch below ends a render whose thread is interrupted.
            mRenderThread = ThreadUtils.switchThread(mRenderThread, new Runnable()
            {
               @Override
               public void run()
               {
                  try
                  {
                     final int sequence = mPreviewSequence.incrementAndGet();
                     final AtomicReference<CircularProgressDrawable> circuarProgress = new AtomicReference<CircularProgressDrawable>();
                     // Removes the old touch listener and shows a spinner, layered over the
                     // current image if there is one, so the previous page stays visible while
                     // rendering.
                     main.run(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           mImagePreview.setOnTouchListener(null);
                           final CircularProgressDrawable progress = UtilDrawable.createThemedCircularProgress(getContext());
                           progress.start();
                           circuarProgress.set(progress);
                           if (mImagePreview.getDrawable() != null)
                           {
                              mImagePreview.setImageDrawable(new LayerDrawable(new Drawable[] { mImagePreview.getDrawable(), progress}));
                           }
                           else
                           {
                              mImagePreview.setImageDrawable(progress);
                           }
                        }
                     });
                     // The low-resolution base is rendered first so the new drawable can be shown
                     // quickly; the high-resolution pass follows at the end.
                     final PPMPreviewDrawable drawable = new PPMPreviewDrawable(getResources(), mRenderer, item, issues, rw, rh);
                     drawable.renderBaseLowRes();

                     // Reads the spinner stored by the earlier main.run block, swaps in the new
                     // drawable and only then recycles the old one's bitmaps, so nothing recycled
                     // is still on screen.
                     main.run(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           circuarProgress.get().stop();
                           Drawable old = mImagePreview.getDrawable();
                           mImagePreview.setImageDrawable(drawable);
                           UtilDrawable.deepRecycleBitmaps(old);
                           mButtonEditPage.setVisibility(View.VISIBLE);
                           mImagePreview.setOnTouchListener(new OnTouchListener()
                           {
                              @Override
                              public boolean onTouch(View v, MotionEvent event)
                              {
                                 // Press marks the issues and release or cancel unmarks them, each
                                 // over 300 ms; returning false leaves the touch unconsumed.
                                 switch (event.getAction())
                                 {
                                 case MotionEvent.ACTION_DOWN:
                                    drawable.animateMark(300);
                                    return false;
                                 case MotionEvent.ACTION_UP:
                                 case MotionEvent.ACTION_CANCEL:
                                    drawable.animateUnmark(300);
                                    return false;
                                 default:
                                 }
                                 return false;
                              }
                           });
                        }
                     });
                     // After 300 ms the marks fade out over 500 ms, but only if no newer preview
                     // began: if the user taps another page meanwhile, the sequence moves from 1
                     // to 2 and this callback, holding 1, does nothing.
                     main.runDelayed(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           if (sequence == mPreviewSequence.get())
                           {
                              drawable.animateUnmark(500);
                           }
                        }
                     }, 300);
                     // Runs last, on the render thread, after the low-resolution drawable is
                     // already on screen.
                     drawable.renderBaseHighRes();
                  }
                  catch (InterruptedException ex)
                  {
                     // stop if interrupted
                  }
               }
            });
         }
      });
   }


   /**
    * Each part is empty when its count is zero, and the comma appears only when both parts are
    * present: (2, 3) gives both plurals joined by ", ", (2, 0) only the error text, and (0, 0) an
    * empty string.
    */
   protected String getErrorWarningsText(int errorCount, int warningCount) {
      String errorString = "";
      if (errorCount > 0) {
         errorString =
               getResources().getQuantityString(R.plurals.project_issues_description_errors, errorCount, errorCount);
      }
      String warningsString = "";
      if (warningCount > 0) {
         warningsString =
               getResources().getQuantityString(R.plurals.project_issues_description_warnings, warningCount, warningCount);
      }
      String errorWarningsString;
      if (!errorString.isEmpty() && !warningsString.isEmpty()) {
         errorWarningsString = errorString + ", " + warningsString;
      }
      else {
         errorWarningsString = errorString + warningsString;
      }
      return errorWarningsString;
   }

   @InMain
   protected void updateFooter(final List<PageModel> pageModels, final List<Issue> issues){
      // An empty-project issue takes precedence over counting: next is dimmed to 0.1 and its click
      // shows a hint instead of running mOnNext.
      if(Collections.any(issues, UtilIssue::isIssueEmptyProject)){
         mFooterDescription.setText(R.string.project_issues_description_product_empty);
         mButtonNext.setAlpha(0.1f);
         mButtonNext.setOnClickListener(new OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               Toast.makeText(getContext(), R.string.project_issues_hint_product_empty, Toast.LENGTH_SHORT).show();
            }
         });
      } else {
         // Errors are the critical issue models across all pages.
         int errorCount = Collections.filter(Collections.flatMap(pageModels, PageModel::getIssueModels), IssueModel
               ::isCritical)
               .size();
      /* In order to calculate real warnings, we do not count issues on empty pages.
      */
         int warningCount =
               Collections.filter(Collections.flatMap(pageModels, PageModel::getIssueModels),
                     (IssueModel object) -> !(object.isCritical() || object.isOnEmptyPage()))
                     .size();
         mFooterDescription.setText(getErrorWarningsText(errorCount, warningCount));
         // With any error, next is dimmed and a click shows a hint and jumps to the first page
         // whose isCritical holds.
         if (errorCount > 0)
         {
            mButtonNext.setAlpha(0.1f);
            mButtonNext.setOnClickListener(new OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  Toast.makeText(getContext(), R.string.project_issues_hint_errors,
                        Toast.LENGTH_SHORT).show();
                  mSelectedItem = Collections.filter(pageModels, PageModel::isCritical).get(0);
                  // The list position is the page's index in pageModels shifted by
                  // FIRST_PAGE_INDEX; the same list was handed to the adapter, so both indexings
                  // agree.
                  int pagePosition = FIRST_PAGE_INDEX + pageModels.indexOf(mSelectedItem);
                  mPagesView.setItemChecked(pagePosition, true);
                  mPagesView.smoothScrollToPosition(pagePosition);
                  showPreview(mSelectedItem, issues);
               }
            });
         }
         else
         {
            // mOnNext is read at click time, so a handler set by setOnNext after this call is
            // still used.
            mButtonNext.setAlpha(1f);
            mButtonNext.setOnClickListener(new OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  Runnables.runIfNotNull(mOnNext);
               }
            });
         }
      }
   }

   /**
    * Must run off the main thread; the project, renderer, page models and adapter are built here,
    * while all widget work waits for mBound.
    */
   @NotInMain
   public void setIssues(final CWProject project, final List<Issue> issues)
   {
      mProject = project;
      mRenderer = createRenderer(project);
      final List<PageModel> pageModels = PageModel.listFromIssues(issues);
      mPageModelAdapter = createPageModelAdapter(project, pageModels);
      mBound.then(new Runnable()
      {
         @Override
         public void run()
         {
            updateFooter(pageModels, issues);

            mPagesView.setAdapter(mPageModelAdapter);
            mPagesView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id)
               {
                  // Rows before FIRST_PAGE_INDEX are not pages and are ignored; other positions
                  // are shifted back to adapter indices.
                  if(position >= FIRST_PAGE_INDEX){
                     mSelectedItem = mPageModelAdapter.getItem(position - FIRST_PAGE_INDEX);
                     showPreview(mSelectedItem, issues);
                  }
               }
            });

            mButtonEditPage.setOnClickListener(new OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  Runnables.runIfNotNull(mOnEditPage);
               }
            });
            // Preselects and previews the first page, which also sets mSelectedItem for
            // getSelectedIssues; with no pages nothing is selected and no preview starts.
            if (!mPageModelAdapter.isEmpty())
            {
               mPagesView.setItemChecked(FIRST_PAGE_INDEX, true);
               mSelectedItem = mPageModelAdapter.getItem(0);
               showPreview(mSelectedItem, issues);
            }
         }
      });
   }

   /**
    * Overridable factory for the list adapter, called from setIssues off the main thread.
    */
   protected PageModelAdapter createPageModelAdapter(CWProject project, List<PageModel> pageModels)
   {
      return new PageModelAdapter(getContext(), project, pageModels);
   }

   /**
    * Overridable factory for the page renderer, called from setIssues off the main thread.
    */
   protected PPMRenderer createRenderer(CWProject project)
   {
      return new PPMRenderer(getContext(), project);
   }

   @InMain
   public List<Issue> getSelectedIssues()
   {
      // Returns an empty list until a page is selected.
      if (mSelectedItem == null)
         return Collections.emptyList();
      return mSelectedItem.getIssues();
   }

   @InMain
   public void setOnEditPage(Runnable onEditPage)
   {
      // Read only when the edit text is clicked, so it can be set before or after setIssues.
      mOnEditPage = onEditPage;
   }

   @InMain
   public void setOnNext(Runnable onNext)
   {
      mOnNext = onNext;
   }


}
