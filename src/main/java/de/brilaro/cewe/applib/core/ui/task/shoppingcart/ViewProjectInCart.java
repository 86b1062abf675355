/*
 * Builds a shopping-cart row entirely in code. A preview sits on the left, its container width
 * fixed by orientation, with an edit icon at top right, the title and description beside the
 * preview, and the total price at bottom right. setModel fills these views from a ModelProject.
 * adjustPaddingAndSizes sets padding, margins and icon size for the current orientation, both at
 * construction and after each configuration change.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.wdg.android.AndroidBitmap;

/**
 * Project item in Shoppingcart
 */
public class ViewProjectInCart extends RelativeLayout
{
   private UIController  mController;
   private ImageView     mEditButton;
   private TextView      mDescription;
   private RelativeLayout mPreviewLayout;
   private ViewImage      mPreview;
   private TextView       mTitle;
   private TextView       mTotalPrice;
   private ModelProject  mModel;
   private ViewMode      mViewMode;
   /**
    * Source of child ids, starting at 1234 and advanced by nid(). The RelativeLayout rules need
    * distinct ids to refer to siblings. The preview container and image use the fixed ids 33333
    * and 2222 instead.
    */
   private int           mNid = 1234;
   private boolean       mWithBottomPadding;

   /** Display mode for the project actions */
   public enum ViewMode
   {
      FULLBUTTONS,
      MENU
   }

