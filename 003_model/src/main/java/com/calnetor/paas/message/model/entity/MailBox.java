/*
 * Holds one mail_box letter: owning account, app, subject and body as content ids, status and
 * creation time.
 */
package com.calnetor.paas.message.model.entity;

import java.util.Date;

/**
 * A row of mail_box: one letter in an account's web mailbox, its subject and body held in content.
 */
public class MailBox {
    /**
     * Filled in on insert; the DAO test uses the id returned by webDao.insert for later lookups.
     */
    private Long id;
    private String account;
    private Long appId;
    /**
     * Id of a content row. WebMailAdapter stores the rendered subject's id here; the DAO test puts
     * the same id in both content fields.
     */
    private Long subjectId;
    private Long contentId;
    private MailBoxW.Status status;
    /**
     * Set by the caller; WebMailAdapter uses the current time, and searchLetterPage can sort by it
     * as createTime.
     */
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

    public MailBoxW.Status getStatus() {
        return status;
    }

    public void setStatus(MailBoxW.Status status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
