/*
 * Unchecked exception naming a rejected URL, quoted inside a fixed template, optionally chaining
 * the underlying cause.
 */
package org.calvetix.common.exceptions;

import java.util.Locale;

public class InvalidURLException extends RuntimeException {

  private static final long serialVersionUID = -2358374895778637307L;

  /**
   * A null url appears in the message as the text null.
   */
  public InvalidURLException(String url) {
    super(String.format(Locale.US, ExceptionMessages.INVALID_URL, url));
  }

  public InvalidURLException(Throwable t, String url) {
    super(String.format(Locale.US, ExceptionMessages.INVALID_URL, url), t);
  }
}
