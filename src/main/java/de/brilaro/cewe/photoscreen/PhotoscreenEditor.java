package de.brilaro.cewe.photoscreen;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.project.CWDocumentEditor;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroup;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Changes the document of a photoscreen: its one page has a production background in its
 * background layer that covers the page with its bleed. It works on the document it is given last
 * (see setModel).
 */
public class PhotoscreenEditor extends CWDocumentEditor<ProjectDocument>
{
   static final String UID_PRODUCTION_BACKGROUND = "production_background";

   public PhotoscreenEditor(ProjectDocument document)
   {
      super(document);
   }

   /**
    * The name (last segment) of the background image, or null when there is none.
    */
   public String getBackgroundId()
   {
      if (!getDocument().hasArea(UID_PRODUCTION_BACKGROUND))
      {
         return null;
      }
      Id background = getDocument().getArea(UID_PRODUCTION_BACKGROUND).getAbstraction(AreaProductionBackground.class).getBackground();
      return background == null ? null : background.getLastSegment();
   }

   /**
    * Sets the background image, fitted (cropped, centred) to the page with its bleed.
    *
    * @return the ids of the changed areas
    */
   public List<String> setProductionBackground(Id background)
   {
      if (background == null)
      {
         throw new IllegalArgumentException("no background");
      }
      Area area;
      if (getDocument().hasArea(UID_PRODUCTION_BACKGROUND))
      {
         area = getDocument().getArea(UID_PRODUCTION_BACKGROUND);
      }
      else
      {
         SubGroup layer = getDocument().getGroup(GroupId.Page0).getSubGroup(SubGroupId.BACKGROUND());
         if (layer == null)
         {
            getDocument().addSubGroup(GroupId.Page0, SubGroupId.BACKGROUND());
         }
         area = getDocument().addArea(GroupId.Page0, SubGroupId.BACKGROUND(), UID_PRODUCTION_BACKGROUND, AreaType.ProductionBackground);
      }
      RectF bleed = getDocument().getPlaneBounds(GroupId.Page0, PlaneType.SinglePageBleed);
      area.setLeft(bleed.left);
      area.setTop(bleed.top);
      area.setWidth(bleed.right - bleed.left);
      area.setHeight(bleed.bottom - bleed.top);
      AreaProductionBackground production = area.getAbstraction(AreaProductionBackground.class);
      production.setBackground(background);
      production.setAlignment(BackgroundAlignment.CROP_CENTER);
      return Collections.singletonList(area.getId());
   }
}
