package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The markers of an area: named sets of values, one set per namespace. They are stored as the
 * JSON text of the area's "m" element, e.g. {"r": ["FIXED_Z", "FIXED_ROTATION"]}.
 */
public class Markers
{
   /**
    * The namespaces, each with the key it has in the JSON form.
    */
   public enum Namespace
   {
      AREA_RESTRICTIONS("r"),
      AREA_FLAGS("f"),
      AREA_STATE("s"),
      AREA_SET_ENTANGLED("e"),
      AREA_SET_META("sm"),
      AREA_SUBTYPE("st"),
      AREA_ALTERNATIVE_PRODUCTION_CONTENT("apc");

      private final String mKey;

      Namespace(String key)
      {
         mKey = key;
      }

      public String getKey()
      {
         return mKey;
      }
   }

   /**
    * What the user may not do with an area, and how the editor treats it (KEEP_OUT_ZONE: no
    * content may overlap it; EDITOR_HINT: shown while editing only, never in previews or print).
    */
   public enum AreaRestrictionFlag
   {
      FIXED_TOP_LEFT, FIXED_WIDTH_HEIGHT, FIXED_ROTATION, FIXED_AUTO_ROTATION, FIXED_Z, FIXED_REMOVAL_AREA,
      FIXED_REMOVAL_CONTENT, FIXED_CONTENT_SWAPPABLE, FIXED_CONTENT_VARIABLE_BACKGROUND, FIXED_ASPECT_RATIO, FIXED_BORDER,
      KEEP_OUT_ZONE, EDITOR_HINT
   }

   /**
    * Transient issues of an area's content.
    */
   public enum AreaFlag
   {
      LOADING, ENTRY_NOT_FOUND, ACCESS_DENIED
   }

   /**
    * The state of an area; an area has at most one.
    */
   public enum AreaState
   {
      ALL_OK, ERR_RES_MISSING
   }

   /**
    * The values of one namespace, in the order added; each value once.
    */
   public static class MarkerSet<T> implements Iterable<T>
   {
      private final Set<String> mValues;
      private final Class<T> mType;

      MarkerSet(Set<String> values, Class<T> type)
      {
         mValues = values;
         mType = type;
      }

      private String key(T value)
      {
         return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
      }

      public boolean put(T value)
      {
         return mValues.add(key(value));
      }

      public boolean remove(T value)
      {
         return mValues.remove(key(value));
      }

      public boolean has(T value)
      {
         return mValues.contains(key(value));
      }

      public void clear()
      {
         mValues.clear();
      }

      /**
       * The number of values; values of an enum set that name no constant (e.g. written by a
       * newer version) are kept but not counted.
       */
      public int getSize()
      {
         if (mType == String.class)
         {
            return mValues.size();
         }
         int n = 0;
         for (String s : mValues)
         {
            if (value(s) != null)
            {
               n++;
            }
         }
         return n;
      }

      @SuppressWarnings({"unchecked", "rawtypes"})
      private T value(String s)
      {
         if (mType == String.class)
         {
            return (T) s;
         }
         try
         {
            return (T) Enum.valueOf((Class) mType, s);
         }
         catch (IllegalArgumentException e)
         {
            return null;
         }
      }

      @Override
      public Iterator<T> iterator()
      {
         ArrayList<T> list = new ArrayList<>();
         for (String s : mValues)
         {
            T v = value(s);
            if (v != null)
            {
               list.add(v);
            }
         }
         return Collections.unmodifiableList(list).iterator();
      }
   }

   private final Map<Namespace, Set<String>> mSets = new LinkedHashMap<>();

   public Markers()
   {
   }

   private Set<String> set(Namespace ns)
   {
      Set<String> s = mSets.get(ns);
      if (s == null)
      {
         s = new LinkedHashSet<>();
         mSets.put(ns, s);
      }
      return s;
   }

   public MarkerSet<String> get(Namespace ns)
   {
      return new MarkerSet<>(set(ns), String.class);
   }

   public <E extends Enum<E>> MarkerSet<E> get(Namespace ns, Class<E> type)
   {
      return new MarkerSet<>(set(ns), type);
   }

   /**
    * Copies all sets of the other markers into these (replacing what was there).
    */
   public void set(Markers other)
   {
      mSets.clear();
      for (Map.Entry<Namespace, Set<String>> e : other.mSets.entrySet())
      {
         mSets.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
      }
   }

   public boolean isEmpty()
   {
      for (Set<String> s : mSets.values())
      {
         if (!s.isEmpty())
         {
            return false;
         }
      }
      return true;
   }

   /**
    * The JSON form; empty sets are left out.
    */
   public String toJson()
   {
      JSONObject json = new JSONObject();
      for (Map.Entry<Namespace, Set<String>> e : mSets.entrySet())
      {
         if (!e.getValue().isEmpty())
         {
            json.put(e.getKey().getKey(), new ArrayList<>(e.getValue()));
         }
      }
      return json.toString();
   }

   /**
    * Adds the sets of the JSON form; unknown keys are ignored.
    */
   public void addJson(String text)
   {
      JSONObject json = new JSONObject(text);
      for (Namespace ns : Namespace.values())
      {
         JSONArray array = json.optJSONArray(ns.getKey());
         if (array != null)
         {
            for (int i = 0; i < array.length(); i++)
            {
               set(ns).add(array.getString(i));
            }
         }
      }
   }
}
