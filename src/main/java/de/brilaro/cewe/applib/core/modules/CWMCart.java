/*
 * Keeps the user's current shopping cart and a remembered checkout login on disk, and hands out
 * the XTCICartManager that works on the cart. On module creation it makes the cart folder, loads
 * the login file and opens the cart. switchToCart later replaces the current cart id, folder and
 * manager together, under the object's lock. Each manager is built from the workspace, resources
 * and XTCI modules, which are looked up through the module manager. Changes reach disk only
 * through commit and commitLogin.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.XTCICartManager;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.shoppingcart.Cart;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * Holds the shopping cart of the user's projects (stored in the folder "cart" of the app's files)
 * and the login remembered for the checkout. Besides the main cart, temporary carts (folder
 * "cart/tmp/&lt;id&gt;") can be switched to; {@link #switchToCart(String)} with null returns to the
 * main cart.
 */
public class CWMCart extends CWModule {
    public static final String ID = CWMCart.class.getName();

    private static final String FOLDER           = "cart";
    private static final String TEMPORARY_FOLDER = "tmp";
    private static final String CART_PROPERTIES  = "cart.cfg";
    private static final String LOGIN_FILE       = "login.cfg";
    private static final String LOGIN            = "login";
    private static final String PASSWORD         = "password";

    private final Context                               mContext;
    private final Class<? extends AbsCWMWorkspace>      mWorkspaceModule;
    private CWModuleManager                             mManager;
    private String                                      mCartId;
    private File                                        mCartFolder;
    private XTCICartManager                             mCartManager;
    private TypedMap                                    mLogin;

