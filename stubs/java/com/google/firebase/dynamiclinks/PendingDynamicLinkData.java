// Stand-in for Firebase dynamic links (not served here): the deep link an intent carries.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class PendingDynamicLinkData
{
   private final Uri link;

   public PendingDynamicLinkData(Uri link)
   {
      this.link = link;
   }

   public Uri getLink()
   {
      return link;
   }
}
