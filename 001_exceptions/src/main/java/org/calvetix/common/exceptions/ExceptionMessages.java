/*
 * Format templates for this package's exceptions; each %1$s slot takes one argument from a
 * constructor.
 */
package org.calvetix.common.exceptions;

final class ExceptionMessages {

  static final String IO_ERROR = "An I/O error occurred: %1$s";
  static final String UNEXPECTED_ERROR = "An unexpected error occurred: %1$s";
  static final String INVALID_URL = "The specified URL '%1$s' is invalid";
}
