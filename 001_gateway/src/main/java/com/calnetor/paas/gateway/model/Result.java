package com.calnetor.paas.gateway.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The JSON answer of the gateway's errors and of the api authorisation server.
 */
public class Result {
    private int code;
    private String message;
    private JsonNode data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }
}
