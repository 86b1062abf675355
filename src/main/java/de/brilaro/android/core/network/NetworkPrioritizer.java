package de.brilaro.android.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;

/**
 * Priorize network type
 */
public class NetworkPrioritizer {

    /**
     * Stack shared by every caller in the process and popped last-in first-out. On API 21 and
     * later it holds the previous process default Network, which may be null; on older platforms
     * it holds boxed preference ints.
     */
    static ArrayList mNetworkPrefs = new ArrayList();

    /**
     * Call this function to prioritize the given network type.
     * Each call to this function adds the prioritization. Use popNetworkPreference() to pop previous priortizations.
     * <p/>
     * Example:
     * <code>
     * NetworkPrioritizer.prioritizeNetworkType(context, ConnectivityManager.TYPE_MOBILE);
     * doDownload();
     * NetworkPrioritizer.popNetworkPreference(context);
     * </code>

     * @param ctx
     * @param type ConnectivityManager Network type like {@link ConnectivityManager#TYPE_MOBILE} or {@link ConnectivityManager#TYPE_WIFI}
     * @return
     */
    public static synchronized boolean prioritizeNetworkType(Context ctx, int type) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 21 the preference is applied by binding the process default network rather than
        // the global network preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network n : networks) {
                // The first network of the requested type wins.
                NetworkInfo info = cm.getNetworkInfo(n);
                if (info != null && info.getType() == type) {
                    // Change default connection:
                    try {
                        // The old default is pushed only after setProcessDefaultNetwork returns,
                        // so a call that throws leaves the stack unchanged.
                        Network curr = ConnectivityManager.getProcessDefaultNetwork();
                        ConnectivityManager.setProcessDefaultNetwork(n);
                        mNetworkPrefs.add(curr);
                        return true;
                    }
                    catch (Exception ignore) {
                        return false;
                    }
                }
            }
            // No network of this type exists: false is returned and nothing is pushed.
            return false;
        }
        else {
            // Older platforms: save the current global preference before replacing it, so pop can
            // restore it.
            final int curr = cm.getNetworkPreference();
            mNetworkPrefs.add(new Integer(curr));
            cm.setNetworkPreference(type);
            return true;
        }
    }

    /**
     * Call this function to pop previous priortizations, that have been added by calling prioritizeNetworkType()
     * <p/>
     * Example:
     * <code>
     * NetworkPrioritizer.prioritizeNetworkType(context, ConnectivityManager.TYPE_MOBILE);
     * doDownload();
     * NetworkPrioritizer.popNetworkPreference(context);
     * </code>

     * @param ctx
     * @return false if there is no network prioritization left to pop
     */
    public static synchronized boolean popNetworkPreference(Context ctx) {
        if (mNetworkPrefs.size() == 0) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int i = mNetworkPrefs.size() - 1;
            try {
                Network network = (Network) mNetworkPrefs.get(i);
                // The entry is removed before restoring. A failed restore therefore consumes it
                // and falls back to the next older entry. The recursion ends when the stack is
                // empty and the method returns false.
                mNetworkPrefs.remove(i);

                // Reset default connection:
                if (ConnectivityManager.setProcessDefaultNetwork(network)) {
                    return true;
                }
                else {
                    // If there are more network preferences on the list, iterate the network preferences:
                    return popNetworkPreference(ctx);
                }
            }
            catch (Exception ignore) {
                // If there are more network preferences on the list, iterate the network preferences:
                return popNetworkPreference(ctx);
            }
        }
        else {

            final int i = mNetworkPrefs.size() - 1;
            final Integer prev = (Integer) mNetworkPrefs.remove(i);
            // Unboxed back to the int preference saved by prioritizeNetworkType.
            cm.setNetworkPreference(prev);
            return true;
        }
    }

    /**
     * Create NetworkPreference to prioritize network type with autopop functionality
     * <p/>
     * NetworkPreference is auto poped when the object is finalized or when manually calling [destroy].
     * Example:
     * <code>
     * NetworkPreference np = new NetworkPreference(this, ConnectivityManager.TYPE_MOBILE);
     * doDownload();
     * np.destroy(); // NetworkPreference is auto poped on that line
     * </code>
     * You also can have multiple NetworkPreferences
     * <code>
     * np1 = new NetworkPreference(this, ConnectivityManager.TYPE_MOBILE);
     * np2 = new NetworkPreference(this, ConnectivityManager.TYPE_WIFI);
     * ...
     * np2.destroy(); // np2 is now destroyed
     * np1.destroy(); // np1 is now destroyed
     * </code>
     */
    public static class NetworkPreference {

        /**
         * Non-null until destroy runs; it doubles as the flag that lets destroy and finalize pop
         * only once.
         */
        Context mContext;

        /**
         * create NetworkPreference and prioritize network type
         *
         * @param ctx
         * @param type
         */
        public NetworkPreference(Context ctx, int type) {
            mContext = ctx;
            // When nothing was pushed, mContext is cleared so destroy pops nothing.
            if (!NetworkPrioritizer.prioritizeNetworkType(ctx, type)) {
                mContext = null;
            }
        }

        /**
         * Destroys NetworkPreference and pops any network prioritization
         * If your code relies on prioritized network type, you always need to call this function or
         * let the object can be GCed.
         */
        public void destroy() {
            if (mContext != null) {
                NetworkPrioritizer.popNetworkPreference(mContext);
                mContext = null;
            }
        }

        /**
         * Runs on the garbage collector's schedule and pops whatever entry is on top of the shared
         * stack at that time.
         */
        @Override
        protected void finalize() {
            destroy();
        }
    }
}
