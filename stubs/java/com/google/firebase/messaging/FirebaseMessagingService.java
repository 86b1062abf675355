// Stand-in for Firebase messaging (not served here): the service base class. Android starts it with
// a message in the intent's extras, which it hands to onMessageReceived; no server sends any.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service
{
   public void onMessageReceived(RemoteMessage remoteMessage)
   {
   }

   public void onNewToken(String token)
   {
   }

   /**
    * The message comes as the intent's extras: "from", the notification's "title" and "body" (a
    * message with neither has no notification) and the other extras as its data.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      Bundle extras = intent == null ? null : intent.getExtras();
      if (extras != null)
      {
         Map<String, String> data = new HashMap<>();
         for (String key : extras.keySet())
         {
            if (!key.equals("from") && !key.equals("title") && !key.equals("body"))
            {
               data.put(key, String.valueOf(extras.get(key)));
            }
         }
         String title = extras.getString("title");
         String body = extras.getString("body");
         onMessageReceived(new RemoteMessage(extras.getString("from"), data,
               title == null && body == null ? null : new RemoteMessage.Notification(title, body)));
      }
      stopSelf(startId);
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }
}
