package de.brilaro.acd;

import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.URLBuilder;

import std.Result;

/**
 * Client side constants of the Amazon Cloud Drive access, and the opening of a session. The
 * service's base URL may be pointed elsewhere by the system property {@value #PROPERTY_BASE_URL}.
 */
public final class ACDClient {
    public static final String PROPERTY_BASE_URL = "clouddrive.server.url";
    public static final String DEFAULT_BASE_URL = "https://drive.amazonaws.com/drive/v1/";

    private ACDClient() {
    }

    /**
     * Opens a session of the signed-in account: asks the service for the account's endpoint.
     */
    public static Result<Session, ACDErr> openSession(String accessToken, boolean optionSimulateImagePreRotate) {
        Service service = new Service();
        return service.handleJSON(new HTTPRequestBuilder().putHeader("Authorization", "Bearer " + accessToken)
                .setURL(new URLBuilder(System.getProperty(PROPERTY_BASE_URL, DEFAULT_BASE_URL)).addPath("account", "endpoint"))
                .setMethod("GET").prepare())
                .match(json -> Result.ok(new Session(service, new Endpoint(json), accessToken, optionSimulateImagePreRotate)));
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
