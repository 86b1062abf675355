package de.brilaro.acd;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the cloud drive (file, folder, ...), as read from its JSON description.
 */
public abstract class Node {
    private final Session mSession;
    private final String mId;
    private final String mName;
    private final List<String> mParents = new ArrayList<>();

    Node(Session session, JSONObject jsonData) {
        mSession = session;
        mId = jsonData.getString("id");
        mName = jsonData.optString("name", null);
        JSONArray parents = jsonData.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) {
            mParents.add(parents.getString(i));
        }
    }

    public Session getSession() {
        return mSession;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * The ids of the folders that hold the node; none for the root folder.
     */
    public List<String> getParents() {
        return mParents;
    }

    @Override
    public String toString() {
        return "Node{id='" + mId + "', name='" + mName + "'}";
    }

    /**
     * The "kind" of a node; anything the client does not know is OTHER.
     */
    public enum NodeKind {
        FILE("FILE"), FOLDER("FOLDER"), ASSET("ASSET"), OTHER(null);

        private final String mId;

        NodeKind(String id) {
            mId = id;
        }

        public static NodeKind fromId(String id) {
            for (NodeKind kind : values()) {
                if (kind.mId != null && kind.mId.equals(id)) {
                    return kind;
                }
            }
            return OTHER;
        }
    }
}
