package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * An effect of an image (or its border), serialized as element "kveffect": the effect's id and
 * its values as key/value entries.
 */
@Root(name = "kveffect")
public class Kveffect
{
   @Attribute
   private int id;

   @ElementList(entry = "effectKV")
   private List<EffectKeyValue> entries = new ArrayList<>();

   public Kveffect()
   {
   }

   public int getId()
   {
      return id;
   }

   public List<EffectKeyValue> getEntries()
   {
      return entries;
   }

   /**
    * True for the border effects (ids BORDER_4_x_9 to BORDER_TAPE of KVEffectHelper).
    */
   public boolean isBorder()
   {
      return id >= KVEffectHelper.BORDER_4_x_9 && id <= KVEffectHelper.BORDER_TAPE;
   }

   /**
    * The default of one value of an effect, as the effect's settings view offers it.
    */
   public abstract static class AbsDefaultModelKV<T>
   {
      private String id;
      private String key;
      private T value;
      private boolean visible = true;

      public void setId(String id)
      {
         this.id = id;
      }

      public String getId()
      {
         return id;
      }

      public void setKey(String key)
      {
         this.key = key;
      }

      public String getKey()
      {
         return key;
      }

      public void setValue(T value)
      {
         this.value = value;
      }

      public T getValue()
      {
         return value;
      }

      public void setVisible(boolean visible)
      {
         this.visible = visible;
      }

      public boolean isVisible()
      {
         return visible;
      }
   }

   /**
    * A number in [min, max] that snaps to a value, optionally switched by a checkbox or linked to
    * another key.
    */
   public static class ModelScalar extends AbsDefaultModelKV<Float>
   {
      private float min;
      private float max;
      private float snap;
      private boolean enabled = true;
      private boolean useCheckbox;
      private boolean showValues = true;
      private String keyLinked;

      public void setValue(float value)
      {
         setValue(Float.valueOf(value));
      }

      public void setMin(float min)
      {
         this.min = min;
      }

      public void setMax(float max)
      {
         this.max = max;
      }

      public void setSnap(float snap)
      {
         this.snap = snap;
      }

      public void setEnabled(boolean enabled)
      {
         this.enabled = enabled;
      }

      public void setUseCheckbox(boolean useCheckbox)
      {
         this.useCheckbox = useCheckbox;
      }

      public void setShowValues(boolean showValues)
      {
         this.showValues = showValues;
      }

      public void setKeyLinked(String keyLinked)
      {
         this.keyLinked = keyLinked;
      }
   }

   /**
    * A switch.
    */
   public static class ModelBoolean extends AbsDefaultModelKV<Boolean>
   {
      public void setValue(boolean value)
      {
         setValue(Boolean.valueOf(value));
      }
   }
}
