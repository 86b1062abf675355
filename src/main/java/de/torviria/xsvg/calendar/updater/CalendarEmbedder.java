/*
 * Finds use and image elements that carry a 'cal' attribute in the CeWe namespace and link a whole
 * SVG file, and replaces each with a group holding that file's content. embedIfRequired gathers
 * all such links with collectLinks first and only then embeds them through embed, which parses the
 * file, builds the placed group and prefixes nested 'cal' values via prefixCalValues. Content
 * brought in this way is not searched again for further links.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.factory.DocumentFactory;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.XLinkAttribute;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Embeds calendar blocks kept in separate SVG files: a use or image element with a 'cal' value
 * that links an SVG file is replaced by a group holding that file's content, placed at the
 * element's x and y. The 'cal' value of the linking element is put in front of every 'cal' value
 * inside, so a block of "day23" elements linked with cal="m03_" becomes "m03_day23".
 */
final class CalendarEmbedder
{
    private CalendarEmbedder()
    {
    }

    static void embedIfRequired(Element root, URI documentURI) throws CeWeSVGDocumentException
    {
        // Links are gathered before any is replaced, because replaceChild during the walk would
        // break the sibling chain the walk follows.
        List<Element> links = new ArrayList<Element>();
        collectLinks(root, links);
        for (Element link : links)
        {
            embed(link, documentURI);
        }
    }

    /**
     * Depth first walk; a matching element is added and its children are skipped, so a link inside
     * a link is never collected.
     */
    private static void collectLinks(Element element, List<Element> links)
    {
        if ((DOMUtil.hasTagName(element, SVGTag.USE) || DOMUtil.hasTagName(element, SVGTag.IMAGE))
                && element.hasAttributeNS(AbstractCalendarUpdater.CEWE_NS, AbstractCalendarUpdater.CAL_ATTRIBUTE)
                && isSvgFileLink(DOMUtil.getAttributeString(element, XLinkAttribute.HREF)))
        {
            links.add(element);
            return;
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                collectLinks((Element) n, links);
            }
        }
    }

    /**
     * Accepts only a reference to a separate file: no fragment part and a .svg ending in any case,
     * e.g. "blocks/Month.SVG" passes while "cal.svg#m1" and null do not.
     */
    private static boolean isSvgFileLink(String href)
    {
        return href != null && !href.startsWith("#") && !href.contains("#") && href.toLowerCase().endsWith(".svg");
    }

    private static void embed(Element link, URI documentURI) throws CeWeSVGDocumentException
    {
        final String href = DOMUtil.getAttributeString(link, XLinkAttribute.HREF);
        // A relative href is resolved against the document, e.g. "m03.svg" next to "dir/main.svg"
        // gives "dir/m03.svg"; without a document URI the href is used as it stands.
        final URI blockURI = documentURI == null ? URI.create(href) : documentURI.resolve(href);
        final Document block;
        try
        {
            block = DocumentFactory.newDocumentBuilderFactory().newDocumentBuilder().parse(blockURI.toString());
        }
        catch (Exception e)
        {
            throw new CeWeSVGDocumentException("Could not embed calendar " + blockURI, e);
        }
        final String prefix = link.getAttributeNS(AbstractCalendarUpdater.CEWE_NS, AbstractCalendarUpdater.CAL_ATTRIBUTE);
        final Document target = link.getOwnerDocument();
        final Element group = DOMUtil.createElement(target, SVGTag.GROUP);
        final float x = DOMUtil.getAttributeFloat(link, SVGAttribute.X);
        final float y = DOMUtil.getAttributeFloat(link, SVGAttribute.Y);
        String transform = DOMUtil.getAttributeString(link, SVGAttribute.TRANSFORM);
        String translate = "translate(" + x + " " + y + ")";
        // The translate comes after an existing transform, so in SVG it acts first, in the link's
        // own coordinates: x=10, y=20 with "scale(2)" gives "scale(2) translate(10.0 20.0)",
        // placing the block at (20, 40).
        DOMUtil.setAttributeString(group, SVGAttribute.TRANSFORM, transform == null ? translate : transform + " " + translate);
        // Only the children of the block's root are copied, not the root's own attributes; text
        // and comment nodes are imported unchanged.
        for (Node n = block.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
        {
            Node copy = target.importNode(n, true);
            if (copy instanceof Element)
            {
                prefixCalValues((Element) copy, prefix);
            }
            group.appendChild(copy);
        }
        // The group takes the link's place among its siblings, so the drawing order stays the
        // same.
        link.getParentNode().replaceChild(group, link);
    }

    private static void prefixCalValues(Element element, String prefix)
    {
        if (element.hasAttributeNS(AbstractCalendarUpdater.CEWE_NS, AbstractCalendarUpdater.CAL_ATTRIBUTE))
        {
            String value = element.getAttributeNS(AbstractCalendarUpdater.CEWE_NS, AbstractCalendarUpdater.CAL_ATTRIBUTE);
            // The value is set again under the attribute's existing qualified name, so its
            // namespace prefix in the markup is kept.
            element.setAttributeNS(AbstractCalendarUpdater.CEWE_NS, element.getAttributeNodeNS(AbstractCalendarUpdater.CEWE_NS,
                    AbstractCalendarUpdater.CAL_ATTRIBUTE).getName(), prefix + value);
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                prefixCalValues((Element) n, prefix);
            }
        }
    }
}
