/*
 * Unchecked exception for unanticipated failures, carrying a cause, a raw message, or both; only
 * the two-argument form applies the template.
 */
package org.calvetix.common.exceptions;

import java.util.Locale;

public class UnexpectedException extends RuntimeException {

  public UnexpectedException(Throwable t) {
    super(t);
  }

  public UnexpectedException(String message) {
    super(message);
  }

  public UnexpectedException(Throwable throwable, String message) {
    super(String.format(Locale.US, ExceptionMessages.UNEXPECTED_ERROR, message), throwable);
  }
}
