/*
 * Looks up a fixed list of bundle classes by name through reflection and reads static metadata
 * from each one it finds. gatherInformation calls each class's getProperties, collects the
 * returned maps into list and then calls onDone on the same thread. getAllBundles works on its
 * own: it also calls getLicenses and wraps the maps in Property, License and BundleInfo views. A
 * class that is absent at runtime, or whose methods are missing or fail, is left out.
 */
package de.brilaro.android.core.info;

import de.brilaro.android.core.api.API;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains informations about the references bundles
 *
 */
public class InfoBuild extends Info {

    /**
     * The classes are probed in this order, so results keep this order and simply omit any class
     * not found.
     */
    private static final String allClasses[] = {
            "de.brilaro.core.Bundle",
            "de.brilaro.vfsapi.Bundle",
            "de.brilaro.projectmanager.Bundle",
            "de.brilaro.supportiety.client.Bundle",
            "de.brilaro.athentech.perfectlyclear.Bundle",
            "de.brilaro.shoppingcart.Bundle",
            "de.brilaro.cewe.Bundle",
            "de.brilaro.bitmapapi.Bundle",
            "de.brilaro.cewe.locfinder.Bundle" };

    // Properties of the bundles found
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

    // public class License describing the format of licenses from bundles
    public static final class License {
        /**
         * getAllBundles sets this map directly; each getter looks up one key and returns null when
         * that key is absent.
         */
        private Map<String, String> values;

        public String getName() {
            return values.get("name");
        }

        public String getModuleDescription() {
            return values.get("module");
        }

        public String getType() {
            return values.get("type");
        }

        public String getLink() {
            return values.get("link");
        }

        public String getFullLicense() {
            return values.get("fulllicense");
        }

        public String getAuthor() {
            return values.get("author");
        }
    }

    // public class Property describing the format of properties from bundles
    public static final class Property {
        /**
         * Filled from a bundle's getProperties map; each getter reads one key and returns null
         * when that key is absent.
         */
        private Map<String, String> values;

        public String getBundleName() {
            return values.get("Bundle-Name");
        }

        public String getBundleVersion() {
            return values.get("Bundle-Version");
        }

        public String getBundleDescription() {
            return values.get("Bundle-Description");
        }

        public String getBundleGitCommit() {
            return values.get("Bundle-git-commit");
        }

        public String getBundlePackage() {
            return values.get("Bundle-SymbolicName");
        }
    }

    // public class BundleInfo encapsulate the data from a bundle which has been found on this machine
    public static class BundleInfo {
        private List<License> licenses;
        private Property properties;

        public BundleInfo(List<License> l, Property p) {
            licenses = l;
            properties = p;
        }

        public List<License> getLicenses() {
            return licenses;
        }

        public Property getProperties() {
            return properties;
        }
    }

    public InfoBuild() {
        super(8);
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        // list is not cleared first, so calling this again appends the found maps a second time.
        for (int i = 0; i < allClasses.length; i++) {
            hasClass(allClasses[i]);
        }
        l.onDone();
    }

    @Override
    public Object getSuccesValue(Item item) {
        return new Integer(API.SDK_CURRENT);
    }

    public List<Map<String, String>> getBundleList() {
        return list;
    }

    /**
     * Invokes the class's declared getProperties with a null receiver, so the method must be
     * static. Any reflection failure, including a non-static method or a result that is not a Map,
     * returns false and adds nothing to list.
     */
    private boolean hasClass(String classname) {
        try {
            Class c = Class.forName(classname);

            // Try loading properties
            Method met = c.getDeclaredMethod("getProperties");
            Map<String, String> map = (Map<String, String>) met.invoke(null);
            list.add(map);

            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Collects the properties and licenses of all known bundles which are available
     *
     * @return the found bundles
     */
    public static List<BundleInfo> getAllBundles() {
        // Each call builds fresh wrappers. getLicenses is called before getProperties, and a
        // bundle that lacks either method is dropped entirely.
        List<BundleInfo> result = new ArrayList<BundleInfo>();
        for (String classname : allClasses) {
            try {
                Class<?> c = Class.forName(classname);

                // Try loading license
                Method met = c.getDeclaredMethod("getLicenses");
                List<Map<String, String>> licenseresult = (List<Map<String, String>>) met.invoke(null);

                // Try loading properties
                met = c.getDeclaredMethod("getProperties");
                Map<String, String> map = (Map<String, String>) met.invoke(null);

                // Process results
                Property pro = new Property();
                pro.values = map;
                List<License> resultlicenses = new ArrayList<License>();
                // Creates one License per map, in the order that getLicenses returned them.
                for (Map<String, String> license : licenseresult) {
                    License lic = new License();
                    lic.values = license;
                    resultlicenses.add(lic);
                }
                result.add(new BundleInfo(resultlicenses, pro));

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
        return result;
    }

}
