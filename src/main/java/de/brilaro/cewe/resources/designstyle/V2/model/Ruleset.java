/*
 * Holds a design style's rule lists as read from a ruleset element: one list of string entries per
 * kind of content, plus one texts element. It has no logic of its own.
 * Orientation.getEffectiveRuleset reads each getter and treats a null value as left out, taking
 * the default ruleset's value instead. A non-null list, even an empty one, therefore overrides the
 * default, while a missing element does not.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * What a design style uses on a page kind: layout collections, cliparts, passepartouts, fonts, backgrounds and text rules.
 */
@Root(name = "ruleset")
public class Ruleset implements Serializable
{
   /**
    * Null when the element is absent. The entries' values are the layout collection ids that
    * Orientation.getLayoutCollectionsDesignElementIds returns, in list order.
    */
   @ElementList(entry = "layout_collection")
   private List<InnerElementString> layoutCollections;

   @ElementList(entry = "clipart")
   private List<InnerElementString> cliparts;

   @ElementList(entry = "passepartout")
   private List<InnerElementString> passepartouts;

   @ElementList(entry = "font")
   private List<InnerElementString> fonts;

   @ElementList(entry = "background")
   private List<InnerElementString> backgrounds;

   /**
    * Taken as a whole into the effective ruleset and never merged rule by rule with the default's
    * texts.
    */
   @Element(name = "texts")
   private Texts texts;

   public List<InnerElementString> getLayoutCollections()
   {
      return layoutCollections;
   }

   public void setLayoutCollections(List<InnerElementString> layoutCollections)
   {
      this.layoutCollections = layoutCollections;
   }

   public List<InnerElementString> getCliparts()
   {
      return cliparts;
   }

   public void setCliparts(List<InnerElementString> cliparts)
   {
      this.cliparts = cliparts;
   }

   public List<InnerElementString> getPassepartouts()
   {
      return passepartouts;
   }

   public void setPassepartouts(List<InnerElementString> passepartouts)
   {
      this.passepartouts = passepartouts;
   }

   public List<InnerElementString> getFonts()
   {
      return fonts;
   }

   public void setFonts(List<InnerElementString> fonts)
   {
      this.fonts = fonts;
   }

   public List<InnerElementString> getBackgrounds()
   {
      return backgrounds;
   }

   public void setBackgrounds(List<InnerElementString> backgrounds)
   {
      this.backgrounds = backgrounds;
   }

   public Texts getTexts()
   {
      return texts;
   }

   public void setTexts(Texts texts)
   {
      this.texts = texts;
   }
}
