/*
 * Static DOM helpers that prepare calendar SVG documents. They embed CSS text in a style element
 * and strip top-level xml-stylesheet instructions. Removal of transfer layers and user texts is
 * delegated to CalendarSVGUtils. They also graft the children of a calendarium SVG into a normal
 * page in place of its first image. Lookups walk the tree depth first in document order and stop
 * at the first match.
 */
package de.brilaro.cewe.calendar;

import de.brilaro.cewe.ppm.CalendarSVGUtils;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

class CalendarUtils {
    /**
     * Adds one new text/css style element holding data as CDATA to the first defs in document
     * order, creating defs as the root's first child when there is none. Each call appends another
     * style element and keeps the existing ones; on an empty root, insertBefore with a null
     * reference appends.
     */
    static void addEmbeddedCSS(Document srcSVG, String data) throws DOMException, IOException {
        NodeList nodeListDefs = srcSVG.getElementsByTagName("defs");
        Node nDefs = null;
        if (nodeListDefs.getLength() == 0) {
            Element element = srcSVG.getDocumentElement();
            nDefs = srcSVG.createElement("defs");
            element.insertBefore(nDefs, element.getFirstChild());
        } else {
            nDefs = nodeListDefs.item(0);
        }
        Element nStyle = srcSVG.createElement("style");
        nStyle.setAttribute("type", "text/css");
        nDefs.appendChild(nStyle);
        nStyle.appendChild(srcSVG.createCDATASection(data));
    }

    static void removeCEWENodesAndAttributes(Document doc) {
        CalendarSVGUtils.removeTransferLayersAndUserTexts(doc.getDocumentElement());
    }

    /**
     * Only direct children of the document are scanned, which is where xml-stylesheet processing
     * instructions sit. An instruction is removed only when its target is xml-stylesheet and its
     * data contains both href= and type="text/css.
     */
    static void removeStyleReferences(Document doc) {
        NodeList list = doc.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            if (node instanceof ProcessingInstruction) {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                String data = pi.getData();
                String target = pi.getTarget();
                if (data.contains("href=") && data.contains("type=\"text/css") && target.equals("xml-stylesheet")) {
                    doc.removeChild(node);
                    // the node list is live, so the next node now sits at index i
                    i--;
                }
            }
        }
    }

    /**
     * True when item or any descendant has an attribute named name with exactly value. Nodes
     * without attributes, such as text, return null maps, and len -1 skips the loop.
     */
    private static boolean hasAttribute(Node item, String name, String value) {
        NamedNodeMap attributes = item.getAttributes();
        int len = attributes == null ? -1 : attributes.getLength();
        for (int i = 0; i < len; i++) {
            Node attribute = attributes.item(i);
            String nodeName = attribute.getNodeName();
            if (name.equals(nodeName)) {
                String nodeValue = attribute.getNodeValue();
                if (value.equals(nodeValue)) {
                    return true;
                }
            }
        }

        NodeList childNodes = item.getChildNodes();
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node child = childNodes.item(i);
            if (hasAttribute(child, name, value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends to del, in pre-order, item and every descendant that carries an attribute named
     * attrib; the attribute value is not checked.
     */
    private static void getListNodeByAttribute(List<Node> del, Node item, String attrib) {
        NamedNodeMap attributes = item.getAttributes();
        int len = attributes == null ? -1 : attributes.getLength();
        for (int i = 0; i < len; i++) {
            String nodeName = attributes.item(i).getNodeName();
            if (attrib.equals(nodeName)) {
                del.add(item);
            }
        }

        NodeList childNodes = item.getChildNodes();
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node child = childNodes.item(i);
            getListNodeByAttribute(del, child, attrib);
        }
    }

    /**
     * Pre-order search by node name, which includes any namespace prefix, reporting only whether a
     * match exists.
     */
    private static boolean hasNode(Node item, String name) {
        String nodeName = item.getNodeName();
        if (name.equals(nodeName)) {
            return true;
        }

        NodeList childNodes = item.getChildNodes();
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node child = childNodes.item(i);
            if (hasNode(child, name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same pre-order search as hasNode, but returns the first matching node itself, or null.
     */
    public static Node getNode(Node item, String name) {
        String nodeName = item.getNodeName();
        if (name.equals(nodeName)) {
            return item;
        }

        NodeList childNodes = item.getChildNodes();
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node child = childNodes.item(i);
            Node node = getNode(child, name);
            if (node != null) {
                return node;
            }
        }

        return null;
    }

    /**
     * Removes the first image below the normal page's root and appends deep copies of all the
     * calendarium root's children to that image's parent. They land after the parent's remaining
     * children, not at the image's old position. Without an image the page is left as is.
     * Importing leaves the source list unchanged, so iterating it while appending is stable.
     */
    static void addCalendariumNormalPage(Document docSVGNormalPage, Document docSVGCalendarium) {

        // Replace the first image of the normal page with the content of the calendarium page.
        Node placeToPutCalendarium = getPlaceToPutCalendarium(docSVGNormalPage.getDocumentElement());
        if (placeToPutCalendarium == null)
            return;
        Node rootElement = docSVGCalendarium.getDocumentElement();
        NodeList childNodes = rootElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            placeToPutCalendarium.appendChild(
                    docSVGNormalPage.importNode(childNodes.item(i), true)
            );
        }

    }

    /**
     * Only removes the first image below the root; the parent returned by the search is discarded.
     */
    static void removeNodeNormalPage(Document docSVGNormalPage) {
        getPlaceToPutCalendarium(docSVGNormalPage.getDocumentElement());
    }

    /**
     * Pre-order search below item, without testing item itself: each child is checked, then its
     * subtree, before the next sibling. The first image found is detached and its parent returned;
     * null if there is none.
     */
    private static Node getPlaceToPutCalendarium(Node item) {
        NodeList childNodes = item.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if ("image".equals(child.getNodeName())) {
                Node parentNode = child.getParentNode();
                parentNode.removeChild(child);
                return parentNode;
            }

            Node rc = getPlaceToPutCalendarium(child);
            if (rc != null) {
                return rc;
            }
        }
        return null;
    }

}
