/*
 * Models an area as a mutable box with stacking position, visibility, markers and a list of
 * abstractions. The abstractions are the typed views named by the AreaType, and the constructor
 * creates them once by reflection through AreaBase.create. Every abstraction reads and writes the
 * box through this area, so the box is state they all share. The parent chain runs from area to
 * sub group to group to document. The set method copies another area's box, markers and matching
 * abstraction content into this one in place.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.ArrayList;
import java.util.List;

/**
 * One area of a project document: a box (left, top, width, height in mm, rotation in degrees)
 * in a sub group of a group, with markers and typed abstractions (image, html, svg, ...) that
 * hold its content. The abstractions follow from the area's type.
 */
public class Area
{
   /**
    * Whether an area is drawn.
    */
   public enum Visibility
   {
      VISIBLE, INVISIBLE
   }

   private final String mId;
   private final AreaType mType;
   private float mLeft;
   private float mTop;
   private float mWidth;
   private float mHeight;
   private int mRotation;
   private int mZ;
   private Visibility mVisibility = Visibility.VISIBLE;
   /**
    * Final and created here, so a MarkerHelper obtained earlier still works on the same markers
    * after set copies new values into them.
    */
   private final Markers mMarkers = new Markers();
   /**
    * Filled once by the constructor in the order the type lists its kinds and never replaced;
    * getAbstraction searches in that order.
    */
   private final List<AreaBase> mAbstractions = new ArrayList<>();
   /**
    * Assigned through setParent by the owning sub group; while it is null, the parent group and
    * document getters also return null.
    */
   private SubGroup mParent;

   /**
    * Every class the type names must have a constructor taking an Area, or AreaBase.create throws
    * IllegalStateException and no area is made.
    */
   Area(String id, AreaType type)
   {
      mId = id;
      mType = type;
      for (Class<? extends AreaBase> c : type.getAbstractions())
      {
         mAbstractions.add(AreaBase.create(c, this));
      }
   }

   public String getId()
   {
      return mId;
   }

   public AreaType getType()
   {
      return mType;
   }

   public float getLeft()
   {
      return mLeft;
   }

   public void setLeft(float left)
   {
      mLeft = left;
   }

   public float getTop()
   {
      return mTop;
   }

   public void setTop(float top)
   {
      mTop = top;
   }

   public float getWidth()
   {
      return mWidth;
   }

   public void setWidth(float width)
   {
      mWidth = width;
   }

   public float getHeight()
   {
      return mHeight;
   }

   public void setHeight(float height)
   {
      mHeight = height;
   }

   public int getRotation()
   {
      return mRotation;
   }

   public void setRotation(int rotation)
   {
      mRotation = rotation;
   }

   /**
    * The position in the stacking order of the area's sub group; higher is drawn later.
    */
   public int getZ()
   {
      return mZ;
   }

   public void setZ(int z)
   {
      mZ = z;
   }

   public Visibility getVisibility()
   {
      return mVisibility;
   }

   public void setVisibility(Visibility visibility)
   {
      mVisibility = visibility;
   }

   /**
    * Only VISIBLE counts as visible; any other value counts as hidden.
    */
   public boolean isVisible()
   {
      return mVisibility == Visibility.VISIBLE;
   }

   public Markers getMarkers()
   {
      return mMarkers;
   }

   /**
    * Each call makes a new helper, but all helpers wrap this area's one Markers object, so a
    * change made through one helper shows in every other.
    */
   public MarkerHelper getMarkerHelper()
   {
      return new MarkerHelper(mMarkers);
   }

   public boolean hasAbstraction(Class<? extends AreaBase> type)
   {
      return getAbstraction(type) != null;
   }

   /**
    * The abstraction of the given kind, or null when the area's type has none.
    */
   public <T extends AreaBase> T getAbstraction(Class<T> type)
   {
      // Matches with isInstance, so asking for a superclass returns the first abstraction in list
      // order that extends it.
      for (AreaBase a : mAbstractions)
      {
         if (type.isInstance(a))
         {
            return type.cast(a);
         }
      }
      return null;
   }

   List<AreaBase> getAbstractions()
   {
      return mAbstractions;
   }

   void setParent(SubGroup parent)
   {
      mParent = parent;
   }

   public SubGroup getParentSubGroup()
   {
      return mParent;
   }

   public Group getParentGroup()
   {
      // A missing link at any level of the chain yields null instead of an exception.
      return mParent == null ? null : mParent.getParentGroup();
   }

   public ProjectDocument getParentDocument()
   {
      Group g = getParentGroup();
      return g == null ? null : g.getParentDocument();
   }

