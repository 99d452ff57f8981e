/*
 * Single-method hook that receives a path string when invoked.
 */
package com.calnetor.paas.utility.mq;

public interface Callback {
  void callback(String path);
}
