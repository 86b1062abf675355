// Stand-in for Firebase messaging (not served here): keeps the auto-init switch; no messages arrive.
package com.google.firebase.messaging;

public final class FirebaseMessaging
{
   private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

   private volatile boolean autoInitEnabled = true;

   public static FirebaseMessaging getInstance()
   {
      return INSTANCE;
   }

   public boolean isAutoInitEnabled()
   {
      return autoInitEnabled;
   }

   public void setAutoInitEnabled(boolean enabled)
   {
      autoInitEnabled = enabled;
   }
}
