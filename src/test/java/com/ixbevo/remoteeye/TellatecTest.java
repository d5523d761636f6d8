package com.ixbevo.remoteeye;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.tellatec.smartglass.core.Headset;
import com.tellatec.smartglass.core.TellatecBinding;
import com.tellatec.smartglass.core.TellatecConnection;
import com.tellatec.smartglass.core.TellatecManager;
import com.tellatec.smartglass.core.TouchEvent;
import com.tellatec.smartglass.core.VoiceCommandDispatcher;
import com.tellatec.smartglass.core.VoiceGrammar;
import com.tellatec.smartglass.core.internal.protocol.Bag;
import com.tellatec.smartglass.core.internal.protocol.Bag.Key;
import com.tellatec.smartglass.core.internal.protocol.ClientEvent;
import com.tellatec.smartglass.core.internal.protocol.ServiceAction;
import com.tellatec.smartglass.core.internal.protocol.ServiceInterface;
import com.tellatec.smartglass.service.HeadsetService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The headset from the app's start with the headset service stand-in, then the SDK's rules through its public
 * API against a recording service binder (FakeService) bound in place of the headset service.
 */
@RunWith(RobolectricTestRunner.class)
public class TellatecTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private final Host host = new Host();
  /** Set by the app test, which captures stdout (the stand-in prints there). */
  private PrintStream stdout;

  /**
   * stdout is set only by the app test, so it is the only one that tears down the running app; the
   * others must undo the manager binding and lifecycle observer because both live in process-wide
   * singletons that would otherwise carry over into the next test.
   */
  @After
  public void stop() throws Exception {
    if (stdout != null) {
      // Restored before host.stop so nothing printed while stopping goes into the capturing
      // stream.
      System.setOut(stdout);
      host.stop();
    } else {
      // No app run here: drop what this test's application registered process-wide.
      TellatecManager.getInstance().unbind(listener);
      ProcessLifecycleOwner.get().getLifecycle().removeObserver((BaseApplication) RuntimeEnvironment.getApplication());
    }
  }

  @Test
  public void headsetReportsType11LabelsVoiceCameraTorchAndFocus() throws Exception {
    // Bytes may be printed from threads other than the test's, so every write to this buffer and
    // the read at the end both lock on it.
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    stdout = System.out;
    // A tee: each byte goes to the real stdout and is also kept in printed; autoflush is on so
    // lines reach the console at once.
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) {
        stdout.write(b);
        synchronized (printed) { printed.write(b); }
      }
    }, true));
    host.startServer(data.getRoot());
    // Null manufacturer, model and link: the app starts as the default device with no deep link.
    MainActivity main = host.start(null, null, null);
    host.waitInvoke("deviceconnected");
    host.grant();

    // Attached, then reconnected: the device announces itself as a Tellatec headset.
    host.headset(true);
    // Lets the app handle the attach before it is sent to the background.
    host.run(300);
    host.background();
    // Back only once the hub connection has closed (the app stops it when the server answers).
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
        && host.serverLines.stream().noneMatch(l -> l.startsWith("DISCONNECTED")); ) host.run(50);
    host.foreground();
    // The second argument of the deviceconnected invocation is the device type the app reports.
    assertEquals("11", host.waitInvoke("deviceconnected").getString(1));
    // labels and captions are paired by index: label i must show caption i.
    int[] labels = { R.id.txtUnlink, R.id.txtSendFiles, R.id.txtRemoteRecording };
    int[] captions = { R.string.unlink_glass_button, R.string.send_files, R.string.main_screen_disable_recording };
    for (int i = 0; i < labels.length; i++) {
      TextView label = main.findViewById(labels[i]);
      assertEquals(View.VISIBLE, label.getVisibility());
      assertEquals(Color.WHITE, label.getCurrentTextColor());
      assertEquals(main.getString(captions[i]), label.getText().toString());
    }

    // Saying a caption clicks its button.
    assertTrue(host.say(main.getString(R.string.unlink_glass_button)));
    host.run(300);
    // Saying the unlink caption opened its confirmation dialog; the negative button keeps the
    // headset linked for the call that follows.
    assertTrue(host.dialogText().contains(main.getString(R.string.unlink_dialog_confirmation_message)));
    host.dialogButton("negative");

    // A call captures from the headset camera (1280x720 frames; 2160-line sensor: 3 levels at 480).
    assertEquals(3, DevicesTest.call(host, "MEDIUM").getInt(1));
    host.run(1000);
    host.push("{\"M\":\"takeRegularPicture\",\"A\":[]}");
    // The picture has the headset camera's frame size, not the phone camera's.
    assertEquals("1280x720", DevicesTest.pictureSize(host.waitInvoke("pictureResponse")));
    host.push("{\"M\":\"flashlight\",\"A\":[]}");
    host.push("{\"M\":\"autoFocus\",\"A\":[]}");
    host.run(1000);
    String out;
    // Snapshot under the lock so that threads still printing cannot write into the buffer while it
    // is being read.
    synchronized (printed) { out = printed.toString(); }
    assertTrue(out, out.contains("TELLATEC-HEADSET flashlight (torch) on"));
    assertTrue(out, out.contains("TELLATEC-HEADSET camera autoFocus"));

    // Call over, headset pulled out: the labels go.
    host.push("{\"M\":\"callCancelled\",\"A\":[]}");
    host.waitInvoke("callRejected");
    // With the headset detached, the labels become INVISIBLE rather than GONE.
    host.headset(false);
    host.run(300);
    for (int id : labels) assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
  }

  // ------------------------------------------------------------------ SDK rules

  /** A headset service that records each ServiceAction with its Bag and answers as the service does. */
  static class FakeService implements ServiceInterface {
    /**
     * attachInterface below registers this object under DESCRIPTOR, so a queryLocalInterface
     * lookup on this binder returns the FakeService itself.
     */
    final Binder binder = new Binder();
    /**
     * actions and requests are parallel lists: index i of each belongs to the same execute call,
     * and sent() relies on that.
     */
    final List<ServiceAction> actions = new ArrayList<>();
    final List<Bag> requests = new ArrayList<>();
    /** APPEND batches larger than this are rejected with error 8. */
    int maxBatch = Integer.MAX_VALUE;
    /** The tokens answered to VOICE_GRAMMAR_NEW, and the last one to VOICE_REGISTER. */
    final List<IBinder> grammars = new ArrayList<>();
    /**
     * Replaced by a new Binder on every VOICE_REGISTER.
     */
    IBinder voiceToken;
    /**
     * Set by register and cleared by unregister; send() needs it to be non-null.
     */
    Client client;

    FakeService() {
      binder.attachInterface(this, DESCRIPTOR);
    }

    @Override public void register(Client c) { client = c; }
    @Override public void unregister(Client c) { client = null; }
    @Override public IBinder asBinder() { return binder; }

    @Override
    public Bag execute(Client c, ServiceAction action, Bag request) {
      actions.add(action);
      requests.add(request);
      Bag res = new Bag();
      // Each new grammar gets its own Binder; the tests compare tokens by identity.
      if (action == ServiceAction.VOICE_GRAMMAR_NEW) grammars.add(new Binder());
      if (action == ServiceAction.VOICE_GRAMMAR_NEW) res.put(Key.VOICE_GRAMMAR_TOKEN, grammars.get(grammars.size() - 1));
      if (action == ServiceAction.VOICE_REGISTER) res.put(Key.VOICE_TOKEN, voiceToken = new Binder());
      // The call is recorded before the size check, so rejected APPEND batches also appear in
      // actions and requests, and the batch-size test counts them.
      if (action == ServiceAction.VOICE_GRAMMAR_APPEND && request.getAll(Key.VOICE_GRAMMAR_ITEM).size() > maxBatch) {
        return new Bag(8, "batch too large");
      }
      return res;
    }

    /** The requests sent with this action, in order. */
    List<Bag> sent(ServiceAction action) {
      List<Bag> out = new ArrayList<>();
      // For example, the actions APPEND, BUILD, APPEND give the first and third requests for
      // APPEND.
      for (int i = 0; i < actions.size(); i++) if (actions.get(i) == action) out.add(requests.get(i));
      return out;
    }

    /** The service sends an event, as for headset "h1". */
    void send(ClientEvent event, Bag bag) {
      // A bag that already names a headset, such as h2, keeps it; the routing tests use this.
      if (!bag.contains(Key.HEADSET_ID)) bag.put(Key.HEADSET_ID, "h1");
      client.onClientEvent(event, bag);
      // Runs the main-looper work the event posted, so listener and callback effects are visible
      // when send returns.
      shadowOf(getMainLooper()).idle();
    }
  }

  private final FakeService service = new FakeService();
  private final List<String> seen = new ArrayList<>();
  private final TellatecConnection listener = new TellatecConnection() {
    @Override public void onTellatecServiceInitialized(TellatecBinding binding) { seen.add("initialized"); }
    @Override public void onTellatecServiceError(int error) { seen.add("error " + error); }
    // Kept so that onHeadsetDisconnected can check it receives the same Headset object.
    @Override public void onHeadsetConnected(Headset headset) { seen.add("connected " + headset.getSerialNumber()); connected = headset; }
    @Override public void onHeadsetDisconnected(Headset headset) { seen.add("disconnected " + (headset == connected)); }
  };
  private Headset connected;

  /** Binds FakeService in place of the headset service and attaches headset "h1" with camera "0". */
  private Headset attach() {
    ComponentName component = new ComponentName(HeadsetService.PACKAGE_NAME, HeadsetService.class.getName());
    // Makes a bindService call for an intent naming this component connect to FakeService's binder
    // instead of the real service.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent().setComponent(component), component, service.binder);
    TellatecManager.getInstance().bind(listener, RuntimeEnvironment.getApplication(), new Handler(getMainLooper()));
    // Delivers the connection, which reports initialized before the attach event is sent.
    shadowOf(getMainLooper()).idle();
    Bag camera = new Bag();
    camera.put(Key.CAMERA_ID, "0");
    Bag info = new Bag();
    info.put(Key.HEADSET_SERIAL, "SN-1");
    info.extend(Key.CAMERA_INFO, Collections.singletonList(camera));
    service.send(ClientEvent.HEADSET_ATTACHED, info);
    // An exact-order check, so attach may be called only once per test, with seen still empty.
    assertEquals(Arrays.asList("initialized", "connected SN-1"), seen);
    return connected;
  }

  /** An APPEND's instructions as "type[:token][#tag][[min,max]]". */
  private static List<String> items(Bag append) {
    List<String> out = new ArrayList<>();
    for (Bag i : append.getAll(Key.VOICE_GRAMMAR_ITEM)) {
      out.add(i.get(Key.VOICE_GRAMMAR_ITEM_TYPE) + (i.contains(Key.VOICE_GRAMMAR_ITEM_TOKEN) ? ":" + i.get(Key.VOICE_GRAMMAR_ITEM_TOKEN) : "")
          + (i.contains(Key.VOICE_GRAMMAR_ITEM_TAG) ? "#" + i.get(Key.VOICE_GRAMMAR_ITEM_TAG) : "")
          + (i.contains(Key.VOICE_GRAMMAR_ITEM_MIN) ? "[" + i.get(Key.VOICE_GRAMMAR_ITEM_MIN) + "," + i.get(Key.VOICE_GRAMMAR_ITEM_MAX) + "]" : ""));
    }
    return out;
  }

  @Test
  public void grammarIsEncodedSplitIntoAcceptedBatchesAndReleasedOnFailure() {
    Headset headset = attach();
    // In the expected list below, items 2 and 3 open the sequential and alternative groups and
    // items 4 and 5 close them; REPEAT_UNBOUNDED is sent as max -1, and addTokens with 10 and 2
    // tags a to f as 10, 12 and so on up to 20.
    VoiceGrammar grammar = VoiceGrammar.Builder.create()
        .pushSequentialGroup(0, VoiceGrammar.REPEAT_UNBOUNDED).addToken("go").addToken("left", 7).popGroup()
        .pushAlternativeGroup().addTokens(Arrays.asList("a", "b", "c", "d", "e", "f"), 10, 2).popToRootGroup()
        .setCallback(e -> { }, null).build();
    // Both builder calls give a minimum greater than the maximum, and both throw.
    assertThrows(IllegalArgumentException.class, () -> VoiceGrammar.Builder.create().pushAlternativeGroup(2, 1));
    assertThrows(IllegalArgumentException.class, () -> VoiceGrammar.Builder.create().pushSequentialGroup(1, 0));

    // 12 instructions, batches above 3 rejected: halved until accepted, sent in order, then built.
    service.maxBatch = 3;
    assertTrue(headset.startVoice(grammar));
    List<Integer> sizes = new ArrayList<>();
    List<String> accepted = new ArrayList<>();
    for (Bag append : service.sent(ServiceAction.VOICE_GRAMMAR_APPEND)) {
      sizes.add(append.getAll(Key.VOICE_GRAMMAR_ITEM).size());
      if (sizes.get(sizes.size() - 1) <= 3) accepted.addAll(items(append));
    }
    // Trace with a limit of 3: 12 rejected, the first 6 rejected, 3 and 3 accepted; then the
    // remaining 6 rejected, and 3 and 3 accepted. Only the accepted batches make up the 12 items,
    // in order.
    assertEquals(Arrays.asList(12, 6, 3, 3, 6, 3, 3), sizes);
    assertEquals(Arrays.asList("2[0,-1]", "1:go", "1:left#7", "4", "3", "1:a#10", "1:b#12", "1:c#14", "1:d#16",
        "1:e#18", "1:f#20", "5"), accepted);
    // The only grammar created so far; every APPEND, BUILD and REGISTER must carry its token.
    IBinder token = service.grammars.get(0);
    for (Bag append : service.sent(ServiceAction.VOICE_GRAMMAR_APPEND)) assertEquals(token, append.get(Key.VOICE_GRAMMAR_TOKEN));
    assertEquals(token, service.sent(ServiceAction.VOICE_GRAMMAR_BUILD).get(0).get(Key.VOICE_GRAMMAR_TOKEN));
    assertEquals(token, service.sent(ServiceAction.VOICE_REGISTER).get(0).get(Key.VOICE_GRAMMAR_TOKEN));
    assertTrue("started twice is one registration", headset.startVoice(grammar));
    assertEquals(1, service.sent(ServiceAction.VOICE_REGISTER).size());

    // Even one instruction rejected: the grammar fails and the half-built one is released.
    service.maxBatch = 0;
    // Even a one-item batch now exceeds the limit and cannot be halved, so startVoice throws.
    // grammars.get(1) is this grammar's token, and no second registration is made.
    VoiceGrammar failing = VoiceGrammar.Builder.create().addToken("x").setCallback(e -> { }, null).build();
    assertThrows(RuntimeException.class, () -> headset.startVoice(failing));
    List<Bag> released = service.sent(ServiceAction.VOICE_GRAMMAR_RELEASE);
    assertEquals(1, released.size());
    assertEquals(service.grammars.get(1), released.get(0).get(Key.VOICE_GRAMMAR_TOKEN));
    assertEquals(1, service.sent(ServiceAction.VOICE_REGISTER).size());
  }

  @Test
  public void dispatcherTagsAndEventsRoutedByHeadsetAndToken() {
    Headset headset = attach();
    List<String> ran = new ArrayList<>();
    VoiceCommandDispatcher dispatcher = VoiceCommandDispatcher.Builder.create()
        .add("yes", () -> ran.add("yes1")).add("no", () -> ran.add("no")).add("yes", () -> ran.add("yes2")).build();
    assertTrue(headset.startVoice(dispatcher));
    assertEquals(Arrays.asList("3", "1:yes#0", "1:no#1", "5"), items(service.sent(ServiceAction.VOICE_GRAMMAR_APPEND).get(0)));
    IBinder voiceToken = service.voiceToken;
    service.send(ClientEvent.VOICE, voice(voiceToken, 0));
    assertEquals(Arrays.asList("yes1", "yes2"), ran);
    service.send(ClientEvent.VOICE, voice(voiceToken, 1));
    service.send(ClientEvent.VOICE, voice(voiceToken, 5));
    // This and the next three events change nothing in ran: an unknown tag, a foreign voice token,
    // another headset, and an event carrying two tags.
    service.send(ClientEvent.VOICE, voice(new Binder(), 0));
    Bag other = voice(voiceToken, 0);
    other.put(Key.HEADSET_ID, "h2");
    service.send(ClientEvent.VOICE, other);
    Bag twoTags = voice(voiceToken, 0);
    twoTags.extend(Key.VOICE_GRAMMAR_ITEM_TAG, Collections.singletonList(1));
    service.send(ClientEvent.VOICE, twoTags);
    assertEquals(Arrays.asList("yes1", "yes2", "no"), ran);

    // Touch events reach the callbacks of this headset only.
    List<Integer> touches = new ArrayList<>();
    // Flag 0: this callback claims no touchpad override.
    headset.registerTouchEventCallback(e -> touches.add(e.getAction()), new Handler(getMainLooper()), 0);
    Bag touch = new Bag();
    touch.put(Key.TOUCH_ACTION, 5);
    service.send(ClientEvent.TOUCH, touch);
    Bag elsewhere = new Bag();
    elsewhere.put(Key.HEADSET_ID, "h2");
    elsewhere.put(Key.TOUCH_ACTION, 6);
    service.send(ClientEvent.TOUCH, elsewhere);
    assertEquals(Collections.singletonList(5), touches);

    // Detached: reported for the same headset, and nothing more reaches the service from it.
    service.send(ClientEvent.HEADSET_DETACHED, new Bag());
    assertEquals("disconnected true", seen.get(seen.size() - 1));
    int before = service.actions.size();
    // After the detach, neither call reaches the service, startVoice returns false, and touches
    // are no longer delivered.
    headset.setTorchMode(true);
    assertFalse(headset.startVoice(dispatcher));
    service.send(ClientEvent.TOUCH, touch);
    assertEquals(before, service.actions.size());
    assertEquals(Collections.singletonList(5), touches);
  }

  private static Bag voice(IBinder token, int tag) {
    Bag bag = new Bag();
    bag.put(Key.VOICE_TOKEN, token);
    bag.put(Key.VOICE_GRAMMAR_ITEM_TAG, tag);
    return bag;
  }

  @Test
  public void touchRegistrationFollowsTheUnionOfFlags() {
    Headset headset = attach();
    Handler main = new Handler(getMainLooper());
    TouchEvent.Callback a = e -> { }, b = e -> { }, c = e -> { }, d = e -> { };
    headset.registerTouchEventCallback(a, main, 0);
    headset.registerTouchEventCallback(b, main, Headset.TOUCHPAD_FLAG_OVERRIDE_NAVIGATION);
    headset.registerTouchEventCallback(c, main, Headset.TOUCHPAD_FLAG_OVERRIDE_ALL);
    headset.registerTouchEventCallback(d, main, Headset.TOUCHPAD_FLAG_OVERRIDE_NAVIGATION);
    headset.unregisterTouchEventCallback(c);
    headset.unregisterTouchEventCallback(b);
    headset.unregisterTouchEventCallback(a);
    headset.unregisterTouchEventCallback(d);
    List<String> sent = new ArrayList<>();
    for (int i = 0; i < service.actions.size(); i++) {
      ServiceAction action = service.actions.get(i);
      if (action == ServiceAction.TOUCH_REGISTER) sent.add("register " + service.requests.get(i).get(Key.TOUCHPAD_FLAGS));
      if (action == ServiceAction.TOUCH_UNREGISTER) sent.add("unregister");
    }
    // The registered flags follow the union of the live callbacks: a gives 0, b gives 1, and c
    // makes the union 3. d leaves it at 3, so nothing is sent. Removing c drops it to 1, removing
    // b and then a leaves 1 (held by d), and removing d unregisters.
    assertEquals(Arrays.asList("register 0", "register 1", "register 3", "register 1", "unregister"), sent);
  }
}