   /**
    * Copies box, visibility, markers and the content of all abstractions of the other area.
    */
   public void set(Area other)
   {
      // Id, type, z and parent are not copied, so the area keeps its identity and its place in the
      // stacking order.
      mLeft = other.mLeft;
      mTop = other.mTop;
      mWidth = other.mWidth;
      mHeight = other.mHeight;
      mRotation = other.mRotation;
      mVisibility = other.mVisibility;
      mMarkers.set(other.mMarkers);
      for (AreaBase a : mAbstractions)
      {
         // The lookup may return a subclass of a's class; the exact-class check skips that, so
         // a.set only gets an object of its own class, which the abstractions' casts need.
         AreaBase o = other.getAbstraction(a.getClass());
         if (o != null && o.getClass() == a.getClass())
         {
            a.set(o);
         }
      }
   }

   @Override
   public String toString()
   {
      return "Area[" + mId + " " + mType + " " + mLeft + "," + mTop + " " + mWidth + "x" + mHeight + " rot=" + mRotation + "]";
   }

   /**
    * Reads and changes the restriction, flag and state markers of an area.
    */
   public static class MarkerHelper
   {
      private final Markers mMarkers;

      MarkerHelper(Markers markers)
      {
         mMarkers = markers;
      }

      public Markers.MarkerSet<Markers.AreaRestrictionFlag> getRestrictions()
      {
         return mMarkers.get(Markers.Namespace.AREA_RESTRICTIONS, Markers.AreaRestrictionFlag.class);
      }

      private boolean is(Markers.AreaRestrictionFlag flag)
      {
         return getRestrictions().has(flag);
      }

      private void set(Markers.AreaRestrictionFlag flag, boolean on)
      {
         if (on)
         {
            getRestrictions().put(flag);
         }
         else
         {
            getRestrictions().remove(flag);
         }
      }

      public boolean isFixedTopLeft()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT);
      }

      public void setFixedTopLeft(boolean on)
      {
         set(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT, on);
      }

      public boolean isFixedWidthHeight()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT);
      }

      public void setFixedWidthHeight(boolean on)
      {
         set(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT, on);
      }

      public boolean isFixedRotation()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_ROTATION);
      }

      public void setFixedRotation(boolean on)
      {
         set(Markers.AreaRestrictionFlag.FIXED_ROTATION, on);
      }

      public boolean isFixedZ()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_Z);
      }

      public boolean isFixedRemovalArea()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA);
      }

      public void setFixedRemovalArea(boolean on)
      {
         set(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA, on);
      }

      public boolean isFixedRemovalContent()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
      }

      public void setFixedRemovalContent(boolean on)
      {
         set(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT, on);
      }

      public boolean isFixedContentSwappable()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE);
      }

      public boolean isFixedBorder()
      {
         return is(Markers.AreaRestrictionFlag.FIXED_BORDER);
      }

      public boolean isEditorHint()
      {
         return is(Markers.AreaRestrictionFlag.EDITOR_HINT);
      }

      public boolean isKeepOutZone()
      {
         return is(Markers.AreaRestrictionFlag.KEEP_OUT_ZONE);
      }

      /**
       * A solid area takes part in collisions with other areas: every area but a keep-out zone.
       */
      public boolean isSolid()
      {
         return !isKeepOutZone();
      }

      public boolean hasAreaFlag(Markers.AreaFlag flag)
      {
         return mMarkers.get(Markers.Namespace.AREA_FLAGS, Markers.AreaFlag.class).has(flag);
      }

      public void setAreaFlag(Markers.AreaFlag flag, boolean on)
      {
         // Same namespace and class as hasAreaFlag, so a flag put or removed here is the one
         // hasAreaFlag tests.
         Markers.MarkerSet<Markers.AreaFlag> flags = mMarkers.get(Markers.Namespace.AREA_FLAGS, Markers.AreaFlag.class);
         if (on)
         {
            flags.put(flag);
         }
         else
         {
            flags.remove(flag);
         }
      }

      public boolean hasState(Markers.AreaState state)
      {
         return mMarkers.get(Markers.Namespace.AREA_STATE, Markers.AreaState.class).has(state);
      }

      /**
       * Replaces the area's state.
       */
      public void changeStateTo(Markers.AreaState state)
      {
         Markers.MarkerSet<Markers.AreaState> states = mMarkers.get(Markers.Namespace.AREA_STATE, Markers.AreaState.class);
         // Clearing first means changing from one state to another leaves only the new state in
         // the set.
         states.clear();
         states.put(state);
      }
   }
}
