package com.calnetor.paas.model.usermaster;

/**
 * The token handed to a client after it signs in.
 */
public class Token {
}
