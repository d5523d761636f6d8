/*
 * Connects one TellatecConnection to the headset service and keeps the headsets the service
 * reports, keyed by HEADSET_ID. bind() starts the Android service binding, and onServiceConnected
 * stores the ServiceInterface, posts onTellatecServiceInitialized and registers for ClientEvents.
 * execute() forwards requests to the service synchronously in the caller's thread. mService and
 * mClosed are read and written from binder callbacks and from execute callers, so both are
 * volatile, and mHeadsets is guarded by its own lock. Both lost() and close() empty the headset
 * map, but only lost() reports each headset and an error to the listener.
 */
package com.tellatec.smartglass.core.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.ServiceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One client's binding to the headset service. It binds the service, sends ServiceActions with
 * execute(), turns HEADSET_ATTACHED / HEADSET_DETACHED into HeadsetImpl objects and routes every
 * other ClientEvent to the headset named by its HEADSET_ID. The listener's callbacks are posted
 * on the handler; after close() nothing more is reported.
 */
public final class Connection extends TellatecBinding implements ServiceConnection, ServiceInterface.Client {
    /**
     * The headset service's component, in the service app.
     */
    static final String SERVICE_PACKAGE = "com.tellatec.smartglass.service";
    static final String SERVICE_CLASS = "com.tellatec.smartglass.service.HeadsetService";

    private final Context mContext;
    private final TellatecConnection mListener;
    private final Handler mHandler;
    private final Map<String, HeadsetImpl> mHeadsets = new HashMap<>();
    private volatile ServiceInterface mService;
    private volatile boolean mClosed;

    public Connection(Context context, TellatecConnection listener, Handler handler) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
    }

    /**
     * Binds the service; a refused binding reports ERROR_SERVICE_UNAVAILABLE.
     */
    public void bind() {
        // The intent names the service component explicitly; BIND_AUTO_CREATE starts the service
        // if it is not already running.
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASS);
        if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE))
            postError(TellatecConnection.ERROR_SERVICE_UNAVAILABLE);
    }

    /**
     * Unregisters from the service, disconnects the headsets without reporting them, and unbinds.
     */
    public void close() {
        // Set before anything else, so service callbacks racing with close return early instead of
        // posting to the listener.
        mClosed = true;
        ServiceInterface service = mService;
        // Clearing mService makes later execute calls return the Disconnected error instead of
        // reaching the service.
        mService = null;
        if (service != null) service.unregister(this);
        // Headsets are disconnected without postDisconnected, keeping the rule that nothing is
        // reported after close.
        for (HeadsetImpl headset : removeHeadsets())
            headset.disconnect();
        mContext.unbindService(this);
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Runs the action on the service, in the calling thread. Without a service it returns error 2
     * "Disconnected".
     */
    Bag execute(ServiceAction action, Bag request) {
        // Read once into a local, so a concurrent close or lost() that clears the field cannot
        // make it null between the check and the call.
        ServiceInterface service = mService;
        if (service == null) return new Bag(2, "Disconnected");
        return service.execute(this, action, request);
    }

    @Override
    public void setInteractionRules(List<InteractionRule> rules) {
        List<Bag> items = new ArrayList<>();
        // A null list becomes an empty INTERACTION_RULE list, so the request is still sent. Each
        // rule maps to one item bag holding its activity name and mode.
        if (rules != null) {
            for (InteractionRule rule : rules) {
                Bag item = new Bag();
                item.put(Key.RULE_ACTIVITY, rule.activityClassName);
                item.put(Key.RULE_MODE, rule.interactionMode);
                items.add(item);
            }
        }
        Bag req = new Bag();
        req.extend(Key.INTERACTION_RULE, items);
        // The result is ignored; with no service bound the call quietly gets the Disconnected bag.
        execute(ServiceAction.INTERACTION_RULES_SET, req);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (mClosed) return;
        // Only a binder whose local interface is a ServiceInterface is accepted.
        // queryLocalInterface returns one only for a binder object in this process, so a remote or
        // null binder also ends in ERROR_SERVICE_UNAVAILABLE.
        IInterface service = binder == null ? null : binder.queryLocalInterface(ServiceInterface.DESCRIPTOR);
        if (!(service instanceof ServiceInterface)) {
            postError(TellatecConnection.ERROR_SERVICE_UNAVAILABLE);
            return;
        }
        mService = (ServiceInterface) service;
        // Posted before register, so on the same handler onTellatecServiceInitialized is queued
        // ahead of any onHeadsetConnected that the registration triggers.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTellatecServiceInitialized(Connection.this);
            }
        });
        // The service answers with HEADSET_ATTACHED for each headset already attached.
        mService.register(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        lost();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        lost();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        if (!mClosed) postError(TellatecConnection.ERROR_SERVICE_UNAVAILABLE);
    }

    /**
     * The service went away: its headsets are reported disconnected, then ERROR_SERVICE_DISCONNECTED.
     */
    private void lost() {
        // With no stored service there is nothing to lose. A second callback, such as
        // onBindingDied after onServiceDisconnected, or a loss before any connection, therefore
        // reports nothing.
        if (mClosed || mService == null) return;
        mService = null;
        // Each headset is reported disconnected before the final error, in map iteration order.
        for (HeadsetImpl headset : removeHeadsets()) {
            headset.disconnect();
            postDisconnected(headset);
        }
        postError(TellatecConnection.ERROR_SERVICE_DISCONNECTED);
    }

    @Override
    public void onClientEvent(ClientEvent event, Bag bag) {
        if (mClosed) return;
        // HEADSET_ID is read for every event, including the ones routed on to a headset.
        String id = bag.get(Key.HEADSET_ID);
        switch (event) {
            case HEADSET_ATTACHED: {
                final HeadsetImpl headset = new HeadsetImpl(this, id, bag);
                synchronized (mHeadsets) {
                    // An id that is already present is replaced by the new HeadsetImpl.
                    mHeadsets.put(id, headset);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onHeadsetConnected(headset);
                    }
                });
            } break;
            case HEADSET_DETACHED: {
                HeadsetImpl headset;
                synchronized (mHeadsets) {
                    headset = mHeadsets.remove(id);
                }
                if (headset != null) {
                    // A detach for an unknown id is ignored, so a duplicate detach is reported
                    // only once.
                    headset.disconnect();
                    postDisconnected(headset);
                }
            } break;
            default: {
                HeadsetImpl headset;
                synchronized (mHeadsets) {
                    headset = mHeadsets.get(id);
                }
                // Events for a headset that is not attached are dropped.
                if (headset != null) headset.handleEvent(event, bag);
            } break;
        }
    }

    private List<HeadsetImpl> removeHeadsets() {
        synchronized (mHeadsets) {
            // The snapshot is taken and the map is cleared under the lock; callers disconnect the
            // headsets afterwards, outside it.
            List<HeadsetImpl> headsets = new ArrayList<>(mHeadsets.values());
            mHeadsets.clear();
            return headsets;
        }
    }

    private void postDisconnected(final HeadsetImpl headset) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onHeadsetDisconnected(headset);
            }
        });
    }

    private void postError(final int error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTellatecServiceError(error);
            }
        });
    }
}
