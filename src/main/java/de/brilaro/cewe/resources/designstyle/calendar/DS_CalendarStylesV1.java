/*
 * Wraps the list of colour styles of a calendar design style, as read from its styles element. The
 * list is stored as given, and a missing element leaves it null.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * The colour styles of a calendar design style.
 */
@Root(name = "styles")
public class DS_CalendarStylesV1 implements Serializable
{
   @ElementList(entry = "style")
   private List<DS_CalendarStyleV1> styles;

   public List<DS_CalendarStyleV1> getStyles()
   {
      return styles;
   }

   public void setStyles(List<DS_CalendarStyleV1> styles)
   {
      this.styles = styles;
   }
}
