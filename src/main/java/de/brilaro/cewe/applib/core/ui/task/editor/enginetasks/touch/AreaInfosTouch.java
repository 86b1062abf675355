package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.Iterator;
import java.util.LinkedList;

import std.Optional;

/**
 * Holds the hit targets of area icons. All access to the list is synchronized on mInfos.
 */
class AreaInfosTouch
{

   private final LinkedList<IcoInfo> mInfos = new LinkedList<>();

   private final PTE_Cewe mPte;

   public AreaInfosTouch(PTE_Cewe pte)
   {
      mPte = pte;
   }

   /**
    * Checks if the given info (tap or hover) hits any IcoInfo and returns the area (from the hit), iff the
    * given constraint is true.
    *
    * @param group allows to filter out all areas which do not match the given group. If null, this check is ignored
    * @return Returns the hit area, if the given position is inside the bounds of any IcoInfo
    */
   Optional<String> getHit(float px, float py, GroupId group)
   {
      synchronized (mInfos)
      {
         final Iterator<IcoInfo> it = mInfos.iterator();
         while (it.hasNext())
         {
            IcoInfo info = it.next();
            // Only always-visible infos can be hit.
            if (!info.drawAlways)
               continue;

            // Infos whose area has left the data are removed here, during hit testing.
            if (!mPte.getData().hasArea(info.area.getId()))
            {
               it.remove();
               continue;
            }
            else
            {
               // Group ids are compared by identity.
               if (group != null && info.area.getParentGroup().getId() != group)
                  continue;
            }
            float[] objCoords = mPte.convertViewToObj(info.area, px, py);
            //constraint must always be fulfilled
            float z = containsToolAreaInfo(info.area, objCoords[0], objCoords[1], Float.MAX_VALUE);
            if (z < Float.MAX_VALUE)
            {
               return Optional.some(info.area.getId());
            }
         }
      }
      return Optional.none();
   }

   private final RectF mTmpRectF = new RectF();

   /**
    * Returns the distance if (x, y) lies in the tool square and beats cur, otherwise cur
    * unchanged.
    */
   float containsToolAreaInfo(Area area, float x, float y, float cur)
   {
      //always do dynamic transformation
      float rad = mPte.mToolRadius / mPte.getViewScale();
      float pad = mPte.mToolRadiusHitPadding / mPte.getViewScale();
      float w = area.getWidth();
      float h = area.getHeight();


      //z is x, y only for now, because x, y is a convenient hit-value ;-)
      mTmpRectF.set(-rad - pad, -rad - pad, rad + pad, rad + pad);
      mTmpRectF.offsetTo(w / 2 - mTmpRectF.width() / 2, mTmpRectF.top);
      mTmpRectF.offsetTo(mTmpRectF.left, h / 2 - mTmpRectF.height() / 2);
      if (mTmpRectF.contains(x, y))
      {
         float z = mPte.getDistance(mTmpRectF, x, y);
         if (z < cur)
         {
            return z;
         }
      }
      return cur;
   }

   void add(Area area, IAreaInfoProvider.IAreaInfo info)
   {
      synchronized (mInfos)
      {
         mInfos.add(new IcoInfo(area, info.isAlwaysVisible()));
      }
   }

   void clear()
   {
      synchronized (mInfos)
      {
         mInfos.clear();
      }
   }

   private class IcoInfo
   {

      final boolean drawAlways;
      final Area area;

      IcoInfo(Area area, boolean drawAlways)
      {
         this.drawAlways = drawAlways;
         this.area = area;
      }
   }
}
