// Stand-in for Firebase instance ids (not served here): an instance id and its push token.
package com.google.firebase.iid;

public interface InstanceIdResult
{
   String getId();

   String getToken();
}
