/*
 * Bean holding only a role's numeric id, 0 until set.
 */
package com.calnetor.paas.model.usermaster.db;

public class Role {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
