package de.brilaro.cewe.ppm.checker;

import de.brilaro.cewe.project.check.issues.base.Issue;

/**
 * The checks a project must pass before it goes to production.
 */
public final class CheckerFactory
{
   private CheckerFactory()
   {
   }

   /**
    * A project cannot be produced because of an issue found by its check.
    */
   public static class ProductionException extends Exception
   {
      private final String mProjectId;
      private final Issue mIssue;

      public ProductionException(String projectId, Issue issue)
      {
         super("project " + projectId + " cannot be produced: " + issue);
         mProjectId = projectId;
         mIssue = issue;
      }

      public String getProjectId()
      {
         return mProjectId;
      }

      public Issue getIssue()
      {
         return mIssue;
      }
   }
}
