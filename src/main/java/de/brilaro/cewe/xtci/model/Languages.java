/*
 * Wraps the "language" children of a "languages" element as a list of Language objects.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "languages")
public class Languages implements Serializable
{
   @ElementList(entry = "language")
   private List<Language> languages;

   /**
    * Returns the stored list itself, not a copy.
    */
   public List<Language> getLanguages()
   {
      return languages;
   }

   public void setLanguages(List<Language> languages)
   {
      this.languages = languages;
   }
}
