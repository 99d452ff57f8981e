/*
 * Plain columns of a task: app, subject and body content ids, and status. updateTask writes only
 * these columns; the DAO test clears args, updates, and reads the old args back.
 */
package com.calnetor.paas.message.model.entity;

/**
 * A row of task without its large columns; status holds a TaskStatus code.
 */
public class Task {
    private Long id;
    private Long appId;
    private Long subjectId;
    private Long contentId;
    /**
     * The agent test stores 1 and then waits for the agent to change it.
     */
    private Integer status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getContentId() {
        return contentId;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
