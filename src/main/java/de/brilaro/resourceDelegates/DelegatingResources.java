package de.brilaro.resourceDelegates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.content.res.AppCompatResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class wraps a Resources instance and overrides some of its methods that are relevant to resolve drawables.
 * Based on the concept of delegation, user code may add delegates to this class, in order to intercept different
 * drawables in the Resources.getDrawable(...) methods.
 * The following methods of the class Resources are overridden:
 * <ul>
 * <li>getDrawable</li>
 * <li>getDrawableForDensity</li>
 * </ul>
 *
 * @see android.support.v7.content.res.AppCompatResources
 */
public class DelegatingResources extends ResourcesWrapper
{
    /**
     * Holds the ids currently being resolved on this thread. Because the field is static, the
     * guard applies across all DelegatingResources instances on the same thread.
     */
    private static final ThreadLocal<Set<Integer>> requestedIds = new ThreadLocal<Set<Integer>>()
    {
        @Override
        protected Set<Integer> initialValue()
        {
            return new HashSet<>();
        }
    };


    /**
     * This interface should be implemented to handle certain drawable while creating an instance of the DelegatingResources.
     */
    public interface DrawableDelegate
    {
        /**
         * Create a drawable from an inflation context, for a `drawable` resource reference.
         *
         * @param context The possibly style-themed context to inflate with.
         * @param resId   The resource which id should be inflated
         * @return A drawable inflated from the resource, or null to run standard
         * drawable inflation.
         */
        Drawable getDrawable(Context context, @DrawableRes int resId);
    }

    protected List<DrawableDelegate> mDrawableDelegates;
    /**
     * Weak, so this wrapper does not keep the context alive. Once the context is collected,
     * delegates are skipped and lookups fall through to the wrapped Resources.
     */
    protected WeakReference<Context> mContextRef;

    public DelegatingResources(@NonNull Context context, @NonNull Resources resources)
    {
        super(resources);
        mDrawableDelegates = new ArrayList<>();
        mContextRef = new WeakReference<>(context);
    }

    /**
     * Callback that is invoked by this class to check for valid delegates which might be able to handle the passed resId
     *
     * @param resId The resource id
     * @return The drawable or null if no delegate can handle the resource
     */
    protected final Drawable getDrawableFromDelegates(@DrawableRes int resId)
    {
        Context ctx = mContextRef.get();
        // A collected context means no delegate can run, so callers use the normal resource
        // lookup.
        if (ctx == null)
        {
            return null;
        }

        // avoid infinite recursion when delegates call back into this class
        if (requestedIds.get().contains(resId))
        {
            return null;
        }

        try
        {
            // The id is marked before any delegate runs. A delegate that loads the same id through
            // these Resources then gets null here and falls through to the standard lookup.
            requestedIds.get().add(resId);

            // Delegates are tried in the order they were added. The first non-null drawable wins.
            for (DrawableDelegate del : mDrawableDelegates)
            {
                Drawable val = del.getDrawable(ctx, resId);
                if (val != null)
                {
                    return val;
                }
            }
            return null;
        }
        finally
        {
            // Removed in finally so an exception from a delegate does not leave the id blocked for
            // later calls on this thread.
            requestedIds.get().remove(resId);
            if (requestedIds.get().isEmpty())
            {
                // Clears the thread-local once nothing is in progress, so the thread does not keep
                // an empty set.
                requestedIds.remove();
            }
        }
    }

    @Override
    public Drawable getDrawable(@DrawableRes int id) throws NotFoundException
    {
        // first, try delegates of our class
        Drawable res = getDrawableFromDelegates(id);
        if (res != null)
        {
            return res;
        }

        // second, let Android do its job...which might then call one of the overridden methods again
        return super.getDrawable(id);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawable(@DrawableRes int id, @Nullable Resources.Theme theme) throws NotFoundException
    {
        // first, try delegates of our class
        Drawable res = getDrawableFromDelegates(id);
        if (res != null)
        {
            return res;
        }

        // second, let Android do its job...which might then call one of the overridden methods again
        return super.getDrawable(id, theme);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawableForDensity(@DrawableRes int id, int density) throws NotFoundException
    {
        // first, try delegates of our class
        Drawable res = getDrawableFromDelegates(id);
        if (res != null)
        {
            return res;
        }

        // second, let Android do its job...which might then call one of the overridden methods again
        return super.getDrawableForDensity(id, density);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawableForDensity(int id, int density, @Nullable Resources.Theme theme)
    {
        // first, try delegates of our class
        Drawable res = getDrawableFromDelegates(id);
        if (res != null)
        {
            return res;
        }

        // second, let Android do its job...which might then call one of the overridden methods again
        return super.getDrawableForDensity(id, density, theme);
    }

    /**
     * Add a delegate that is invoked by this class.
     */
    public void addDelegate(DrawableDelegate del)
    {
        mDrawableDelegates.add(del);
    }

    /**
     * Add a delegate that is using compat's AppCompatResources, in order to load drawables.
     */
    public DelegatingResources withCompatDelegate()
    {
        // AppCompatResources may call back into this Resources for the same id. The recursion
        // guard then returns null, so that inner call uses the standard lookup.
        addDelegate((context, resId) -> AppCompatResources.getDrawable(context, resId));
        return this;
    }

    public DelegatingResources withDelegate(DrawableDelegate del)
    {
        addDelegate(del);
        return this;
    }

    /**
     * Create a DelegatingResources instance that wraps another Resources and provides an extension point to apply delegates
     */
    public static DelegatingResources wrap(Context context, Resources resources)
    {
        return new DelegatingResources(context, resources);
    }

}
