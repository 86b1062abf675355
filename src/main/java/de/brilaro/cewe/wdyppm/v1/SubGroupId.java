package de.brilaro.cewe.wdyppm.v1;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The id of a sub group, a layer of a group: BACKGROUND below USER below ARTWORK_FOREGROUND.
 * There is one instance per id, so ids may be compared by identity.
 */
public final class SubGroupId
{
   private static final SubGroupId sBackground = new SubGroupId("BACKGROUND", EnumSet.of(SubGroupCategory.EDITABLE));
   private static final SubGroupId sUser = new SubGroupId("USER", EnumSet.of(SubGroupCategory.EDITABLE));
   private static final SubGroupId sArtworkForeground = new SubGroupId("ARTWORK_FOREGROUND", EnumSet.of(SubGroupCategory.ARTWORK));
   private static final SubGroupId[] sValues = {sBackground, sUser, sArtworkForeground};

   private final String mName;
   private final Set<SubGroupCategory> mCategories;

   private SubGroupId(String name, Set<SubGroupCategory> categories)
   {
      mName = name;
      mCategories = Collections.unmodifiableSet(categories);
   }

   public static SubGroupId BACKGROUND()
   {
      return sBackground;
   }

   public static SubGroupId USER()
   {
      return sUser;
   }

   public static SubGroupId ARTWORK_FOREGROUND()
   {
      return sArtworkForeground;
   }

   /**
    * All ids, bottom layer first.
    */
   public static SubGroupId[] values()
   {
      return sValues.clone();
   }

   public static SubGroupId fromString(String name)
   {
      for (SubGroupId id : sValues)
      {
         if (id.mName.equals(name))
         {
            return id;
         }
      }
      throw new IllegalArgumentException("unknown sub group " + name);
   }

   public Set<SubGroupCategory> getCategories()
   {
      return mCategories;
   }

   public String name()
   {
      return mName;
   }

   @Override
   public String toString()
   {
      return mName;
   }
}
