// Stand-in for Firebase (not served here): an app handle without Google services.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp
{
   private static FirebaseApp sInstance;

   private final Context context;

   private FirebaseApp(Context context)
   {
      this.context = context;
   }

   public static synchronized FirebaseApp initializeApp(Context context)
   {
      if (sInstance == null)
      {
         // No options are read from resources, unlike Firebase, which returns null when none are
         // configured.
         sInstance = new FirebaseApp(context.getApplicationContext() == null ? context : context.getApplicationContext());
      }
      return sInstance;
   }

   public Context getApplicationContext()
   {
      return context;
   }
}
