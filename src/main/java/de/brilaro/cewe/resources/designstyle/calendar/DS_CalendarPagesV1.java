package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

/**
 * The page layouts of one page type (cover, normalpage, back) with the calendarium and copyright of the style.
 */
@Root(name = "pages")
public class DS_CalendarPagesV1 implements Serializable
{
   /**
    * Kept as free text; nothing here checks it against cover, normalpage or back.
    */
   @Attribute(name = "type")
   private String type;

   @Attribute(name = "calendar")
   private String calendar;

   @Attribute(name = "copyright")
   private String copyright;

   /**
    * Each entry carries its own default flag. Nothing here checks that exactly one entry of the
    * list has it set, or that the list is non-null.
    */
   @ElementList(entry = "page")
   private List<DS_CalendarPageV1> pages;

   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   public String getCalendar()
   {
      return calendar;
   }

   public void setCalendar(String calendar)
   {
      this.calendar = calendar;
   }

   public String getCopyright()
   {
      return copyright;
   }

   public void setCopyright(String copyright)
   {
      this.copyright = copyright;
   }

   public List<DS_CalendarPageV1> getPages()
   {
      return pages;
   }

   public void setPages(List<DS_CalendarPageV1> pages)
   {
      this.pages = pages;
   }
}
