/*
 * XML element photobook holding item lists for binding, paper and styles, read and written by the
 * reflection serializer. Equality is by value over all three fields.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import de.brilaro.cewe.resources.ItemList;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "photobook")
public class AssistentPhotobook implements Serializable{

	@Element
	private ItemList binding;
	@Element
	private ItemList paper;
	/**
	 * Unlike the calendar, styles here is a single ItemList element rather than a list of styles.
	 */
	@Element
	private ItemList styles;


	public ItemList getBinding() {
		return binding;
	}

	public void setBinding(ItemList binding) {
		this.binding = binding;
	}

	public ItemList getPaper() {
		return paper;
	}

	public void setPaper(ItemList paper) {
		this.paper = paper;
	}

    public ItemList getStyles() {
        return styles;
    }

    public void setStyles(ItemList styles) {
        this.styles = styles;
    }

	/**
	 * Hash over binding, paper and styles in that order, with factor 31 and 0 for null; all three
	 * null gives 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((binding == null) ? 0 : binding.hashCode());
		result = prime * result + ((paper == null) ? 0 : paper.hashCode());
		result = prime * result + ((styles == null) ? 0 : styles.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssistentPhotobook other = (AssistentPhotobook) obj;
		if (binding == null) {
			if (other.binding != null)
				return false;
		} else if (!binding.equals(other.binding))
			return false;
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
