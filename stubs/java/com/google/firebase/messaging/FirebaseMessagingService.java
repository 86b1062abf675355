// Stand-in for Firebase messaging (not served here): the service base class; nothing delivers messages to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service
{
   public void onMessageReceived(RemoteMessage remoteMessage)
   {
   }

   public void onNewToken(String token)
   {
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }
}
