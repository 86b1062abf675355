package de.brilaro.property;

/**
 * Who a property is meant for.
 */
@Deprecated
public enum Relevance {
	INTERNAL, USER
}
