package de.brilaro.cewe.card.designs;

import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A card design of the product data, as the card editor uses it.
 */
public class Design {
	private final CWResourcesFactory               mResources;
	private final DesignsProvider.DesignDefinition mDefinition;

	public Design(CWResourcesFactory resources, DesignsProvider.DesignDefinition definition) {
		mResources = resources;
		mDefinition = definition;
	}

	public String getId() {
		return mDefinition.getId();
	}

	/**
	 * The fonts the design's texts use; they must be on the device before the design is applied.
	 */
	public List<String> getRequiredFonts() {
		return new ArrayList<>(mDefinition.getRequiredFonts());
	}

	public DesignsProvider.DesignDefinition getDefinition() {
		return mDefinition;
	}
}
