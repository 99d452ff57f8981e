/*
 * Holds one application's catalog record as a mutable bean. It covers naming, version and vendor,
 * a three-value shelf status, two dates, display text, a logo and three snapshot references, two
 * URIs, display order and visibility flags, and lists of its instances and roles. Every member is
 * a plain getter or setter with no checks, so any field reads as null, 0 or false until it is set.
 */
package com.calnetor.paas.model.appmaster;

import java.util.Date;
import java.util.List;

public class Application {
	/**
	 * The three shelf states; appStatus has no initializer, so it stays null until setAppStatus is
	 * called, and any comparison against a value must allow for that.
	 */
	public static enum AppStatus {beforeShelf, onShelf, underShelf};

    /**
     * Stays 0 until setId is called, so this class alone cannot tell an unset id from a real id of
     * 0.
     */
    private long id;
    
    private String  appName;    //用于关联用，产品编号 如 "smsgateway"
    private String  fullName;    //产品全称: 如 "短信网关"，用于显示在界面。
	private String  appVersion;  //产品版本号
    private String  appVendor;  //产品提供者
    /**
     * Exposed as the bean property "private" through isPrivate and setPrivate; defaults to false.
     */
    private boolean isPrivate;
    private AppStatus appStatus;  //产品状态
    /**
     * Date is mutable, and both date setters store the caller's object as given, so later changes
     * to that object show through the getters.
     */
    private Date    shelveTime;  //shelf time
    private Date    releaseTime;  //peper release time
    private String  appDesc;     //产品描述
    private String  appSlogan;   //宣传语
    private String  appLogo;     //Logo
    /**
     * Snapshots sit in three fixed slots rather than a list, so a fourth image has no field.
     */
    private String  appSnapshot1;   // screen snapshot
    private String  appSnapshot2;
    private String  appSnapshot3;
    private String  pingUri;
    private String  showUri;
    private boolean separated;
	  private long 	  orderNum;	    //展示顺序
	  /**
	   * Defaults to false, so a new Application reads as not shown until setShow(true) is called.
	   */
	  private boolean show;   		    //是否展示

    /**
     * Each Instance also carries its own applicationId and application reference; nothing here
     * keeps those in step with this list, and the list is null until set.
     */
    private List<Instance> instanceList;
	private List<AppmasterRole> roles;
    

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    public String getAppVendor() {
        return appVendor;
    }

    public void setAppVendor(String appVendor) {
        this.appVendor = appVendor;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * The parameter cannot be named private because that is a Java keyword.
     */
    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(AppStatus appStatus) {
        this.appStatus = appStatus;
    }

    public Date getShelveTime() {
        return shelveTime;
    }

    public void setShelveTime(Date shelveTime) {
        this.shelveTime = shelveTime;
    }

    public Date getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(Date releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public String getAppSlogan() {
        return appSlogan;
    }

    public void setAppSlogan(String appSlogan) {
        this.appSlogan = appSlogan;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public String getAppSnapshot1() {
        return appSnapshot1;
    }

    public void setAppSnapshot1(String appSnapshot1) {
        this.appSnapshot1 = appSnapshot1;
    }

    public String getAppSnapshot2() {
        return appSnapshot2;
    }

    public void setAppSnapshot2(String appSnapshot2) {
        this.appSnapshot2 = appSnapshot2;
    }

    public String getAppSnapshot3() {
        return appSnapshot3;
    }

    public void setAppSnapshot3(String appSnapshot3) {
        this.appSnapshot3 = appSnapshot3;
    }

    public String getPingUri() {
        return pingUri;
    }

    public void setPingUri(String pingUri) {
        this.pingUri = pingUri;
    }

    public String getShowUri() {
        return showUri;
    }

    public void setShowUri(String showUri) {
        this.showUri = showUri;
    }

    /**
     * Returns the stored list itself, so a caller adding or removing entries changes this object's
     * list.
     */
    public List<Instance> getInstanceList() {
        return instanceList;
    }

    public void setInstanceList(List<Instance> instanceList) {
        this.instanceList = instanceList;
    }


    public List<AppmasterRole> getRoles() {
		return roles;
	}

	public void setRoles(List<AppmasterRole> roles) {
		this.roles = roles;
	}

    public boolean isSeparated() {
        return separated;
    }

    public void setSeparated(boolean separated) {
        this.separated = separated;
    }

    public long getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(long orderNum) {
		this.orderNum = orderNum;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
