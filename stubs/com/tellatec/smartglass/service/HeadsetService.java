/*
 * Plain stand-in for the Tellatec headset's service app: an android.app.Service whose binder
 * (ServiceInterface, found with queryLocalInterface) answers the ServiceActions the SDK sends and
 * sends the ClientEvents a headset sends: attach and detach, a recognised phrase as a VOICE event
 * for each grammar that holds it, camera frames (always 1280x720 NV21, about 15 a second) once
 * capture starts. Torch, laser, zoom and autofocus requests are printed to stdout. The host (the
 * start example or a test) plays the device with attachHeadset(), detachHeadset() and say(phrase).
 */
package com.tellatec.smartglass.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.internal.VoiceGrammarData;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.ServiceInterface;
import com.tellatec.smartglass.core.internal.protocol.ServiceInterface.Client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HeadsetService extends Service {
    /** The service app's package; the service's ComponentName is (PACKAGE_NAME, HeadsetService's class name). */
    public static final String PACKAGE_NAME = "com.tellatec.smartglass.service";
    public static final String HEADSET_ID = "headset-1";
    public static final String SERIAL_NUMBER = "TT-STANDIN-0001";
    public static final String CAMERA_ID = "0";
    /** The camera sensor: 4K, so the frames can be zoomed digitally. */
    public static final int SENSOR_WIDTH = 3840;
    public static final int SENSOR_HEIGHT = 2160;
    /** Every frame has this size, whatever size was asked for. */
    public static final int FRAME_WIDTH = 1280;
    public static final int FRAME_HEIGHT = 720;
    /** A VOICE_GRAMMAR_APPEND batch with more instructions than this is rejected with error 8. */
    public static final int MAX_APPEND_BATCH = 16;
    private static final long FRAME_INTERVAL_MS = 66;
    private static final int DISPLAY_WIDTH = 640;
    private static final int DISPLAY_HEIGHT = 360;

    private static final class Grammar {
        final Client owner;
        final List<Bag> items = new ArrayList<>();
        boolean built;

        Grammar(Client owner) {
            this.owner = owner;
        }
    }

    private static final class VoiceRegistration {
        final Client client;
        final Grammar grammar;

        VoiceRegistration(Client client, Grammar grammar) {
            this.client = client;
            this.grammar = grammar;
        }
    }

    private static final class Event {
        final Client client;
        final ClientEvent event;
        final Bag bag;

        Event(Client client, ClientEvent event, Bag bag) {
            this.client = client;
            this.event = event;
            this.bag = bag;
        }
    }

    private final Binder mBinder = new Binder();
    /** Sends the events that must follow an answer (display) and the camera frames. */
    private final ScheduledExecutorService mEvents = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "HeadsetService events");
        t.setDaemon(true);
        return t;
    });
    private final byte[] mFrame = createFrame();
    // all below locked by this
    private final List<Client> mClients = new ArrayList<>();
    private final Map<IBinder, Grammar> mGrammars = new HashMap<>();
    private final Map<IBinder, VoiceRegistration> mVoice = new HashMap<>();
    private final Map<IBinder, Client> mDisplays = new HashMap<>();
    private boolean mAttached;
    private int mTouchpadFlags;
    private int mVoiceFlags;
    private Client mCameraClient;
    private ScheduledFuture<?> mFrames;

    private final ServiceInterface mInterface = new ServiceInterface() {
        @Override
        public void register(Client client) {
            boolean attached;
            synchronized (HeadsetService.this) {
                mClients.add(client);
                attached = mAttached;
            }
            if (attached) client.onClientEvent(ClientEvent.HEADSET_ATTACHED, headsetInfo());
        }

        @Override
        public void unregister(Client client) {
            synchronized (HeadsetService.this) {
                mClients.remove(client);
                mGrammars.values().removeIf(g -> g.owner == client);
                mVoice.values().removeIf(r -> r.client == client);
                mDisplays.values().removeIf(c -> c == client);
                if (mCameraClient == client) stopFramesLocked();
            }
        }

        @Override
        public Bag execute(Client client, ServiceAction action, Bag request) {
            return HeadsetService.this.execute(client, action, request);
        }

        @Override
        public IBinder asBinder() {
            return mBinder;
        }
    };

    public HeadsetService() {
        mBinder.attachInterface(mInterface, ServiceInterface.DESCRIPTOR);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            stopFramesLocked();
        }
        mEvents.shutdownNow();
        super.onDestroy();
    }

    // ---- host side: what the device does ----

    /**
     * The headset is plugged in: every bound client gets HEADSET_ATTACHED. Nothing if already
     * attached.
     */
    public void attachHeadset() {
        List<Client> clients;
        synchronized (this) {
            if (mAttached) return;
            mAttached = true;
            clients = new ArrayList<>(mClients);
        }
        print("attached (serial " + SERIAL_NUMBER + ")");
        for (Client client : clients)
            client.onClientEvent(ClientEvent.HEADSET_ATTACHED, headsetInfo());
    }

    /**
     * The headset is unplugged: frames stop, voice, display and touch registrations are dropped
     * (grammars stay), and every bound client gets HEADSET_DETACHED.
     */
    public void detachHeadset() {
        List<Client> clients;
        synchronized (this) {
            if (!mAttached) return;
            mAttached = false;
            stopFramesLocked();
            mVoice.clear();
            mDisplays.clear();
            mTouchpadFlags = 0;
            clients = new ArrayList<>(mClients);
        }
        print("detached");
        Bag bag = new Bag();
        bag.put(Key.HEADSET_ID, HEADSET_ID);
        for (Client client : clients)
            client.onClientEvent(ClientEvent.HEADSET_DETACHED, bag);
    }

    public synchronized boolean isAttached() {
        return mAttached;
    }

    /** The touchpad flags last registered (0 when no touch callback is registered). */
    public synchronized int getTouchpadFlags() {
        return mTouchpadFlags;
    }

    /** The voice flags last configured. */
    public synchronized int getVoiceFlags() {
        return mVoiceFlags;
    }

    /**
     * The wearer says a phrase. It is recognised when it equals (ignoring case and outer spaces) a
     * token of a registered grammar; each such grammar gets a VOICE event with that token, its tag
     * if it has one, and the token's index among the grammar's tokens.
     *
     * @return true if at least one grammar recognised it
     */
    public boolean say(String phrase) {
        List<Event> events = new ArrayList<>();
        synchronized (this) {
            if (mAttached) {
                for (Map.Entry<IBinder, VoiceRegistration> entry : mVoice.entrySet()) {
                    int index = 0;
                    for (Bag item : entry.getValue().grammar.items) {
                        if (item.get(Key.VOICE_GRAMMAR_ITEM_TYPE, 0) != VoiceGrammarData.INSTRUCTION_ADD_TOKEN) continue;
                        String token = item.get(Key.VOICE_GRAMMAR_ITEM_TOKEN);
                        if (token.trim().equalsIgnoreCase(phrase.trim())) {
                            Bag bag = new Bag();
                            bag.put(Key.HEADSET_ID, HEADSET_ID);
                            bag.put(Key.VOICE_TOKEN, entry.getKey());
                            bag.put(Key.VOICE_GRAMMAR_ITEM_TOKEN, token);
                            if (item.contains(Key.VOICE_GRAMMAR_ITEM_TAG))
                                bag.put(Key.VOICE_GRAMMAR_ITEM_TAG, item.get(Key.VOICE_GRAMMAR_ITEM_TAG));
                            bag.put(Key.VOICE_INDEX, index);
                            events.add(new Event(entry.getValue().client, ClientEvent.VOICE, bag));
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        print("heard \"" + phrase + "\": " + (events.isEmpty() ? "not recognised" : "recognised by " + events.size() + " grammar(s)"));
        send(events);
        return !events.isEmpty();
    }

    // ---- service side: the answers to the SDK ----

    private Bag execute(Client client, ServiceAction action, Bag req) {
        List<Event> events = new ArrayList<>();
        Bag res;
        synchronized (this) {
            res = executeLocked(client, action, req, events);
        }
        if (!events.isEmpty()) mEvents.execute(() -> send(events));
        return res;
    }

    private Bag executeLocked(Client client, ServiceAction action, Bag req, List<Event> events) {
        switch (action) {
            case INTERACTION_RULES_SET:
                return new Bag();
            case VOICE_GRAMMAR_NEW: {
                IBinder token = new Binder();
                mGrammars.put(token, new Grammar(client));
                Bag res = new Bag();
                res.put(Key.VOICE_GRAMMAR_TOKEN, token);
                return res;
            }
            case VOICE_GRAMMAR_APPEND: {
                Grammar g = mGrammars.get(req.get(Key.VOICE_GRAMMAR_TOKEN));
                if (g == null || g.built) return new Bag(3, "Unknown or built grammar");
                List<Bag> items = req.getAll(Key.VOICE_GRAMMAR_ITEM);
                if (items.size() > MAX_APPEND_BATCH) return new Bag(8, "Batch too large: " + items.size());
                g.items.addAll(items);
                return new Bag();
            }
            case VOICE_GRAMMAR_BUILD: {
                Grammar g = mGrammars.get(req.get(Key.VOICE_GRAMMAR_TOKEN));
                if (g == null || g.items.isEmpty()) return new Bag(3, "Unknown or empty grammar");
                g.built = true;
                return new Bag();
            }
            case VOICE_GRAMMAR_RELEASE: {
                IBinder token = req.get(Key.VOICE_GRAMMAR_TOKEN);
                Grammar g = mGrammars.remove(token);
                if (g == null) return new Bag(3, "Unknown grammar");
                mVoice.values().removeIf(r -> r.grammar == g);
                return new Bag();
            }
            default:
                break;
        }
        // the rest acts on the attached headset
        if (!mAttached || !HEADSET_ID.equals(req.get(Key.HEADSET_ID))) return new Bag(2, "Disconnected");
        switch (action) {
            case VOICE_REGISTER: {
                Grammar g = mGrammars.get(req.get(Key.VOICE_GRAMMAR_TOKEN));
                if (g == null || !g.built) return new Bag(3, "Unknown or unbuilt grammar");
                IBinder token = new Binder();
                mVoice.put(token, new VoiceRegistration(client, g));
                print("voice grammar registered: " + tokensOf(g));
                Bag res = new Bag();
                res.put(Key.VOICE_TOKEN, token);
                return res;
            }
            case VOICE_UNREGISTER:
                if (mVoice.remove(req.get(Key.VOICE_TOKEN)) == null) return new Bag(3, "Unknown voice token");
                return new Bag();
            case VOICE_CONFIGURE:
                mVoiceFlags = req.get(Key.VOICE_FLAGS, 0);
                return new Bag();
            case DISPLAY_OPEN: {
                IBinder token = new Binder();
                mDisplays.put(token, client);
                // The stand-in has no display glass, so no surface is sent with the size.
                Bag opened = new Bag();
                opened.put(Key.HEADSET_ID, HEADSET_ID);
                opened.put(Key.DISPLAY_TOKEN, token);
                opened.put(Key.DISPLAY_WIDTH, DISPLAY_WIDTH);
                opened.put(Key.DISPLAY_HEIGHT, DISPLAY_HEIGHT);
                opened.put(Key.DISPLAY_DENSITY, DisplayMetrics.DENSITY_DEFAULT);
                opened.put(Key.DISPLAY_FORMAT, PixelFormat.RGBA_8888);
                events.add(new Event(client, ClientEvent.DISPLAY_OPENED, opened));
                Bag res = new Bag();
                res.put(Key.DISPLAY_TOKEN, token);
                return res;
            }
            case DISPLAY_CLOSE: {
                IBinder token = req.get(Key.DISPLAY_TOKEN);
                if (mDisplays.remove(token) == null) return new Bag(3, "Unknown display");
                Bag closed = new Bag();
                closed.put(Key.HEADSET_ID, HEADSET_ID);
                closed.put(Key.DISPLAY_TOKEN, token);
                closed.put(Key.DISPLAY_CLOSE_REASON, 0);
                events.add(new Event(client, ClientEvent.DISPLAY_CLOSED, closed));
                return new Bag();
            }
            case TORCH_SET:
                print("flashlight (torch) " + (req.get(Key.TORCH_MODE, 0) != 0 ? "on" : "off"));
                return new Bag();
            case LASER_SET:
                print("laser pointer " + (req.get(Key.LASER_MODE, 0) != 0 ? "on" : "off"));
                return new Bag();
            case TOUCH_REGISTER:
                mTouchpadFlags = req.get(Key.TOUCHPAD_FLAGS, 0);
                return new Bag();
            case TOUCH_UNREGISTER:
                mTouchpadFlags = 0;
                return new Bag();
            case SENSOR_REGISTER:
            case SENSOR_UNREGISTER:
                return new Bag(3, "Unknown sensor");
            default:
                break;
        }
        // the rest acts on the camera
        if (!CAMERA_ID.equals(req.get(Key.CAMERA_ID))) return new Bag(3, "Unknown camera");
        switch (action) {
            case CAMERA_OPEN:
                return new Bag();
            case CAMERA_START:
                print("camera start (asked " + req.get(Key.FRAME_WIDTH) + "x" + req.get(Key.FRAME_HEIGHT)
                        + ", sends " + FRAME_WIDTH + "x" + FRAME_HEIGHT + " NV21)");
                stopFramesLocked();
                mCameraClient = client;
                // Frames come from a timer on the events thread every 66 ms, starting at once,
                // whatever frame rate or size the request asked for. A real camera's timing
                // instead follows its sensor.
                mFrames = mEvents.scheduleAtFixedRate(this::sendFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
                return new Bag();
            case CAMERA_STOP:
            case CAMERA_CLOSE:
                if (mFrames != null) print("camera stop");
                stopFramesLocked();
                return new Bag();
            case CAMERA_ZOOM:
                print("camera zoom level " + req.get(Key.CAMERA_ZOOM, 0));
                return new Bag();
            case CAMERA_AUTOFOCUS:
                print("camera autoFocus");
                return new Bag();
            default:
                return new Bag(4, "Unsupported action " + action);
        }
    }

    private void stopFramesLocked() {
        if (mFrames != null) mFrames.cancel(false);
        mFrames = null;
        mCameraClient = null;
    }

    private void sendFrame() {
        Client client;
        synchronized (this) {
            client = mCameraClient;
        }
        if (client == null) return;
        Bag bag = new Bag();
        bag.put(Key.HEADSET_ID, HEADSET_ID);
        bag.put(Key.CAMERA_ID, CAMERA_ID);
        // Every CAMERA_FRAME carries this same prebuilt grey picture, so the image never changes
        // from one frame to the next, unlike a real headset camera, whose frames hold what the
        // sensor captures.
        bag.put(Key.FRAME_DATA, mFrame);
        bag.put(Key.FRAME_WIDTH, FRAME_WIDTH);
        bag.put(Key.FRAME_HEIGHT, FRAME_HEIGHT);
        bag.put(Key.FRAME_FORMAT, ImageFormat.NV21);
        client.onClientEvent(ClientEvent.CAMERA_FRAME, bag);
    }

    private static Bag headsetInfo() {
        Bag camera = new Bag();
        camera.put(Key.CAMERA_ID, CAMERA_ID);
        camera.put(Key.CAMERA_TYPE, 0);
        camera.put(Key.CAMERA_SENSOR_WIDTH, SENSOR_WIDTH);
        camera.put(Key.CAMERA_SENSOR_HEIGHT, SENSOR_HEIGHT);
        Bag bag = new Bag();
        bag.put(Key.HEADSET_ID, HEADSET_ID);
        bag.put(Key.HEADSET_SERIAL, SERIAL_NUMBER);
        bag.put(Key.INTERACTION_MODE, Headset.INTERACTION_MODE_PHONE);
        bag.extend(Key.CAMERA_INFO, Collections.singletonList(camera));
        return bag;
    }

    private static List<String> tokensOf(Grammar g) {
        List<String> tokens = new ArrayList<>();
        for (Bag item : g.items)
            if (item.contains(Key.VOICE_GRAMMAR_ITEM_TOKEN)) tokens.add(item.get(Key.VOICE_GRAMMAR_ITEM_TOKEN));
        return tokens;
    }

    /**
     * A grey picture with a brighter left-to-right ramp in its middle third, as NV21.
     */
    private static byte[] createFrame() {
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        for (int y = 0; y < FRAME_HEIGHT; y++)
            for (int x = 0; x < FRAME_WIDTH; x++)
                frame[y * FRAME_WIDTH + x] = (byte) (y / (FRAME_HEIGHT / 3) == 1 ? 64 + x * 191 / FRAME_WIDTH : 128);
        for (int i = FRAME_WIDTH * FRAME_HEIGHT; i < frame.length; i++)
            frame[i] = (byte) 128;
        return frame;
    }

    private static void send(List<Event> events) {
        for (Event e : events)
            e.client.onClientEvent(e.event, e.bag);
    }

    private static void print(String message) {
        System.out.println("TELLATEC-HEADSET " + message);
        System.out.flush();
    }
}
