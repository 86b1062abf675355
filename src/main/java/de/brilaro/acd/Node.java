package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

/**
 * An entry of the cloud drive (file, folder, ...), as read from its JSON description.
 */
public abstract class Node {
    private final Session mSession;
    private final String mId;
    private final String mName;

    Node(Session session, JSONObject jsonData) {
        mSession = session;
        mId = jsonData.getString("id");
        mName = jsonData.optString("name", null);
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
