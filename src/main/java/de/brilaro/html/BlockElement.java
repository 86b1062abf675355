package de.brilaro.html;

/**
 * A block of rich text; its inline content is laid out by an {@link InlineElementLayouter}.
 */
public class BlockElement {

	public interface InlineElementLayouter {
		/**
		 * Where the lines of a block are placed.
		 */
		enum Mode {
			LEFT, CENTER, RIGHT, JUSTIFY, TOP_LEFT, TOP_RIGHT
		}
	}
}