    public CWMCart(Context app, Class<? extends AbsCWMWorkspace> workspaceModule, String workspaceId) {
        // Declares the modules that openCart looks up, with the workspace named by the id the
        // caller passes. The resources module is named in full because a CWMResources class also
        // exists in this package.
        super(ID, new ModuleDependency(workspaceId), new ModuleDependency(CWMConfiguration.ID),
              new ModuleDependency(CWMXTCIService.ID), new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID));
        mContext = app;
        mWorkspaceModule = workspaceModule;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException {
        // Stored first, because openCart reads the workspace, resources and XTCI modules through
        // it.
        mManager = manager;
        File root = getRootFolder();
        // An existing folder is kept; only a missing folder that cannot be created makes the
        // module fail.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new CriticalModuleException("cannot create the cart folder " + root);
        }
        try {
            mLogin = new TypedMap(new File(root, LOGIN_FILE));
            // mCartId starts as null, so the first creation opens the main cart; a later creation
            // reopens whichever cart was current.
            openCart(mCartId);
        } catch (IOException e) {
            throw new CriticalModuleException(e);
        }
    }

    private File getRootFolder() {
        return new File(mContext.getFilesDir(), FOLDER);
    }

    private File getTemporaryFolder() {
        return new File(getRootFolder(), TEMPORARY_FOLDER);
    }

    private synchronized void openCart(String cartId) throws IOException {
        // null selects the root "cart" folder and an id selects "cart/tmp/<id>", e.g. "abc" gives
        // the files folder's cart/tmp/abc.
        File folder = cartId == null ? getRootFolder() : new File(getTemporaryFolder(), cartId);
        // Checked before the Cart is built, so only a folder that has no stored properties file
        // gets default properties.
        boolean isNew = !new File(folder, CART_PROPERTIES).exists();
        Cart cart = new Cart(folder);
        XTCICartManager manager = new XTCICartManager(cart,
                                                      mManager.getModule(mWorkspaceModule).getWorkspace(),
                                                      mManager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory(),
                                                      mManager.getModule(CWMXTCIService.class).getXTCI());
        if (isNew) {
            try {
                manager.resetProperties();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(getClass()).warn("the new cart has no default properties yet", e);
            }
        }
        // The fields change only after the manager is built, so if building it throws, the
        // previous cart stays current.
        mCartId = cartId;
        mCartFolder = folder;
        mCartManager = manager;
    }

    /**
     * Makes the cart of the id the current one (null: the main cart); a temporary cart that does
     * not exist yet starts empty.
     */
    public synchronized void switchToCart(String cartId) {
        // Null-aware comparison: switching to the cart that is already current, null to null
        // included, does nothing. Switching away does not commit the cart that was current.
        if (cartId == null ? mCartId == null : cartId.equals(mCartId)) {
            return;
        }
        try {
            openCart(cartId);
        } catch (IOException e) {
            throw new RuntimeException("cannot open the cart " + cartId, e);
        }
    }

    /**
     * Deletes all temporary carts except the current one.
     */
    public synchronized void deleteTemporaryCarts() {
        File[] carts = getTemporaryFolder().listFiles();
        // listFiles gives null when the tmp folder does not exist, e.g. before any temporary cart
        // was opened.
        if (carts == null) {
            return;
        }
        for (File cart : carts) {
            // File.equals compares paths, and both paths are built from getTemporaryFolder, so the
            // open temporary cart matches and is kept. When the main cart is current, every
            // temporary cart is deleted.
            if (!cart.equals(mCartFolder)) {
                delete(cart);
            }
        }
    }

    private static void delete(File file) {
        // Children go first, since a directory can only be removed once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A failed delete is only logged, and only when the file still exists.
        if (!file.delete() && file.exists()) {
            LoggerFactory.getLogger(CWMCart.class).warn("cannot delete {}", file);
        }
    }

    public synchronized XTCICartManager getCartmanager() {
        return mCartManager;
    }

    /**
     * The properties of the current cart (changes go straight into the cart).
     */
    public CEWECartProperties getProperties() {
        return new CEWECartProperties(getCartmanager().getCart().getProperties());
    }

    public boolean isCartEmpty() {
        return getCartmanager().getCart().getOrders().isEmpty();
    }

    /**
     * Stores the current cart.
     */
    public void commit() {
        try {
            getCartmanager().getCart().commit();
        } catch (IOException e) {
            throw new RuntimeException("cannot store the cart", e);
        }
    }

    /**
     * Empties the current cart, gives it fresh properties and stores it.
     */
    public void clear() {
        // resetCart changes the cart in memory; commit then writes the result.
        getCartmanager().resetCart();
        commit();
    }

    /**
     * Drops all properties of the current cart and stores it.
     */
    public synchronized void clearAllProperties() {
        // The file is removed and a TypedMap is made over the same path, so the cart gets empty
        // properties that commit writes back to that file.
        File file = new File(mCartFolder, CART_PROPERTIES);
        if (file.exists() && !file.delete()) {
            throw new RuntimeException("cannot delete " + file);
        }
        try {
            // mCartManager and mCartFolder are read directly; the method's lock keeps them in step
            // with switchToCart.
            mCartManager.getCart().setProperties(new TypedMap(file));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        commit();
    }

    public String getRememberedLogin() {
        return mLogin.getEntry(LOGIN).getValue();
    }

    public String getRememberedPassword() {
        return mLogin.getEntry(PASSWORD).getValue();
    }

    /**
     * Remembers the login (null forgets it) and stores it.
     */
    public void rememberLogin(String login) {
        // Written to disk at once. If the write fails, commitLogin only logs it and the value
        // stays in memory alone.
        mLogin.getEntry(LOGIN).setValue(login);
        commitLogin();
    }

    public void clearPassword() {
        // Removes the password entry entirely instead of storing a null value.
        mLogin.remove(PASSWORD);
        commitLogin();
    }

    private void commitLogin() {
        try {
            mLogin.commit();
        } catch (IOException e) {
            // Errors are logged and not rethrown, so callers cannot tell whether the login was
            // stored.
            LoggerFactory.getLogger(getClass()).error("cannot store the remembered login", e);
        }
    }
}
