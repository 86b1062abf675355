package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A bundle (library) that the app contains, with the licenses it comes under, as the bundles
 * describe themselves in XML: every {@value #RESOURCE} on the class path holds
 * {@code <bundle name=".."><license name=".." type=".." link=".." author=".." module=".."/></bundle>}
 * entries (the license attributes are the keys of {@link de.brilaro.android.core.info.InfoBuild.License}).
 */
public class InfoBundle {

    public static final String RESOURCE = "META-INF/licenses.xml";

    private final String mName;
    private final List<Map<String, String>> mLicenses;

    public InfoBundle(String name, List<Map<String, String>> licenses) {
        mName = name;
        mLicenses = Collections.unmodifiableList(licenses);
    }

    public String getName() {
        return mName;
    }

    public List<Map<String, String>> getLicenses() {
        return mLicenses;
    }

    @Override
    public String toString() {
        return mName + mLicenses;
    }

    /**
     * The bundles of all license descriptions on the class path; a description that cannot be
     * read is logged and skipped.
     */
    public static List<InfoBundle> getXMLBundles() {
        List<InfoBundle> bundles = new ArrayList<>();
        Enumeration<URL> urls;
        try {
            urls = InfoBundle.class.getClassLoader().getResources(RESOURCE);
        } catch (Exception e) {
            LoggerFactory.getLogger(InfoBundle.class).warn("cannot list {}", RESOURCE, e);
            return bundles;
        }
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            try (InputStream in = url.openStream()) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("bundle");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element bundle = (Element) nodes.item(i);
                    List<Map<String, String>> licenses = new ArrayList<>();
                    NodeList licenseNodes = bundle.getElementsByTagName("license");
                    for (int j = 0; j < licenseNodes.getLength(); j++) {
                        NamedNodeMap attributes = licenseNodes.item(j).getAttributes();
                        Map<String, String> license = new LinkedHashMap<>();
                        for (int k = 0; k < attributes.getLength(); k++) {
                            license.put(attributes.item(k).getNodeName(), attributes.item(k).getNodeValue());
                        }
                        licenses.add(license);
                    }
                    bundles.add(new InfoBundle(bundle.getAttribute("name"), licenses));
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(InfoBundle.class).warn("cannot read {}", url, e);
            }
        }
        return bundles;
    }
}
