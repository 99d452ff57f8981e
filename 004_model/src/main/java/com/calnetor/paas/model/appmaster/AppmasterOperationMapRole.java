/*
 * Pairs one operation id with one role id as a link record; both are longs that default to 0, and
 * neither is checked.
 */
package com.calnetor.paas.model.appmaster;

public class AppmasterOperationMapRole {
    private long applicationOperationId;
    private long applicationRoleId;

    public long getApplicationOperationId() {
        return applicationOperationId;
    }

    public void setApplicationOperationId(long applicationOperationId) {
        this.applicationOperationId = applicationOperationId;
    }

    public long getApplicationRoleId() {
        return applicationRoleId;
    }

    public void setApplicationRoleId(long applicationRoleId) {
        this.applicationRoleId = applicationRoleId;
    }

}
