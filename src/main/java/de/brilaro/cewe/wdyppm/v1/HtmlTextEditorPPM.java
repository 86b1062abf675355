/*
 * Turns the html markup of a text area into plain text plus the styles of its text runs, which the
 * public getters then summarise as colour, typefaces, sizes and alignments. The constructor parses
 * once with TagSoup, keeping a stack of styles: each start tag pushes a copy of the parent's style
 * changed by that tag (b/strong, i/em, font, align, inline style), and each end tag pops it. Every
 * non-blank text chunk is appended to mText, records the style on top of the stack as a run, and
 * records its alignment in an insertion-ordered set. Markup that cannot be parsed makes the
 * constructor throw IllegalArgumentException.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.html.Alignment;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of an html area: its plain text and the fonts, sizes, colours and alignments
 * its markup uses (inline "style" attributes and font tags), in the order they first occur.
 */
public class HtmlTextEditorPPM
{
   /**
    * Conversions go through inches, e.g. 16px = 16 * 72 / 96 = 12pt, and 25.4mm = 72pt.
    */
   private static final float PT_PER_INCH = 72f;
   private static final float MM_PER_INCH = 25.4f;
   private static final float PX_PER_INCH = 96f;
   /** The size of text without a size, as in the project's SVG text styles. */
   private static final float DEFAULT_SIZE_PT = 12f;
   /**
    * Finds each "name: value" pair of an inline style, with the value running up to the next
    * semicolon; "font-size: 14px; color:#f00" yields two matches.
    */
   private static final Pattern STYLE = Pattern.compile("([a-zA-Z-]+)\\s*:\\s*([^;]+)");
   /**
    * toPoint requires the whole value to match, so a unit outside pt, px and mm, such as "1.5em",
    * gives null and the size stays inherited.
    */
   private static final Pattern LENGTH = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*(pt|px|mm)?");

   /**
    * The style of a run of text.
    */
   private static final class Style
   {
      /**
       * A null family, sizePt, color or align means the markup set none; getters then skip the
       * run, use 12pt, skip it, or use LEFT.
       */
      String family;
      Float sizePt;
      Integer color;
      int weight = FontStyle.Weight.NORMAL_WEIGHT.getValue();
      boolean italic;
      BlockElement.InlineElementLayouter.Mode align;

      /**
       * A child element changes only its own copy, so the parent's style below it on the stack
       * stays as it was for text after the child ends.
       */
      Style copy()
      {
         Style s = new Style();
         s.family = family;
         s.sizePt = sizePt;
         s.color = color;
         s.weight = weight;
         s.italic = italic;
         s.align = align;
         return s;
      }
   }

   private final StringBuilder mText = new StringBuilder();
   /**
    * One entry per text chunk, so the same style object can appear several times; the getters
    * remove duplicates.
    */
   private final List<Style> mRuns = new ArrayList<>();
   /**
    * Insertion order keeps alignments in order of first use, each listed once.
    */
   private final Set<BlockElement.InlineElementLayouter.Mode> mAlignments = new LinkedHashSet<>();

   private HtmlTextEditorPPM(String markup)
   {
      // Null or empty markup leaves everything empty: getText gives "", and the list getters give
      // empty lists.
      if (markup != null && !markup.isEmpty())
      {
         parse(markup);
      }
   }

   public static HtmlTextEditorPPM editHTML(AreaHtml area)
   {
      return new HtmlTextEditorPPM(area.getMarkup());
   }

