package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * A page layout of a calendar design style; one per page type is the default layout.
 */
@Root(name = "page")
public class DS_CalendarPageV1 implements Serializable
{
   @Attribute(name = "layout")
   private String layout;

   @Attribute(name = "default")
   private boolean defaultLayout;

   public String getLayout()
   {
      return layout;
   }

   public void setLayout(String layout)
   {
      this.layout = layout;
   }

   public boolean isDefaultLayout()
   {
      return defaultLayout;
   }

   public void setDefaultLayout(boolean defaultLayout)
   {
      this.defaultLayout = defaultLayout;
   }
}
