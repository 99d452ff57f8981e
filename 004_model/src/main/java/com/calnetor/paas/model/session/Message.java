package com.calnetor.paas.model.session;

/**
 * A session broadcast: an action such as logout and its data, e.g. the token.
 */
public class Message {
    private String action;
    private String data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