   private void parse(String markup)
   {
      // The base style with default values keeps peek from returning null; endElement never pops
      // it.
      final Deque<Style> stack = new ArrayDeque<>();
      stack.push(new Style());
      // the last styled element: an empty text keeps its style
      final Style[] styled = new Style[1];
      // white space between inline elements, kept until the next text
      final boolean[] pendingSpace = new boolean[1];
      Parser parser = new Parser();
      parser.setContentHandler(new DefaultHandler()
      {
         @Override
         public void startElement(String uri, String localName, String qName, Attributes atts)
         {
            // Lower-casing lets "B" and "b" take the same branch.
            String tag = localName.toLowerCase(Locale.ROOT);
            Style s = stack.peek().copy();
            if (tag.equals("b") || tag.equals("strong"))
            {
               s.weight = FontStyle.Weight.BOLD_WEIGHT.getValue();
            }
            else if (tag.equals("i") || tag.equals("em"))
            {
               s.italic = true;
            }
            else if (tag.equals("br"))
            {
               mText.append('\n');
            }
            else if ((tag.equals("p") || tag.equals("div") || tag.equals("li")) && mText.length() > 0
                     && mText.charAt(mText.length() - 1) != '\n')
            {
               mText.append('\n');
            }
            if (tag.equals("font"))
            {
               if (atts.getValue("face") != null)
               {
                  s.family = firstFamily(atts.getValue("face"));
               }
               if (atts.getValue("color") != null)
               {
                  s.color = parseColor(atts.getValue("color"));
               }
            }
            // The align attribute works on any tag, and is read before the style attribute, so a
            // text-align in the style wins.
            if (atts.getValue("align") != null)
            {
               s.align = parseAlign(atts.getValue("align"));
            }
            if (atts.getValue("style") != null)
            {
               applyStyle(s, atts.getValue("style"));
               // Remembers the last element with a style attribute, for markup whose styled
               // elements hold no text.
               styled[0] = s;
            }
            stack.push(s);
         }

         @Override
         public void endElement(String uri, String localName, String qName)
         {
            // Keeps the base style on the stack even if end tags outnumber start tags.
            if (stack.size() > 1)
            {
               stack.pop();
            }
         }

         @Override
         public void characters(char[] ch, int start, int length)
         {
            String text = new String(ch, start, length);
            // Blank chunks add no text and no run; they only ask for a space, and never at the
            // start or after a newline. So "<b>a</b> <i>b</i>" gives "a b".
            if (text.trim().isEmpty() && text.indexOf('\u00a0') < 0)
            {
               if (mText.length() > 0 && mText.charAt(mText.length() - 1) != '\n')
               {
                  pendingSpace[0] = true;
               }
               return;
            }
            if (pendingSpace[0] && mText.length() > 0 && mText.charAt(mText.length() - 1) != '\n')
            {
               mText.append(' ');
            }
            pendingSpace[0] = false;
            mText.append(text);
            // The run shares the stack's style object; later elements change only their own
            // copies.
            Style s = stack.peek();
            mRuns.add(s);
            mAlignments.add(s.align != null ? s.align : BlockElement.InlineElementLayouter.Mode.LEFT);
         }
      });
      try
      {
         parser.parse(new InputSource(new StringReader(markup)));
         // An empty styled span still yields one run, so an area without text reports the font,
         // size and colour it was given.
         if (mRuns.isEmpty() && styled[0] != null)
         {
            mRuns.add(styled[0]);
            mAlignments.add(styled[0].align != null ? styled[0].align : BlockElement.InlineElementLayouter.Mode.LEFT);
         }
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException("unreadable html", e);
      }
   }

   private static void applyStyle(Style s, String style)
   {
      // Properties apply in order, so a later duplicate wins; unknown properties are ignored.
      Matcher m = STYLE.matcher(style);
      while (m.find())
      {
         String name = m.group(1).toLowerCase(Locale.ROOT);
         String value = m.group(2).trim();
         switch (name)
         {
            case "font-family":
               s.family = firstFamily(value);
               break;
            case "font-size":
               Float pt = toPoint(value);
               if (pt != null)
               {
                  s.sizePt = pt;
               }
               break;
            case "color":
               Integer c = parseColor(value);
               if (c != null)
               {
                  s.color = c;
               }
               break;
            case "font-weight":
               // "bold" gives bold, digits such as "600" are used as they stand, and anything
               // else, such as "bolder", gives normal weight.
               s.weight = value.equalsIgnoreCase("bold") ? FontStyle.Weight.BOLD_WEIGHT.getValue()
                          : value.matches("\\d+") ? Integer.parseInt(value) : FontStyle.Weight.NORMAL_WEIGHT.getValue();
               break;
            case "font-style":
               // Any other value, including "normal", makes the text upright.
               s.italic = value.equalsIgnoreCase("italic") || value.equalsIgnoreCase("oblique");
               break;
            case "text-align":
               s.align = parseAlign(value);
               break;
            default:
               break;
         }
      }
   }

   private static String firstFamily(String value)
   {
      // Keeps the first name of a list and strips one quote at each end: "'Open Sans', Arial"
      // gives Open Sans.
      String f = value.split(",")[0].trim();
      return f.replaceAll("^['\"]|['\"]$", "");
   }

   private static Float toPoint(String value)
   {
      Matcher m = LENGTH.matcher(value.trim());
      if (!m.matches())
      {
         return null;
      }
      float v = Float.parseFloat(m.group(1));
      // A bare number counts as points, so "12" is 12pt.
      String unit = m.group(2) == null ? "pt" : m.group(2);
      switch (unit)
      {
         case "px":
            return v * PT_PER_INCH / PX_PER_INCH;
         case "mm":
            return v * PT_PER_INCH / MM_PER_INCH;
         default:
            return v;
      }
   }

