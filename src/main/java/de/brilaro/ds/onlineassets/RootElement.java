package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONObject;

/**
 * The category itself, standing above its design elements.
 */
public class RootElement extends DesignElement {
    public RootElement(JSONObject json) {
        super(json);
    }
}
