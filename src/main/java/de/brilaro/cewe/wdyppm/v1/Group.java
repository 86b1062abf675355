package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.Predicate;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import std.Function;

/**
 * A group of a project document (a page, double page or card side): its planes and its sub
 * groups, bottom layer first. Planes the group lacks are taken from the document's common
 * planes.
 */
public class Group implements Iterable<SubGroup>
{
   private final GroupId mId;
   private final ProjectDocument mParent;
   private final List<SubGroup> mSubGroups = new ArrayList<>();
   private final Map<PlaneType, Plane> mPlanes = new EnumMap<>(PlaneType.class);

   Group(GroupId id, ProjectDocument parent)
   {
      mId = id;
      mParent = parent;
   }

   public GroupId getId()
   {
      return mId;
   }

   public ProjectDocument getParentDocument()
   {
      return mParent;
   }

   @Override
   public Iterator<SubGroup> iterator()
   {
      return new ArrayList<>(mSubGroups).iterator();
   }

   /**
    * The sub group of the id, or null.
    */
   public SubGroup getSubGroup(SubGroupId id)
   {
      for (SubGroup s : mSubGroups)
      {
         if (s.getId() == id)
         {
            return s;
         }
      }
      return null;
   }

   SubGroup addSubGroup(SubGroupId id)
   {
      SubGroup s = getSubGroup(id);
      if (s == null)
      {
         s = new SubGroup(id, this);
         // keep the layer order of SubGroupId.values()
         int order = indexOf(id);
         int i = 0;
         while (i < mSubGroups.size() && indexOf(mSubGroups.get(i).getId()) < order)
         {
            i++;
         }
         mSubGroups.add(i, s);
      }
      return s;
   }

   private static int indexOf(SubGroupId id)
   {
      SubGroupId[] all = SubGroupId.values();
      for (int i = 0; i < all.length; i++)
      {
         if (all[i] == id)
         {
            return i;
         }
      }
      return all.length;
   }

   /**
    * All areas of all sub groups, bottom layer first and bottom area first in each layer.
    */
   public List<Area> getSortedAreas()
   {
      List<Area> list = new ArrayList<>();
      for (SubGroup s : mSubGroups)
      {
         list.addAll(s.getSortedAreas());
      }
      return list;
   }

   /**
    * The areas (in getSortedAreas order) of the sub groups that the filter accepts.
    */
   public List<Area> filterAreasBySubGroupId(Predicate<SubGroupId> filter)
   {
      List<Area> list = new ArrayList<>();
      for (SubGroup s : mSubGroups)
      {
         if (filter.apply(s.getId()))
         {
            list.addAll(s.getSortedAreas());
         }
      }
      return list;
   }

   /**
    * Calls the function with each area in getSortedAreas order until it returns false.
    */
   public void eachArea(Function<Boolean, Area> function)
   {
      for (Area a : getSortedAreas())
      {
         if (!function.apply(a))
         {
            return;
         }
      }
   }

   Map<PlaneType, Plane> getPlanes()
   {
      return mPlanes;
   }

   void putPlane(PlaneType type, Plane plane)
   {
      mPlanes.put(type, plane);
   }

   /**
    * The plane of the type, the document's common plane of the type, or null.
    */
   public Plane getPlane(PlaneType type)
   {
      Plane p = mPlanes.get(type);
      return p != null || mParent == null ? p : mParent.getCommonPlane(type);
   }

   public boolean hasPlane(PlaneType type)
   {
      return getPlane(type) != null;
   }

   /**
    * The types of the group's planes that the filter accepts, in the order of PlaneType.
    */
   public List<PlaneType> filterPlaneTypes(Predicate<PlaneType> filter)
   {
      List<PlaneType> list = new ArrayList<>();
      for (PlaneType t : PlaneType.values())
      {
         if (getPlane(t) != null && filter.apply(t))
         {
            list.add(t);
         }
      }
      return list;
   }

   /**
    * The planes whose type the filter accepts, in the order of PlaneType.
    */
   public List<Plane> filterPlanes(Predicate<PlaneType> filter)
   {
      List<Plane> list = new ArrayList<>();
      for (PlaneType t : PlaneType.values())
      {
         Plane p = getPlane(t);
         if (p != null && filter.apply(t))
         {
            list.add(p);
         }
      }
      return list;
   }
}
