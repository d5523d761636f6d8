/*
 * Plain stand-in for Google Play services' ResolvableApiException: a failure the user can fix in a
 * system screen; startResolutionForResult opens that screen for a result.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {
  private final Intent resolution;

  public ResolvableApiException(String message, Intent resolution) {
    super(message);
    this.resolution = resolution;
  }

  public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    activity.startActivityForResult(resolution, requestCode);
  }
}
