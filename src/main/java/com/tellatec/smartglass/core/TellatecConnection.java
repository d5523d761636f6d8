package com.tellatec.smartglass.core;

import androidx.annotation.NonNull;

/**
 * Receives the state of the binding to the Tellatec service and of the headsets it reports.
 */
public interface TellatecConnection {
    /**
     * The service is not installed or refused the binding.
     */
    int ERROR_SERVICE_UNAVAILABLE = 1;
    /**
     * The service went away after it was bound.
     */
    int ERROR_SERVICE_DISCONNECTED = 2;

    void onTellatecServiceInitialized(@NonNull TellatecBinding binding);

    /**
     * The binding failed or was lost; error is one of the ERROR_ values.
     */
    void onTellatecServiceError(int error);

    void onHeadsetConnected(@NonNull Headset headset);

    void onHeadsetDisconnected(@NonNull Headset headset);
}
