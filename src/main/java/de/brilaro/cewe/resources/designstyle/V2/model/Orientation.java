package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * The ruleset of a design style for one page orientation; what it leaves out comes from the style's default ruleset.
 */
@Root(name = "orientation")
public class Orientation implements Serializable
{
   @Attribute(name = "type")
   private OrientationEnum type;

   @Element(name = "ruleset")
   private Ruleset ruleset;

   @Attribute(name = "layoutid")
   private String layoutid;

   @Attribute(name = "backgroundid")
   private String backgroundid;

   /** The layout a template places on pages of this orientation (set in template orientations). */
   public String getLayoutid()
   {
      return layoutid;
   }

   /** The background template a template uses on pages of this orientation. */
   public String getBackgroundid()
   {
      return backgroundid;
   }

   public OrientationEnum getType()
   {
      return type;
   }

   public void setType(OrientationEnum type)
   {
      this.type = type;
   }

   public Ruleset getRuleset()
   {
      return ruleset;
   }

   public void setRuleset(Ruleset ruleset)
   {
      this.ruleset = ruleset;
   }
   private transient Ruleset defaultRuleset;

   void setDefaultRuleset(Ruleset defaultRuleset)
   {
      this.defaultRuleset = defaultRuleset;
   }

   /**
    * This orientation's ruleset with every part it leaves out taken from the style's default one.
    */
   public Ruleset getEffectiveRuleset()
   {
      Ruleset own = ruleset == null ? new Ruleset() : ruleset;
      if (defaultRuleset == null)
      {
         return own;
      }
      Ruleset r = new Ruleset();
      r.setLayoutCollections(own.getLayoutCollections() != null ? own.getLayoutCollections() : defaultRuleset.getLayoutCollections());
      r.setCliparts(own.getCliparts() != null ? own.getCliparts() : defaultRuleset.getCliparts());
      r.setPassepartouts(own.getPassepartouts() != null ? own.getPassepartouts() : defaultRuleset.getPassepartouts());
      r.setFonts(own.getFonts() != null ? own.getFonts() : defaultRuleset.getFonts());
      r.setBackgrounds(own.getBackgrounds() != null ? own.getBackgrounds() : defaultRuleset.getBackgrounds());
      r.setTexts(own.getTexts() != null ? own.getTexts() : defaultRuleset.getTexts());
      return r;
   }

   /**
    * The ids of the layout collections of the effective ruleset, in order (empty if it names none).
    */
   public java.util.List<String> getLayoutCollectionsDesignElementIds()
   {
      java.util.List<String> ids = new java.util.ArrayList<>();
      java.util.List<de.brilaro.cewe.xtci.model.InnerElementString> collections = getEffectiveRuleset().getLayoutCollections();
      if (collections != null)
      {
         for (de.brilaro.cewe.xtci.model.InnerElementString e : collections)
         {
            ids.add(e.getValue());
         }
      }
      return ids;
   }
}
