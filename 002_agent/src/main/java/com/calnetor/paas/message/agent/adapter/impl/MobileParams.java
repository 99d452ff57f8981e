package com.calnetor.paas.message.agent.adapter.impl;

import java.util.Map;

/**
 * Push parameters handed to the mobile adapters as JSON in place of a subject: the app the push
 * belongs to and the custom fields carried with the notification.
 */
public class MobileParams {

    private Long appId;
    private Map<String, Object> customFields;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }
}
