package de.brilaro.cewe.ppm.migration.common.stubs;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A file URI of the virtual file system that documents used before data sources:
 * {@code <scheme>:/<path>}, e.g. "assets:/backgrounds/201.jpg". Making one checks the form.
 */
public class VFSURIStub
{
   /**
    * @throws IllegalArgumentException when the text is no such URI
    */
   public VFSURIStub(String text)
   {
      URI uri;
      try
      {
         uri = new URI(text);
      }
      catch (URISyntaxException e)
      {
         throw new IllegalArgumentException("no VFS uri: " + text, e);
      }
      if (uri.getScheme() == null || uri.getRawPath() == null || !uri.getRawPath().startsWith("/"))
      {
         throw new IllegalArgumentException("no VFS uri: " + text);
      }
   }
}
