/*
 * Adds an enabled flag to a key/value pair, serialized as an effectKV element with enabled as an
 * attribute marked boolNumber. The inherited key and value stay in protected fields, which clone,
 * equals and hashCode read directly. Equality and hash code extend the parent's rules to include
 * the flag, so pairs that differ only in the flag are unequal.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "effectKV")
public class EffectKeyValue extends DefaultKeyValue {
    @Attribute(boolNumber = true)
    private Boolean enabled;

    public EffectKeyValue() {
    }

    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public EffectKeyValue clone() throws CloneNotSupportedException {
        // The copy copies the three fields directly and never throws the declared
        // CloneNotSupportedException.
        EffectKeyValue effectKV = new EffectKeyValue();
        effectKV.key = this.key;
        effectKV.value = this.value;
        effectKV.enabled = this.enabled;
        return effectKV;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // enabled is folded in before key and value, so a null flag and false produce different
        // hashes.
        result = prime * result + ((enabled == null) ? 0 : enabled.hashCode());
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
        if (getClass() != obj.getClass())
            return false;
        EffectKeyValue other = (EffectKeyValue) obj;
        // A null flag equals only another null flag, so an unset pair and one explicitly disabled
        // compare unequal even though both report isEnabled false.
        if (enabled == null) {
            if (other.enabled != null)
                return false;
        } else if (!enabled.equals(other.enabled))
            return false;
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
