/*
 * Chooses which page templates the editor's layout bar shows for a filter option and a photo-area
 * count, doing the lookup on worker threads. setCurrent builds a filter list and asks the layout
 * provider for matching templates. It then drops templates whose applied areas hash alike, sorts
 * the rest and hands them to the bar adapter through the editor controller, while the bar's
 * loading flag is toggled on the main looper. loadLayouts picks or redefines the option after a
 * group change and routes it through setCurrent, and showFilterDialog lets the user change it
 * live. Each new setter or loader kills its predecessor, and destroy kills the whole thread group
 * and unregisters the user-defined layout collection.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.RefObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LayoutCtl {

   /**
    * Negative sentinels for the count argument: -2 matches layouts with 1 to 99 image areas, and
    * -1 matches any image-area count present in the current project group; any other negative
    * count is rejected.
    */
   public static final int COUNT_ALL_COUNTS      = -2;
   public static final int COUNT_MATCHING_AREA_COUNT = -1;
   /**
    * Starts as the matching-area sentinel; the constructor switches it to COUNT_ALL_COUNTS when
    * the always_hide_layout_filter resource is set. It changes only when a setter's templates
    * reach the adapter.
    */
   int currentCount          = -1;
   /**
    * Parent of every setter, loader and dialog-setup thread, so destroy can kill them together.
    */
   ThreadGroup ctlGroup;
   ViewBarDnD  mBar;
   FilterOption                        currentFilter;
   /**
    * Filter reference from the last template load; it is dropped before the next load replaces it.
    */
   LayoutProvider.LayoutFilterRef      currentRef;
   /**
    * Latest setter and loader threads; each new one kills the previous before doing its work.
    */
   Thread setter;
   Thread loader;
   /**
    * Callback from the last setCurrent that got past the early return; loadLayouts passes it on,
    * so a two-argument setCurrent that gets past that return clears it.
    */
   RunOnSetCurrent mRunOnSetCurrent;
   private AbsBarController absBarController;
   LayoutProvider mLayoutProvider;

   public LayoutCtl(ThreadGroup parent, AbsBarController absBarController) {
      if (absBarController.getContext().getResources().getBoolean(R.bool.always_hide_layout_filter)) {
         currentCount = -2;
      }
      this.absBarController = absBarController;
      this.ctlGroup = new ThreadGroup(parent, "LayoutCtl");
      mLayoutProvider = absBarController.getEditor().getCEWE().getModule(CWMResources.class).getFactory().getLayoutProvider();
      // Registers the user-defined layouts under their collection id with the shared provider;
      // destroy unregisters them by setting null.
      mLayoutProvider.setLayouts(UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID, new UserDefinedLayouts(absBarController));
   }

   public void setBar(ViewBarDnD bar) {
      mBar = bar;
   }

   public FilterOption getCurrent() {
      return currentFilter;
   }

   public int getCurrentCount() {
      return currentCount;
   }

   public synchronized void setCurrent(FilterOption filterOption, int count) {
      setCurrent(filterOption, count, null);
   }

   /**
    * Applies a filter and count asynchronously. The new setter thread loads templates and skips
    * publishing when the adapter already holds an equal list; in that case currentFilter,
    * currentCount and the callback are left untouched. Otherwise the fields and the adapter change
    * together in one post to the editor controller, so getCurrent keeps returning the old filter
    * until that post runs. The callback runs on the setter thread, and a null option yields an
    * empty list.
    */
   public synchronized void setCurrent(FilterOption filterOption, int count, LayoutCtl.RunOnSetCurrent runOnSetCurrent) {
      // A call with the same filter and the same count returns without reloading; it only clears
      // the loading indicator that a caller may have shown for it.
      if (getCurrent() != null && getCurrent().equals(filterOption) && getCurrentCount() == count) {
         post(() -> {
            if (mBar != null) {
               mBar.setLoading(false);
            }
         });
         return;
      }
      post(() -> {
         if (mBar != null) {
            mBar.setLoading(true);
         }
      });
      // Captured before it is overwritten so the new thread can kill the one it replaces.
      Thread setter = this.setter;
      this.mRunOnSetCurrent = runOnSetCurrent;

      this.setter = Forked.forkInto(ctlGroup, () -> {
         // Waiting on the old setter can be interrupted when an even newer setter kills this one;
         // then this thread just returns.
         try {
            Interrupt.killThread(setter);
         } catch (InterruptedException e) {
            return;
         }

         post(() -> {
            if (mBar != null) {
               mBar.setLoading(true);
            }
         });

         try {
            List<Template> templates = new ArrayList<>();
            if (filterOption != null) {
               templates = getTemplatesForFilterOption(filterOption, count, absBarController.createLayoutFilterDataProvider());
            }
            // Stops here if a newer request killed this thread while templates were loading,
            // before anything is published.
            Interrupt.check();
            AdapterLayouts adapter = absBarController.getAdapterLayouts();
            // A null result from a missing entity never equals the adapter's list, so it is
            // published as it is.
            if (adapter.getTemplates() != null && adapter.getTemplates().equals(templates)) {
               main.ran(() -> {
                  if (mBar != null) {
                     mBar.setLoading(false);
                  }
               });
               return;
            }
            final List<Template> finalTemplates = templates;
            absBarController.getEditor().getController().post(() -> {
               LayoutCtl.this.currentFilter = filterOption;
               LayoutCtl.this.currentCount = count;
               adapter.setTemplates(finalTemplates);
            });
            main.ran(() -> {
               if (mBar != null) {
                  mBar.setLoading(false);
               }
            });
            if (runOnSetCurrent != null) {
               runOnSetCurrent.onSetCurrent(finalTemplates);
            }

         } catch (InterruptedException e) {
            return;
         }
      });
   }

   /**
    * Returns null when the provider throws EntityNotFoundException. The count becomes an
    * ImageAreas filter: count 3 gives an exact "3" filter, -2 a 1 to 99 range and -1 an OR over
    * the group's own area counts. If an exact positive count finds nothing, it is swapped for a 1
    * to 20 range and queried again; count 0 is not retried.
    */
   @Nullable
   private List<Template> getTemplatesForFilterOption(
           FilterOption filterOption, int count,
           LayoutFilterDataProvider prov)
           throws InterruptedException {

      List<LayoutProvider.Filter> filter = prov.createBaseFilter();
      filterOption.addAdditionalFilters(filter);

      LayoutProvider.Filter countFilter = null;
      if (count >= 0) {
         countFilter = new LayoutProvider.Filter(FilterEnum.ImageAreas, "" + count);
         filter.add(countFilter);
      } else if (count == COUNT_ALL_COUNTS) {
         countFilter = new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, 1, 99);
         filter.add(countFilter);
      } else if (count != COUNT_MATCHING_AREA_COUNT) {
         // Any negative value other than the two sentinels, for example -5, ends up here.
         throw new IllegalArgumentException("negative count");
      } else {
         /* generate a filter from all available image area counts */
         List<Integer> numberOfPhotoAreas = absBarController.getCountAreaImage(absBarController.getPrjGrpId());
         // Example: counts [2, 0, 2, 3] become [2, 2, 3] once the zero is removed, and then the OR
         // strings "2" and "3", since repeated strings are skipped.
         List<Integer> numbers = new ArrayList<>(numberOfPhotoAreas);
         //remove 0 to not show templates which make no sense for us
         int zeroIndex = numbers.indexOf(0);
         if (zeroIndex != -1) {
            numbers.remove(zeroIndex);
         }
         List<String> equalsFilter = new ArrayList<>(numbers.size());
         for (int i : numbers) {
            String filterString = "" + i;
            if (!equalsFilter.contains(filterString)) {
               equalsFilter.add(filterString);
            }
         }
         LayoutProvider.FilterOR orFilter = new LayoutProvider.FilterOR(FilterEnum.ImageAreas, equalsFilter);
         countFilter = orFilter;
         filter.add(orFilter);
      }

      // Releases the previous load's reference before requesting one for this option's layout
      // collections.
      if (currentRef != null) {
         currentRef.drop();
      }
      currentRef = null;
      currentRef = prov.getLayoutProvider().loadLayoutFilters(filterOption.getLayoutCollections());
      Interrupt.check();
      List<Template> templates = null;
      try {
         templates = prov.getLayoutProvider().getTemplatesByFilter(filter, currentRef);
         // The retry replaces only the count filter; the base and option filters stay.
         if (templates.isEmpty() && count > 0) {
            filter.remove(countFilter);
            filter.add(new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, 1, 20));
            templates = prov.getLayoutProvider().getTemplatesByFilter(filter, currentRef);
         }
      } catch (EntityNotFoundException e) {
         templates = null;
      }

      if (templates != null) {
         final Map<Long, Template> chooseSmallestIds = new TreeMap<>();
         List<Forked.Job> jobs = new ArrayList<>(templates.size());
         ProjectDocument document = absBarController.getEditor().getPrjEngineCtrl().getData();
         GroupId origGroup = absBarController.getPrjGrpId();
         UtilWDYPPM.Orientation orientation = absBarController.getEditor().getPrjEngineCtrl().getProjectOrientation();
         RectF planeRectOfPage;
         // Page geometry comes from the left-page cut when the group has one, otherwise from the
         // single-page cut. With a 210 by 297 plane, pageRect runs from 0,0 to 2.1,2.97, innerRect
         // from 1,1 to 1.1,1.97 and outerRect from -1,-1 to 3.1,3.97.
         if (document.getGroup(origGroup).hasPlane(PlaneType.LeftPageCut)) {
            planeRectOfPage = document.getPlaneBounds(origGroup, PlaneType.LeftPageCut);
         } else {
            planeRectOfPage = document.getPlaneBounds(origGroup, PlaneType.SinglePageCut);
         }
         float mmToPercentWidth = planeRectOfPage.width() / 100f;
         float mmToPercentHeight = planeRectOfPage.height() / 100f;
         RectF pageRect = new RectF(0, 0, mmToPercentWidth, mmToPercentHeight);
         RectF innerRect = new RectF(1, 1, mmToPercentWidth - 1, mmToPercentHeight - 1);
         RectF outerRect = new RectF(-1, -1, mmToPercentWidth + 1, mmToPercentHeight + 1);
         // Templates without a layout are skipped, so they never reach the result.
         for (Template template : templates) {
            if (template == null || template.getLayout() == null) {
               continue;
            }
            // Each job applies its template to a throwaway document and keys it by the hash of the
            // resulting areas, so templates that produce the same area set collapse to one. Which
            // of them survives depends on the order in which the jobs reach the lock.
            jobs.add(() -> {
               long hash = templateAppliedHash(template, innerRect, pageRect, outerRect, orientation);

               synchronized (chooseSmallestIds) {
                  if (!chooseSmallestIds.containsKey(hash)) {
                  /* just save the first */
                     chooseSmallestIds.put(hash, template);
                  }
               }
            });
         }
         // Runs the jobs with a parallelism equal to the processor count; the map is read only
         // after this call returns.
         Forked.forked(jobs, Runtime.getRuntime().availableProcessors());
         // Values come out in hash order, so the sort below sets the display order.
         templates = new ArrayList<>(chooseSmallestIds.values());
         // Fewer areas come first: image areas, then text plus free-text areas, then clipart, then
         // template id. A template with 2 image areas precedes one with 3 whatever its text areas
         // are, and a null area list counts as 0.
         Collections.sort(templates, new Comparator<Template>() {
            int count(List l) {
               if (l == null) {
                  return 0;
               }
               return l.size();
            }

            @Override
            public int compare(Template o1, Template o2) {
               //count imageareas, then textareas, then cliparticons

               int updiff = count(o1.getLayout().getImageAreas()) - count(o2.getLayout().getImageAreas());
               if (updiff != 0) {
                  return sgn(updiff);
               }

               updiff = count(o1.getLayout().getTextAreas()) + count(o1.getLayout().getFreeTextAreas()) -
                         count(o2.getLayout().getTextAreas()) - count(o2.getLayout().getFreeTextAreas());
               if (updiff != 0) {
                  return sgn(updiff);
               }

               updiff = count(o1.getLayout().getClipartAreas()) - count(o2.getLayout().getClipartAreas());
               if (updiff != 0) {
                  return sgn(updiff);
               }

               return o1.getId().compareTo(o2.getId());
            }

            int sgn(int diff) {
               if (diff < 0) {
                  return -1;
               }
               if (diff > 0) {
                  return 1;
               }
               return 0;
            }
         });
      }

      return templates;
   }

   /**
    * Posts to the main looper through a fresh Handler and returns the Handler's post result.
    */
   public boolean post(Runnable r) {
      return new Handler(Looper.getMainLooper()).post(r);
   }

   /**
    * Re-evaluates the filter after a group change on a loader thread. The loading flag is set
    * synchronously on the main thread only when the filter must be chosen or redefined. With no
    * current filter it uses the provider's preselected option, or else the first option, so the
    * options must not be empty then. The result goes through setCurrent with the current count and
    * the stored callback, and that method's early return clears loading when nothing changed.
    */
   public synchronized void loadLayouts() {
      Thread loader = this.loader;
      if (currentFilter == null || currentFilter.needsRedefineAfterGroupChange()) {
         main.runNow(() -> {
            if (mBar != null) {
               mBar.setLoading(true);
            }
         });
      }
      this.loader = Forked.forkInto(ctlGroup, () -> {
         try {
            Interrupt.killThread(loader);
            LayoutFilterDataProvider prov = absBarController.createLayoutFilterDataProvider();
            final List<FilterOption> options = prov.getOptions();
            FilterOption filterOption = currentFilter;
            if (filterOption == null){
               filterOption = prov.getPreSelectedOption(options);
               if (filterOption == null){
                  filterOption = options.get(0);
               }
            }else{
               filterOption = filterOption.redefineAfterGroupChange();
            }
            setCurrent(filterOption, getCurrentCount(), mRunOnSetCurrent);
         } catch (InterruptedException e) {
            return;
         }
      });
   }

   /**
    * Shows the filter view in a dialog while a worker thread wires it to a selection handler. Each
    * selection calls the two-argument setCurrent, so changes apply at once and, unless unchanged,
    * clear the stored callback. OK keeps them, and Cancel restores the filter and count captured
    * before the dialog opened.
    */
   public void showFilterDialog() {
      UIS_Editor editor = absBarController.getEditor();
      final ViewLayoutFilter filter = new ViewLayoutFilter(editor.getContext());

      LayoutCtl ctl = this;
      Forked.forkInto(ctlGroup, () -> {
         try {
            final LayoutFilterDataProvider prov = absBarController.createLayoutFilterDataProvider();

            final ViewLayoutFilter.DefaultOnSelectionHandler defaultOnSelectionHandler =
                    new ViewLayoutFilter.DefaultOnSelectionHandler(prov, absBarController.getAdapterLayouts());
            defaultOnSelectionHandler.setOnCurrentFilter(filter1 -> ctl.setCurrent(filter1.getOption(), filter1.getPhotoCount()));
            filter.setOnSelection(defaultOnSelectionHandler);
            // Reads the currentCount field when the worker runs, not the local copy captured below
            // for Cancel.
            filter.setup(prov, currentCount);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      });
      final FilterOption current = getCurrent();
      final int currentCount = getCurrentCount();
      RefObject<Dialog> dialog = new RefObject<>();
      Dlg.buildContent(editor.getContext())
              .setContent(filter, Gravity.FILL)
              .setTitle(TextRes.from(R.string.layout_filter_title))
              .setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(600)))
              .disableScrollView()
              .addButtonCancel(dialog1 -> {
                 ctl.setCurrent(current, currentCount);
                 // setCurrent returns early when filter and count are unchanged, so loadLayouts follows
                 // to refresh the list for the restored state.
                 ctl.loadLayouts();
                 dialog1.dismiss();
              })
              .addButtonOk(dialog1 -> {
                 dialog1.dismiss();
              }, dialog)
              .create()
              .show();
   }

   public boolean hasFilter() {
      return true;
   }

   /**
    * Unregisters the user-defined layouts and kills every thread in ctlGroup; an interruption
    * while waiting is ignored.
    */
   public void destroy() {
      try {
         mLayoutProvider.setLayouts(UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID, null);
         Interrupt.killThreadGroup(ctlGroup);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Applies the template to a new empty project holding only Page1 with a user subgroup, so the
    * editor's document is untouched. Every area is accepted into its plane, and the areas come
    * back in the group's sorted order.
    */
   public static List<Area> applyTemplate(Template template, RectF innerPageRect, RectF pageRect, RectF outerPageRect, UtilWDYPPM.Orientation orientation) {
      ProjectDocument update = ProjectDocument.createEmpty();
      update.addGroup(GroupId.Page1);
      update.addSubGroup(GroupId.Page1, SubGroupId.USER());
      UtilEditor.setTemplate(update, GroupId.Page1, id -> null, template, null, new UtilEditor.TemplateProvider() {
         @Override
         public boolean isAreaInPlane(Area areaToAdd, RectF planeRect) {
            return true;
         }
      }, pageRect, innerPageRect, outerPageRect, orientation, false, area -> {
      });
      return update.getGroup(GroupId.Page1).getSortedAreas();
   }


   /**
    * Two templates hash alike when applying them yields the same rounded area boxes and rotations.
    */
   public static long templateAppliedHash(Template t, RectF innerPageRect, RectF pageRect, RectF outerPageRect, UtilWDYPPM.Orientation orientation) {
      long hash;
      hash = areaListHash(-1515870811, applyTemplate(t, innerPageRect, pageRect, outerPageRect, orientation));
      return hash;
   }

   /**
    * Hashes a layout's own areas scaled to a target size: each weight is the target width or
    * height times 0.02, divided by the layout's own width or height, so a width of 1000 on a
    * layout 500 wide gives 0.04. Each area list gets its own seed, multiplier and offset before
    * XOR folding, so the same area in different lists contributes differently.
    */
   public static long layoutHash(int width, int height, Layout l) {

      final float mmToPercentWidth = width * 0.02f;
      final float mmToPercentHeight = height * 0.02f;
      final float xWeight = mmToPercentWidth / l.getWidth().intValue();
      final float yWeight = mmToPercentHeight / l.getHeight().intValue();
      long hash = 6663L;

      hash = hash ^ (1973L * areaListHash(793127, xWeight, yWeight, l.getClipartAreas()) + 1023L);
      hash = hash ^ (2257L * areaListHash(6714, xWeight, yWeight, l.getImageAreas()) + 1057L);
      hash = hash ^ (9193L * areaListHash(518890, xWeight, yWeight, l.getTextAreas()) + 1091L);
      hash = hash ^ (11133L * areaListHash(15629843, xWeight, yWeight, l.getFreeTextAreas()) + 1097L);
      hash = hash ^ (31139L * areaListHash(10723565, xWeight, yWeight, l.getAreasZSorted()) + 1999L);

      return hash;
   }

   /**
    * Starts from the seed times 4439, computed in int arithmetic and widened afterwards. XOR
    * folding makes the result independent of list order, and two identical areas cancel each other
    * out.
    */
   public static long areaListHash(int startWeight, float xWeight, float yWeight, List<de.brilaro.cewe.resources.layout.Area> areas) {
      long hash = startWeight * 4439;
      for (de.brilaro.cewe.resources.layout.Area area : areas) {
         hash = hash ^ (11L * areaHash(xWeight, yWeight, area) + 57L);
      }
      return hash;
   }

   /**
    * Same folding as above, over applied project areas.
    */
   public static long areaListHash(int startWeight, List<de.brilaro.cewe.wdyppm.v1.Area> areas) {
      long hash = startWeight * 4439;
      for (Area area : areas) {
         hash = hash ^ (11L * areaHash(area) + 57L);
      }
      return hash;
   }

   /**
    * Edges are scaled and then rounded, so edges that round to the same whole number after scaling
    * hash alike; rotation is used unscaled.
    */
   public static long areaHash(float xWeight, float yWeight, de.brilaro.cewe.resources.layout.Area area) {
      long hash = 41706L;
      hash = hash ^ (137 * Math.round(area.getLeft().intValue() * xWeight) + 19);
      hash = hash ^ (113 * Math.round(area.getRight().intValue() * xWeight) + 31);
      hash = hash ^ (131 * Math.round(area.getTop().intValue() * yWeight) + 37);
      hash = hash ^ (107 * Math.round(area.getBottom().intValue() * yWeight) + 23);
      hash = hash ^ (101 * area.getRotation().intValue() + 17);
      return hash;
   }

   /**
    * Right and bottom edges are derived as left plus width and top plus height before rounding;
    * for example, left 10.4 with width 20.3 gives 10 and 31.
    */
   public static long areaHash(de.brilaro.cewe.wdyppm.v1.Area area) {
      long hash = 41706L;
      hash = hash ^ (137 * Math.round(area.getLeft()) + 19);
      hash = hash ^ (113 * Math.round(area.getLeft() + area.getWidth()) + 31);
      hash = hash ^ (131 * Math.round(area.getTop()) + 37);
      hash = hash ^ (107 * Math.round(area.getTop() + area.getHeight()) + 23);
      hash = hash ^ (101 * area.getRotation() + 17);
      return hash;
   }

   /**
    * Receives the templates a setter published, on the setter thread; the list is null when the
    * provider found no entity.
    */
   public interface RunOnSetCurrent {

      void onSetCurrent(List<Template> data);
   }
}
