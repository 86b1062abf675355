package de.brilaro.cewe.ppm;

import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.List;

/**
 * Helpers for the SVG documents of calendars.
 */
public final class CalendarSVGUtils
{
   private CalendarSVGUtils()
   {
   }

   /**
    * Removes from the SVG below root the transfer layers (the groups that hold exchangeable
    * images) and the text areas the user can write in, so only the fixed artwork remains.
    */
   public static void removeTransferLayersAndUserTexts(Element root)
   {
      String transfer = CeWeSVGLayer.Type.TRANSFER.toString();
      for (Element e : DOMUtil.getElementsByAttribute(root, CeWeAttribute.LAYERTYPE))
      {
         if (transfer.equalsIgnoreCase(DOMUtil.getAttributeString(e, CeWeAttribute.LAYERTYPE)))
         {
            remove(e);
         }
      }
      List<Element> texts = DOMUtil.getDescendentElementsByName(root, CeWeTag.TEXTAREA);
      for (Element e : texts)
      {
         remove(e);
      }
   }

   private static void remove(Element e)
   {
      Node parent = e.getParentNode();
      if (parent != null)
      {
         parent.removeChild(e);
      }
   }
}
