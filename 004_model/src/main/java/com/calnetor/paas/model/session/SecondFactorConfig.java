/*
 * Holds an instance name, a tenant, a wholeTenant flag and a list of operation ids as a plain bean
 * with no checks. Nothing here decides how the flag and the list interact. The list is null until
 * it is set, and its getter returns the stored list itself.
 */
package com.calnetor.paas.model.session;

import java.util.List;

public class SecondFactorConfig {
    private String instanceName;
    private String tenant;
    private boolean wholeTenant;
    private List<Long> operationIds;

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public boolean isWholeTenant() {
        return wholeTenant;
    }

    public void setWholeTenant(boolean wholeTenant) {
        this.wholeTenant = wholeTenant;
    }

    public List<Long> getOperationIds() {
        return operationIds;
    }

    public void setOperationIds(List<Long> operationIds) {
        this.operationIds = operationIds;
    }
}
