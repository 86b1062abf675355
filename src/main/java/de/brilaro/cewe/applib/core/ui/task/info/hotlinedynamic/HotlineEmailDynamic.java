/*
 * Wraps a hotline email element and reads the text of its first address and subject descendants on
 * demand. Either getter returns null when no such element exists.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.support.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HotlineEmailDynamic {
    private NodeList mAddress = null;
    private NodeList mSubject = null;

    HotlineEmailDynamic(Element element) {
        mAddress = element.getElementsByTagName("address");
        mSubject = element.getElementsByTagName("subject");
    }

    /**
     * getElementsByTagName matches descendants at any depth in document order, so only the first
     * match is used.
     */
    @Nullable
    public String getAddress() {
        if (mAddress == null || mAddress.getLength() == 0) {
            return null;
        }

        return mAddress.item(0).getTextContent();
    }

    @Nullable
    public String getSubject() {
        if (mSubject == null || mSubject.getLength() == 0) {
            return null;
        }

        return mSubject.item(0).getTextContent();
    }
}
