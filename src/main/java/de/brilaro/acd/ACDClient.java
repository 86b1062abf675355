package de.brilaro.acd;

/**
 * Client side constants of the Amazon Cloud Drive access.
 */
public final class ACDClient {

    private ACDClient() {
    }

    /** OAuth scopes of the cloud drive; the id is the value sent as "scope". */
    public enum Scope {
        CLOUDDRIVE_READ_IMAGE("clouddrive:read_image"),
        CLOUDDRIVE_READ("clouddrive:read_all");

        private final String id;

        Scope(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
