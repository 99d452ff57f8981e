package com.calnetor.paas.message.model.entity;

/**
 * A task with its large columns: template args and push params as JSON.
 */
public class TaskWithBLOBs extends Task {
    private String args;
    private String params;
    private String customParams;

    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getCustomParams() {
        return customParams;
    }

    public void setCustomParams(String customParams) {
        this.customParams = customParams;
    }
}
