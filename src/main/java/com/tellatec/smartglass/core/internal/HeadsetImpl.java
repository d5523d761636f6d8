/*
 * Represents one headset on the client side, built from a Bag the service sends: cameras and
 * sensors are created once in the constructor and looked up by id afterwards. Outgoing requests
 * all go through execute, which stamps the headset id on the Bag and hands it to the current
 * Connection; after disconnect clears that connection, execute answers with error 2 instead.
 * Incoming events enter through handleEvent. It updates the interaction mode or forwards the event
 * to display sessions, touch and interaction-mode listeners (posted on their Handlers), sensors,
 * cameras or registered voice grammars. Display state is guarded by mDisplayLock, and every
 * listener or grammar map is locked on itself.
 */
package com.tellatec.smartglass.core.internal;

import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.tellatec.smartglass.core.DisplayListener;
import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.Sensor;
import com.tellatec.smartglass.core.SensorEventListener;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.VoiceEvent;
import com.tellatec.smartglass.core.VoiceGrammar;
import com.tellatec.smartglass.core.camera.CameraCharacteristics;
import com.tellatec.smartglass.core.camera.CameraDevice;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class HeadsetImpl extends Headset {
    /**
     * Guards mDisplaySessions and mCurrentDisplaySession together; requestDisplay, closeDisplay,
     * disconnect and handleEvent all take it before touching either.
     */
    private final Object mDisplayLock;
    private final String mId;
    private final String mSerial;
    /**
     * Keeps camera ids in the order the service listed them, which is what getCameraIdList
     * returns; mCameras holds the same cameras keyed by id for lookup.
     */
    private final List<String> mCameraIds;
    private final Map<String, CameraImpl> mCameras;
    private final SparseArray<SensorImpl> mSensors;
    /**
     * Each listener maps to the Handler its notifications are posted on.
     */
    private final Map<InteractionModeListener, Handler> mInteractionModeCallbacks;
    /**
     * Maps each caller's callback to a wrapper holding its Handler and requested flags; the OR of
     * those flags is what mTouchpadFlags records as sent to the service.
     */
    private final Map<TouchEvent.Callback, TouchCallback> mTouchCallbacks;
    /**
     * Keyed by the VOICE_TOKEN the service returns from VOICE_REGISTER, so incoming events
     * carrying that token can be routed to their grammar.
     */
    private final Map<IBinder, VoiceGrammarImpl> mVoiceGrammars;
    /**
     * Grammars built by registerVoiceCommands, one per callback; releaseInternalGrammars releases
     * and forgets them all.
     */
    private final Map<VoiceEvent.Callback, VoiceGrammar> mLegacyVoiceSessions;
    /**
     * Sessions stay here after closeDisplay until handleEvent sees the session report itself
     * finished, or disconnect releases them.
     */
    private final Map<IBinder, DisplaySession> mDisplaySessions;
    /**
     * Each user reads this once into a local, so the null check and the later use see the same
     * value; disconnect sets it to null.
     */
    private volatile Connection mConnection;
    private int mInteractionMode;
    /**
     * OR of the flags of all registered touch callbacks as last sent with TOUCH_REGISTER; 0 when
     * none are registered.
     */
    private int mTouchpadFlags;
    /**
     * The session opened most recently by requestDisplay; null after closeDisplay, disconnect, or
     * once that session reports itself finished.
     */
    private DisplaySession mCurrentDisplaySession;

    HeadsetImpl(Connection connection, String id, Bag bag) {
        mDisplayLock = new Object();
        Objects.requireNonNull(id, "No headset id given");
        mConnection = connection;
        mId = id;
        // Falls back to "N/A" when the service sends no serial. The interaction mode falls back to
        // INTERACTION_MODE_PHONE below.
        mSerial = bag.get(Key.HEADSET_SERIAL, "N/A");
        // Each CAMERA_INFO entry becomes a CameraImpl; if two entries share an id, the later one
        // replaces the earlier in mCameras while both ids stay in mCameraIds.
        List<Bag> cameraInfo = bag.getAll(Key.CAMERA_INFO);
        mCameraIds = new ArrayList<>(cameraInfo.size());
        mCameras = new HashMap<>(cameraInfo.size());
        for (Bag info : cameraInfo){
            CameraImpl camera = new CameraImpl(this, info);
            mCameraIds.add(camera.getId());
            mCameras.put(camera.getId(), camera);
        }
        // Sensors are keyed by their int id; a duplicate id replaces the earlier sensor.
        List<Bag> sensorInfo = bag.getAll(Key.SENSOR_INFO);
        mSensors = new SparseArray<>(sensorInfo.size());
        for (Bag info : sensorInfo){
            SensorImpl sensor = new SensorImpl(this, info);
            mSensors.put(sensor.getId(), sensor);
        }
        mInteractionMode = bag.get(Key.INTERACTION_MODE, INTERACTION_MODE_PHONE);
        mInteractionModeCallbacks = new HashMap<>();
        mTouchCallbacks = new HashMap<>();
        mDisplaySessions = new HashMap<>();
        mLegacyVoiceSessions = new HashMap<>();
        mVoiceGrammars = new HashMap<>();
    }

    /**
     * Shared by openDisplay and openDisplaySurface. Failures are not thrown but reported later
     * through listener.onDisplayClosed on the handler: the code passes 1 on each disconnected path
     * and 4 for every other failure. On success the listener goes to a new DisplaySession, which
     * takes over its notifications.
     */
    private void requestDisplay(final DisplayListener listener, Handler handler, DisplaySession.Mode mode) {
        Objects.requireNonNull(listener, "listener must not be null");
        // new Handler() binds to the calling thread's Looper, so a caller passing null must be on
        // a thread that has one.
        if (handler == null) handler = new Handler();
        // VIRTUAL_DISPLAY needs API level 19 (KITKAT), so the request fails here before the
        // service is contacted.
        if (mode == DisplaySession.Mode.VIRTUAL_DISPLAY && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.e("TellatecApi", "Creating virtual displays requires API level 19");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisplayClosed(4);
                }
            });
            return;
        }
        Connection connection = mConnection;
        if (connection == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisplayClosed(1);
                }
            });
            return;
        }
        // Holding the lock across close and open keeps concurrent requests and display events from
        // seeing the old session half closed or the new one not yet registered.
        synchronized(mDisplayLock){
            // Only one display is current at a time: an open session is closed first, so a second
            // open replaces the first.
            closeDisplay();
            final Bag result = execute(ServiceAction.DISPLAY_OPEN, new Bag());
            switch (result.getError()) {
                case 0: // no error
                    IBinder token = result.get(Key.DISPLAY_TOKEN);
                    // A success without a token could not be matched to later display events, so
                    // it is reported as failure 4.
                    if (token == null) {
                        Log.e("TellatecApi", "Missing display token in DISPLAY_OPEN result");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDisplayClosed(4);
                            }
                        });
                    } else {
                        mCurrentDisplaySession = new DisplaySession(connection.getContext(), listener, handler, mode, token);
                        // Registered by token so DISPLAY_OPENED and DISPLAY_CLOSED events arriving
                        // in handleEvent can reach this session.
                        mDisplaySessions.put(token, mCurrentDisplaySession);
                    }
                    break;
                // execute itself returns error 2 when mConnection was cleared after the check
                // above.
                case 2: // disconnected
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisplayClosed(1);
                        }
                    });
                    break;
                default:
                    Log.e("TellatecApi", "Failed to open display: " + result.getErrorMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisplayClosed(4);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public String getSerialNumber() {
        return mSerial;
    }

    @Override
    public int getInteractionMode() {
        return mInteractionMode;
    }

    @Override
    public void registerInteractionModeListener(InteractionModeListener callback, Handler handler) {
        if (handler == null) handler = new Handler();
        synchronized (mInteractionModeCallbacks) {
            mInteractionModeCallbacks.put(callback, handler);
        }
    }

    @Override
    public void unregisterInteractionModeListener(InteractionModeListener callback) {
        synchronized (mInteractionModeCallbacks) {
            mInteractionModeCallbacks.remove(callback);
        }
    }

    @Override
    public void openDisplay(DisplayListener listener, Handler handler) {
        requestDisplay(listener, handler, DisplaySession.Mode.VIRTUAL_DISPLAY);
    }

    @Override
    public void openDisplaySurface(DisplayListener listener, Handler handler) {
        requestDisplay(listener, handler, DisplaySession.Mode.SURFACE);
    }

    @Override
    public void closeDisplay() {
        // Sends DISPLAY_CLOSE and drops the session as current, ignoring the result; the session
        // stays in mDisplaySessions so its closing event can still be delivered to it.
        synchronized(mDisplayLock){
            if (mCurrentDisplaySession != null) {
                Bag req = new Bag();
                req.put(Key.DISPLAY_TOKEN, mCurrentDisplaySession.getToken());
                execute(ServiceAction.DISPLAY_CLOSE, req);
                mCurrentDisplaySession = null;
            }
        }
    }

    @Override
    public String[] getCameraIdList() {
        // A fresh array is built on every call.
        return mCameraIds.toArray(new String[0]);
    }

    @Override
    public String findCamera(int type) {
        // Walks mCameras in HashMap order, so when several cameras list the type, which id is
        // returned does not follow camera order; null when no camera lists it.
        for (CameraImpl camera : mCameras.values()){
            int[] types = camera.getCharacteristics().get(CameraCharacteristics.TYPES);
            if (types != null){
                for (int t : types){
                    if (t == type) return camera.getId();
                }
            }
        }
        return null;
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics(String id) {
        CameraImpl camera = mCameras.get(id);
        if (camera == null) throw new IllegalArgumentException("Unknown camera: " + id);
        return camera.getCharacteristics();
    }

    @Override
    public void openCamera(String cameraId, CameraDevice.Listener callback, Handler handler) {
        // Null id or callback throws NullPointerException; an id not in mCameras throws
        // IllegalArgumentException.
        if (cameraId == null || callback == null) throw new NullPointerException();
        CameraImpl camera = mCameras.get(cameraId);
        if (camera == null) throw new IllegalArgumentException("Unknown camera: " + cameraId);
        if (handler == null) handler = new Handler();
        camera.open(callback, handler);
    }

    @Override
    public void setTorchMode(boolean enabled) {
        Bag req = new Bag();
        // The flag is sent as 1 or 0 and the service's result is ignored; setLaserPointer below
        // works the same way.
        req.put(Key.TORCH_MODE, enabled ? 1 : 0);
        execute(ServiceAction.TORCH_SET, req);
    }

    @Override
    public void setLaserPointer(boolean enabled) {
        Bag req = new Bag();
        req.put(Key.LASER_MODE, enabled ? 1 : 0);
        execute(ServiceAction.LASER_SET, req);
    }

    @Override
    public List<Sensor> getSensorList(int type) {
        // A new list on each call, filled in the SparseArray's ascending sensor-id order.
        List<Sensor> result = new ArrayList<>();
        for (int i = 0; i < mSensors.size(); i++){
            Sensor sensor = mSensors.valueAt(i);
            // -1 selects sensors of every type
            if (type == -1 || type == sensor.getType()) result.add(sensor);
        }
        return result;
    }

    @Override
    public void unregisterSensorListener(SensorEventListener listener) {
        // The listener is offered to every sensor; what a sensor does when it never had that
        // listener is up to SensorImpl.
        for (int i = 0; i < mSensors.size(); i++)
            mSensors.valueAt(i).unregisterListener(listener);
    }

    @Override
    public void registerTouchEventCallback(TouchEvent.Callback callback, Handler handler, int flags) {
        // The service keeps one flag set per headset, so this sends the OR of all callbacks'
        // flags. TOUCH_REGISTER goes out for the first callback or when new bits appear: with 0x1
        // registered, adding 0x2 sends 0x3, while another 0x1 sends nothing.
        if (handler == null) handler = new Handler();
        synchronized (mTouchCallbacks) {
            int newFlags = mTouchpadFlags|flags;
            if (mTouchCallbacks.isEmpty() || newFlags != mTouchpadFlags){
                Bag req = new Bag();
                req.put(Key.TOUCHPAD_FLAGS, newFlags);
                execute(ServiceAction.TOUCH_REGISTER, req);
                mTouchpadFlags = newFlags;
            }
            // Registering the same callback again replaces its Handler and flags, but
            // mTouchpadFlags keeps the old bits until an unregister recomputes the union.
            mTouchCallbacks.put(callback, new TouchCallback(callback, handler, flags));
        }
    }

    @Override
    public void unregisterTouchEventCallback(TouchEvent.Callback callback) {
        synchronized (mTouchCallbacks) {
            mTouchCallbacks.remove(callback);
            // The last callback leaving sends TOUCH_UNREGISTER and resets the flags to 0.
            if (mTouchCallbacks.isEmpty()){
                execute(ServiceAction.TOUCH_UNREGISTER, new Bag());
                mTouchpadFlags = 0;
            } else {
                // Otherwise the union is rebuilt from the remaining callbacks and resent only if
                // it changed; removing the 0x2 callback from 0x1 and 0x2 sends 0x1.
                int newFlags = 0;
                for (TouchCallback c : mTouchCallbacks.values()){
                    newFlags |= c.flags;
                }
                if (newFlags != mTouchpadFlags){
                    Bag req = new Bag();
                    req.put(Key.TOUCHPAD_FLAGS, newFlags);
                    execute(ServiceAction.TOUCH_REGISTER, req);
                    mTouchpadFlags = newFlags;
                }
            }
        }
    }

    @Override
    public void configureVoiceCommands(int flags) {
        Bag req = new Bag();
        // The flags are forwarded unchanged and the result is ignored.
        req.put(Key.VOICE_FLAGS, flags);
        execute(ServiceAction.VOICE_CONFIGURE, req);
    }

    @Override
    public boolean registerVoiceCommands(String[] commands, VoiceEvent.Callback callback, Handler handler) {
        Objects.requireNonNull(commands, "'commands' must not be 'null'");
        Objects.requireNonNull(callback, "'callback' must not be 'null'");
        if (commands.length == 0) throw new IllegalArgumentException("'commands' must not be empty");
        if (handler == null) handler = new Handler();
        // One alternative group in which each command's tag is its array index, so a VoiceEvent's
        // tag tells which command matched.
        VoiceGrammar.Builder builder = VoiceGrammar.Builder.create();
        builder.pushAlternativeGroup();
        for (int i = 0, l = commands.length; i < l; i++)
            builder.addToken(commands[i], i);
        builder.popGroup().setCallback(callback, handler);
        final VoiceGrammar grammar = builder.build();
        try {
            // On failure the new grammar is released and nothing is recorded; a grammar already
            // held for this callback stays active.
            if (!startVoice(grammar)){
                grammar.release();
                return false;
            }
            final VoiceGrammar old;
            synchronized(mLegacyVoiceSessions){
                // One grammar per callback: the new one is started before the old one is looked
                // up, so the callback is replaced without a gap.
                old = mLegacyVoiceSessions.put(callback, grammar);
            }
            // Errors while stopping the old grammar are only logged, because the new one is
            // already registered and the call has succeeded.
            if (old != null) {
                try {
                    stopVoice(old);
                    old.release();
                } catch (Exception e) {
                    Log.e("TellatecApi", "Failed to release old grammar", e);
                }
            }
            return true;
        } catch (RuntimeException | Error e) {
            grammar.release();
            throw e;
        }
    }

    @Override
    public void unregisterVoiceCommands(VoiceEvent.Callback callback) {
        // An unknown callback does nothing; otherwise the grammar registered for it is stopped and
        // released.
        final VoiceGrammar old;
        synchronized(mLegacyVoiceSessions){
            old = mLegacyVoiceSessions.remove(callback);
        }
        if (old != null) {
            stopVoice(old);
            old.release();
        }
    }

    @Override
    public boolean startVoice(VoiceGrammar grammar) {
        // Returns false when disconnected, on a service error or when the result lacks
        // VOICE_TOKEN, and true if the grammar is already active. The service's VOICE_TOKEN, not
        // the grammar token sent, keys mVoiceGrammars.
        Objects.requireNonNull(grammar, "'grammar' must not be 'null'");
        if (!(grammar instanceof VoiceGrammarImpl)) throw new IllegalArgumentException("Unknown VoiceGrammar implementation. " +
                "Custom classes implementing the VoiceGrammar interface are not supported.");
        VoiceGrammarImpl voiceGrammar = (VoiceGrammarImpl)grammar;
        Connection connection = mConnection;
        if (connection == null) return false;
        IBinder grammarToken = voiceGrammar.getToken(connection);
        synchronized(mVoiceGrammars){
            // A grammar already in the map returns true without a second VOICE_REGISTER.
            if (mVoiceGrammars.containsValue(voiceGrammar)) return true;
        }
        Bag req = new Bag();
        req.put(Key.VOICE_GRAMMAR_TOKEN, grammarToken);
        final Bag res = execute(ServiceAction.VOICE_REGISTER, req);
        // 7: the service ran out of resources
        if (res.getError() == 7) throw new OutOfMemoryError(res.getErrorMessage());
        if (res.isError()) return false;
        IBinder token = res.get(Key.VOICE_TOKEN);
        if (token == null) return false;
        synchronized(mVoiceGrammars){
            mVoiceGrammars.put(token, voiceGrammar);
        }
        return true;
    }

    @Override
    public void stopVoice(VoiceGrammar grammar) {
        // null is ignored, and a grammar that was never started sends nothing. Matching is by
        // identity.
        if (grammar == null) return;
        if (!(grammar instanceof VoiceGrammarImpl)) throw new IllegalArgumentException("Unknown VoiceGrammar implementation. " +
                "Custom classes implementing the VoiceGrammar interface are not supported.");
        VoiceGrammarImpl voiceGrammar = (VoiceGrammarImpl)grammar;
        IBinder token = null;
        synchronized(mVoiceGrammars){
            for (Iterator<Map.Entry<IBinder, VoiceGrammarImpl>> it = mVoiceGrammars.entrySet().iterator(); it.hasNext();){
                final Map.Entry<IBinder, VoiceGrammarImpl> entry = it.next();
                if (entry.getValue() == voiceGrammar){
                    token = entry.getKey();
                    // Removed under the lock before VOICE_UNREGISTER is sent, so handleEvent drops
                    // any later event for this token.
                    it.remove();
                    break;
                }
            }
        }
        if (token != null){
            Bag req = new Bag();
            req.put(Key.VOICE_TOKEN, token);
            execute(ServiceAction.VOICE_UNREGISTER, req);
        }
    }

    @Override
    public void stopVoiceAll() {
        // Snapshots the tokens and clears the map under the lock, then unregisters each one
        // outside it. When no grammar is active it returns at once, leaving mLegacyVoiceSessions
        // untouched.
        final List<IBinder> tokens;
        synchronized(mVoiceGrammars){
            if (mVoiceGrammars.isEmpty()) return;
            tokens = new ArrayList<>(mVoiceGrammars.keySet());
            mVoiceGrammars.clear();
        }
        for (IBinder token : tokens){
            Bag req = new Bag();
            req.put(Key.VOICE_TOKEN, token);
            execute(ServiceAction.VOICE_UNREGISTER, req);
        }
        // The grammars built by registerVoiceCommands are released too, emptying
        // mLegacyVoiceSessions.
        releaseInternalGrammars();
    }

    String getId() {
        return mId;
    }

    void disconnect() {
        // Cleared first, so later execute calls return error 2, and startVoice and requestDisplay
        // stop early while cameras and displays are torn down.
        mConnection = null;
        for (CameraImpl camera : mCameras.values())
            camera.disconnect();
        synchronized(mDisplayLock){
            for (DisplaySession session : mDisplaySessions.values())
                session.release(1);
            mDisplaySessions.clear();
            mCurrentDisplaySession = null;
        }
        releaseInternalGrammars();
    }

    private void releaseInternalGrammars() {
        // Copies and clears under the lock, then calls release without holding
        // mLegacyVoiceSessions.
        final List<VoiceGrammar> legacyVoiceSessions;
        synchronized(mLegacyVoiceSessions){
            if (mLegacyVoiceSessions.isEmpty()) return;
            legacyVoiceSessions = new ArrayList<>(mLegacyVoiceSessions.values());
            mLegacyVoiceSessions.clear();
        }
        for (VoiceGrammar grammar : legacyVoiceSessions)
            grammar.release();
    }

    Bag execute(ServiceAction action, Bag req){
        // Adds HEADSET_ID to the caller's Bag before sending, so the Bag passed in is changed;
        // without a connection it returns a Bag with error 2, "Disconnected".
        Connection connection = mConnection;
        if (connection == null) return new Bag(2, "Disconnected");
        req.put(Key.HEADSET_ID, mId);
        return connection.execute(action, req);
    }

    void handleEvent(final ClientEvent event, final Bag bag) {
        switch (event) {
            case DISPLAY_OPENED:
            case DISPLAY_CLOSED: {
                // The session decides through its own handleEvent whether it is finished; a
                // finished session leaves the map and, if current, is cleared. Events for unknown
                // tokens are ignored.
                IBinder token = bag.get(Key.DISPLAY_TOKEN);
                synchronized(mDisplayLock){
                    DisplaySession session = mDisplaySessions.get(token);
                    if (session != null && session.handleEvent(event, bag)){
                        mDisplaySessions.remove(token);
                        if (session == mCurrentDisplaySession) mCurrentDisplaySession = null;
                    }
                }
            } break;
            case TOUCH: {
                // One TouchEventImpl is shared by all callbacks and posted to each on its own
                // Handler; the per-callback flags are not used to filter here.
                final TouchEvent touch = new TouchEventImpl(bag);
                synchronized (mTouchCallbacks) {
                    for (final TouchCallback cb : mTouchCallbacks.values()) {
                        cb.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cb.callback.onTouchEvent(touch);
                            }
                        });
                    }
                }
            } break;
            case INTERACTION_MODE_CHANGED: {
                final Integer mode = bag.get(Key.INTERACTION_MODE);
                // A missing mode throws NullPointerException. The field is set before listeners
                // are posted, so getInteractionMode already returns the new mode inside their
                // callbacks.
                Objects.requireNonNull(mode, "Missing INTERACTION_MODE");
                mInteractionMode = mode;
                synchronized (mInteractionModeCallbacks) {
                    for (final Map.Entry<InteractionModeListener, Handler> entry : mInteractionModeCallbacks.entrySet()) {
                        final InteractionModeListener listener = entry.getKey();
                        entry.getValue().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onHeadsetInteractionModeChanged(HeadsetImpl.this, mode);
                            }
                        });
                    }
                }
            } break;
            default: {
                // Remaining events are routed by the first id key present, checked in the order
                // sensor, camera, voice token; events whose target is not found are dropped.
                if (bag.contains(Key.SENSOR_ID)) {
                    SensorImpl sensor = mSensors.get(bag.get(Key.SENSOR_ID, -1));
                    if (sensor != null)
                        sensor.handleEvent(event, bag);
                } else if (bag.contains(Key.CAMERA_ID)) {
                    CameraImpl camera = mCameras.get(bag.get(Key.CAMERA_ID, ""));
                    if (camera != null)
                        camera.handleEvent(event, bag);
                } else if (bag.contains(Key.VOICE_TOKEN)) {
                    IBinder token = bag.get(Key.VOICE_TOKEN);
                    VoiceGrammarImpl voiceSession;
                    synchronized(mVoiceGrammars){
                        voiceSession = mVoiceGrammars.get(token);
                    }
                    if (voiceSession != null)
                        voiceSession.handleEvent(event, bag);
                }
            } break;
        }
    }

    /**
     * Holds one touch registration; flags are kept so unregisterTouchEventCallback can rebuild the
     * union.
     */
    private static class TouchCallback {
        final TouchEvent.Callback callback;
        final Handler handler;
        final int flags;

        TouchCallback(TouchEvent.Callback callback, Handler handler, int flags) {
            this.callback = callback;
            this.handler = handler;
            this.flags = flags;
        }
    }
}
