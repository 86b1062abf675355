/*
 * Stores one key and one value, written by the XML serializer as a kv element with attributes k
 * and v. Equality and hash code both use the two fields, so instances can serve as keys in
 * hash-based collections.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "kv")
public class DefaultKeyValue implements KeyValue {
    @Attribute(name = "k")
    protected String key;
    @Attribute(name = "v")
    protected String value;

    public DefaultKeyValue() {
    }

    @Override
    public void set(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String get(String key) {
        // The key argument is ignored, and the stored value is returned whatever key is asked for.
        return value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field is folded in with the multiplier 31, and a null field counts as 0, so two
        // pairs with the same key and value share a hash.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class comparison means a DefaultKeyValue is never equal to an EffectKeyValue,
        // even when key and value match.
        if (getClass() != obj.getClass())
            return false;
        DefaultKeyValue other = (DefaultKeyValue) obj;
        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }
}
