/*
 * Maps property-based objects to JSON and back through one shared instance, whose converter table
 * is keyed by exact class. Writing walks an accessor's properties, skips null and default values,
 * recurses into nested accessors and passes other values to the converter for the property's type.
 * Reading walks the same properties: present keys go to a converter or build a nested object
 * recursively, and absent keys reset the property. Enum types get a converter registered on first
 * use.
 */
package de.brilaro.property.serializer.json;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWithType;
import de.brilaro.property.serializer.json.converter.JCArrayFloat;
import de.brilaro.property.serializer.json.converter.JCBoolean;
import de.brilaro.property.serializer.json.converter.JCByte;
import de.brilaro.property.serializer.json.converter.JCDTO;
import de.brilaro.property.serializer.json.converter.JCDouble;
import de.brilaro.property.serializer.json.converter.JCEnum;
import de.brilaro.property.serializer.json.converter.JCFloat;
import de.brilaro.property.serializer.json.converter.JCFloatArray;
import de.brilaro.property.serializer.json.converter.JCId;
import de.brilaro.property.serializer.json.converter.JCInteger;
import de.brilaro.property.serializer.json.converter.JCList;
import de.brilaro.property.serializer.json.converter.JCLong;
import de.brilaro.property.serializer.json.converter.JCPath;
import de.brilaro.property.serializer.json.converter.JCShort;
import de.brilaro.property.serializer.json.converter.JCString;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.Strings;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandleLocal;
import std.datasource.abstractions.dao.Path;

/**
 * Converts property based objects to and from JSON.
 */
public final class Json
{
   /**
    * Declared above the static block, so the instance and its map already exist when the block
    * registers the built-in converters.
    */
   private final static   Json instance   = new Json();
   /**
    * Lookup is by exact class, so a subclass value does not find its superclass's converter; every
    * access is guarded by synchronized (this).
    */
   private Map<Class, JsonConverter> converters = new IdentityHashMap<>();

   /**
    * If two of these list the same class, the later one wins and a warning is logged.
    */
   static
   {
      instance.addConverter(new JCString());
      instance.addConverter(new JCBoolean());
      instance.addConverter(new JCInteger());
      instance.addConverter(new JCLong());
      instance.addConverter(new JCShort());
      instance.addConverter(new JCByte());
      instance.addConverter(new JCId());
      instance.addConverter(new JCPath());
      instance.addConverter(new JCDTO());
      instance.addConverter(new JCFloat());
      instance.addConverter(new JCDouble());
      instance.addConverter(new JCFloatArray());
      instance.addConverter(new JCArrayFloat());
      instance.addConverter(new JCList());
   }

   public static Json getInstance()
   {
      return instance;
   }

   public void addConverter(JsonConverter converter)
   {
      synchronized (this)
      {
         // Each class the converter lists is mapped to it; an existing mapping is replaced, not
         // kept.
         for (Class c : converter.getConvertibles())
         {
            if (converters.containsKey(c))
            {
               LoggerFactory.getLogger(getClass()).warn("type {} is redefined by {}", c, converter);
            }
            converters.put(c, converter);
         }
      }
   }

   @Nullable
   public JsonConverter getConverter(Class<?> cls)
   {
      synchronized (this)
      {
         return converters.get(cls);
      }
   }

   /**
    * Instantiates the type through Properties.create and fills it from the JSON; the instance must
    * be a PropertiesAccessor, or the cast fails.
    */
   public <T> T create(Class<T> type, JSONObject value)
   {
      Object result = Properties.create(type);
      PropertiesAccessor accessor = (PropertiesAccessor) result;
      fromJson(value, accessor);
      return (T) result;
   }

   /**
    * Uses the given JSON to create the specified artifacts.
    */
   public void fromJson(JSONObject value, PropertiesAccessor accessor)
   {
      // JSON keys that match no property are ignored, because the walk goes over the accessor's
      // properties.
      accessor.forEach(property -> {

         // dont let strange properties happen
         if (value.has(property.getName()))
         {
            // we use |getType| only to identify the converter. If the converter can load that type, we must ensure, that the correct enum instance is created
            Class cls = getType(property);
            // An untyped property takes its type from its current value, so one that is still null
            // cannot be read and is skipped with a warning.
            if (cls == null)
            {
               LoggerFactory.getLogger(getClass())
                     .warn("cannot convert '{}' because its type is unknown", property.getName());
               return true;
            }
            // Runs before the lookup so that an enum type first met here already has its JCEnum
            // registered.
            ensureEnumConverter(cls);
            JsonConverter converter = getConverter(cls);
            // With no converter, the value is treated as a nested property object and built
            // recursively from the sub-object under the same key.
            if (converter == null)
            {
               property.set(create(cls, value.getJSONObject(property.getName())));
            }
            else
            {
               converter.toProperty(this, value, property);
            }
         }
         else
         {
            // Absent keys are reset rather than left as they were, mirroring toJson, which omits
            // default values; a ranged property gets its default back, and any other property
            // becomes null.
            if (property instanceof PropertyWithRange)
            {
               property.set(((PropertyWithRange) property).getDefaultValue());
            }
            else
            {
               property.set(null);
            }
         }

         return true;
      });
   }

