/*
 * Accepts only strings parsing as URIs with scheme upi and host pay, ignoring case.
 */
package com.lorvibex.app;

import java.net.URI;
import java.net.URISyntaxException;

final class UpiUriValidator {
  private UpiUriValidator() {}

  static boolean isAllowed(String value) {
    if (value == null) return false;
    try {
      URI uri = new URI(value);
      // Opaque forms such as upi:pay have no host, so they fail.
      return "upi".equalsIgnoreCase(uri.getScheme())
        && "pay".equalsIgnoreCase(uri.getHost());
    } catch (URISyntaxException exception) {
      return false;
    }
  }
}
