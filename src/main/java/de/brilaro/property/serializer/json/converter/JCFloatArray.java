/*
 * Converts float[] properties: an array is written as a JSON array under the property name and
 * read back element by element into a new array.
 */
package de.brilaro.property.serializer.json.converter;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Property;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;

import java.util.Arrays;
import java.util.List;

public class JCFloatArray implements JsonConverter
{
   @Override
   public List<Class<?>> getConvertibles()
   {
      return Arrays.<Class<?>>asList(float[].class);
   }

   @Override
   public void toJson(Json parent,
                      Property property,
                      JSONObject current)
   {
      current.put(property.getName(), new JSONArray((float[]) property.get()));
   }

   @Override
   public void toProperty(Json parent,
                          JSONObject current,
                          Property property)
   {
      // Json.fromJson checks for the key before calling this, so on that path it is always
      // present; elsewhere an absent key clears the property.
      if (current.has(property.getName()))
      {
         JSONArray arr = current.getJSONArray(property.getName());
         // The length follows the JSON array, so an empty array yields a zero-length float[], not
         // null.
         float[] data = new float[arr.length()];
         for (int i = 0; i < data.length; i++)
         {
            // Each element is read as a double and narrowed to float, so 0.1 becomes the nearest
            // float, 0.1f.
            data[i] = (float) arr.getDouble(i);
         }
         property.set(data);
      }
      else
      {
         property.set(null);
      }
   }
}