   /**
    * Reads the dto from the given path/artifact
    */
   public <T> Result<T, DSErr> read(Class<T> type, DSHandleLocal in, Path path)
   {
      // The stored text is read as a string, parsed, and turned into an instance by create.
      return DS.read(in, path, ok -> {
         String str = Strings.readUTF(ok);
         try
         {
            return Result.ok(create(type, new JSONObject(str)));
         }
         catch (JSONException e)
         {
            // Parse errors are rethrown as IOException, the checked exception this callback is
            // allowed to throw.
            throw new IOException(e);
         }
      });
   }

   /**
    * Writes the given dto to a path/artifact
    */
   public Result<None, DSErr> write(DSHandleLocal out, Path path, Object dto)
   {
      // The whole object is serialized by toJson and written as one string; the callback's result
      // is always empty.
      return DS.write(out, path, ok -> {
         Strings.writeUTF(ok,
               toJson(dto).toString());
         return Result.none();
      });
   }

   /**
    * Serializes the given {@link PropertiesAccessor} and returns the json object. Note, that
    * properties that are bound by their default value are not included.
    */
   @Nullable
   public JSONObject toJson(@Nullable Object value)
   {
      if (value == null)
      {
         return null;
      }
      JSONObject jsonObject = new JSONObject();
      // Any non-null value must implement PropertiesAccessor, or the cast throws
      // ClassCastException.
      PropertiesAccessor accessor = (PropertiesAccessor) value;
      toJson(accessor, jsonObject);

      return jsonObject;
   }

   public void toJson(PropertiesAccessor accessor, JSONObject jsonObject)
   {
      accessor.forEach(property -> {
         // Null values and values equal to the default are left out, so the output holds only
         // properties that differ from it.
         if (isDefaultValue(property))
         {
            return true;
         }

         Object object = property.get();
         // nested property objects are serialized recursively
         if (object instanceof PropertiesAccessor)
         {
            JSONObject resJo = new JSONObject();
            PropertiesAccessor childrenAccessor = (PropertiesAccessor) object;
            toJson(childrenAccessor, resJo);
            jsonObject.put(property.getName(), resJo);
         }
         else
         {
            // The value is non-null here, so an untyped property yields its runtime class.
            Class cls = getType(property);
            ensureEnumConverter(cls);
            JsonConverter converter;
            synchronized (this)
            {
               converter = converters.get(cls);
            }
            if (converter != null)
            {
               converter.toJson(this, property, jsonObject);
            }
            else
            {
               LoggerFactory.getLogger(getClass())
                     .warn("cannot convert '{}' because no compatible converter is available. Consider adding one using Json.getInstance().addConverter(JsonConverter)", cls);
            }
         }
         return true;
      });
   }

   /**
    * The check and the registration share one lock, so concurrent first uses add a single JCEnum
    * per enum class; the nested lock taken in addConverter is reentrant.
    */
   private void ensureEnumConverter(Class cls)
   {
      if (cls.isEnum())
      {
         synchronized (this)
         {
            if (converters.containsKey(cls))
            {
               return;
            }
            addConverter(new JCEnum(cls));
         }
      }
   }

   /**
    * Returns the class of the given property, which is either inferred from the property declaration or the effective
    * value.
    */
   private Class<?> getType(Property property)
   {
      if (property instanceof PropertyWithType)
      {
         // All list properties share the PropertyList converter, whatever their element type.
         if (property instanceof PropertyList)
         {
            return PropertyList.class;
         }
         return ((PropertyWithType) property).getDeclaredClass();
      }

      // Without a declared type, the runtime class of the current value decides which converter is
      // used. Null is returned when there is no current value.
      Object current = property.get();
      return current == null ? null : current.getClass();
   }

   /**
    * For example, a ranged property with default 5 that holds a distinct Integer 5 fails the
    * identity check but passes equals, so it counts as default; a property without a range never
    * counts unless its value is null.
    */
   private boolean isDefaultValue(Property property)
   {
      Object o = property.get();
      if (o == null)
      {
         return true;
      }

      Object defaultValue = null;
      if (property instanceof PropertyWithRange)
      {
         defaultValue = ((PropertyWithRange) property).getDefaultValue();
      }

      if (defaultValue == o)
      {
         return true;
      }

      return (defaultValue != null) && defaultValue.equals(o);
   }
}
