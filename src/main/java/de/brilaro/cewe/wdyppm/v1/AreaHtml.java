/*
 * Holds an area's HTML markup, its placement matrix, its background colour and an optional tag. It
 * copies these between instances and maps them to an html child element, where the markup is
 * stored as a CDATA section.
 */
package de.brilaro.cewe.wdyppm.v1;

import org.w3c.dom.Element;

/**
 * The text of an area as HTML markup, the matrix that places the text in the area (row-major 3x3)
 * and the background colour (ARGB).
 */
public class AreaHtml extends AreaBase
{
   private String mMarkup;
   /**
    * Identity until set; the accessors copy nine values, so the array is never shared.
    */
   private float[] mInnerMatrix = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
   private int mBackgroundColor;
   private String mCeweTag;

   public AreaHtml(Area area)
   {
      super(area);
   }

   /** The role of the text, e.g. "spine" for spine text; null for plain content. */
   public String getCeweTag()
   {
      return mCeweTag;
   }

   public void setCeweTag(String value)
   {
      mCeweTag = value;
   }

   public String getMarkup()
   {
      return mMarkup;
   }

   public void setMarkup(String value)
   {
      mMarkup = value;
   }

   public void getInnerMatrix(float[] matrix)
   {
      System.arraycopy(mInnerMatrix, 0, matrix, 0, 9);
   }

   public void setInnerMatrix(float[] matrix)
   {
      System.arraycopy(matrix, 0, mInnerMatrix, 0, 9);
   }

   public int getBackgroundColor()
   {
      return mBackgroundColor;
   }

   public void setBackgroundColor(int value)
   {
      mBackgroundColor = value;
   }

   @Override
   public boolean isEmpty()
   {
      // Emptiness depends on the visible text, not on the markup: markup whose text is only
      // whitespace counts as empty.
      return HtmlTextEditorPPM.editHTML(this).getText().trim().isEmpty();
   }

   @Override
   protected void set(AreaBase other)
   {
      AreaHtml o = (AreaHtml) other;
      mMarkup = o.mMarkup;
      System.arraycopy(o.mInnerMatrix, 0, mInnerMatrix, 0, 9);
      mBackgroundColor = o.mBackgroundColor;
      mCeweTag = o.mCeweTag;
   }

   @Override
   protected void write(Element area)
   {
      Element e = addChild(area, "html");
      XmlForm.setMatrix(e, "matrix", mInnerMatrix);
      // Stored as a signed decimal int, so the ARGB value 0xFFFFFFFF is written as -1.
      e.setAttribute("background", Integer.toString(mBackgroundColor));
      if (mCeweTag != null)
      {
         e.setAttribute("ceweTag", mCeweTag);
      }
      if (mMarkup != null)
      {
         // CDATA keeps angle brackets in the markup as text instead of letting them be parsed as
         // child elements.
         e.appendChild(e.getOwnerDocument().createCDATASection(mMarkup));
      }
   }

   @Override
   protected void read(Element area)
   {
      Element e = child(area, "html");
      if (e != null)
      {
         XmlForm.getMatrix(e, "matrix", mInnerMatrix);
         mBackgroundColor = XmlForm.getInt(e, "background", 0);
         // hasAttribute separates a missing tag from a present one, so a missing tag reads back as
         // null.
         mCeweTag = e.hasAttribute("ceweTag") ? e.getAttribute("ceweTag") : null;
         // A childless element means no markup was written, so null is restored; otherwise the
         // CDATA text comes back through getTextContent.
         mMarkup = e.getFirstChild() == null ? null : e.getTextContent();
      }
   }
}
