package com.calnetor.paas.message.model.entity;

/**
 * A row of application_info: an application and the token it calls with.
 */
public class ApplicationInfo {
    private Long id;
    private String name;
    private String token;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
