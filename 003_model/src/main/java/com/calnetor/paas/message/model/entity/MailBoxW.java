package com.calnetor.paas.message.model.entity;

/**
 * A letter as the web mailbox shows it: the mail_box row with its subject and body text.
 */
public class MailBoxW extends MailBox {

    /**
     * State of a letter, stored by name in mail_box.status.
     */
    public enum Status {
        UNREAD, READ, DELETED
    }

    private String subject;
    private String content;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
