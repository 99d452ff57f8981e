package com.calnetor.paas.message.model.entity;

/**
 * Conditions on template rows; none is used yet.
 */
public class TemplateExample extends AbstractExample {
}
