package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The order text lines of an article ("KEY=value", e.g. the line "TYPE=..." names the product
 * type).
 */
@Root(name = "ordertxt_lines")
public class ArticleOrderTxtLines implements Serializable
{
   @ElementList(entry = "line")
   private List<InnerElementString> lines;

   public List<InnerElementString> getLines()
   {
      return lines;
   }
}
