/*
 * A node built as a folder from its JSON description; its string form prefixes the node's own.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

/**
 * A node of kind folder.
 */
public class Folder extends Node {

    public Folder(Session session, JSONObject jsonData) {
        super(session, jsonData);
    }

    @Override
    public String toString() {
        return "Folder{} " + super.toString();
    }
}
