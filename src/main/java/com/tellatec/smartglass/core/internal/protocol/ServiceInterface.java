package com.tellatec.smartglass.core.internal.protocol;

import android.os.IInterface;

/**
 * The interface of the headset service's binder, obtained with
 * IBinder.queryLocalInterface(DESCRIPTOR). A client registers to receive ClientEvents, then sends
 * ServiceActions; the service answers each synchronously.
 */
public interface ServiceInterface extends IInterface {
    String DESCRIPTOR = "com.tellatec.smartglass.core.internal.protocol.ServiceInterface";

    /**
     * Receives the service's events, on the service's thread.
     */
    interface Client {
        void onClientEvent(ClientEvent event, Bag bag);
    }

    /**
     * Registers the client; the service sends HEADSET_ATTACHED for each headset already attached.
     */
    void register(Client client);

    /**
     * Unregisters the client and drops what it registered.
     */
    void unregister(Client client);

    Bag execute(Client client, ServiceAction action, Bag request);
}
