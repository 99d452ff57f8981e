package com.calnetor.paas.message.model.entity;

/**
 * A sub task with its large column, the error text of a failed send.
 */
public class SubTaskWithBLOBs extends SubTask {
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
