/*
 * Plain bean for one account: its id, an optional owning user id, tenant id, username and domain,
 * plus the sets of roles and organizations it belongs to. Values are only stored and returned,
 * with no checks.
 */
package com.calnetor.paas.model.usermaster.db;

import java.util.Set;

/**
 * A user's account within one tenant domain, with its roles and organizations.
 */
public class Account {
    private long id;
    /**
     * May be null, unlike id and tenantId, which default to 0.
     */
    private Long userId;
    private long tenantId;
    private String username;
    private String domain;
    /**
     * Both sets start null and the setters keep the given set itself; since Role and Organization
     * define no equals, two objects with the same id both stay in a HashSet.
     */
    private Set<Role> roles;
    private Set<Organization> organizations;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    public Set<Organization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(Set<Organization> organizations) {
        this.organizations = organizations;
    }
}
