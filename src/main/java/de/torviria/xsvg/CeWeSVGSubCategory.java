package de.torviria.xsvg;

/** A sub category of a template; names are paths like "birthday/children". */
public interface CeWeSVGSubCategory {
	String getName();

	/** @return the parent category, or null for a root category */
	CeWeSVGSubCategory getParent();
}