   /**
    * Children are built in dependency order. The preview container and edit button get their ids
    * before the title's RIGHT_OF and LEFT_OF rules refer to them, and the description comes before
    * the price's BELOW rule. The given bitmap is the preview until setModel replaces it.
    */
   public ViewProjectInCart(final UIController controller, final boolean bottomPadding, final Bitmap bitmap)
   {
      super(controller.getContext());
      mController = controller;
      mWithBottomPadding = bottomPadding;

      int smallPadding = UIProperties.dipToPix(12);
      int bigPadding = UIProperties.dipToPix(24);

      mPreviewLayout = new RelativeLayout(getContext())
      {
         @Override
         protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
         {
            // Forces the container width to exactly 56 dp in portrait or 160 dp otherwise, and
            // leaves the height spec as given. It is evaluated on every measure, so a rotation
            // takes effect at the next layout.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(controller.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT
                            ? UIProperties.dipToPix(56)
                            : UIProperties.dipToPix(160), MeasureSpec.EXACTLY), heightMeasureSpec);
         }
      };
      mPreviewLayout.setId(33333);
      LayoutParams paramsProjectPreview = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      paramsProjectPreview.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      paramsProjectPreview.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

      mPreview = new ViewImage(getContext());
      mPreview.setBitmap(AndroidBitmap.wrap(bitmap));
      mPreview.setId(2222);
      mPreviewLayout.addView(mPreview, paramsProjectPreview);

      LayoutParams paramsPreviewLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      paramsPreviewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      paramsPreviewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      paramsPreviewLayout.setMargins(0, 0, smallPadding, 0);
      addView(mPreviewLayout, paramsPreviewLayout);

      mEditButton = new ImageView(getContext());
      mEditButton.setId(nid());
      mEditButton.setMaxHeight(UIProperties.dipToPix(24));
      mEditButton.setMaxWidth(UIProperties.dipToPix(24));
      mEditButton.setAlpha(0.7f);
      mEditButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_common_edit_plus));
      mEditButton.setAdjustViewBounds(true);
      LayoutParams paramsButton = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      paramsButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      paramsButton.setMargins(smallPadding, 0, 0, 0);
      addView(mEditButton, paramsButton);

      mTitle = new TextView(getContext());
      mTitle.setId(nid());
      mTitle.setTextColor(getContext().getResources().getColor(R.color.href));
      mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      mTitle.setSelected(true);
      mTitle.setEllipsize(TextUtils.TruncateAt.END);
      LayoutParams paramsTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      paramsTitle.addRule(RelativeLayout.RIGHT_OF, mPreviewLayout.getId());
      paramsTitle.addRule(RelativeLayout.LEFT_OF, mEditButton.getId());
      paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      paramsTitle.setMargins(0, 0, 0, bigPadding);
      addView(mTitle, paramsTitle);

      mDescription = new TextView(getContext());
      mDescription.setId(nid());
      mDescription.setTextColor(Color.DKGRAY);
      mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      LayoutParams paramDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      paramDescription.addRule(RelativeLayout.BELOW, mTitle.getId());
      paramDescription.addRule(RelativeLayout.RIGHT_OF, mPreviewLayout.getId());
      paramDescription.setMargins(0, 0, smallPadding, bigPadding);
      addView(mDescription, paramDescription);

      mTotalPrice = new TextView(getContext());
      mTotalPrice.setId(nid());
      mTotalPrice.setSingleLine(true);
      mTotalPrice.setTextColor(Color.DKGRAY);
      mTotalPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      mTotalPrice.setSelected(true);
      LayoutParams paramsPrice = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      paramsPrice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      paramsPrice.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      paramsPrice.addRule(RelativeLayout.BELOW, mDescription.getId());
      addView(mTotalPrice, paramsPrice);

      // Replaces the margins just set on the preview container and edit button with values for the
      // current orientation.
      adjustPaddingAndSizes();
   }

   /**
    * Adjust padding and sizes for different orientation.
    */
   private void adjustPaddingAndSizes()
   {
      // Both views were added with RelativeLayout params in the constructor, which is why these
      // casts hold.
      LayoutParams lp1 = (LayoutParams) mPreviewLayout.getLayoutParams();
      LayoutParams lp2 = (LayoutParams) mEditButton.getLayoutParams();

      if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT)
      {
         int smallDist = UIProperties.dipToPix(12);
         int largeDist = UIProperties.dipToPix(24);

         // Bottom padding equals the top only when the row was built with bottomPadding true;
         // otherwise it is zero.
         if (mWithBottomPadding) {
            setPadding(smallDist, largeDist, smallDist, largeDist);
         } else {
            setPadding(smallDist, largeDist, smallDist, 0);
         }

         lp1.setMargins(0, 0, smallDist, 0);
         lp2.setMargins(smallDist, 0, 0, 0);

         mEditButton.setMaxHeight(UIProperties.dipToPix(24));
         mEditButton.setMaxWidth(UIProperties.dipToPix(24));
      }
      else
      {
         int largeDist = UIProperties.dipToPix(56);
         // In landscape the horizontal gap is 5% of the controller width. A width of 1000 px gives
         // 50 px for the left padding and both margins; the right padding stays at 20 dp.
         int smallDist = (int) ((double) mController.getWidth() * 0.05);

         if (mWithBottomPadding) {
            setPadding(smallDist, largeDist, UIProperties.dipToPix(20), largeDist);
         } else {
            setPadding(smallDist, largeDist, UIProperties.dipToPix(20), 0);
         }

         lp1.setMargins(0, 0, smallDist, 0);
         lp2.setMargins(smallDist, 0, 0, 0);

         mEditButton.setMaxHeight(UIProperties.dipToPix(32));
         mEditButton.setMaxWidth(UIProperties.dipToPix(32));
      }
   }

   /**
    * return new nid.
    */
   private int nid()
   {
      // Post-increment: the first call returns 1234, the next 1235, and so on.
      return mNid++;
   }

   public void setViewMode(final ViewMode mode)
   {
      // Setting the same mode again changes nothing.
      if (mViewMode == mode)
      {
         return;
      }
      mViewMode = mode;
   }

   protected void updateButtons()
   {
   }

   public void setProjectActionCallback(final ProjectActionCallback callback)
   {
   }

   /**
    * The title shows quantity and name, e.g. quantity 2 and title "Poster" give "2× Poster". A
    * null description leaves the previous text in place. updateButtons runs last, so a subclass
    * sees the new model.
    */
   public void setModel(final ModelProject model)
   {
      mModel = model;

      mTitle.setText(model.getQuantity() + "\u00D7 " + model.getTitle());
      mPreview.setBitmap(AndroidBitmap.wrap(model.getPreview()));
      mTotalPrice.setText(model.getTotalPrice());

      if (model.getDescription() != null)
         mDescription.setText(model.getDescription());

      updateButtons();
   }

   @Override
   protected void onConfigurationChanged(final Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      // Padding and icon size are reapplied for the new orientation. The preview width follows on
      // its own through onMeasure.
      adjustPaddingAndSizes();
   }

   public ModelProject getModel()
   {
      return mModel;
   }
}
