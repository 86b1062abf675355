package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A photo book design style (downloadable content): its id, its default ruleset and a ruleset per page orientation.
 */
@Root(name = "designstyle")
public class DesignStyleV2 implements Serializable
{
   @Attribute(name = "id")
   private String id;

   @Attribute(name = "name")
   private String name;

   @Attribute(name = "design_element_id")
   private String designElementId;

   @Attribute(name = "display_name")
   private String displayName;

   @Attribute(name = "description")
   private String description;

   @Element(name = "ruleset")
   private Ruleset defaultRuleset;

   @ElementList(entry = "orientation")
   private List<Orientation> orientations;

   @Element(name = "templates")
   private Templates templates;

   @ElementList(entry = "design_element")
   private List<DesignElement> designElements;

   /** The cliparts whose colours the style replaces; null when there are none. */
   public List<DesignElement> getDesignElements()
   {
      return designElements;
   }

   /** The named page templates of the style (e.g. cover_front); empty when the style has none. */
   public Templates getTemplates()
   {
      return templates == null ? new Templates() : templates;
   }

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getDesignElementId()
   {
      return designElementId;
   }

   public void setDesignElementId(String designElementId)
   {
      this.designElementId = designElementId;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public Ruleset getDefaultRuleset()
   {
      return defaultRuleset;
   }

   public void setDefaultRuleset(Ruleset defaultRuleset)
   {
      this.defaultRuleset = defaultRuleset;
   }

   public List<Orientation> getOrientations()
   {
      return orientations;
   }

   public void setOrientations(List<Orientation> orientations)
   {
      this.orientations = orientations;
   }
   /**
    * Everything the style needs: its layout collections, cliparts and passepartouts, fonts,
    * backgrounds, and the style itself.
    */
   public DTDependencies.CWDependencies gatherAllDependencies()
   {
      DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
      deps.addLayoutCollections(gatherRequiredLayoutCollections(null));
      deps.addCliparts(gatherRequiredCliparts());
      deps.addCliparts(gatherRequiredPassepartouts());
      deps.addFonts(gatherRequiredFonts());
      deps.addBackgrounds(gatherRequiredBackgrounds());
      deps.addDesignStyles(designElementId);
      return deps;
   }

   /**
    * The orientation's rules (inheriting from the default ruleset), or null when the style has none
    * for it.
    */
   public Orientation getOrientation(OrientationEnum type)
   {
      if (orientations != null)
      {
         for (Orientation o : orientations)
         {
            if (o.getType() == type)
            {
               o.setDefaultRuleset(defaultRuleset);
               return o;
            }
         }
      }
      return null;
   }

   /**
    * The layout collections of one orientation, or of all for null.
    */
   public String[] gatherRequiredLayoutCollections(OrientationEnum type)
   {
      return gather(type, Ruleset::getLayoutCollections);
   }

   public String[] gatherRequiredCliparts()
   {
      return gather(null, Ruleset::getCliparts);
   }

   public String[] gatherRequiredPassepartouts()
   {
      return gather(null, Ruleset::getPassepartouts);
   }

   public String[] gatherRequiredFonts()
   {
      return gather(null, Ruleset::getFonts);
   }

   public String[] gatherRequiredBackgrounds()
   {
      return gather(null, Ruleset::getBackgrounds);
   }

   /**
    * The ids that the default ruleset and the orientations' rulesets name, each once, in order.
    */
   private String[] gather(OrientationEnum type, Function<Ruleset, List<InnerElementString>> part)
   {
      Set<String> ids = new LinkedHashSet<>();
      List<Ruleset> rulesets = new java.util.ArrayList<>();
      if (type == null && defaultRuleset != null)
      {
         rulesets.add(defaultRuleset);
      }
      if (orientations != null)
      {
         for (Orientation o : orientations)
         {
            if (type == null || o.getType() == type)
            {
               o.setDefaultRuleset(defaultRuleset);
               rulesets.add(o.getEffectiveRuleset());
            }
         }
      }
      for (Ruleset r : rulesets)
      {
         List<InnerElementString> list = part.apply(r);
         if (list != null)
         {
            for (InnerElementString e : list)
            {
               ids.add(e.getValue());
            }
         }
      }
      return ids.toArray(new String[ids.size()]);
   }
}
