/*
 * Holds detached views for reuse, in one hash map per view type keyed by a long id. addScrapView
 * stores a view under its id, and a view already stored under that key is removed through the
 * IRecycler. getScrapView tries the same id first, then, with several types, the key
 * Long.MIN_VALUE used for measuring views. Otherwise it returns null for a set number of misses
 * before handing out the view whose key is farthest from the request. setViewTypeCount must run
 * before the other methods, because it creates the maps. A reload tag marks views that went
 * through the heap until clearReload removes it.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.brilaro.core.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModularRecycleBin
{
   /**
    * Key used for the View tag that marks views placed on the scrap heap.
    */
   private static final int TAG_KEY_RELOAD = "reload".hashCode();
   /**
    * Indexed by view type. Created only in setViewTypeCount.
    */
   private HashMap<Long, View>[] mScrapViews;
   private int mViewTypeCount;
   /**
    * The same map as mScrapViews[0]. It is used in place of the array whenever there is exactly
    * one type.
    */
   private HashMap<Long, View> mCurrentScrap;
   private IRecycler mRecyclerListener;

   private final boolean DEBUG_JUST_KEEP_ONE_VIEW = false;



   /**
    * The number of times getScrapView returns null instead of reusing the most distant scrap view, so that new views
    * get created before the existing scraps are reused.
    */
   private int mScrapCounterReset = 3;
   /**
    * Counted down by each miss in getScrapView. Only resetScrapCounter and clear set it back to
    * mScrapCounterReset.
    */
   private int mScrapCounter = mScrapCounterReset;


   /**
    * Implemented by the owner: it removes views that leave the heap for good, is told when a view
    * enters the heap, and maps a position to its view type.
    */
   public interface IRecycler
   {
      public void RB_removeDetachedView(View view);

      public void RB_onMovedToScrapHeap(View view);

      int RB_getItemViewType(int position);
   }

   public ModularRecycleBin(IRecycler recycler)
   {
      // Rejecting null lets the later listener calls go without checks.
      if (recycler == null) throw new IllegalStateException();
      mRecyclerListener = recycler;
   }

   /**
    * Replaces every map, so any views already held are dropped along with the old maps.
    */
   public void setViewTypeCount(int viewTypeCount)
   {
      if (viewTypeCount < 1)
      {
         throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
      }
      //noinspection unchecked
      HashMap<Long, View>[] scrapViews = new HashMap[viewTypeCount];
      for (int i = 0; i < viewTypeCount; i++)
      {
         scrapViews[i] = new HashMap<Long, View>();
      }
      mViewTypeCount = viewTypeCount;
      mCurrentScrap = scrapViews[0];
      mScrapViews = scrapViews;

   }

   public void addScrapViewToMeasure(View view)
   {
      // Long.MIN_VALUE is the key that getScrapView checks for a measuring view.
      addScrapView(view, Long.MIN_VALUE);
   }

   public void addScrapView(View view, Long id)
   {
      if (view == null)
      {
         Log.w(getClass(), "got a crap view which is null, ignoring that");
         return;
      }
      // The params must be ModularLayoutParams. A view without params is ignored.
      ModularLayoutParams lp = (ModularLayoutParams) view.getLayoutParams();
      if (lp == null)
      {
         return;
      }
      int viewType = lp.viewType;
      if (!shouldRecycleViewType(viewType))
      {
         // Views of a type that is not recycled leave right away through the listener.
         mRecyclerListener.RB_removeDetachedView(view);
         return;
      }
      view.clearFocus();
      // shouldReloadView only checks whether the tag exists, so the value false still means "no
      // reload" until clearReload removes the tag.
      view.setTag(TAG_KEY_RELOAD, new Boolean(false));
      long myid;
      if (id == null)
      {
         myid = view.getId();
      }
      else
      {
         myid = id;
      }
      view.onStartTemporaryDetach();
      // The id is cast to int, so only its low 32 bits remain. For Long.MIN_VALUE this gives 0.
      view.setId((int) myid);
      // With a single type, the view goes into mCurrentScrap whatever its viewType says.
      if (mViewTypeCount == 1)
      {
         // A duplicate key replaces the stored view, and the old view is removed through the
         // listener.
         View v2 = mCurrentScrap.get(myid);
         if (v2 != null)
         {
            mRecyclerListener.RB_removeDetachedView(v2);

         }
         mCurrentScrap.put(myid, view);
      }
      else
      {
         // viewType must be less than the type count, or the array index fails.
         View v2 = mScrapViews[viewType].get(myid);
         if (v2 != null)
         {
            mRecyclerListener.RB_removeDetachedView(v2);

         }
         mScrapViews[viewType].put(myid, view);
      }
      if (mRecyclerListener != null)
      {
         mRecyclerListener.RB_onMovedToScrapHeap(view);
      }
   }

   public boolean shouldRecycleView(View view)
   {
      ModularLayoutParams lp = (ModularLayoutParams) view.getLayoutParams();
      // Unlike addScrapView, this expects the view to have layout params.
      return shouldRecycleViewType(lp.viewType);
   }

   /**
    * Returns true if the view carries no reload tag. Views put on the scrap heap get the tag, clearReload removes it.
    */
   public boolean shouldReloadView(View view)
   {

      Object reloadTag = view.getTag(TAG_KEY_RELOAD);
      return (reloadTag == null);
   }

   public View getScrapViewToMeasure(int position)
   {
      return getScrapView(position, Long.MIN_VALUE);
   }

   /**
    * Returns the key with the largest absolute difference from id, and the first key met wins a
    * tie. Example: keys 3, 10 and 42 with id 12 give distances 9, 2 and 30, so 42 is returned.
    * Callers pass only non-empty maps.
    */
   public long getMaxDistView(long id, HashMap<Long, View> map)
   {
      long maxDist = 0;
      Long maxDistId = null;
      for (Long l : map.keySet())
      {
         if (maxDistId == null)
         {
            maxDist = Math.abs(l - id);
            maxDistId = l;
         }
         else
         {
            long curDist = Math.abs(l - id);
            if (curDist > maxDist)
            {
               maxDistId = l;
               maxDist = curDist;
            }
         }
      }
      return maxDistId;
   }


   /**
    * Order: the exact id, then (with several types) the measuring view, then the farthest view
    * once the miss counter is used up. position is only used to ask the listener for the view
    * type. An unknown type or an empty heap returns null.
    */
   public View getScrapView(int position, long hashid)
   {
      View retval = null;
      if (mViewTypeCount == 1)
      {

         // An empty heap returns null without touching the counter.
         if (mCurrentScrap.size() > 0)
         {
            retval = mCurrentScrap.remove(hashid);
            if (retval == null)
            {
               // Example with the reset value 3: the first three misses return null so the caller
               // creates new views. Every later miss takes the farthest view until the counter is
               // reset.
               if (mScrapCounter > 0)
               {
                  mScrapCounter--;
               }
               else
               {
                  retval = mCurrentScrap.remove(getMaxDistView(hashid, mCurrentScrap));
               }
            }

         }
      }
      else
      {
         // This call is the only use of position.
         int itemviewType = mRecyclerListener.RB_getItemViewType(position);
         if ((itemviewType >= 0) && (itemviewType < mScrapViews.length))
         {


            HashMap<Long, View> viewsOfThisType = mScrapViews[itemviewType];
            if (viewsOfThisType.size() > 0)
            {
               retval = viewsOfThisType.remove(hashid);
               if (retval == null)
               {
                  //second: try to grab onto an invalid
                  retval = viewsOfThisType.remove(Long.MIN_VALUE);
                  if (retval != null)
                  {
                     // A reused measuring view gets Integer.MIN_VALUE as its id.
                     retval.setId(Integer.MIN_VALUE);
                  }
               }
               if (retval == null)
               {
                  if (mScrapCounter > 0)
                  {
                     mScrapCounter--;
                  }
                  else
                  {
                     retval = viewsOfThisType.remove(getMaxDistView(hashid, viewsOfThisType));
                  }
               }

            }

         }
      }
      return retval;
   }

   public void resetScrapCounter()
   {
      mScrapCounter = mScrapCounterReset;
   }

   public void setNumberOfViewsToKeep(int count)
   {
      // Takes effect at the next reset. A value of 0 or less makes the first miss take the
      // farthest view.
      mScrapCounterReset = Math.max(0, count);
   }

   public void clear()
   {
      Iterator<Map.Entry<Long, View>> it = null;
      Map.Entry<Long, View> entry = null;
      if (mViewTypeCount == 1)
      {
         it = mCurrentScrap.entrySet().iterator();
         while (it.hasNext())
         {
            entry = it.next();
            mRecyclerListener.RB_removeDetachedView(entry.getValue());
            // Removing through the iterator empties the map during the loop without a
            // ConcurrentModificationException.
            it.remove();
         }

      }
      else
      {
         int numberOfTypes = mViewTypeCount;
         for (int i = 0; i < numberOfTypes; i++)
         {
            it = mScrapViews[i].entrySet().iterator();
            while (it.hasNext())
            {
               entry = it.next();
               mRecyclerListener.RB_removeDetachedView(entry.getValue());
               it.remove();

            }
         }
      }
      resetScrapCounter();

   }

   /**
    * Unlike clear, this keeps the views in the maps and leaves the counter alone.
    */
   public void clearFocusAndRemoveDetachedView()
   {
      if (mViewTypeCount == 1)
      {
         for (Map.Entry<Long, View> curEntry : mCurrentScrap.entrySet())
         {
            curEntry.getValue().clearFocus();
            if (mRecyclerListener != null)
            {
               mRecyclerListener.RB_removeDetachedView(curEntry.getValue());
            }
         }
      }
      else
      {
         int numberOfTypes = mViewTypeCount;
         for (int i = 0; i < numberOfTypes; i++)
         {
            for (Map.Entry<Long, View> curEntry : mScrapViews[i].entrySet())
            {
               curEntry.getValue().clearFocus();
               if (mRecyclerListener != null)
               {
                  mRecyclerListener.RB_removeDetachedView(curEntry.getValue());
               }
            }
         }
      }
   }

   /**
    * After this, shouldReloadView returns true for every stored view.
    */
   public void clearReload()
   {
      if (mViewTypeCount == 1)
      {
         for (Map.Entry<Long, View> curEntry : mCurrentScrap.entrySet())
         {
            curEntry.getValue().setTag(TAG_KEY_RELOAD, null);
         }
      }
      else
      {
         int numberOfTypes = mViewTypeCount;
         for (int i = 0; i < numberOfTypes; i++)
         {
            for (Map.Entry<Long, View> curEntry : mScrapViews[i].entrySet())
            {
               curEntry.getValue().setTag(TAG_KEY_RELOAD, null);
            }
         }
      }
   }

   public void logIds()
   {
      if (mViewTypeCount == 1)
      {
         for (Map.Entry curEntry : mCurrentScrap.entrySet())
         {
            Log.d(getClass(), "### recycler view hash " + curEntry.getKey() + " id: " + ((View) curEntry.getValue()).getId());
         }
      }
      else
      {
         int numberOfTypes = mViewTypeCount;
         for (int i = 0; i < numberOfTypes; i++)
         {
            for (Map.Entry curEntry : mScrapViews[i].entrySet())
            {
               Log.d(getClass(), "### recycler view hash " + curEntry.getKey() + " id: " + ((View) curEntry.getValue()).getId());
            }
         }
      }
   }

   private void logIds(int type)
   {
      for (Map.Entry curEntry : mScrapViews[type].entrySet())
      {
         Log.d(getClass(), "### recycler view hash " + curEntry.getKey() + " id: " + ((View) curEntry.getValue()).getId());
      }
   }


   @Override
   protected void finalize()
   {
      // The removal is posted to the main looper because finalize runs off the UI thread. The
      // lambda reads the fields later, when it runs there.
      new Handler(Looper.getMainLooper()).post(() -> {
         if (mScrapViews != null)
         {
            for (HashMap<Long, View> list : mScrapViews)
            {
               if (list != null)
               {
                  for (View v : list.values())
                  {
                     if (v != null)
                     {
                        mRecyclerListener.RB_removeDetachedView(v);
                     }
                  }
               }

            }
         }
         // mCurrentScrap is normally mScrapViews[0] and was already handled above. This branch
         // only covers a map that is not in the array.
         if (mCurrentScrap != null && (mScrapViews == null || mScrapViews[0] != mCurrentScrap))
         {
            for (View v : mCurrentScrap.values())
            {
               if (v != null)
               {
                  mRecyclerListener.RB_removeDetachedView(v);

               }
            }
         }
      });

   }

   /**
    * A negative type means the view is not recycled.
    */
   public boolean shouldRecycleViewType(int itemviewType)
   {
      return itemviewType >= 0;
   }

}
