/*
 * Holds a drawing file id and the 3x3 matrix that places it in an area, copies both between
 * instances, and maps them to a drawing child element of the area's XML.
 */
package de.brilaro.cewe.wdyppm.v1;

import org.w3c.dom.Element;

import std.datasource.abstractions.dao.Id;

/**
 * A hand drawing of an area: the drawing file and the matrix that maps it into the area (row-major
 * 3x3).
 */
public class AreaDrawing extends AreaBase
{
   private Id mDrawing;
   /**
    * Starts as the identity matrix; every accessor copies exactly nine values in or out, so
    * callers never hold this array itself.
    */
   private float[] mDrawingMatrix = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};

   public AreaDrawing(Area area)
   {
      super(area);
   }

   public Id getDrawing()
   {
      return mDrawing;
   }

   public void setDrawing(Id value)
   {
      mDrawing = value;
   }

   public void getDrawingMatrix(float[] matrix)
   {
      System.arraycopy(mDrawingMatrix, 0, matrix, 0, 9);
   }

   public void setDrawingMatrix(float[] matrix)
   {
      System.arraycopy(matrix, 0, mDrawingMatrix, 0, 9);
   }

   @Override
   public boolean isEmpty()
   {
      return mDrawing == null;
   }

   @Override
   protected void set(AreaBase other)
   {
      AreaDrawing o = (AreaDrawing) other;
      mDrawing = o.mDrawing;
      System.arraycopy(o.mDrawingMatrix, 0, mDrawingMatrix, 0, 9);
   }

   @Override
   protected void write(Element area)
   {
      // The element is written even when no drawing is set, so the matrix is stored either way.
      Element e = addChild(area, "drawing");
      XmlForm.setId(e, "file", mDrawing);
      XmlForm.setMatrix(e, "matrix", mDrawingMatrix);
   }

   @Override
   protected void read(Element area)
   {
      Element e = child(area, "drawing");
      // Without a drawing element, the previous file id and matrix stay in place.
      if (e != null)
      {
         mDrawing = XmlForm.getId(e, "file");
         XmlForm.getMatrix(e, "matrix", mDrawingMatrix);
      }
   }
}
