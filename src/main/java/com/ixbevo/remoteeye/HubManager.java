/*
 * Keeps one SignalR hub connection to the server, announces the device on each transition into
 * Connected, and turns incoming ConnectionHub messages into EventBus events. Connection state
 * changes are shown on the ConnectionStateLogo through a main-thread handler. The connection and
 * hub proxy stay null until initConnection runs, so getHub, invoke, stopConnection and
 * sendRequestForCall rely on it having run first. The keep-alive Runnable is posted to its own
 * handler by resumeTimers and removed by removeCallBacks. Each call to initConnection replaces
 * both the connection and the proxy.
 */
package com.ixbevo.remoteeye;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.ixbevo.remoteeye.events.AutoFocusEvent;
import com.ixbevo.remoteeye.events.CallEvent;
import com.ixbevo.remoteeye.events.CancelCallEvent;
import com.ixbevo.remoteeye.events.CanvasObjectEvent;
import com.ixbevo.remoteeye.events.DownloadDocumentEvent;
import com.ixbevo.remoteeye.events.DownloadImageEvent;
import com.ixbevo.remoteeye.events.EditImageEvent;
import com.ixbevo.remoteeye.events.FlashlightEvent;
import com.ixbevo.remoteeye.events.GpsLocationEvent;
import com.ixbevo.remoteeye.events.HideBluePointerEvent;
import com.ixbevo.remoteeye.events.HideImageEvent;
import com.ixbevo.remoteeye.events.HideMessageEvent;
import com.ixbevo.remoteeye.events.InvitationEvent;
import com.ixbevo.remoteeye.events.KeepAliveEvent;
import com.ixbevo.remoteeye.events.MessageEvent;
import com.ixbevo.remoteeye.events.MuteMicrophoneEvent;
import com.ixbevo.remoteeye.events.PointerGreenEvent;
import com.ixbevo.remoteeye.events.PointerRedEvent;
import com.ixbevo.remoteeye.events.ReadMeterEvent;
import com.ixbevo.remoteeye.events.ReadQRBarcodeEvent;
import com.ixbevo.remoteeye.events.RejectedDeviceCallEvent;
import com.ixbevo.remoteeye.events.RemoteRecordingEvent;
import com.ixbevo.remoteeye.events.RemoveAllObjectsOnCanvasEvent;
import com.ixbevo.remoteeye.events.ShareRemoteCameraEvent;
import com.ixbevo.remoteeye.events.ShareScreenEvent;
import com.ixbevo.remoteeye.events.ShowMainScreenEvent;
import com.ixbevo.remoteeye.events.TakeHDPictureEvent;
import com.ixbevo.remoteeye.events.TakeRegularPictureEvent;
import com.ixbevo.remoteeye.events.UnlinkResponseEvent;
import com.ixbevo.remoteeye.events.ValidationEvent;
import com.ixbevo.remoteeye.events.VideoResolutionChangeEvent;
import com.ixbevo.remoteeye.events.VideoTypeChangeEvent;
import com.ixbevo.remoteeye.events.ZoomEvent;
import com.ixbevo.remoteeye.timers.ConnectionStateLogo;
import com.ixbevo.remoteeye.timers.KeepAliveHub;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.transport.LongPollingTransport;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HubManager {

    /**
     * Fixed to the production server; pointing the app at another environment means changing this
     * constant.
     */
    public static final String URL = ServerUrls.WEB_SERVER_IP_PRODUCTION;
    /**
     * Bound to the main looper, so the logo updates posted from SignalR callback threads run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created with no explicit looper, so it uses the looper of the thread that builds the
     * HubManager; that thread must already have one.
     */
    private final Handler keepAliveHubHandler;
    private final DevicePreferences devicePreferences;
    private final KeepAliveHub keepAliveHub;
    private HubConnection connection;
    /**
     * Checked on every transition into Connected. While it is false, no deviceconnected
     * announcement is sent.
     */
    public boolean sendConnectionMessage = true;
    /**
     * Becomes true as soon as initConnection has set up the connection, before the transport is
     * actually connected, and false in stopConnection. It follows those calls, not the live
     * SignalR state.
     */
    public boolean isConnected = false;
    /**
     * Dereferenced by the state callbacks, so it must be set before initConnection is called.
     */
    private ConnectionStateLogo connectionStateLogo;
    private HubProxy hub;

    public HubManager(DevicePreferences devicePreferences) {
        this.devicePreferences = devicePreferences;
        keepAliveHubHandler = new Handler();
        keepAliveHub = new KeepAliveHub(keepAliveHubHandler);
    }

    public HubProxy getHub() {
        return hub;
    }

    public void setConnectionStateLogo(ConnectionStateLogo connectionStateLogo) {
        this.connectionStateLogo = connectionStateLogo;
    }

    /**
     * The stateChanged handler is registered before start() so the first transitions are seen. The
     * received handler is added last and sends every parsed message through a single dispatch
     * chain.
     */
    public void initConnection(MainActivity activity) {

        Log.i("Main", "initWebSocketConnection");
        // Drops the previous connection so that only one connection stays open when this is called
        // again.
        if (null != connection) connection.disconnect();

        Log.i("Main", "initWebSocketConnection with url: " + URL);
        connection = new HubConnection(URL);
        // The proxy name has to equal the "H" value that isConnectionHub compares against, or no
        // incoming message is dispatched.
        hub = connection.createHubProxy("ConnectionHub");
        // Binds the activity's methods to the hub methods of the same name, so server calls reach
        // it as well as the EventBus events below. Once per proxy: a reconnection keeps it.
        hub.subscribe(activity);
        // Hands the new proxy to the keep-alive task, so its calls go over the current connection
        // and not a replaced one.
        keepAliveHub.setHub(hub, activity, this);
        isConnected = true;

        // Runs on a SignalR thread. For this reason the UI updates in this handler are posted to
        // mainHandler.
        connection.stateChanged((oldState, newState) -> {
            Log.i("SignalR", "SignalR connection changed - old: " + oldState.toString() + " new: " + newState.toString());
            if (newState.equals(ConnectionState.Connected)) {

                Log.e("CONN_ID", connection.getConnectionId());

                mainHandler.post(() -> {
                    Log.i("Set Connection Text", "Connected");
                    connectionStateLogo.setConnected();
                });


                Log.e("Connection: ", "Connected");

                // Announce only on the transition into Connected. A repeated Connected
                // notification must not send deviceconnected twice.
                if (!oldState.equals(ConnectionState.Connected)) {
                    if (sendConnectionMessage) {

                        // These five values are sent as positional arguments, so their order must
                        // match what the server's deviceconnected method expects.
                        String uidParams = DeviceInformation.INSTANCE.getUidParams();
                        String deviceType = DeviceInformation.INSTANCE.getDeviceType();
                        String deviceSerialNumber = DeviceInformation.INSTANCE.getSERIAL_NUMBER();
                        String deepLinkReferrer = devicePreferences.retrieveDeeplinkReferrer();
                        String deepLinkVolatile = devicePreferences.retrieveDeeplinkVolatile();

                        hub.invoke("deviceconnected", uidParams, deviceType, deviceSerialNumber, deepLinkReferrer, deepLinkVolatile)
                                .onError(e -> Log.e("Error whoami: ", ((e.getMessage() == null) ? "" : e.getMessage())))
                                .done(aVoid -> {

                                    // The deep-link values are reset only after the server
                                    // confirms the call. If the invoke fails, the same referrer
                                    // and volatile values are sent again on the next transition
                                    // into Connected.
                                    devicePreferences.saveDeepLinkReferrer("");
                                    devicePreferences.saveDeepLinkVolatile("False");
                                });
                    }
                }
            } else if (newState.equals(ConnectionState.Disconnected)) {
                Log.i("Set Connection Text", "Disconnected");
                // Disconnected leaves hub and connection in place. Reconnecting with a fresh
                // connection is done by calling initConnection again.
                changeStateToDisconnected();

            } else if (newState.equals(ConnectionState.Connecting)
                    || newState.equals(ConnectionState.Reconnecting)) {

                mainHandler.post(() -> {
                    Log.e("Set Connection Text", "Connecting");
                    connectionStateLogo.setConnecting();
                });

            } else {
                // Any other state calls setUndefined directly on the SignalR callback thread
                // rather than through mainHandler.
                connectionStateLogo.setUndefined();
            }
        });
        // Uses long polling as the transport. The logger lambda forwards the library's own log
        // lines to the debug log.
        connection.start(new LongPollingTransport((message, logLevel) -> Log.d("WebSocket Logger:", message)));
        connection.error(e -> Log.e("WebSocket Logger:", ((e.getMessage() == null) ? "" : e.getMessage())));

        connection.connectionSlow(() -> {
        });

        // Parses each raw message into a JSONObject, skips bare invocation results, then checks
        // the predicates in order and posts one event for the first match. A message that matches
        // no predicate is dropped without a log line.
        MessageReceivedHandler receivedListener = new MessageReceivedHandler() {
            @Override
            public void onMessageReceived(JsonElement message) {

                try {
                    JSONObject jObject = new JSONObject(message.toString());
                    // A message whose only key is "I" is skipped here. For example {"I":"3"} is
                    // skipped, while {"I":"3","R":true} has two keys and falls through, then
                    // matches nothing because it lacks "H".
                    if (isInvocationResult(jObject)) return;

                    Log.i("SignalR", "SignalR message received - msg: " + message.toString());


                    // Every predicate compares "M" to a different exact, case-sensitive name, so
                    // at most one branch can match and the order only affects how many checks run.
                    // Events built without jObject do not receive the message body.
                    if (isACall(jObject)) {
                        EventBus.getDefault().post(new CallEvent(jObject));
                    } else if (isAnInvitation(jObject)) {
                        EventBus.getDefault().post(new InvitationEvent(jObject));
                    } else if (isAValidation(jObject)) {
                        EventBus.getDefault().post(new ValidationEvent(jObject));
                    } else if (isDownloadImage(jObject)) {
                        EventBus.getDefault().post(new DownloadImageEvent(jObject));
                    } else if (isEditImage(jObject)) {
                        EventBus.getDefault().post(new EditImageEvent(jObject));
                    } else if (isHideBluePointer(jObject)) {
                        EventBus.getDefault().post(new HideBluePointerEvent());
                    } else if (isRemoteRecording(jObject)) {
                        EventBus.getDefault().post(new RemoteRecordingEvent(jObject));
                    } else if (isCallCancelled(jObject)) {
                        EventBus.getDefault().post(new CancelCallEvent());
                    } else if (isHideMessage(jObject)) {
                        EventBus.getDefault().post(new HideMessageEvent());
                    } else if (isMessage(jObject)) {
                        EventBus.getDefault().post(new MessageEvent(jObject));
                    } else if (isHideImage(jObject)) {
                        EventBus.getDefault().post(new HideImageEvent());
                    } else if (isShareScreen(jObject)) {
                        EventBus.getDefault().post(new ShareScreenEvent(jObject));
                    } else if (isShareRemoteCamera(jObject)) {
                        EventBus.getDefault().post(new ShareRemoteCameraEvent(jObject));
                    } else if (isFlashlight(jObject)) {
                        EventBus.getDefault().post(new FlashlightEvent());
                    } else if (isShowMainScreen(jObject)) {
                        EventBus.getDefault().post(new ShowMainScreenEvent(jObject));
                    } else if (isTakeRegularPicture(jObject)) {
                        EventBus.getDefault().post(new TakeRegularPictureEvent());
                    } else if (isTakeHDPicture(jObject)) {
                        EventBus.getDefault().post(new TakeHDPictureEvent());
                    } else if (isZoom(jObject)) {
                        EventBus.getDefault().post(new ZoomEvent(jObject));
                    } else if (isRejectedDeviceCall(jObject)) {
                        EventBus.getDefault().post(new RejectedDeviceCallEvent(jObject));
                    } else if (isDownloadDocument(jObject)) {
                        EventBus.getDefault().post(new DownloadDocumentEvent(jObject));
                    } else if (isCanvasObject(jObject)) {
                        EventBus.getDefault().post(new CanvasObjectEvent(jObject));
                    } else if (isRemoveAllObjectsOnCanvas(jObject)) {
                        EventBus.getDefault().post(new RemoveAllObjectsOnCanvasEvent());
                    } else if (isAutoFocus(jObject)) {
                        EventBus.getDefault().post(new AutoFocusEvent());
                    } else if (isChangeVideoResolution(jObject)) {
                        EventBus.getDefault().post(new VideoResolutionChangeEvent(jObject));
                    } else if (isChangePublisherVideoType(jObject)) {
                        EventBus.getDefault().post(new VideoTypeChangeEvent(jObject));
                    } else if (isKeepAlive(jObject)) {
                        EventBus.getDefault().post(new KeepAliveEvent(jObject));
                    } else if (isMuteMicrophone(jObject)) {
                        EventBus.getDefault().post(new MuteMicrophoneEvent(jObject));
                    } else if (isRedPointer(jObject)) {
                        EventBus.getDefault().post(new PointerRedEvent(jObject));
                    } else if (isGreenPointer(jObject)) {
                        EventBus.getDefault().post(new PointerGreenEvent(jObject));
                    } else if (isUnlinkDeviceSuccess(jObject)) {
                        // Both unlink replies produce the same event type, with the boolean
                        // telling deviceunlinkedok (true) apart from deviceunlinkednook (false).
                        EventBus.getDefault().post(new UnlinkResponseEvent(true));
                    } else if (isUnlinkDeviceFail(jObject)) {
                        EventBus.getDefault().post(new UnlinkResponseEvent(false));
                    } else if (isReadQRBarcode(jObject)) {
                        EventBus.getDefault().post(new ReadQRBarcodeEvent());
                    } else if (isReadMeter(jObject)) {
                        EventBus.getDefault().post(new ReadMeterEvent());
                    } else if (isGpsLocation(jObject)) {
                        EventBus.getDefault().post(new GpsLocationEvent());
                    }

                } catch (JSONException e) {
                    // A payload that is not a JSON object, such as an array, lands here and is
                    // dropped after the stack trace is printed.
                    e.printStackTrace();
                }

            }

            // True only when "I" is the single key. The checks for ordinary hub calls never run on
            // such a message.
            private boolean isInvocationResult(JSONObject jsonObject) {
                return jsonObject.has("I") && jsonObject.length() == 1;
            }

            // Every predicate has the same shape: it requires the ConnectionHub name, and the
            // has("M") check runs first so that getString does not throw on a missing key.
            private boolean isAnInvitation(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("gotInvitation");
            }

            private boolean isAValidation(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("gotValidation");
            }

            private boolean isACall(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("getCallOT");
            }

            // Requires an exact match on the hub name, so a message from any other hub fails every
            // predicate.
            private boolean isConnectionHub(JSONObject jsonObject) throws JSONException {
                return jsonObject.has("H") &&
                        jsonObject.getString("H").equals("ConnectionHub");
            }

            private boolean isDownloadImage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("showImage");
            }

            private boolean isEditImage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("showImageRealtimeEdit");
            }

            // The bare name "pointer" maps to the red pointer event, while "pointerGreen" maps to
            // the green one.
            private boolean isRedPointer(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("pointer");
            }

            private boolean isGreenPointer(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("pointerGreen");
            }

            private boolean isHideBluePointer(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("hideBluePointerFromExpert");
            }

            private boolean isRemoteRecording(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("remoteRecording");
            }

            private boolean isCallCancelled(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("callCancelled");
            }

            private boolean isHideMessage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("hideMessage");
            }

            private boolean isHideImage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("hideImage");
            }

            private boolean isMessage(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("showMessage");
            }

            private boolean isShareScreen(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("shareScreen");
            }

            private boolean isShareRemoteCamera(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("shareRcam");
            }

            private boolean isFlashlight(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("flashlight");
            }

            private boolean isShowMainScreen(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("showMainScreen");
            }

            private boolean isTakeRegularPicture(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("takeRegularPicture");
            }

            private boolean isTakeHDPicture(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("takeHDPicture");
            }

            private boolean isZoom(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("zoom");
            }

            private boolean isRejectedDeviceCall(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("rejectDeviceCall");
            }

            private boolean isCanvasObject(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("sendCanvasObject");
            }

            private boolean isRemoveAllObjectsOnCanvas(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("removeAllObjectsOnCanvas");
            }

            private boolean isDownloadDocument(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("showDocument");
            }

            private boolean isAutoFocus(JSONObject jsonObject) throws JSONException {
                // This check runs before the message is inspected. On devices where isTellatec()
                // is false, an "autoFocus" message matches nothing and is dropped.
                return DeviceInformation.INSTANCE.isTellatec() &&
                        isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("autoFocus");
            }

            private boolean isChangeVideoResolution(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("changeVideoResolution");
            }

            private boolean isChangePublisherVideoType(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("changePublisherVideoType");
            }

            private boolean isKeepAlive(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("keepAliveFromServer");
            }

            // The server name "multicallDeviceMuteMic" is mapped to MuteMicrophoneEvent, and the
            // whole message is passed along.
            private boolean isMuteMicrophone(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("multicallDeviceMuteMic");
            }

            private boolean isUnlinkDeviceSuccess(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("deviceunlinkedok");
            }

            private boolean isUnlinkDeviceFail(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("deviceunlinkednook");
            }

            private boolean isReadQRBarcode(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("readQRBarcode");
            }

            private boolean isReadMeter(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("readMeter");
            }

            private boolean isGpsLocation(JSONObject jsonObject) throws JSONException {
                return isConnectionHub(jsonObject) &&
                        jsonObject.has("M") &&
                        jsonObject.getString("M").equals("gpsLocation");
            }
        };
        // Registered after start(), alongside the error handler. Both stay attached to this
        // connection object until initConnection replaces it.
        connection.received(receivedListener);
    }

    /**
     * Forwards to the current proxy. It must not be called before initConnection, because hub is
     * null until then.
     */
    public SignalRFuture<Void> invoke(String method, Object... args) {
        return hub.invoke(method, args);
    }

    /**
     * Stops the connection but keeps the object. A later initConnection disconnects it again and
     * builds a new one.
     */
    public void stopConnection() {
        connection.stop();
        isConnected = false;
    }


    /**
     * Removes only the keep-alive runs that are still queued on keepAliveHubHandler. A run already
     * in progress is not interrupted.
     */
    public void removeCallBacks() {
        keepAliveHubHandler.removeCallbacks(keepAliveHub);
    }

    /**
     * Queues one run right away. Calling this twice with no removeCallBacks in between queues the
     * task twice.
     */
    public void resumeTimers() {
        keepAliveHubHandler.post(keepAliveHub);
    }

    /**
     * Can be called from any thread, because the logo update is always posted to the main thread.
     */
    public void changeStateToDisconnected() {
        mainHandler.post(() -> {
            Log.w("Set Connection Text", "Disconnected");
            connectionStateLogo.setDisconnected();
        });
    }

    /**
     * whichCall is sent unchanged with the device's uid parameters. A failure is only logged, and
     * there is no completion handler.
     */
    public void sendRequestForCall(int whichCall) {
        hub.invoke("askForCallFromExpert", DeviceInformation.INSTANCE.getUidParams(), whichCall)
                .onError(e -> Log.e("Error whoami: ", ((e.getMessage() == null) ? "" : e.getMessage())));
    }
}
