package de.torviria.xsvg;

/**
 * A layer group of a document: a transfer layer holds an exchangeable image, a reference layer a
 * fixed (priced) image, a render layer anything else.
 */
public interface CeWeSVGLayer extends Cloneable {

	enum Type {
		TRANSFER, REFERENCE, RENDER;

		/** Case-insensitive; null for an unknown or missing name. */
		public static Type fromString(String name) {
			if (name != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return null;
		}
	}

	Type getType();

	boolean isTransferLayer();

	boolean isReferenceLayer();

	boolean isRenderLayer();

	CeWeSVGDocument getParent();

	/** @return a copy of the parent document that holds this layer only */
	CeWeSVGDocument getLayerOnlyDocument();

	CeWeSVGLayer clone();
}
