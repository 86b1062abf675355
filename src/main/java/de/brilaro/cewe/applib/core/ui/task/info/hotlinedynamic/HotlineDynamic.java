/*
 * Loads the app's hotline data from the asset hotline.xml through a DOM parser and collects phone,
 * email and customer service link entries; the package-private constructor takes an already parsed
 * root instead, and both go through read. Results are fixed after construction and handed out as
 * the internal lists.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.support.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.UIController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The hotline definition of the app: phones, emails and the customer service link, read from the
 * asset "hotline.xml". Without that asset the hotline has no entries.
 */
public class HotlineDynamic {
    static final String ASSET = "hotline.xml";

    private final List<HotlinePhoneDynamic> mPhones = new ArrayList<>();
    private final List<HotlineEmailDynamic> mEmails = new ArrayList<>();
    private String mLinkCustomerService;

    public HotlineDynamic(UIController controller) {
        try (InputStream in = controller.getContext().getAssets().open(ASSET)) {
            read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            LoggerFactory.getLogger(HotlineDynamic.class).warn("no hotline definition", e);
        }
    }

    HotlineDynamic(Element root) {
        read(root);
    }

    private void read(Element root) {
        // Tags are matched at any depth below the root.
        NodeList phones = root.getElementsByTagName("phone");
        for (int i = 0; i < phones.getLength(); ++i) {
            mPhones.add(new HotlinePhoneDynamic((Element) phones.item(i)));
        }
        NodeList emails = root.getElementsByTagName("email");
        for (int i = 0; i < emails.getLength(); ++i) {
            mEmails.add(new HotlineEmailDynamic((Element) emails.item(i)));
        }
        NodeList link = root.getElementsByTagName("linkCustomerService");
        if (link.getLength() > 0) {
            // Only the first linkCustomerService element counts, with surrounding whitespace
            // trimmed; without one the link stays null.
            mLinkCustomerService = link.item(0).getTextContent().trim();
        }
    }

    public List<HotlinePhoneDynamic> getPhones() {
        return mPhones;
    }

    public List<HotlineEmailDynamic> getEmails() {
        return mEmails;
    }

    @Nullable
    public String getLinkCustomerService() {
        return mLinkCustomerService;
    }
}
