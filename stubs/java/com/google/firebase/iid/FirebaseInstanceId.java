// Stand-in for Firebase instance ids (not served here): a random instance id made on this device, with the token derived from it; deleting makes a new one next time.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId
{
   private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

   private String id;

   public static FirebaseInstanceId getInstance()
   {
      return INSTANCE;
   }

   public synchronized Task<InstanceIdResult> getInstanceId()
   {
      if (id == null)
      {
         id = UUID.randomUUID().toString();
      }
      final String current = id;
      return Tasks.forResult(new InstanceIdResult()
      {
         @Override
         public String getId()
         {
            return current;
         }

         @Override
         public String getToken()
         {
            return "local:" + current;
         }
      });
   }

   public synchronized void deleteInstanceId() throws IOException
   {
      id = null;
   }
}
