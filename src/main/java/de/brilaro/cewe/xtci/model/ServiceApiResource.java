/*
 * Describes one service API endpoint entry as a bean whose fields carry @Attribute names for a
 * service_api_resource element: a type, URLs, key and secret, a priority, a special URI and an
 * order-export flag. Getters and setters only store state. equals and hashCode both cover all
 * eight fields, so instances act as values in sets and maps as long as they are not changed while
 * stored there.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "service_api_resource")
public class ServiceApiResource implements Serializable {
    @Attribute(name = "service_type")
    private String serviceType;

    @Attribute(name = "api_url")
    private String apiUrl;

    @Attribute(name = "api_key")
    private String apiKey;

    @Attribute(name = "api_secret")
    private String apiSecret;

    @Attribute(name = "login_url")
    private String loginUrl;

    @Attribute
    private int priority;

    @Attribute(name = "special_uri")
    private String specialUri;

    /**
     * Boolean rather than boolean, so the flag has three states, and equals treats null as
     * different from false.
     */
    @Attribute(name = "allow_order_export")
    private Boolean allowOrderExport;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSpecialUri() {
        return specialUri;
    }

    public void setSpecialUri(String specialUri) {
        this.specialUri = specialUri;
    }

    public Boolean getAllowOrderExport() {
        return allowOrderExport;
    }

    public void setAllowOrderExport(Boolean allowOrderExport) {
        this.allowOrderExport = allowOrderExport;
    }

    /**
     * Instances are equal only when priority matches and each object field is null on both sides
     * or equal by String or Boolean equals. Because getClass is compared, an instance of a
     * subclass never equals an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceApiResource that = (ServiceApiResource) o;

        if (priority != that.priority) return false;
        if (allowOrderExport != null ? !allowOrderExport.equals(that.allowOrderExport) : that.allowOrderExport != null)
            return false;
        if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
        if (apiSecret != null ? !apiSecret.equals(that.apiSecret) : that.apiSecret != null) return false;
        if (apiUrl != null ? !apiUrl.equals(that.apiUrl) : that.apiUrl != null) return false;
        if (loginUrl != null ? !loginUrl.equals(that.loginUrl) : that.loginUrl != null) return false;
        if (serviceType != null ? !serviceType.equals(that.serviceType) : that.serviceType != null) return false;
        if (specialUri != null ? !specialUri.equals(that.specialUri) : that.specialUri != null) return false;

        return true;
    }

    /**
     * Folds the same eight fields that equals compares, multiplying by 31 between steps and
     * counting null as 0, so equal objects get equal hashes. Example: with every object field null
     * and priority 1, the result stays 0 until the priority step makes it 1, and the last step
     * gives 31*1+0 = 31.
     */
    @Override
    public int hashCode() {
        int result = serviceType != null ? serviceType.hashCode() : 0;
        result = 31 * result + (apiUrl != null ? apiUrl.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (apiSecret != null ? apiSecret.hashCode() : 0);
        result = 31 * result + (loginUrl != null ? loginUrl.hashCode() : 0);
        result = 31 * result + (specialUri != null ? specialUri.hashCode() : 0);
        result = 31 * result + priority;
        result = 31 * result + (allowOrderExport != null ? allowOrderExport.hashCode() : 0);
        return result;
    }
}
