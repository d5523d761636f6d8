/* Plain stand-in for Google Play services' LocationRequest: the wanted update intervals and accuracy. */
package com.google.android.gms.location;

public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  private long interval;
  private long fastestInterval;
  /**
   * The stub never reads priority or fastest interval, unlike the real request.
   */
  private int priority;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setInterval(long millis) {
    interval = millis;
    return this;
  }

  public LocationRequest setFastestInterval(long millis) {
    fastestInterval = millis;
    return this;
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  long getInterval() {
    return interval;
  }
}
