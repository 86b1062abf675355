package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * The image of an area: the image's id, the matrix that maps image pixels to the area's units (tenths of a mm)
 * (row-major 3x3, identity when unset) and the effects applied to the image.
 */
public class AreaImage extends AreaBase
{
   private static final float TENTHS_MM_PER_INCH = 254f;

   private Id mImage;
   private final float[] mImageMatrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
   private List<FilterSettings> mImageEffects = new ArrayList<>();

   public AreaImage(Area area)
   {
      super(area);
   }

   public Id getImage()
   {
      return mImage;
   }

   /**
    * The image's id, as getImage().
    */
   public Id getId()
   {
      return mImage;
   }

   public void setImage(Id image)
   {
      mImage = image;
   }

   @Override
   public boolean isEmpty()
   {
      return mImage == null;
   }

   /**
    * Copies the image matrix into the given array of 9 values.
    */
   public void getImageMatrix(float[] matrix)
   {
      System.arraycopy(mImageMatrix, 0, matrix, 0, 9);
   }

   public void setImageMatrix(float[] matrix)
   {
      System.arraycopy(matrix, 0, mImageMatrix, 0, 9);
   }

   /**
    * The resolution the image is printed with: image pixels per inch along the image's x axis.
    */
   public float getDPI()
   {
      double unitsPerPixel = Math.hypot(mImageMatrix[0], mImageMatrix[3]);
      return unitsPerPixel == 0 ? 0 : (float) (TENTHS_MM_PER_INCH / unitsPerPixel);
   }

   public List<FilterSettings> getImageEffects()
   {
      return mImageEffects;
   }

   public void setImageEffects(List<FilterSettings> effects)
   {
      mImageEffects = effects == null ? new ArrayList<FilterSettings>() : new ArrayList<>(effects);
   }

   @Override
   protected void set(AreaBase other)
   {
      AreaImage o = (AreaImage) other;
      mImage = o.mImage;
      setImageMatrix(o.mImageMatrix);
      setImageEffects(o.mImageEffects);
   }

   @Override
   protected void write(Element area)
   {
      Element e = addChild(area, "image");
      XmlForm.setId(e, "file", mImage);
      XmlForm.setMatrix(e, "matrix", mImageMatrix);
      for (FilterSettings f : mImageEffects)
      {
         addChild(e, "effect").setAttribute("filter", f.filterId().get());
      }
   }

   /**
    * Effects come back with the settings of their filter's first template.
    */
   @Override
   protected void read(Element area)
   {
      Element e = child(area, "image");
      if (e == null)
      {
         return;
      }
      mImage = XmlForm.getId(e, "file");
      XmlForm.getMatrix(e, "matrix", mImageMatrix);
      mImageEffects = new ArrayList<>();
      for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      {
         if (n instanceof Element && n.getNodeName().equals("effect"))
         {
            ImageFilterFactory.Filter<?> filter = ImageFilterFactory.getFilter(((Element) n).getAttribute("filter"));
            if (filter != null && !filter.getTemplates().isEmpty())
            {
               mImageEffects.add(filter.getTemplates().get(0).modifiableSettings());
            }
         }
      }
   }

   @Override
   public String toString()
   {
      return "AreaImage[" + getArea().getId() + " " + mImage + " " + Arrays.toString(mImageMatrix) + "]";
   }
}
