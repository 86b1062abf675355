package de.brilaro.cewe.ppm;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Procedure;
import std.datasource.abstractions.dao.Id;

/**
 * Editing operations on project documents that the editor shares.
 */
public final class UtilEditor
{
   private UtilEditor()
   {
   }

   /**
    * Decides which areas of a group belong to the page a template is applied to.
    */
   public interface TemplateProvider
   {
      boolean isAreaInPlane(Area areaToAdd, RectF planeRect);
   }

   /**
    * Applies the layout of a template to a page of a group: the page's image and text areas in
    * the USER layer are replaced by the layout's areas (images, texts and cliparts in the
    * layout's stacking order). Layout coordinates are scaled into the page rectangle, turned by
    * the orientation; an edge on the layout's border is moved out to the outer rectangle (the
    * bleed), any other edge is kept within the inner rectangle.
    *
    * @param content      gives the image for the id of a new image area (null: empty)
    * @param textMarkup   the markup of new text areas (null: empty)
    * @param keepAreas    true keeps the page's areas and only adds the layout's
    * @param onAreaAdded  called with each new area
    */
   public static void setTemplate(ProjectDocument doc, GroupId group, Function<Id, String> content, Template template,
                                  String textMarkup, TemplateProvider provider, RectF pageRect, RectF innerPageRect,
                                  RectF outerPageRect, UtilWDYPPM.Orientation orientation, boolean keepAreas,
                                  Procedure<Area> onAreaAdded)
   {
      Layout layout = template.getLayout();
      if (!keepAreas)
      {
         for (Area a : doc.getGroup(group).getSubGroup(SubGroupId.USER()).getSortedAreas())
         {
            if ((a.getType() == AreaType.Image || a.getType() == AreaType.Html || a.getType() == AreaType.SVG)
                && !a.getMarkerHelper().isFixedRemovalArea() && provider.isAreaInPlane(a, pageRect))
            {
               doc.removeArea(a.getId());
            }
         }
      }
      for (de.brilaro.cewe.resources.layout.Area la : layout.getAreasZSorted())
      {
         AreaType type = typeOf(layout, la);
         Area area = doc.addArea(group, SubGroupId.USER(), type);
         RectF r = place(layout, la, pageRect, innerPageRect, outerPageRect, orientation);
         area.setLeft(r.left);
         area.setTop(r.top);
         area.setWidth(r.right - r.left);
         area.setHeight(r.bottom - r.top);
         area.setRotation(((la.getRotation() + orientation.getRotationDegree()) % 360 + 360) % 360);
         if (type == AreaType.Image)
         {
            Id image = content == null ? null : content.apply(area.getId());
            area.getAbstraction(AreaImage.class).setImage(image);
         }
         else if (type == AreaType.Html)
         {
            area.getAbstraction(AreaHtml.class).setMarkup(textMarkup);
         }
         if (onAreaAdded != null)
         {
            onAreaAdded.apply(area);
         }
      }
   }

   private static AreaType typeOf(Layout layout, de.brilaro.cewe.resources.layout.Area la)
   {
      if (contains(layout.getImageAreas(), la))
      {
         return AreaType.Image;
      }
      if (contains(layout.getClipartAreas(), la))
      {
         return AreaType.SVG;
      }
      return AreaType.Html;
   }

   private static boolean contains(List<de.brilaro.cewe.resources.layout.Area> list, de.brilaro.cewe.resources.layout.Area la)
   {
      if (list != null)
      {
         for (de.brilaro.cewe.resources.layout.Area a : list)
         {
            if (a == la)
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The rectangle of a layout area on the page.
    */
   static RectF place(Layout layout, de.brilaro.cewe.resources.layout.Area la, RectF page, RectF inner, RectF outer,
                      UtilWDYPPM.Orientation orientation)
   {
      float lw = layout.getWidth();
      float lh = layout.getHeight();
      // the layout's edges in [0,1], turned by the orientation (clockwise)
      float l = la.getLeft() / lw;
      float t = la.getTop() / lh;
      float r = la.getRight() / lw;
      float b = la.getBottom() / lh;
      List<Float> e = new ArrayList<>(4);
      switch (orientation)
      {
         case ROT_PLUS_90:
            e.add(1 - b);
            e.add(l);
            e.add(1 - t);
            e.add(r);
            break;
         case ROT_180:
            e.add(1 - r);
            e.add(1 - b);
            e.add(1 - l);
            e.add(1 - t);
            break;
         case ROT_MINUS_90:
            e.add(t);
            e.add(1 - r);
            e.add(b);
            e.add(1 - l);
            break;
         default:
            e.add(l);
            e.add(t);
            e.add(r);
            e.add(b);
            break;
      }
      return new RectF(edge(e.get(0), page.left, page.width(), inner.left, outer.left, true),
                       edge(e.get(1), page.top, page.height(), inner.top, outer.top, true),
                       edge(e.get(2), page.left, page.width(), inner.right, outer.right, false),
                       edge(e.get(3), page.top, page.height(), inner.bottom, outer.bottom, false));
   }

   private static float edge(float f, float start, float size, float innerEdge, float outerEdge, boolean low)
   {
      if (low ? f <= 0 : f >= 1)
      {
         return outerEdge;
      }
      float v = start + f * size;
      return low ? Math.max(v, innerEdge) : Math.min(v, innerEdge);
   }
}
