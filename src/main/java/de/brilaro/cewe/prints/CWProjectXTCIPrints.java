package de.brilaro.cewe.prints;

/**
 * Prints ordered through the order server (delivered or picked up at a store).
 */
public class CWProjectXTCIPrints extends CWProjectAbstractPrints {
	@Override
	public String getProjectModelKind() {
		return "PHOTO_DESK_XTCI";
	}
}
