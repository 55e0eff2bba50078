// Stand-in for React Native's Promise; the bridge stand-in supplies one that prints the outcome.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  /**
   * Only reject(Throwable) exists here, while React Native's Promise also has reject overloads
   * taking a code and message.
   */
  void reject(Throwable throwable);
}
