package com.calnetor.paas.utility.exceptions;

/**
 * Thrown when a required parameter is not given.
 */
public class MissingParameterException extends Exception {

    public MissingParameterException(String parameter) {
        super("Missing parameter: " + parameter);
    }
}
