package de.brilaro.cewe.photoscreen;

import de.brilaro.cewe.project.CWProjectDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

/**
 * A photoscreen project (a photo on canvas): one page.
 */
public class CWProjectPhotoscreen extends CWProjectDocument<ProjectDocument>
{
   @Override
   public String getProjectModelKind()
   {
      return "cwphotoscreen";
   }

   @Override
   public Class<ProjectDocument> getProjectModelType()
   {
      return ProjectDocument.class;
   }

   /**
    * Starts an empty photoscreen of the article, with one page in the article's own orientation
    * (the only one made so far).
    *
    * Its page has the planes of the article's construction manual and the article's first layout.
    *
    * @throws EntityNotFoundException if the product data has no construction manual for the article
    */
   public void initEmpty(int articleId, String name, UtilWDYPPM.Orientation orientation)
         throws EntityNotFoundException
   {
      if (orientation != UtilWDYPPM.Orientation.DEFAULT)
      {
         throw new IllegalArgumentException("only the default orientation is supported, not " + orientation);
      }
      applyFirstLayout(getCWResources(), initDocument(getCWResources(), articleId, GroupId.Page0), GroupId.Page0);
   }
}
