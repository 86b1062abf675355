package de.brilaro.cewe.wdyppm.v1;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * A project model whose user files (photos, drawings, videos) can be listed and re-pointed, e.g.
 * after they were uploaded.
 */
public interface ProjectResourceAccess
{
   /**
    * One place of the model that refers to a file.
    */
   interface ResourceHolder
   {
      Id getId();

      void setId(Id id);
   }

   List<ResourceHolder> getResources();
}
