/*
 * Drives the app under Robolectric through the host field. Each test starts the server over a
 * temporary folder, launches MainActivity, waits for the app's deviceconnected invoke, and pushes
 * hub messages as JSON of the form {"M": method, "A": args}. It then checks the methods the app
 * invokes back, the views, and the publisher and subscribers of the last connected session. Camera
 * frames reach the capturer only on host.frame(), since startCall sets cameraFps to 0. Frame
 * counts read before and after host.frame() therefore show whether the app passes frames on.
 */
package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video call with the built-in camera, driven through the server stand-in.
 * Times are read on the app's clock (SystemClock): Robolectric runs a view animation's frames at once
 * and moves that clock ahead of real time by the animation's length.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
  /**
   * JUnit gives each test a new folder, which is the server's root, and deletes it afterwards.
   */
  @Rule public TemporaryFolder data = new TemporaryFolder();
  /**
   * JUnit builds a new CallTest for each test method, so every test has its own Host.
   */
  private final Host host = new Host();
  /**
   * Set only by startCall; the view helpers below need it.
   */
  private MainActivity main;

  @After
  public void stop() throws Exception {
    // Runs after every test, failing ones included, so no host outlives its test.
    host.stop();
  }

  /**
   * The args are key, session id "session1", token, resolution, the ICE JSON and "NONE".
   * JSONObject.quote escapes the ICE JSON so it nests as a string: callOT("LOW", "{}") yields
   * ...,\"LOW\",\"{}\",\"NONE\"]}.
   */
  private static String callOT(String resolution, String ice) {
    return "{\"M\":\"getCallOT\",\"A\":[\"key\",\"session1\",\"token\",\"" + resolution + "\","
        + JSONObject.quote(ice) + ",\"NONE\"]}";
  }

  /** Starts the app (the camera gives frames only through host.frame()) and a call; the callAccepted args. */
  private JSONArray startCall(String resolution) throws Exception {
    host.startServer(data.getRoot());
    // With 0 the camera sends nothing by itself, so every frame in these tests comes from an
    // explicit host.frame().
    host.cameraFps = 0;
    main = host.start(null, null, null);
    // The call is pushed only after the app has announced itself, so it reaches a connected
    // device.
    host.waitInvoke("deviceconnected");
    host.push(callOT(resolution, "{}"));
    JSONArray accepted = host.waitInvoke("callAccepted");
    // Runs the host for 100 ms after callAccepted, before any caller reads views or the publisher.
    host.run(100);
    return accepted;
  }

  private static PublisherKit publisher() {
    // Tests compare this reference across pushes: after changePublisherVideoType it returns a
    // different object.
    return Session.getLastConnected().getPublishers().get(0);
  }

  private ViewGroup surface() {
    return main.findViewById(R.id.smallcameraview);
  }

  private int visibility(int id) {
    return main.findViewById(id).getVisibility();
  }

  private void until(String what, BooleanSupplier condition) throws Exception {
    // Every wait in these tests has a 10 s limit and reports `what` when it fails.
    host.until(what, 10000, condition);
  }

  private boolean frameReachesService(BaseVideoCapturer capturer) {
    long before = capturer.getFrameCount();
    // False both when host.frame() yields no frame and when the app keeps the frame from the
    // capturer. The && skips the second count read in the first case.
    return host.frame() && capturer.getFrameCount() > before;
  }

  /** The hub methods the app invoked from line `from` of the server's output on. */
  private List<String> invokedSince(int from) {
    List<String> methods = new ArrayList<>();
    // Holds the list's lock while copying the range, so the sublist and its lines are read
    // together.
    synchronized (host.serverLines) {
      for (String l : host.serverLines.subList(from, host.serverLines.size())) {
        // Lines have the form "INVOKE <method> ...", so the second space-separated token is the
        // method name.
        if (l.startsWith("INVOKE ")) methods.add(l.split(" ")[1]);
      }
    }
    return methods;
  }

  private static Bitmap jpeg(String base64) {
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    // A JPEG starts with the bytes 0xFF 0xD8. The & 0xFF is needed because Java bytes are signed
    // and 0xFF would read as -1.
    assertEquals("a JPEG", 0xFF, bytes[0] & 0xFF);
    assertEquals("a JPEG", 0xD8, bytes[1] & 0xFF);
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    // decodeByteArray returns null for bytes it cannot decode.
    assertNotNull("the JPEG decodes", bitmap);
    return bitmap;
  }

  /** The centre of a dot once its move has ended, relative to the call's video area. */
  private float[] dotCentre(int id) {
    View dot = main.findViewById(id);
    float tx = dot.getTranslationX(), ty = dot.getTranslationY();
    Animation move = dot.getAnimation();
    if (move != null) {
      // Sized against the dot and the video area, as the running animation would be. Start time 0
      // with getTransformation at the duration yields the move's final matrix, whatever frame the
      // clock is at.
      move.initialize(dot.getWidth(), dot.getHeight(), surface().getWidth(), surface().getHeight());
      move.setStartTime(0);
      Transformation t = new Transformation();
      move.getTransformation(move.getDuration(), t);
      float[] m = new float[9];
      t.getMatrix().getValues(m);
      // Matrix values 2 and 5 are the X and Y translation. For a dot with left 100, width 20, no
      // translation and the video area at left 0, the centre X is 110.
      tx += m[2];
      ty += m[5];
    }
    return new float[] {dot.getLeft() + tx + dot.getWidth() / 2f - surface().getLeft(),
        dot.getTop() + ty + dot.getHeight() / 2f - surface().getTop()};
  }

  private void assertDotAt(int id, float fx, float fy) {
    float[] c = dotCentre(id);
    assertEquals(View.VISIBLE, visibility(id));
    // The expected centre is the fraction of the video size, with 1.5 px of slack: for a width of
    // 400 and fx 0.25 that is 100 ± 1.5.
    assertEquals(surface().getWidth() * fx, c[0], 1.5f);
    assertEquals(surface().getHeight() * fy, c[1], 1.5f);
  }

  /** getCallOT starts the call; remote streams swap the view; showMainScreen; second call, callCancelled, expert gone. */
  @Test
  public void incomingCallRunsAndEnds() throws Exception {
    JSONArray accepted = startCall("MEDIUM");
    assertEquals(Host.DEVICE_ID, accepted.getString(0));
    // callAccepted carries the device id, 6 and the device configuration as a JSON string.
    assertEquals(6, accepted.getInt(1));
    JSONObject config = new JSONObject(accepted.getString(2));
    assertEquals("samsung SM-G991B", config.getString("name"));
    assertTrue(config.getBoolean("flashlight"));
    assertTrue(config.getBoolean("screenshotProvidedByDevice"));
    assertEquals(View.INVISIBLE, visibility(R.id.logoStatusContainer));
    assertEquals(View.INVISIBLE, visibility(R.id.expert_will_contact_you));
    PublisherKit pub = publisher();
    assertSame(pub.getView(), surface().getChildAt(0));
    assertTrue(pub.getView().isShown());
    // The first frame given after the call starts reaches the capturer at MEDIUM's 640x480.
    assertTrue("the camera previews", host.frame());
    assertEquals(1, pub.getCapturer().getFrameCount());
    assertEquals(640, pub.getCapturer().getLatestFrameWidth());
    assertEquals(480, pub.getCapturer().getLatestFrameHeight());

    // The expert's webcam and screen share replace the view; when they end the camera's view is back.
    host.stream("SHARECAMSTREAMING");
    host.run(50);
    List<Subscriber> subs = Session.getLastConnected().getSubscribers();
    // A remote stream replaces the camera view rather than being added beside it.
    assertEquals(1, surface().getChildCount());
    assertSame(subs.get(subs.size() - 1).getView(), surface().getChildAt(0));
    host.drop("SHARECAMSTREAMING");
    host.run(50);
    assertSame(pub.getView(), surface().getChildAt(0));
    host.stream("SHARESCREENSTREAMING");
    host.run(50);
    Subscriber share = subs.get(subs.size() - 1);
    assertSame(share.getView(), surface().getChildAt(0));
    // The screen share is subscribed at 5 frames per second.
    assertEquals(5f, share.getPreferredFrameRate(), 0f);
    host.drop("SHARESCREENSTREAMING");
    // A guest's audio coming and leaving changes nothing.
    host.stream("G1GUESTAUDIO");
    // An audio-only guest stream must not take the video area.
    host.drop("G1GUESTAUDIO");
    host.run(50);
    assertSame(pub.getView(), surface().getChildAt(0));
    assertTrue(main.isStreaming());

    // showMainScreen from the server: the main-screen buttons follow it.
    assertEquals(View.VISIBLE, visibility(R.id.btnMuteMicrophone));
    // true hides the main-screen buttons (GONE) and false shows them again.
    host.push("{\"M\":\"showMainScreen\",\"A\":[true]}");
    until("mute button hidden", () -> visibility(R.id.btnMuteMicrophone) == View.GONE);
    host.push("{\"M\":\"showMainScreen\",\"A\":[false]}");
    until("mute button shown", () -> visibility(R.id.btnMuteMicrophone) == View.VISIBLE);

    // A second call is rejected, and the running one ends.
    host.push(callOT("MEDIUM", "{}"));
    assertEquals(Host.DEVICE_ID, host.waitInvoke("callRejected").getString(0));
    host.run(100);
    assertFalse(main.isStreaming());
    assertEquals(0, surface().getChildCount());
    assertEquals(View.VISIBLE, visibility(R.id.logoStatusContainer));
    // Ending the call releases the camera, so host.camera() is null until the next call.
    assertNull("the camera is released", host.camera());
    assertNull(host.invoked("callAccepted"));

    // A new call (with a TURN server) is accepted; callCancelled ends it and returns to the main screen.
    String ice = "{\"iceConfig\":{\"includeServers\":\"custom\",\"transportPolicy\":\"relay\",\"customServers\":"
        + "[{\"urls\":\"stun:s.example\"},{\"urls\":\"turn:t.example:3478\",\"username\":\"u\",\"credential\":\"c\"}]}}";
    host.push(callOT("LOW", ice));
    assertEquals(6, host.waitInvoke("callAccepted").getInt(1));
    host.run(50);
    Session session = Session.getLastConnected();
    // The custom ICE config maps to Custom servers and Relay policy. The first ICE server checked
    // is the TURN entry, with its username and credential.
    assertEquals(Session.Builder.IncludeServers.Custom, session.getIncludeServers());
    assertEquals(Session.Builder.TransportPolicy.Relay, session.getTransportPolicy());
    assertEquals("turn:t.example:3478", session.getIceServers().get(0).url);
    assertEquals("u", session.getIceServers().get(0).user);
    assertEquals("c", session.getIceServers().get(0).credential);
    // LOW captures at 320 wide, half of MEDIUM's 640.
    assertEquals(320, publisher().getCapturer().getCaptureSettings().width);
    assertEquals(View.INVISIBLE, visibility(R.id.logoStatusContainer));
    host.push("{\"M\":\"callCancelled\",\"A\":[]}");
    // callCancelled is answered with callRejected as well.
    host.waitInvoke("callRejected");
    host.run(100);
    assertFalse(main.isStreaming());
    assertEquals(0, surface().getChildCount());
    assertEquals(View.VISIBLE, visibility(R.id.logoStatusContainer));
    // After a cancelled call the waiting message shows again; during a call it is INVISIBLE.
    assertEquals(View.VISIBLE, visibility(R.id.expert_will_contact_you));
    assertNull(host.camera());

    // The expert's own stream dropping ends a call too.
    host.push(callOT("MEDIUM", "{}"));
    host.waitInvoke("callAccepted");
    host.run(50);
    assertTrue(main.isStreaming());
    host.stream("EXPERT");
    host.drop("EXPERT");
    // Dropping the expert's stream ends the call without any hub message.
    until("call ended by the dropped stream", () -> !main.isStreaming());
    assertEquals(0, surface().getChildCount());
    assertEquals(View.VISIBLE, visibility(R.id.logoStatusContainer));
  }

  /** Red and green dots at their places, frames frozen while either shows, hide messages; the blue dot. */
  @Test
  public void pointersShowFreezeAndHide() throws Exception {
    startCall("MEDIUM");
    BaseVideoCapturer capturer = publisher().getCapturer();
    host.frame();
    // The baseline frame count, taken after one frame has passed while nothing is frozen.
    long frames = capturer.getFrameCount();
    long start = SystemClock.uptimeMillis();
    // Pointer args are the X and Y fractions of the video area, then 1.
    host.push("{\"M\":\"pointer\",\"A\":[0.25,0.5,1]}");
    until("red dot", () -> visibility(R.id.redDot) == View.VISIBLE);
    assertDotAt(R.id.redDot, 0.25f, 0.5f);
    host.frame();
    // The red dot freezes the video, so the capturer's count stays at the baseline.
    assertEquals("no frame reaches the service while a dot shows", frames, capturer.getFrameCount());
    host.run(1000);
    host.push("{\"M\":\"pointerGreen\",\"A\":[0.75,0.25,1]}");
    until("green dot", () -> visibility(R.id.greenDot) == View.VISIBLE);
    assertDotAt(R.id.greenDot, 0.75f, 0.25f);

    // A touch at fractions of the video view's first child is sent as showBluePointer with the
    // same fractions, within 0.01.
    host.touch("smallcameraview/0", 0.25f, 0.75f);
    JSONArray blue = host.waitInvoke("showBluePointer");
    assertEquals(Host.DEVICE_ID, blue.getString(0));
    assertEquals(0.25, blue.getDouble(1), 0.01);
    assertEquals(0.75, blue.getDouble(2), 0.01);
    assertEquals(View.VISIBLE, visibility(R.id.blueDot));

    assertEquals(Host.DEVICE_ID, host.waitInvoke("hidePointer", 6000).getString(0));
    long red = SystemClock.uptimeMillis() - start;
    // The red dot hides about 3 s after its push. The bounds allow for the 1000 ms run and the
    // waits on the app's clock.
    assertTrue("hidePointer after " + red + " ms", red >= 3000 && red < 4500);
    host.frame();
    // The freeze holds while any dot shows, so the green dot alone keeps the count at the
    // baseline.
    assertEquals("still frozen while the green dot shows", frames, capturer.getFrameCount());
    host.waitInvoke("hideBluePointer", 6000);
    assertEquals(View.INVISIBLE, visibility(R.id.blueDot));
    assertEquals(Host.DEVICE_ID, host.waitInvoke("hideGreenPointer", 6000).getString(0));
    host.frame();
    // With both dots gone, exactly one more frame reaches the capturer.
    assertEquals(frames + 1, capturer.getFrameCount());

    host.touch("smallcameraview/0", 0.5f, 0.5f);
    host.waitInvoke("showBluePointer");
    assertEquals(View.VISIBLE, visibility(R.id.blueDot));
    host.push("{\"M\":\"hideBluePointerFromExpert\",\"A\":[]}");
    // The expert's message hides the blue dot without a touch.
    until("blue dot hidden by the expert", () -> visibility(R.id.blueDot) == View.INVISIBLE);
  }

  /** Regular (last frame) and HD (camera picture) pictures, between the processing/receiving messages. */
  @Test
  public void picturesAreSentAsJpeg() throws Exception {
    startCall("MEDIUM");
    host.frame();
    // Marks where this picture's server lines start, so invokedSince sees only its invokes.
    int from = host.serverLines.size();
    host.push("{\"M\":\"takeRegularPicture\",\"A\":[]}");
    host.waitInvoke("messagePictureResponseReceiving");
    List<String> sent = invokedSince(from);
    // The picture is sent between the processing and receiving messages, in that order.
    assertEquals(Arrays.asList("messagePictureResponseProcessing", "pictureResponse", "messagePictureResponseReceiving"), sent);
    JSONArray picture = host.invoked("pictureResponse");
    assertEquals(Host.DEVICE_ID, picture.getString(0));
    Bitmap regular = jpeg(picture.getString(1));
    // The regular picture is the last MEDIUM frame, 640x480.
    assertEquals(640, regular.getWidth());
    assertEquals(480, regular.getHeight());

    Camera.Size largest = null;
    for (Camera.Size s : host.camera().getParameters().getSupportedPictureSizes()) {
      // The largest supported picture size by area; the HD picture must match it exactly.
      if (largest == null || s.width * s.height > largest.width * largest.height) largest = s;
    }
    from = host.serverLines.size();
    host.push("{\"M\":\"takeHDPicture\",\"A\":[]}");
    host.waitInvoke("messagePictureResponseReceiving");
    assertEquals(Arrays.asList("messagePictureResponseProcessing", "pictureResponse", "messagePictureResponseReceiving"),
        invokedSince(from));
    Bitmap hd = jpeg(host.invoked("pictureResponse").getString(1));
    assertEquals(largest.width, hd.getWidth());
    assertEquals(largest.height, hd.getHeight());
    assertEquals("the HD icon is hidden again", View.GONE, visibility(R.id.takingHDPicture));
    // After the HD picture, frames flow again at the preview's 640 width.
    assertTrue("the video goes on after the HD picture", host.frame());
    assertEquals(640, publisher().getCapturer().getLatestFrameWidth());
  }

  /** Microphone, video parameters, zoom and flashlight of the built-in camera. */
  @Test
  public void microphoneVideoParametersAndCameraControls() throws Exception {
    startCall("MEDIUM");
    // The device's camera zooms (30 steps) and has a torch.
    Camera camera = host.camera();
    Camera.Parameters params = camera.getParameters();
    // The parameters are changed on the object the test holds, before any zoom or flashlight
    // message.
    params.set("zoom-supported", "true");
    params.set("max-zoom", "30");
    params.set("flash-mode-values", "off,torch");
    host.push("{\"M\":\"zoom\",\"A\":[3]}");
    // Zoom 3 of 6 levels on a 30-step camera: 3 / 6 × 30 = 15.
    until("zoom 3 of 6 levels", () -> camera.getParameters().getZoom() == 15);
    host.push("{\"M\":\"flashlight\",\"A\":[]}");
    // Each flashlight message toggles between torch and off.
    until("torch on", () -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
    host.push("{\"M\":\"flashlight\",\"A\":[]}");
    until("torch off", () -> Camera.Parameters.FLASH_MODE_OFF.equals(camera.getParameters().getFlashMode()));

    // The server's multicall mute and the mute button.
    PublisherKit pub = publisher();
    // "false" mutes: the multicall icon shows and the publisher stops sending audio. "true" undoes
    // it.
    host.push("{\"M\":\"multicallDeviceMuteMic\",\"A\":[\"false\"]}");
    until("mute icon shown", () -> visibility(R.id.muteMicrophoneMulticall) == View.VISIBLE);
    assertFalse(pub.getPublishAudio());
    host.push("{\"M\":\"multicallDeviceMuteMic\",\"A\":[\"true\"]}");
    until("mute icon hidden", () -> visibility(R.id.muteMicrophoneMulticall) == View.GONE);
    assertTrue(pub.getPublishAudio());
    host.tap("btnMuteMicrophone");
    JSONArray mic = host.waitInvoke("activateDeviceMicrophone");
    // Each tap sends the session id and the new microphone state.
    assertEquals("session1", mic.getString(0));
    assertFalse(mic.getBoolean(1));
    assertFalse(pub.getPublishAudio());
    assertEquals(View.VISIBLE, visibility(R.id.muteMicrophoneMulticall));
    host.tap("btnMuteMicrophone");
    assertTrue(host.waitInvoke("activateDeviceMicrophone").getBoolean(1));
    assertTrue(pub.getPublishAudio());
    assertEquals(View.GONE, visibility(R.id.muteMicrophoneMulticall));
    // The third tap leaves the microphone muted; the screen publisher built below must keep that.
    host.tap("btnMuteMicrophone");
    assertFalse(host.waitInvoke("activateDeviceMicrophone").getBoolean(1));

    // Resolution change restarts the camera at the new size; video type rebuilds the publisher.
    host.push("{\"M\":\"changeVideoResolution\",\"A\":[240]}");
    // A height of 240 gives a 320x240 capture, seen in the next frame's size.
    until("320x240", () -> pub.getCapturer().getCaptureSettings().width == 320);
    assertTrue(host.frame());
    assertEquals(320, pub.getCapturer().getLatestFrameWidth());
    assertEquals(240, pub.getCapturer().getLatestFrameHeight());
    host.push("{\"M\":\"changePublisherVideoType\",\"A\":[true]}");
    until("screen publisher", () -> publisher() != pub);
    Publisher screen = (Publisher) publisher();
    assertEquals(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen, screen.getPublisherVideoType());
    assertEquals(Publisher.CameraCaptureFrameRate.FPS_7, screen.getFrameRate());
    // A screen publisher runs at FPS_7 and LOW, with no audio fallback, while capturing at 320
    // wide and 10 fps.
    assertEquals(Publisher.CameraCaptureResolution.LOW, screen.getResolution());
    assertFalse(screen.isAudioFallbackEnabled());
    assertFalse("the muted microphone stays muted", screen.getPublishAudio());
    assertSame(screen.getView(), surface().getChildAt(0));
    BaseVideoCapturer.CaptureSettings settings = screen.getCapturer().getCaptureSettings();
    assertEquals(320, settings.width);
    assertEquals(10, settings.fps);
    assertTrue(host.frame());
    // The new publisher has its own capturer, whose count starts again at 1.
    assertEquals(1, screen.getCapturer().getFrameCount());
    // The same type again rebuilds nothing (the resolution change after it shows it was handled).
    host.push("{\"M\":\"changePublisherVideoType\",\"A\":[true]}");
    host.push("{\"M\":\"changeVideoResolution\",\"A\":[480]}");
    // Pushes are handled in order, so the capture width reaching 640 shows the repeated type was
    // handled first.
    until("640x480", () -> screen.getCapturer().getCaptureSettings().width == 640);
    assertSame(screen, publisher());
    host.push("{\"M\":\"changePublisherVideoType\",\"A\":[false]}");
    until("camera publisher", () -> publisher() != screen);
    Publisher cam = (Publisher) publisher();
    assertEquals(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeCamera, cam.getPublisherVideoType());
    // Switching back builds a camera publisher at FPS_15 and MEDIUM, capturing at 15 fps.
    assertEquals(Publisher.CameraCaptureFrameRate.FPS_15, cam.getFrameRate());
    assertEquals(Publisher.CameraCaptureResolution.MEDIUM, cam.getResolution());
    assertEquals(15, cam.getCapturer().getCaptureSettings().fps);
    assertSame(cam.getView(), surface().getChildAt(0));
  }

  /** QR and meter reading answer with the last frame as a JPEG, shrunk to at most 640 px. */
  @Test
  public void qrAndMeterReadingSendTheFrame() throws Exception {
    // HD is used so that the frame has to be shrunk.
    startCall("HD");
    host.frame();
    host.push("{\"M\":\"readQRBarcode\",\"A\":[]}");
    JSONArray qr = host.waitInvoke("responseQRImage");
    assertEquals(Host.DEVICE_ID, qr.getString(0));
    Bitmap image = jpeg(qr.getString(1));
    assertEquals(640, image.getWidth());
    // QR and meter answers both carry the frame shrunk to 640x360.
    assertEquals(360, image.getHeight());
    host.push("{\"M\":\"readMeter\",\"A\":[]}");
    JSONArray meter = host.waitInvoke("responseMeterImage");
    assertEquals(Host.DEVICE_ID, meter.getString(0));
    image = jpeg(meter.getString(1));
    assertEquals(640, image.getWidth());
    assertEquals(360, image.getHeight());
  }

  /** Freeze rules: a new dot restarts the 3 s; a dot moved off the video unfreezes at once; expert-hidden blue dot. */
  @Test
  public void pointerCountdownRules() throws Exception {
    startCall("MEDIUM");
    BaseVideoCapturer capturer = publisher().getCapturer();
    long start = SystemClock.uptimeMillis();
    host.push("{\"M\":\"pointer\",\"A\":[0.5,0.5,1]}");
    until("red dot", () -> visibility(R.id.redDot) == View.VISIBLE);
    // The second red dot comes 1500 ms in, so its 3 s countdown ends no sooner than 4500 ms after
    // start.
    host.run(1500);
    host.push("{\"M\":\"pointer\",\"A\":[0.6,0.5,1]}");
    host.touch("smallcameraview/0", 0.5f, 0.5f);
    host.waitInvoke("showBluePointer");
    // The blue dot is hidden by the expert before its own timeout.
    host.push("{\"M\":\"hideBluePointerFromExpert\",\"A\":[]}");
    host.waitInvoke("hidePointer", 8000);
    long red = SystemClock.uptimeMillis() - start;
    assertTrue("the repeated dot restarts the countdown: hidePointer after " + red + " ms", red >= 4500);
    // A blue dot the expert hid is not reported hidden again.
    assertNull("the expert hid the blue dot: no hideBluePointer", host.invoked("hideBluePointer"));

    host.push("{\"M\":\"pointer\",\"A\":[0.5,0.5,1]}");
    // A new red dot freezes the video again; polling until a frame fails to arrive avoids fixed
    // timing.
    until("frozen", () -> !frameReachesService(capturer));
    // An X of -1 puts the dot outside the video area, which ends the freeze at once.
    host.push("{\"M\":\"pointer\",\"A\":[-1,0.5,1]}");
    until("unfrozen by the dot off the video", () -> frameReachesService(capturer));
    host.run(3500);
    // Even after 3.5 s no hidePointer comes for the dot that was moved off.
    assertNull("no hidePointer for a dot moved off", host.invoked("hidePointer"));
  }
}
