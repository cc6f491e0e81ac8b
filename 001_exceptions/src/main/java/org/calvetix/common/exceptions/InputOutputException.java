/*
 * Unchecked exception for I/O failures; the two-argument constructor inserts the caller's text
 * into the I/O error template and chains the cause.
 */
package org.calvetix.common.exceptions;

import java.util.Locale;

public class InputOutputException extends RuntimeException {

  public InputOutputException(Throwable t) {
    super(t);
  }

  public InputOutputException(Throwable throwable, String message) {
    super(String.format(Locale.US, ExceptionMessages.IO_ERROR, message), throwable);
  }
}
