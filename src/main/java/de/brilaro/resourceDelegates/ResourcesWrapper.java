package de.brilaro.resourceDelegates;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resources over the same assets, display metrics and configuration as the wrapped instance, which
 * answers the drawable lookups that subclasses pass on.
 */
public class ResourcesWrapper extends Resources
{
    private final Resources mWrapped;

    public ResourcesWrapper(Resources wrapped)
    {
        super(wrapped.getAssets(), wrapped.getDisplayMetrics(), wrapped.getConfiguration());
        mWrapped = wrapped;
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException
    {
        return mWrapped.getDrawable(id);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException
    {
        return mWrapped.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) throws NotFoundException
    {
        return mWrapped.getDrawableForDensity(id, density);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme)
    {
        return mWrapped.getDrawableForDensity(id, density, theme);
    }
}
