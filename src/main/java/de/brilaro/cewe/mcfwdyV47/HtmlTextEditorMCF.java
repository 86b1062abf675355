/*
 * Sets the alignment of every paragraph in a legacy text area's HTML. setAlignment only records
 * the mode; invalidate rewrites each <p> tag's style so that it carries a CSS text-align and
 * stores the result on the area's Text. Until an alignment is set, invalidate changes nothing.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.html.BlockElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Changes the HTML text of a legacy text area. Changes are written back to the area's text by
 * invalidate.
 */
public class HtmlTextEditorMCF
{
   private static final Pattern PARAGRAPH = Pattern.compile("<p(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
   private static final Pattern STYLE = Pattern.compile("style\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
   private static final Pattern ALIGN = Pattern.compile("\\s*(text-align|align)\\s*[:=]\\s*\"?[a-z-]+\"?;?",
                                                        Pattern.CASE_INSENSITIVE);

   private final Area mArea;
   private BlockElement.InlineElementLayouter.Mode mAlignment;

   public HtmlTextEditorMCF(Area area)
   {
      mArea = area;
   }

   /**
    * Aligns all paragraphs.
    */
   public void setAlignment(BlockElement.InlineElementLayouter.Mode alignment)
   {
      mAlignment = alignment;
   }

   /**
    * Writes the changes into the area's text.
    */
   public void invalidate()
   {
      Text text = mArea.getText();
      // Leaves the text untouched when it, its HTML or the alignment is missing.
      if (text == null || text.getHtmlFormattingWithText() == null || mAlignment == null)
      {
         return;
      }
      String align = cssAlign(mAlignment);
      Matcher m = PARAGRAPH.matcher(text.getHtmlFormattingWithText());
      StringBuffer sb = new StringBuffer();
      while (m.find())
      {
         // group(1) is null for a bare <p>, so the tag gets a new style attribute.
         String attrs = m.group(1) == null ? "" : m.group(1);
         Matcher s = STYLE.matcher(attrs);
         String newAttrs;
         if (s.find())
         {
            String style = ALIGN.matcher(s.group(1)).replaceAll("").trim();
            // Example: the style "color:red; text-align:left" with CENTER loses its align part and
            // becomes "color:red;text-align:center;".
            String merged = (style.isEmpty() || style.endsWith(";") ? style : style + ";") + "text-align:" + align + ";";
            newAttrs = attrs.substring(0, s.start()) + "style=\"" + merged.trim() + "\"" + attrs.substring(s.end());
         }
         else
         {
            newAttrs = attrs + " style=\"text-align:" + align + ";\"";
         }
         // quoteReplacement keeps any $ or \ in the attributes literal.
         m.appendReplacement(sb, Matcher.quoteReplacement("<p" + newAttrs + ">"));
      }
      // Copies the HTML after the last paragraph tag, so text outside the tags is kept.
      m.appendTail(sb);
      text.setHtmlFormattingWithText(sb.toString());
   }

   private static String cssAlign(BlockElement.InlineElementLayouter.Mode mode)
   {
      switch (mode)
      {
         case CENTER:
            return "center";
         case RIGHT:
         case TOP_RIGHT:
            return "right";
         case JUSTIFY:
            return "justify";
         // Every other mode maps to left.
         default:
            return "left";
      }
   }
}
