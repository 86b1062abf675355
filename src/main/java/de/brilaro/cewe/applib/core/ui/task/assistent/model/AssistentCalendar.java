/*
 * XML element photocalendar with a paper item list and a list of calendar styles, read and written
 * by the reflection serializer. Equality is by value over both fields.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import de.brilaro.cewe.resources.ItemList;
import de.brilaro.cewe.resources.designstyle.StyleCalendar;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "photocalendar")
public class AssistentCalendar implements Serializable{

	@Element
	private ItemList paper;
	/**
	 * Each style is written as an entry named styles.
	 */
	@ElementList(entry = "styles")
	private List<StyleCalendar> styles;

	public ItemList getPaper() {
		return paper;
	}

	public void setPaper(ItemList paper) {
		this.paper = paper;
	}

	public List<StyleCalendar> getStyles() {
		return styles;
	}

	public void setStyles(List<StyleCalendar> styles) {
		this.styles = styles;
	}

	/**
	 * With both fields null the hash is 31*(31*1+0)+0 = 961; the list hash depends on element
	 * order.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((paper == null) ? 0 : paper.hashCode());
		result = prime * result + ((styles == null) ? 0 : styles.hashCode());
		return result;
	}

	/**
	 * Styles compare through List.equals, so the same styles in another order make the objects
	 * unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssistentCalendar other = (AssistentCalendar) obj;
		if (paper == null) {
			if (other.paper != null)
				return false;
		} else if (!paper.equals(other.paper))
			return false;
		if (styles == null) {
			if (other.styles != null)
				return false;
		} else if (!styles.equals(other.styles))
			return false;
		return true;
	}

}
