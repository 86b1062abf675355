package de.brilaro.resourceDelegates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class allows us to work around shortcomings of the {@link android.support.v7.widget.AppCompatDrawableManager} class.
 * Using reflections, this class allows us to register custom inflate delegates which can handle a resourceId with custom code.
 */
public class DelegatingDrawableManager
{
	/**
	 * All four fields are set by the static block below. Any reflection failure there makes the
	 * whole class fail to initialize.
	 */
	final static private Class           inflateDelegateClass;
	final static private Method          addDelegateMethod;
	@SuppressLint("RestrictedApi")
	final static private Method          getDrawableMethod;
	@SuppressLint("RestrictedApi")
	final static private AppCompatDrawableManager drawableManager;
	
	/**
	 * This interface is for drawable resource.
	 */
	public interface InflateDelegate
	{
		/**
		 * Create a drawable from an inflation context, for a `drawable` resource reference.
		 * @param context The possibly style-themed context to inflate with.
		 * @param parser  The `drawable` xml node being referenced.
		 * @param attrs   The attributes of the `drawable` xml node.
		 * @param theme   The specific theme to fully resolve the resource under,
		 *                or null for the current theme set on `context`.
		 * @return A drawable inflated from the resource, or null to run standard
		 *         drawable inflation.
		 */
		Drawable createFromXmlInner(@NonNull Context context, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs, @Nullable Resources.Theme theme);
	}
	
	/**
	 * Wraps an InflateDelegate into a dynamic proxy implementing
	 * android.support.v7.widget.AppCompatDrawableManager$InflateDelegate, so that it can be registered at the
	 * AppCompatDrawableManager.
	 */
	protected static Object wrapDelegate(@NonNull final InflateDelegate delegate)
	{
		// The proxy uses AppCompatDrawableManager's class loader so that the reflected
		// InflateDelegate interface is visible to it.
		return Proxy.newProxyInstance(
				AppCompatDrawableManager.class.getClassLoader(),
				new Class[] { inflateDelegateClass },
				(proxy, method, args) -> {
					// The argument order is context, parser, attrs, theme, matching the support
					// library's createFromXmlInner signature.
					Context context = (Context) args[0];
					XmlPullParser parser = (XmlPullParser) args[1];
					AttributeSet attributeSet = (AttributeSet) args[2];
					Resources.Theme theme = (Resources.Theme)args[3];
					return delegate.createFromXmlInner(context, parser, attributeSet, theme);
				}
		);
	}
	
	/**
	 * Register a delegate for the given tag at the drawable manager of the support library. That
	 * delegate is thus invoked by 'drawableManager.getDrawable(...)'.
	 *
	 * @param tag      The tag to register the delegate for.
	 * @param delegate InflateDelegate to handle the resource
	 */
	public static void addDelegate(@NonNull String tag, @NonNull InflateDelegate delegate)
	{
		try
		{
			// The delegate's own exceptions arrive wrapped in InvocationTargetException and are
			// rethrown unchecked.
			addDelegateMethod.invoke(drawableManager, tag, wrapDelegate(delegate));
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
	}
	
    static
    {

        try
        {
            // The interface and methods are looked up by name because the support library does not
            // expose them publicly.
            inflateDelegateClass = Class.forName("android.support.v7.widget.AppCompatDrawableManager$InflateDelegate");

            Method m = AppCompatDrawableManager.class.getDeclaredMethod("addDelegate", String.class, inflateDelegateClass);
            // addDelegate is not public, so access checks must be disabled before invoking it.
            m.setAccessible(true);
            addDelegateMethod = m;

            m = AppCompatDrawableManager.class.getDeclaredMethod("get");
            m.setAccessible(true);
            // get() is static, so the receiver argument is ignored. The result is the singleton
            // that delegates are registered on.
            drawableManager = (AppCompatDrawableManager) m.invoke(AppCompatDrawableManager.class);
            getDrawableMethod = AppCompatDrawableManager.class.getDeclaredMethod("getDrawable", Context.class, int.class);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * @see android.support.v7.widget.AppCompatDrawableManager#getDrawable(Context, int)
     */
    public static Drawable getDrawable(Context context, @DrawableRes int resId)
    {
        try
        {
            // A Throwable from the reflective call is rethrown as a RuntimeException, so callers
            // see no checked exceptions.
            return (Drawable) getDrawableMethod.invoke(drawableManager, context, resId);
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }
	
}
