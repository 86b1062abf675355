/*
 * Wraps the "group" children of a "groups" element as a list of Group objects, which is returned
 * and replaced as a whole.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;
import java.util.List;

@Root(name = "groups")
public class Groups implements Serializable
{
   @ElementList(entry = "group")
   private List<Group> groups;

   public List<Group> getGroups()
   {
      return groups;
   }

   public void setGroups(List<Group> groups)
   {
      this.groups = groups;
   }
}
