package com.calnetor.paas.model.appmaster;

/**
 * A role that an application defines.
 */
public class AppmasterRole {
}
