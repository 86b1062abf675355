/*
 * XML element poster with one paper item list, serialized by the reflection serializer and
 * compared by value.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import de.brilaro.cewe.resources.ItemList;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "poster")
public class AssistentPoster implements Serializable{
	
	@Element
	private ItemList paper;

	public ItemList getPaper() {
		return paper;
	}

	public void setPaper(ItemList paper) {
		this.paper = paper;
	}

	/**
	 * The hash is 31 plus paper's hash, or 31 when paper is null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((paper == null) ? 0 : paper.hashCode());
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
		AssistentPoster other = (AssistentPoster) obj;
		if (paper == null) {
			if (other.paper != null)
				return false;
		} else if (!paper.equals(other.paper))
			return false;
		return true;
	} 
	
	

}
