/*
 * Holds a template row; TemplateDao.getContentById fills id, name and text by id.
 */
package com.calnetor.paas.message.model.entity;

/**
 * A row of template.
 */
public class Template {
    private Long id;
    private String name;
    private String content;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
