/*
 * Describes one deployed instance of an application: its name, lifecycle status, share and show
 * flags, two URIs, deploy time, description, alias and logo. It refers to its Application both by
 * id and by an object reference, which are set separately, so the two can disagree. Every member
 * is a plain accessor without checks.
 */
package com.calnetor.paas.model.appmaster;

import java.util.Date;

public class Instance  {
    /**
     * Eight states in declared order; ordinal() and compareTo follow this order, so inserting a
     * value in the middle shifts every later one.
     */
    public static enum InstStatus {uninstall, installing, stop, inStarting, run, inStoping,unistalling,unistalled};

    private long id;
    private String instName; // UUID of docker
    private InstStatus instStatus;
    /**
     * The is-prefixed fields give the bean properties share and show; both default to false.
     */
    private boolean isShare;
    private boolean isShow;
    private String frontendUri;
    private String backendUri;
    private Date deployTime;
    private String instDesc;
    /**
     * applicationId and application are stored independently: setApplication does not change
     * applicationId, and setApplicationId does not change application, so reading one after
     * setting the other can give a stale value.
     */
    private long applicationId;
    private Application application;
    /**
     * InstanceMapTeanant has its own alias and logo fields; nothing here reads or updates those.
     */
    private String instAlias; //加载页面后进行显示
    private String instLogo;  //加载页面后进行显示

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInstName() {
        return instName;
    }

    public void setInstName(String instName) {
        this.instName = instName;
    }

    public InstStatus getInstStatus() {
        return instStatus;
    }

    public void setInstStatus(InstStatus instStatus) {
        this.instStatus = instStatus;
    }

    public boolean isShare() {
        return isShare;
    }

    public void setShare(boolean share) {
        isShare = share;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public String getFrontendUri() {
        return frontendUri;
    }

    public void setFrontendUri(String frontendUri) {
        this.frontendUri = frontendUri;
    }

    public String getBackendUri() {
        return backendUri;
    }

    public void setBackendUri(String backendUri) {
        this.backendUri = backendUri;
    }

    public Date getDeployTime() {
        return deployTime;
    }

    public void setDeployTime(Date deployTime) {
        this.deployTime = deployTime;
    }


    public String getInstDesc() {
        return instDesc;
    }

    public void setInstDesc(String instDesc) {
        this.instDesc = instDesc;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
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
}
