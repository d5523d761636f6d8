package com.tellatec.smartglass.core;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * A TellatecConnection that also hears about the Pocket Unit and the global service state.
 */
public abstract class TellatecConnection2 implements TellatecConnection {
    /**
     * Logs the error. Subclasses that override this may call it for the log.
     */
    @Override
    public void onTellatecServiceError(int error) {
        Log.e("TellatecApi", "Tellatec service error " + error);
    }

    public abstract void onGlobalStateChanged(int newState);

    public abstract void onPocketUnitConnected(@NonNull PocketUnit pocketUnit);

    public abstract void onPocketUnitDisconnected(@NonNull PocketUnit pocketUnit);
}
