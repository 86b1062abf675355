/*
 * A lazily built composed SVG document that records slot documents in an ordered map and replays
 * them onto a real composed document once the base class initializes it. While uninitialized, most
 * queries are answered from the recorded slots or, for template-wide values, from the master slot
 * document, falling back to the superclass; once initialized, they are delegated to the
 * initialized document. Slot changes go to both the initialized document (if any) and the local
 * map, so that createCeWeSVGDocument can replay them later. Slot counts, slot IDs and text
 * bounding boxes always go through getInitializedDocument, whatever the state.
 */
package de.torviria.xsvg.lazy;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.factory.DocumentFactory;
import de.brilaro.core.collections.MultiKey;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("PMD")
public class LazyComposedSvgDocument extends LazySvgDocument implements CeWeComposedSVG {
    /**
     * Insertion order matters: it is the order in which slots are replayed in
     * createCeWeSVGDocument and the order of access keys in createKey. Values may be null, because
     * setSlotDocument stores whatever it receives.
     */
    private Map<String, CeWeSVGDocument> slots = new LinkedHashMap<String, CeWeSVGDocument>();
    /**
     * Always one of the slot values or null; it is matched against slot values by identity (==),
     * not equals.
     */
    private CeWeSVGDocument masterDocument;
    /**
     * Taken from the most recently set non-null slot document, whether or not that slot is the
     * master, and cleared when the master is removed or set to null.
     */
    private Layout appliedLayout;

    public LazyComposedSvgDocument(final CeWeSVGDocumentMetadata metadata,
            final AccessKeyProvider provider) {
        super(metadata, provider);
    }

    /**
     * Each slot is deep-copied, and the master is re-pointed to the copy of the slot it was
     * identical to, so the copy never shares the master with the source. The layout reference
     * itself is shared.
     */
    public LazyComposedSvgDocument(final LazyComposedSvgDocument other) {
        super(other);
        for (Map.Entry<String, CeWeSVGDocument> slot : other.slots.entrySet()) {
            CeWeSVGDocument slotDocClone = slot.getValue().deepCopy();
            slots.put(slot.getKey(), slotDocClone);
            if (other.masterDocument == slot.getValue()) {
                masterDocument = slotDocClone;
            }
        }
        appliedLayout = other.appliedLayout;
    }

    @Override
    protected synchronized CeWeComposedSVG initialize() {
        return (CeWeComposedSVG) super.initialize();
    }

