package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * What the editor remembers per project: where the file picker was last (source, folder and
 * first visible file).
 */
public class EditorSettings
{
   private String mFilePickerSourceId;
   private Id mFilePickerDirectory;
   private Id mFilePickerFirstVisibleFile;
   private GroupId mActiveGroup;

   /**
    * The group the editor showed last.
    */
   public GroupId getActiveGroup()
   {
      return mActiveGroup;
   }

   public void setActiveGroup(GroupId group)
   {
      mActiveGroup = group;
   }

   public String getFilePickerSourceId()
   {
      return mFilePickerSourceId;
   }

   public void setFilePickerSourceId(String sourceId)
   {
      mFilePickerSourceId = sourceId;
   }

   public Id getFilePickerDirectory()
   {
      return mFilePickerDirectory;
   }

   public void setFilePickerDirectory(Id directory)
   {
      mFilePickerDirectory = directory;
   }

   public Id getFilePickerFirstVisibleFile()
   {
      return mFilePickerFirstVisibleFile;
   }

   public void setFilePickerFirstVisibleFile(Id file)
   {
      mFilePickerFirstVisibleFile = file;
   }
}
