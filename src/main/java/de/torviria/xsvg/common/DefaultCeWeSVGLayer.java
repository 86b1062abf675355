/*
 * Holds a layer's fixed type and a replaceable reference to its owning document. The type
 * predicates compare against that single type, and getLayerOnlyDocument asks the parent for the
 * layer's position to build a one-layer copy.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGLayer;

/**
 * A layer of a document of type D.
 */
public class DefaultCeWeSVGLayer<D extends AbstractCeWeSVGDocument<?, ?>> implements CeWeSVGLayer {

	private D parent;
	private final Type type;

	public DefaultCeWeSVGLayer(D parent, Type type) {
		this.parent = parent;
		this.type = type;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public boolean isTransferLayer() {
		return type == Type.TRANSFER;
	}

	@Override
	public boolean isReferenceLayer() {
		return type == Type.REFERENCE;
	}

	@Override
	public boolean isRenderLayer() {
		return type == Type.RENDER;
	}

	@Override
	public D getParent() {
		return parent;
	}

	/**
	 * Lets a copied document reattach this layer; the cast to D is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public void setParent(AbstractCeWeSVGDocument<?, ?> parent) {
		this.parent = (D) parent;
	}

	/** Copies the parent document and removes every other layer and text from the copy. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public AbstractCeWeSVGDocument<?, ?> getLayerOnlyDocument() {
		// The index is read from the original before copying because this layer belongs to the
		// original. The copy's layer at that same index is its counterpart in the copy.
		final int index = parent.getLayerNumber(this);
		final AbstractCeWeSVGDocument copy = parent.deepCopy();
		copy.removeLayersBut(copy.getLayer(index));
		return copy;
	}

	@Override
	public DefaultCeWeSVGLayer<D> clone() {
		try {
			@SuppressWarnings("unchecked")
			DefaultCeWeSVGLayer<D> that = (DefaultCeWeSVGLayer<D>) super.clone();
			return that;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
