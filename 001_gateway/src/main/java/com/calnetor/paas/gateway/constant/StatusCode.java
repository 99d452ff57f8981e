/*
 * Gateway result codes: failures are negative values in the -400 range and success is zero, sent
 * by handlers through SsoUtil.sendError.
 */
package com.calnetor.paas.gateway.constant;

public interface StatusCode {

  int BAD_REQUEST = -400;
  int SESSION_EXPIRED = -401;
  int MULTIPLE_LOGIN = -402;
  int FORBIDDEN = -403;
  int TOKEN_EXPIRED = -404;
  int INVALID_SSO_REQUEST = -405;
  int SECOND_FACTOR_REQUIRED = -406;

  int SUCCESS = 0;
}
