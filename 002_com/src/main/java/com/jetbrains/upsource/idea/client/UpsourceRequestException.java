/*
 * Checked exception for failed server requests with the usual message and cause constructors; each
 * subclass must supply a numeric error code through getErrorCode.
 */
package com.jetbrains.upsource.idea.client;

public abstract class UpsourceRequestException extends Exception {

  public UpsourceRequestException(String message) {
    super(message);
  }

  public UpsourceRequestException(String message, Throwable cause) {
    super(message, cause);
  }

  public UpsourceRequestException(Throwable cause) {
    super(cause);
  }

  public UpsourceRequestException() {}

  public abstract int getErrorCode();
}
