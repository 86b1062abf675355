package de.brilaro.cewe.wdyppm.v1;

/**
 * A typed view of an area (image, html, svg, ...): holds the content of its kind and reaches the
 * area's box through the area.
 */
public abstract class AreaBase
{
   private final Area mArea;

   protected AreaBase(Area area)
   {
      mArea = area;
   }

   static AreaBase create(Class<? extends AreaBase> type, Area area)
   {
      try
      {
         return type.getDeclaredConstructor(Area.class).newInstance(area);
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException("cannot create " + type, e);
      }
   }

   public Area getArea()
   {
      return mArea;
   }

   public float getLeft()
   {
      return mArea.getLeft();
   }

   public void setLeft(float left)
   {
      mArea.setLeft(left);
   }

   public float getTop()
   {
      return mArea.getTop();
   }

   public void setTop(float top)
   {
      mArea.setTop(top);
   }

   public float getWidth()
   {
      return mArea.getWidth();
   }

   public void setWidth(float width)
   {
      mArea.setWidth(width);
   }

   public float getHeight()
   {
      return mArea.getHeight();
   }

   public void setHeight(float height)
   {
      mArea.setHeight(height);
   }

   public int getRotation()
   {
      return mArea.getRotation();
   }

   /**
    * True when the abstraction holds no content.
    */
   public abstract boolean isEmpty();

   /**
    * Copies the content of another abstraction of the same class.
    */
   protected abstract void set(AreaBase other);

   /**
    * Writes the content into the area's element of the document's XML form.
    */
   protected abstract void write(org.w3c.dom.Element area);

   /**
    * Reads the content from the area's element of the document's XML form.
    */
   protected abstract void read(org.w3c.dom.Element area);

   /**
    * The first child element of the name, or null.
    */
   protected static org.w3c.dom.Element child(org.w3c.dom.Element parent, String name)
   {
      for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      {
         if (n instanceof org.w3c.dom.Element && n.getNodeName().equals(name))
         {
            return (org.w3c.dom.Element) n;
         }
      }
      return null;
   }

   protected static org.w3c.dom.Element addChild(org.w3c.dom.Element parent, String name)
   {
      org.w3c.dom.Element e = parent.getOwnerDocument().createElement(name);
      parent.appendChild(e);
      return e;
   }
}
