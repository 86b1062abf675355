package de.brilaro.cewe.mcfwdyV47;

/**
 * A key with a value, as stored in the entries of an effect.
 */
public interface KeyValue
{
   void set(String key, String value);

   String get(String key);

   String getKey();
}
