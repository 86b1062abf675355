/*
 * Wraps one line-placement mode of a text block; toString shows it as, for example,
 * Alignment(CENTER).
 */
package de.brilaro.html;

/**
 * The alignment of a block of text.
 */
public class Alignment {
	private final BlockElement.InlineElementLayouter.Mode mMode;

	public Alignment(BlockElement.InlineElementLayouter.Mode mode) {
		mMode = mode;
	}

	public BlockElement.InlineElementLayouter.Mode getMode() {
		return mMode;
	}

	@Override
	public String toString() {
		return "Alignment(" + mMode + ")";
	}
}
