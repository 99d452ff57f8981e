package com.calnetor.paas.model.usermaster.db;

/**
 * An operation of an instance: a URL pattern called with an HTTP method; ALL matches any method.
 */
public class Operation {
    public enum Method {ALL, GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS, TRACE}
}
