package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * One project of an order as the checkout sees it: its content id and its product type.
 */
public class OrderPart
{
   private final String      mContentId;
   private final ProjectType mProjectType;

   public OrderPart(String contentId, ProjectType projectType)
   {
      mContentId = contentId;
      mProjectType = projectType;
   }

   public String getContentId()
   {
      return mContentId;
   }

   public ProjectType getProjectType()
   {
      return mProjectType;
   }
}
