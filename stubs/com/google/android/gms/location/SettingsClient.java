/*
 * Plain stand-in for Google Play services' SettingsClient, handing on to Android's LocationManager:
 * the check passes when the GPS provider is enabled, else fails with a ResolvableApiException that
 * opens the location-source settings screen.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
  private final LocationManager locationManager;

  SettingsClient(Context context) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      return new Task<>(new LocationSettingsResponse(), null);
    }
    return new Task<>(null, new ResolvableApiException("GPS is off",
        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
  }
}
