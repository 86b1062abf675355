// Stand-in for Firebase dynamic links (not served here): the deep link is the intent's data uri itself, without a link service.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks
{
   private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

   public static FirebaseDynamicLinks getInstance()
   {
      return INSTANCE;
   }

   /**
    * Yields null when the intent has no data uri.
    */
   public Task<PendingDynamicLinkData> getDynamicLink(Intent intent)
   {
      return Tasks.forResult(intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()));
   }
}
