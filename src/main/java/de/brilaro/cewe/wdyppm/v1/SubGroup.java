/*
 * Holds one layer's areas and their stacking order. add puts an area on top and sets its parent,
 * remove detaches it, and getSortedAreas returns a z-sorted copy, so callers never reorder the
 * layer's own list.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A layer of a group: its areas, ordered by z (bottom first).
 */
public class SubGroup
{
   static final Comparator<Area> BY_Z = new Comparator<Area>()
   {
      @Override
      public int compare(Area a, Area b)
      {
         return Integer.compare(a.getZ(), b.getZ());
      }
   };

   private final SubGroupId mId;
   private final Group mParent;
   private final List<Area> mAreas = new ArrayList<>();

   SubGroup(SubGroupId id, Group parent)
   {
      mId = id;
      mParent = parent;
   }

   public SubGroupId getId()
   {
      return mId;
   }

   public Group getParentGroup()
   {
      return mParent;
   }

   /**
    * The areas, bottom first.
    */
   public List<Area> getSortedAreas()
   {
      List<Area> list = new ArrayList<>(mAreas);
      Collections.sort(list, BY_Z);
      return list;
   }

   void add(Area area)
   {
      // z ends up one above the highest z present. With z values 0, 3 and 1 the new area gets 4;
      // in an empty layer it gets 0.
      int z = 0;
      for (Area a : mAreas)
      {
         z = Math.max(z, a.getZ() + 1);
      }
      area.setZ(z);
      area.setParent(this);
      mAreas.add(area);
   }

   boolean remove(Area area)
   {
      // The parent is cleared only when this layer actually held the area.
      if (mAreas.remove(area))
      {
         area.setParent(null);
         return true;
      }
      return false;
   }
}