    /**
     * Wraps the base document in a composed document and replays every recorded slot, flagging the
     * one identical to masterDocument as master; the checked exception is rethrown as
     * IllegalStateException.
     */
    @Override
    protected CeWeComposedSVG createCeWeSVGDocument(final CeWeSVGDocumentMetadata metadata) {
        try {
            // create a composedSVGDocument from the base document
            CeWeComposedSVG doc =
                    DocumentFactory.createCeWeComposedSVG(super.createCeWeSVGDocument(metadata));
            // set the slot-svgs
            for (Map.Entry<String, CeWeSVGDocument> slot : slots.entrySet()) {
                doc.setSlotDocument(slot.getKey(), slot.getValue(),
                        slot.getValue() == masterDocument);
            }
            return doc;
        } catch (CeWeSVGDocumentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected CeWeComposedSVG getInitializedDocument() {
        return (CeWeComposedSVG) super.getInitializedDocument();
    }

    @Override
    protected boolean isModified() {
        // Any recorded slot counts as a modification, even if its document is unchanged.
        return super.isModified() || slots.size() > 0;
    }

    /**
     * Builds a key of the base key followed by each slot's access key in map order; e.g. two slots
     * give a three-element array [base, keyA, keyB], so the same slots added in another order
     * yield a different key.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected MultiKey createKey() {
        int base = 1;
        Object[] idx = new Object[base + slots.values().size()];
        idx[0] = super.createKey();
        Iterator<CeWeSVGDocument> iter = slots.values().iterator();
        for (int i = base; i < idx.length; i++) {
            idx[i] = iter.next().getAccessKey();
        }

        return new MultiKey(idx);
    }

    @Override
    public boolean hasDefaultContent() {
        if (isInitialized()) {
            return getInitializedDocument().hasDefaultContent();
        }

        // Uninitialized: false as soon as one slot lacks default content, otherwise the base
        // decides.
        for (CeWeSVGDocument doc : slots.values()) {
            if (!doc.hasDefaultContent()) {
                return false;
            }
        }

        return super.hasDefaultContent();
    }

    @Override
    public Collection<String> getPriceClasses() {
        if (isInitialized()) {
            return getInitializedDocument().getPriceClasses();
        }

        // Price classes of all slots are concatenated; duplicates are kept because a list is used.
        Collection<String> result = new ArrayList<String>();
        for (CeWeSVGDocument doc : slots.values()) {
            result.addAll(doc.getPriceClasses());
        }
        return result;
    }

    @Override
    public Map<String, CeWeSVGDocument> getEmbeddedDocuments() throws CeWeSVGDocumentException {
        if (isInitialized()) {
            return getInitializedDocument().getEmbeddedDocuments();
        }

        // A read-only view over the live map, so later slot changes show through it.
        return Collections.unmodifiableMap(slots);
    }

    @Override
    public CeWeSVGDocument getSlotDocument(final String slotID) throws CeWeSVGDocumentException {
        // When no slot is recorded and the base reports no modification, the local map is empty
        // and this returns null for every ID.
        if (isModified()) {
            return getInitializedDocument().getSlotDocument(slotID);
        } else {
            return slots.get(slotID);
        }
    }

    @Override
    public void removeSlotDocument(final String slotID) throws CeWeSVGDocumentException {
        if (isInitialized()) {
            getInitializedDocument().removeSlotDocument(slotID);
        }
        // Removal also updates the local map, so a later initialization does not bring the slot
        // back; losing the master clears master and layout, and template-wide queries fall back to
        // the base.
        CeWeSVGDocument removed = slots.remove(slotID);
        if (removed != null && removed == masterDocument) {
            masterDocument = null;
            appliedLayout = null;
        }
    }

    @Override
    public void setSlotDocument(final String slotID, final CeWeSVGDocument slotDocument,
            final boolean isMaster) throws CeWeSVGDocumentException {
        // A new slot document on a template without default content will immediately modify the
        // document. There is no way to avoid that...
        if (!isInitialized() && slotDocument != null && !slotDocument.hasDefaultContent()) {
            // Initializing before the put below matters: the replay then runs without this slot,
            // and the call that follows adds it exactly once.
            initialize();
        }

        if (isInitialized()) {
            getInitializedDocument().setSlotDocument(slotID, slotDocument, isMaster);
        }
        slots.put(slotID, slotDocument);
        if (isMaster) {
            masterDocument = slotDocument;
        }

        // A null non-master slot leaves the layout unchanged; a null master clears it.
        if (slotDocument != null) {
            appliedLayout = slotDocument.getAppliedLayout();
        } else if (isMaster) {
            appliedLayout = null;
        }
    }

    @Override
    public String getTemplateID() {
        // Template and design IDs come from the master slot when one is set.
        if (masterDocument == null) {
            return super.getTemplateID();
        }
        return masterDocument.getTemplateID();
    }

    @Override
    public String getDesignID() {
        if (masterDocument == null) {
            return super.getDesignID();
        }
        return masterDocument.getDesignID();
    }

    @Override
    public int getSlotCount() {
        // This will always initialize the embedded documents which is bad, but there is no way to
        // avoid right now.
        return getInitializedDocument().getSlotCount();
    }

    @Override
    public Set<String> getSlotIDs() {
        // This will always initialize the embedded documents which is bad, but there is no way to
        // avoid right now.
        return getInitializedDocument().getSlotIDs();
    }

    @Override
    public String getDefaultText() {
        // Only a lazy master supplies the default text; any other master falls back to the base.
        if (masterDocument instanceof LazySvgDocument) {
            return ((LazySvgDocument) masterDocument).getDefaultText();
        }
        return super.getDefaultText();
    }

    @Override
    public CeWeSVGDocument setDefaultText(final String edsFragmentMD5) {
        // The value is pushed to the base and to every recorded slot.
        super.setDefaultText(edsFragmentMD5);
        for (CeWeSVGDocument embeddedDoc : slots.values()) {
            embeddedDoc.setDefaultText(edsFragmentMD5);
        }
        return this;
    }

    @Override
    public CeWeComposedSVG clone() {
        return deepCopy();
    }

    @Override
    public CeWeComposedSVG deepCopy() {
        // An initialized document is copied as a whole; otherwise the lazy copy constructor keeps
        // the slot structure without initializing.
        if (isInitialized()) {
            return getInitializedDocument().deepCopy();
        }
        return new LazyComposedSvgDocument(this);
    }

    @Override
    public boolean isCustomFillSupport() {
        if (isInitialized()) {
            return getInitializedDocument().isCustomFillSupport();
        } else {
            // extractMetadata is answered by the master when present, so the master's metadata
            // counts here, then any slot that supports custom fill.
            if (extractMetadata().isCustomFillSupport()) {
                return true;
            }

            for (CeWeSVGDocument doc : slots.values()) {
                if (doc.isCustomFillSupport()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean isLandscape() {
        if (isInitialized()) {
            return getInitializedDocument().isLandscape();
        } else {
            if (masterDocument == null) {
                return super.isLandscape();
            }
            // An uninitialized lazy master keeps its default rotation; otherwise its current
            // rotation is used. If that rotation swaps dimensions, the base orientation is
            // inverted: a base landscape reports portrait.
            ViewportRotation vpRot = masterDocument.getDefaultViewportRotation();
            // only an uninitialized lazy master keeps its default rotation
            if (!(masterDocument instanceof LazySvgDocument)
                    || ((LazySvgDocument) masterDocument).isInitialized()) {
                vpRot = masterDocument.getViewportRotation();
            }
            return vpRot.isDimensionSwapping() ? !super.isLandscape() : super.isLandscape();
        }
    }

    @Override
    public CeWeSVGDocumentMetadata extractMetadata() {
        if (masterDocument == null) {
            return super.extractMetadata();
        }
        return masterDocument.extractMetadata();
    }

    @Override
    public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
        if (masterDocument == null) {
            return super.getCeWeSVGSubCategories();
        }
        return masterDocument.getCeWeSVGSubCategories();
    }

    @Override
    public List<String> getCSSTitles() {
        if (masterDocument == null) {
            return super.getCSSTitles();
        }
        return masterDocument.getCSSTitles();
    }

    @Override
    public URI getCSSURIByTitle(final String title) {
        if (masterDocument == null) {
            return super.getCSSURIByTitle(title);
        }
        return masterDocument.getCSSURIByTitle(title);
    }

    @Override
    public void setCSSByTitle(final String title) {
        // Applied to both base and master, because getCurrentCSSTitle reads from the master when
        // one exists.
        super.setCSSByTitle(title);
        if (masterDocument != null) {
            masterDocument.setCSSByTitle(title);
        }
    }

    @Override
    public String getCurrentCSSTitle() {
        if (masterDocument == null) {
            return super.getCurrentCSSTitle();
        }
        return masterDocument.getCurrentCSSTitle();
    }

    @Override
    public Set<String> getSubCategories() {
        if (masterDocument == null) {
            return super.getSubCategories();
        }
        return masterDocument.getSubCategories();
    }

    @Override
    public EnumSet<ViewportRotation> getSupportedViewportRotations() {
        if (masterDocument == null) {
            return super.getSupportedViewportRotations();
        }
        return masterDocument.getSupportedViewportRotations();
    }

    @Override
    public int getLayerCount() {

        // Uninitialized counts are the sum over slots, so with no slots the result is 0.
        int count = 0;
        if (isInitialized()) {
            return getInitializedDocument().getLayerCount();
        } else {
            for (CeWeSVGDocument doc : slots.values()) {
                count += doc.getLayerCount();
            }
            return count;
        }

    }

    @Override
    public int getNumberOfImageAreas() {
        int count = 0;
        if (isInitialized()) {
            return getInitializedDocument().getNumberOfImageAreas();
        } else {
            for (CeWeSVGDocument doc : slots.values()) {
                count += doc.getNumberOfImageAreas();
            }

            return count;
        }
    }

    @Override
    public int getNumberOfVideos() {
        int count = 0;
        if (isInitialized()) {
            return getInitializedDocument().getNumberOfVideos();
        } else {
            for (CeWeSVGDocument doc : slots.values()) {
                count += doc.getNumberOfVideos();
            }
            return count;
        }
    }

    @Override
    public Rectangle getBoundingBoxForText(final String text, final float fontSize) {
        // Always resolved on the initialized document, regardless of state.
        return getInitializedDocument().getBoundingBoxForText(text, fontSize);
    }

    @Override
    public ViewportRotation getDefaultViewportRotation() {
        if (isInitialized()) {
            return getInitializedDocument().getDefaultViewportRotation();
        } else {
            if (masterDocument != null) {
                return masterDocument.getDefaultViewportRotation();
            }
            return super.getDefaultViewportRotation();
        }
    }

    @Override
    public Map<String, String> getTemplateProperties() {
        // Starts from the base metadata, not the master's, then each slot's properties overwrite
        // in map order; e.g. base {a=1}, slot1 {a=2}, slot2 {a=3} give a=3.
        Map<String, String> result = new HashMap<String, String>(super.extractMetadata()
                .getTemplateProperties());

        for (CeWeSVGDocument doc : slots.values()) {
            result.putAll(doc.getTemplateProperties());
        }
        return result;
    }

    /**
     * Returns the stored field even when initialized; nothing is delegated.
     */
    @Override
    public Layout getAppliedLayout() {
        return appliedLayout;
    }
}
