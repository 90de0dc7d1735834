package cz.dorvezo.actionbutton;

import androidx.annotation.NonNull;

/**
 * Receives the body of the response to an action button's web service request.
 */
public interface WebServiceResponseCallback {
  /**
   * Only the body text is passed, not the status or headers.
   */
  void onHttpResponse(@NonNull String responseText);
}
