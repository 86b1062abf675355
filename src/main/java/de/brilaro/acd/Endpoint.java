/*
 * Holds the content and metadata base URLs and the customer-exists flag read from an endpoint JSON
 * object. File builds download URLs from contentUrl and metadata requests from metadataUrl.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

@SuppressWarnings("ClassNamePrefixedWithPackageName")
class Endpoint {

    private final String contentUrl;
    private final boolean customerExists;
    private final String metadataUrl;


    /**
     * All three values are read once here into final fields, so an instance never changes
     * afterwards.
     */
    Endpoint(JSONObject jsonObject) {
        this.contentUrl = jsonObject.getString("contentUrl");
        this.customerExists = jsonObject.getBoolean("customerExists");
        this.metadataUrl = jsonObject.getString("metadataUrl");
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public boolean isCustomerExists() {
        return customerExists;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }


    @SuppressWarnings({"HardcodedFileSeparator", "DynamicRegexReplaceableByCompiledPattern"})
    @Override
    public String toString() {
        return "Endpoint{" +
                "contentUrl='" + contentUrl + '\'' +
                ", customerExists=" + customerExists +
                ", metadataUrl='" + metadataUrl + '\'' +
                '}';
    }

}
