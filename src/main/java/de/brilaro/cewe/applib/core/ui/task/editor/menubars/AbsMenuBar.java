/*
 * Base of a context menu bar for one selected area, whose subclasses add buttons through the
 * addButton helpers into a centred LinearLayout that is horizontal in landscape and vertical
 * otherwise. The open method stores the area and shows the bar, show refuses while no area is
 * selected, and onShow refreshes the buttons. Up, down, delete and border clicks go to the
 * optional MenuBarListener. Up, down and border refresh the buttons only when the listener reports
 * the action as handled, and delete refreshes every time. updateButtons sets visibility and
 * enablement from the area's marker restrictions and from whether the engine can change z-order.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import java.util.Set;

public abstract class AbsMenuBar<TArea extends AreaBase> extends ViewMenuBar
{

   protected final UIS_Editor mEditor;
   private LinearLayout mContent;
   private View mBtnAreaUp;
   private View mBtnAreaDown;
   protected View mBtnRemove;
   private View mBtnAreaBorder;
   protected CWProject<? extends ProjectDocument> mProject;
   /**
    * Set by open and cleared by close; while null, show refuses and updateButtons does nothing.
    */
   protected TArea mSelectedArea;
   protected UIController mController;
   private MenuBarListener mListener;
   private AreaHelper mAreaHelper;

   public AbsMenuBar(UIS_Editor editor, CWProject<? extends ProjectDocument> project)
   {
      super(editor.getContext());

      mAreaHelper = AreaHelper.CreateWithProject(project);
      mEditor = editor;

      mController = editor.getController();
      mProject = project;

      mContent = new LinearLayout(editor.getContext());
      // Sets the starting orientation; onConfigurationChanged keeps it in step with later
      // rotations.
      if (UtilOrientation.isDeviceInLandscapeMode(mController))
         mContent.setOrientation(LinearLayout.HORIZONTAL);
      else
         mContent.setOrientation(LinearLayout.VERTICAL);
      mContent.setGravity(Gravity.CENTER);
      addView(mContent);
   }

   public int getButtonCount()
   {
      // Counts only the buttons added through addButton, since they are the only children of
      // mContent.
      return mContent.getChildCount();
   }

   public void open(TArea area)
   {
      // The area is assigned before showing so the null check in show passes and onShow sees the
      // new area.
      mSelectedArea = area;
      super.show(null);
   }

   public void close()
   {
      // Hides first and clears the area afterwards, so anything run during hide still sees the
      // area.
      super.hide(true);
      mSelectedArea = null;
   }

   protected abstract void edit();

   @Override
   protected boolean show(RunnableOnce done)
   {
      if (mSelectedArea == null)
      {
         return false;
      }
      return super.show(done);
   }

   protected ViewIconTextFixedWidth addButton(int iconId, int titleId)
   {
      final ViewIconTextFixedWidth splitView = createButton(iconId, titleId);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Each button gets 3dp on the left and right, about 6dp between neighbours.
      lp.leftMargin = lp.rightMargin = UIProperties.dipToPix(3.0f);
      mContent.addView(splitView, lp);
      return splitView;
   }

   protected View addButtonAreaUp()
   {
      mBtnAreaUp = addButton(R.drawable.icon_content_tofront, R.string.dlg_level_forward);
      mBtnAreaUp.setOnClickListener((v) ->
      {
         // Button states refresh only when the listener handled the move; with no listener the
         // click does nothing.
         if (mListener != null && mListener.onAreaUp())
            updateButtons();
      });
      return mBtnAreaUp;
   }

   protected View addButtonAreaDown()
   {
      mBtnAreaDown = addButton(R.drawable.icon_content_toback, R.string.dlg_level_backward);
      mBtnAreaDown.setOnClickListener((v) ->
      {
         if (mListener != null && mListener.onAreaDown())
            updateButtons();
      });
      return mBtnAreaDown;
   }

   protected View addButtonRemArea()
   {
      mBtnRemove = addButton(R.drawable.icon_content_delete, R.string.editor_contextmenu_delete);
      mBtnRemove.setOnClickListener((v) ->
      {
         // The listener's return value is ignored here, and updateButtons runs even when no
         // listener is set.
         if (mListener != null && mListener != null)
         {
            mListener.onAreaDelete(mSelectedArea);
         }
         updateButtons();
      });
      return mBtnRemove;
   }

   protected View addButtonAreaBorder()
   {
      mBtnAreaBorder = addButton(R.drawable.icon_border, R.string.dlg_adjust_border);
      mBtnAreaBorder.setOnClickListener((v) ->
      {

         if (mListener != null && mListener != null && mListener.onAreaBorder(mSelectedArea))
         {
            updateButtons();
         }
      });
      return mBtnAreaBorder;
   }

   @Override
   protected void onShow()
   {
      updateButtons();
   }

   @Override
   protected void onHide()
   {

   }

   protected void updateButtons()
   {
      if (mSelectedArea == null)
         return;
      if (mBtnRemove != null)
      {
         mBtnRemove.setVisibility(View.VISIBLE);
         // Fixed-removal areas base removal on whether any entangled area holds a drawing.
         if (mSelectedArea.getArea().getMarkerHelper().isFixedRemovalArea())
         {
            //check for containing drawings
            boolean containsDrawings = false;
            final java.util.List<Area> allEntangledAreas = mAreaHelper.getAllEntangledAreas(mSelectedArea.getArea());
            for (Area entAreas : allEntangledAreas)
            {
               if (entAreas.hasAbstraction(AreaDrawing.class))
               {
                  containsDrawings = true;
                  break;
               }
            }
            // Disables removal only when no entangled area holds a drawing and the selected area
            // is empty, for example an empty fixed frame.
            mBtnRemove.setEnabled(!containsDrawings && mSelectedArea.isEmpty() ? false : true);
         }
         else
         {
            mBtnRemove.setEnabled(true);
         }
         // set remove button disabled when an area has both fixed content and fixed removal
         if (mSelectedArea.getArea().getMarkerHelper().isFixedRemovalContent() && mSelectedArea.getArea().getMarkerHelper().isFixedRemovalArea())
         {
            // Fixed content combined with fixed removal always disables removal and overrides the
            // result above.
            mBtnRemove.setEnabled(false);
         }
      }

      // A fixed z-order hides both layer buttons; otherwise they show and are enabled according to
      // whether the engine controller allows the move.
      if (mSelectedArea.getArea().getMarkerHelper().isFixedZ())
      {
         if (mBtnAreaUp != null)
            mBtnAreaUp.setVisibility(View.GONE);
         if (mBtnAreaDown != null)
            mBtnAreaDown.setVisibility(View.GONE);
      }
      else
      {

         if (mBtnAreaUp != null)
         {
            mBtnAreaUp.setVisibility(View.VISIBLE);
            mBtnAreaUp.setEnabled(mEditor.getPrjEngineCtrl().canChangeZUp());
         }
         if (mBtnAreaDown != null)
         {
            mBtnAreaDown.setVisibility(View.VISIBLE);
            mBtnAreaDown.setEnabled(mEditor.getPrjEngineCtrl().canChangeZDown());
         }
      }

      if (mBtnAreaBorder != null)
      {
         // The border button is hidden for fixed borders, for areas without an AreaBorder
         // abstraction, or when the parent subgroup id is not the USER one.
         if (mSelectedArea.getArea().getMarkerHelper().isFixedBorder() ||
                 !mSelectedArea.getArea().hasAbstraction(AreaBorder.class) || mSelectedArea.getArea().getParentSubGroup().getId() != SubGroupId.USER())
         {
            mBtnAreaBorder.setVisibility(View.GONE);
         }
         else
         {
            mBtnAreaBorder.setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   protected void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      // Landscape gives horizontal, and every other orientation value, undefined included, gives
      // vertical.
      if (mContent != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
         mContent.setOrientation(LinearLayout.HORIZONTAL);
      else if (mContent != null)
         mContent.setOrientation(LinearLayout.VERTICAL);
   }

   /**
    * Requires addButtonRemArea to have run first, since the cast is applied to mBtnRemove.
    */
   protected void setBtnRemoveText(int resId)
   {
      ((ViewIconTextFixedWidth) mBtnRemove).setText(resId);
   }

   public void setListener(MenuBarListener listener)
   {
      this.mListener = listener;
   }

   /**
    * The boolean results tell the bar whether to refresh its buttons after up, down and border
    * actions.
    */
   public interface MenuBarListener<TArea extends AreaBase>
   {

      /**
       * Returns true, if an application has handled the action
       */
      public boolean onAreaBorder(TArea area);

      /**
       * Returns true, if an application has handled the action
       */
      public boolean onAreaDelete(TArea area);

      /**
       * Returns true, if an application has handled the action
       */
      public boolean onAreaDown();

      /**
       * Returns true, if an application has handled the action
       */
      public boolean onAreaUp();
   }
}
