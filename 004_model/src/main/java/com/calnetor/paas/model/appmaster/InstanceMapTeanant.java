/*
 * Links one instance id to one tenant id, and stores an alias, a logo and a mapping time for that
 * pair. Instance has alias and logo fields too; this class keeps its own values, and nothing here
 * reads or syncs the instance's.
 */
package com.calnetor.paas.model.appmaster;

import java.util.Date;

public class InstanceMapTeanant {
    private long instanceId;
    private long tenantId;
    private String instAlias;
    private String instLogo;
    /**
     * The setter stores the caller's Date object as given, so later changes to it show through
     * getMapTime.
     */
    private Date   mapTime;

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getInstAlias() {
        return instAlias;
    }

    public void setInstAlias(String instAlias) {
        this.instAlias = instAlias;
    }

    public String getInstLogo() {
        return instLogo;
    }

    public void setInstLogo(String instLogo) {
        this.instLogo = instLogo;
    }

    public Date getMapTime() {
        return mapTime;
    }

    public void setMapTime(Date mapTime) {
        this.mapTime = mapTime;
    }
}
