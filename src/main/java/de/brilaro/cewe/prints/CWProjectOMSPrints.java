package de.brilaro.cewe.prints;

/**
 * Prints made at once at a store's photo machine (instant prints).
 */
public class CWProjectOMSPrints extends CWProjectAbstractPrints {
	@Override
	public String getProjectModelKind() {
		return "PHOTO_DESK_OMS";
	}
}