   private static float fromPoint(float pt, Unit unit)
   {
      // The inverse of toPoint; any unit other than PIXEL or MILLIMETER gets the value in points.
      switch (unit)
      {
         case PIXEL:
            return pt * PX_PER_INCH / PT_PER_INCH;
         case MILLIMETER:
            return pt * MM_PER_INCH / PT_PER_INCH;
         default:
            return pt;
      }
   }

   /**
    * "#rrggbb", "#rgb" or "rgb(r,g,b)" as an opaque ARGB colour; null when unreadable.
    */
   private static Integer parseColor(String value)
   {
      // Malformed hex digits or fewer than three rgb parts throw inside the try, and then null is
      // returned.
      String v = value.trim().toLowerCase(Locale.ROOT);
      try
      {
         if (v.startsWith("#") && v.length() == 7)
         {
            return 0xff000000 | Integer.parseInt(v.substring(1), 16);
         }
         if (v.startsWith("#") && v.length() == 4)
         {
            // Each short hex digit is doubled by multiplying by 17: "#f80" gives 255, 136, 0,
            // which is 0xffff8800.
            int r = Integer.parseInt(v.substring(1, 2), 16) * 17;
            int g = Integer.parseInt(v.substring(2, 3), 16) * 17;
            int b = Integer.parseInt(v.substring(3, 4), 16) * 17;
            return 0xff000000 | (r << 16) | (g << 8) | b;
         }
         if (v.startsWith("rgb(") && v.endsWith(")"))
         {
            String[] p = v.substring(4, v.length() - 1).split(",");
            return 0xff000000 | (Integer.parseInt(p[0].trim()) << 16) | (Integer.parseInt(p[1].trim()) << 8)
                   | Integer.parseInt(p[2].trim());
         }
      }
      catch (RuntimeException e)
      {
         return null;
      }
      return null;
   }

   private static BlockElement.InlineElementLayouter.Mode parseAlign(String value)
   {
      // "left" and any unknown value give LEFT.
      switch (value.trim().toLowerCase(Locale.ROOT))
      {
         case "center":
            return BlockElement.InlineElementLayouter.Mode.CENTER;
         case "right":
            return BlockElement.InlineElementLayouter.Mode.RIGHT;
         case "justify":
            return BlockElement.InlineElementLayouter.Mode.JUSTIFY;
         default:
            return BlockElement.InlineElementLayouter.Mode.LEFT;
      }
   }

   /**
    * The plain text; paragraphs and line breaks become new lines.
    */
   public String getText()
   {
      return mText.toString();
   }

   /**
    * The colour of the first coloured text; 0 when no text has a colour.
    */
   public int getFirstColor()
   {
      // Runs are in text order, so this is the colour of the first text that has one.
      for (Style s : mRuns)
      {
         if (s.color != null)
         {
            return s.color;
         }
      }
      return 0;
   }

   /**
    * The typefaces of the text that the font manager has; fonts it lacks are left out.
    */
   public List<ITypeface> getFonttypes(FontManager fontManager)
   {
      List<ITypeface> list = new ArrayList<>();
      for (Style s : mRuns)
      {
         // Runs without a family, or with a family the manager does not know, add nothing.
         FontFamily family = s.family == null ? null : fontManager.getFontFamily(s.family);
         if (family != null)
         {
            ITypeface t = family.getTypeface(FontStyle.Weight.getByValue(s.weight),
                                              s.italic ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT);
            // The contains check keeps each typeface once, in order of first use.
            if (t != null && !list.contains(t))
            {
               list.add(t);
            }
         }
      }
      return list;
   }

   /**
    * The distinct font sizes of the text in the unit; text without a size has 12pt.
    */
   public List<Float> getSizes(Unit unit)
   {
      List<Float> list = new ArrayList<>();
      for (Style s : mRuns)
      {
         // Float equality removes duplicates after conversion, so 16px and 12pt count as one size.
         float size = fromPoint(s.sizePt != null ? s.sizePt : DEFAULT_SIZE_PT, unit);
         if (!list.contains(size))
         {
            list.add(size);
         }
      }
      return list;
   }

   /**
    * The size of the first text in the unit; 0 when there is no text.
    */
   public float getTextSize(Unit unit)
   {
      List<Float> sizes = getSizes(unit);
      // The first distinct size is always the size of the first run.
      return sizes.isEmpty() ? 0 : sizes.get(0);
   }

   /**
    * The distinct alignments of the text's paragraphs; LEFT for paragraphs without one.
    */
   public List<Alignment> getAlignments()
   {
      List<Alignment> list = new ArrayList<>();
      for (BlockElement.InlineElementLayouter.Mode m : mAlignments)
      {
         list.add(new Alignment(m));
      }
      return list;
   }
}
