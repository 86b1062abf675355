/*
 * Wraps the list of service API resources that sits as service_api_resource entries under a
 * service_api_resources root; equality and hashing are delegated to that list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "service_api_resources")
public class ServiceApiResources implements Serializable {

    /**
     * The setter stores the given reference and the getter returns it unchanged, so edits a caller
     * makes to that list alter this object's equality and hash.
     */
    @ElementList(entry = "service_api_resource")
    private List<ServiceApiResource> serviceApiResources;

    public List<ServiceApiResource> getServiceApiResources() {
        return serviceApiResources;
    }

    public void setServiceApiResources(List<ServiceApiResource> serviceApiResources) {
        this.serviceApiResources = serviceApiResources;
    }

    /**
     * A null list gives 31*1+0 = 31. Otherwise the result is 31 plus the list's hash, which
     * depends on element order and on each ServiceApiResource hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serviceApiResources == null) ? 0 : serviceApiResources.hashCode());
        return result;
    }

    /**
     * A null list equals only another null list, so null and an empty list differ. Otherwise
     * List.equals compares the lists element by element in order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServiceApiResources other = (ServiceApiResources) obj;
        if (serviceApiResources == null) {
            if (other.serviceApiResources != null) {
                return false;
            }
        } else if (!serviceApiResources.equals(other.serviceApiResources)) {
            return false;
        }
        return true;
    }

}
