// Stand-in for the Play services task API (not served here): listener of a Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult>
{
   void onSuccess(TResult result);
}
