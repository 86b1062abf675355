// Stand-in for the Play services task API (not served here): the result of an asynchronous call, as the real API declares it.
package com.google.android.gms.tasks;

public abstract class Task<TResult>
{
   public abstract boolean isComplete();

   public abstract boolean isSuccessful();

   public abstract boolean isCanceled();

   public abstract TResult getResult();

   public abstract Exception getException();

   public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

   public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

   public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

   public abstract Task<TResult> addOnCanceledListener(OnCanceledListener listener);
}
