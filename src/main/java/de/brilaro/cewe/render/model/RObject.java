package de.brilaro.cewe.render.model;

/**
 * What a renderer needs to draw one element of a page: its id, kind, box (document units),
 * rotation (degrees) and whether it has content. Subclasses add the content of their kind.
 */
public abstract class RObject
{
   private final String mId;
   private final RType mType;
   private final float mLeft;
   private final float mTop;
   private final float mWidth;
   private final float mHeight;
   private final float mRotation;
   private float mPrjRotation;

   protected RObject(String id, RType type, float left, float top, float width, float height, float rotation)
   {
      mId = id;
      mType = type;
      mLeft = left;
      mTop = top;
      mWidth = width;
      mHeight = height;
      mRotation = rotation;
   }

   public String getId()
   {
      return mId;
   }

   public RType getType()
   {
      return mType;
   }

   public float getLeft()
   {
      return mLeft;
   }

   public float getTop()
   {
      return mTop;
   }

   public float getWidth()
   {
      return mWidth;
   }

   public float getHeight()
   {
      return mHeight;
   }

   public float getRotation()
   {
      return mRotation;
   }

   /**
    * The rotation of the page the element is shown on (degrees, 0 unless set).
    */
   public float getPrjRotation()
   {
      return mPrjRotation;
   }

   public void setPrjRotation(float prjRotation)
   {
      mPrjRotation = prjRotation;
   }

   public abstract boolean isEmpty();
}
