package com.calnetor.paas.message.model.entity;

/**
 * A row of content: a subject or body text (or a template of one), found again by md5 and type.
 */
public class Content {
    private Long id;
    private String md5;
    private Integer contentType;
    private String content;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
