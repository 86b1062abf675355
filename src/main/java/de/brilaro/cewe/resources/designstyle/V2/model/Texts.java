/*
 * Wraps the list of text rules of a ruleset's texts element. Orientation's effective ruleset takes
 * this whole object from the default ruleset whenever its own ruleset's texts are null.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * The text rules of a ruleset.
 */
@Root(name = "texts")
public class Texts implements Serializable
{
   @ElementList(entry = "text")
   private List<Text> texts;

   public List<Text> getTexts()
   {
      return texts;
   }

   public void setTexts(List<Text> texts)
   {
      this.texts = texts;
   }
}
