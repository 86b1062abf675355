package de.torviria.xsvg.dom;

/** Is told when a text was moved and may replace it by another one. */
interface DOMTextMoveListener {
	/** @return the text that stands for the moved text from now on (usually the same) */
	DOMCeWeSVGText notifyTextMoved(DOMCeWeSVGText text);
}
