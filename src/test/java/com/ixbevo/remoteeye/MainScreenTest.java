package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The main screen (invitation, remote-recording preference, unlink, guest expert, background and foreground), and the hub rules they rest on, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private final Host host = new Host();
  private MainActivity main;

  @After
  public void stop() throws Exception {
    host.stop();
  }

  private void start(String link) throws Exception {
    host.startServer(data.getRoot());
    main = host.start(null, null, link);
    host.waitInvoke("deviceconnected");
  }

  /** The server stand-in answers a REST path with this body. */
  private void answer(String path, String body) throws Exception {
    File f = new File(data.getRoot(), "responses/" + path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
  }

  private void until(String what, BooleanSupplier done) throws Exception {
    host.until(what, 15000, done);
  }

  private int count(String prefix) {
    synchronized (host.serverLines) {
      return (int) host.serverLines.stream().filter(l -> l.startsWith(prefix)).count();
    }
  }

  /** The last server line starting with prefix (null if none). */
  private String last(String prefix) {
    synchronized (host.serverLines) {
      String found = null;
      for (String l : host.serverLines) if (l.startsWith(prefix)) found = l;
      return found;
    }
  }

  /** Waits for one more REQUEST line of the path than there were before, and returns it. */
  private String request(String path, int before) throws Exception {
    String prefix = "REQUEST POST /" + path + " ";
    until("a request of " + path, () -> count(prefix) > before);
    host.run(300);
    return last(prefix);
  }

  private int visibility(int id) {
    return main.findViewById(id).getVisibility();
  }

  private String dialog() {
    String text = host.dialogText();
    return text == null ? "" : text;
  }

  private String text(int id) {
    return main.getString(id);
  }

  private static boolean holds(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
    return false;
  }

  /** The invitation code (and the battery level at start): the invitation code shows until validation; other hubs' messages are dropped. */
  @Test
  public void invitationDialogShowsCodeUntilValidation() throws Exception {
    start(null);
    assertEquals("80%", host.text("txt_batteryPercentage"));

    host.push("{\"H\":\"OtherHub\",\"M\":\"gotInvitation\",\"A\":[\"1111\"]}");
    host.push("{\"M\":\"gotInvitation\",\"A\":[\"4711\"]}");
    until("the invitation dialog", () -> dialog().contains("4711"));
    assertTrue(dialog(), dialog().contains(text(R.string.invitation_code)));
    for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(holds(d.getWindow().getDecorView(), "1111"));
    assertEquals(View.INVISIBLE, visibility(R.id.btnUnlink));
    assertEquals(View.INVISIBLE, visibility(R.id.btnInverterLayout));

    // Validation closes it; the guest-expert question to the server fails (404): the button stays hidden.
    int asked = count("REQUEST POST /ExternalApps/ShowButtonInvertedAndroid ");
    host.push("{\"M\":\"gotValidation\",\"A\":[]}");
    until("the dialog to close", () -> host.dialog() == null);
    assertEquals(View.VISIBLE, visibility(R.id.btnUnlink));
    assertTrue(request("ExternalApps/ShowButtonInvertedAndroid", asked).contains(" 404 "));
    assertEquals(View.INVISIBLE, visibility(R.id.btnInverterLayout));
  }

  /** The preference button toggles the stored preference, toasts and logs it; "remoteRecording" shows the outline. */
  @Test
  public void remoteRecordingPreferenceAndOutline() throws Exception {
    start(null);
    SharedPreferences prefs = main.getSharedPreferences("devicePreferences", Context.MODE_PRIVATE);
    String path = "ExternalApps/RemoteRecordingActivation";
    assertEquals(text(R.string.ic_remote_recording_allowed), host.text("btnRemoteRecordingPreference"));

    host.tap("btnRemoteRecordingPreference");
    assertFalse(prefs.getBoolean("allowRemoteRecording", true));
    assertEquals(text(R.string.remoteRecordingOff), host.toast());
    assertEquals(text(R.string.ic_remote_recording_deactivated), host.text("btnRemoteRecordingPreference"));
    String off = request(path, 0);
    assertTrue(off, off.contains("\"active\":false") && off.contains(Host.DEVICE_ID));

    host.tap("btnRemoteRecordingPreference");
    assertTrue(prefs.getBoolean("allowRemoteRecording", false));
    assertEquals(text(R.string.remoteRecordingOn), host.toast());
    assertEquals(text(R.string.ic_remote_recording_allowed), host.text("btnRemoteRecordingPreference"));
    assertTrue(request(path, 1).contains("\"active\":true"));

    assertEquals(View.INVISIBLE, visibility(R.id.remoteRecordingBox));
    host.push("{\"M\":\"remoteRecording\",\"A\":[true]}");
    until("the outline", () -> visibility(R.id.remoteRecordingBox) == View.VISIBLE);
    assertEquals(View.VISIBLE, visibility(R.id.remoteRecordingBlinkingDot));
    host.push("{\"M\":\"remoteRecording\",\"A\":[false]}");
    until("the outline to hide", () -> visibility(R.id.remoteRecordingBox) == View.INVISIBLE);
    assertEquals(View.INVISIBLE, visibility(R.id.remoteRecordingBlinkingDot));
  }

  /** Unlink asks first, sends "unlinkdevice", waits, and shows the server's failure or success. */
  @Test
  public void unlinkConfirmsAndShowsServerAnswer() throws Exception {
    start(null);
    host.tap("btnUnlink");
    assertTrue(dialog(), dialog().contains(text(R.string.unlink_dialog_confirmation_message)));
    host.dialogButton("negative");
    assertNull(host.dialog());

    host.tap("btnUnlink");
    host.dialogButton("positive");
    JSONArray args = host.waitInvoke("unlinkdevice");
    assertEquals(Host.DEVICE_ID, args.getString(0));
    assertTrue(dialog(), dialog().contains(text(R.string.please_wait)));
    host.push("{\"M\":\"deviceunlinkednook\",\"A\":[]}");
    until("the failure", () -> dialog().contains(text(R.string.unlink_dialog_fail_title)));
    assertTrue(dialog(), dialog().contains(Host.DEVICE_ID));
    host.dialogButton("positive");
    assertEquals(View.VISIBLE, visibility(R.id.btnUnlink));

    host.tap("btnUnlink");
    host.dialogButton("positive");
    host.waitInvoke("unlinkdevice");
    host.push("{\"M\":\"deviceunlinkedok\",\"A\":[]}");
    until("the success", () -> dialog().contains(text(R.string.unlink_dialog_success_message)));
    assertEquals(View.INVISIBLE, visibility(R.id.btnUnlink));
    assertEquals(2, count("INVOKE unlinkdevice "));
    // OK starts again: a new connection announces the device.
    host.dialogButton("positive");
    host.waitInvoke("deviceconnected");
  }

  /** The guest-expert button follows the server's "0"/"1"; short code and e-mail show the server's answers. */
  @Test
  public void guestExpertButtonAndInvitations() throws Exception {
    answer("ExternalApps/ShowButtonInvertedAndroid", "0");
    answer("ExternalApps/GetEmailAddressInverted", "SHOWEMAILBUTTON");
    start(null);
    request("ExternalApps/ShowButtonInvertedAndroid", 0);
    assertEquals(View.INVISIBLE, visibility(R.id.btnInverterLayout));
    answer("ExternalApps/ShowButtonInvertedAndroid", "1");
    host.push("{\"M\":\"gotValidation\",\"A\":[]}");
    until("the guest-expert button", () -> visibility(R.id.btnInverterLayout) == View.VISIBLE);

    // Short code: a failed request only closes the please-wait dialog; then the server's link and code show.
    String code = "PartnerAccount/ConnectWithGuestCode";
    for (int i = 0; i < 2; i++) {
      host.tap("btnInverterLayout");
      assertTrue(dialog(), dialog().contains(text(R.string.create_remote_expert_for_getsupport)));
      host.dialogButton("positive");
      host.tap("btnShortCode");
      assertTrue(dialog(), dialog().contains(text(R.string.codeForACall)));
      host.dialogButton("positive");
      String line = request(code, i);
      assertTrue(line, line.contains(Host.DEVICE_ID));
      if (i == 0) {
        assertTrue(line.contains(" 404 "));
        until("no dialog", () -> host.dialog() == null);
        answer(code, "https://guest.example/g|AB12CD");
      }
    }
    until("the short code", () -> dialog().contains("AB12CD"));
    assertTrue(dialog(), dialog().contains("https://guest.example/g"));
    host.dialogButton("positive");

    // E-mail: an invalid address is refused; a valid one is sent after confirmation.
    answer("PartnerAccount/InviteInverted", "SENDEMAILOK");
    host.tap("btnInverterLayout");
    host.dialogButton("positive");
    host.tap("btnEmail");
    host.type("etEmail", "not-an-address");
    host.tap("btnSendEmail");
    assertTrue(dialog(), dialog().contains(text(R.string.invalid_email)));
    host.dialogButton("positive");
    host.type("etEmail", "anna@example.com");
    host.tap("btnSendEmail");
    assertTrue(dialog(), dialog().contains(text(R.string.do_you_want_to_invite) + " (anna@example.com)"));
    host.dialogButton("positive");
    String invite = request("PartnerAccount/InviteInverted", 0);
    assertTrue(invite, invite.contains("\"userName\":\"anna@example.com\""));
    until("the server's answer", () -> dialog().contains(text(R.string.inverted_email_sent_ok)));
    assertEquals(1, count("REQUEST POST /PartnerAccount/InviteInverted "));
  }

  /**
   * Background disconnects, foreground reconnects (deep link reported once), the network broadcast
   * reconnects, back asks before quitting.
   */
  @Test
  public void backgroundForegroundAndBack() throws Exception {
    host.startServer(data.getRoot());
    main = host.start(null, null, "https://remoteeye.app.link/x?referrer=acme&isVolatile=True");
    assertEquals("acme", host.waitInvoke("deviceconnected").getString(3));
    host.run(300);

    host.background();
    assertEquals(Host.DEVICE_ID, host.waitInvoke("devicedisconnected").getString(0));
    until("the connection to stop", () -> count("DISCONNECTED ") == 1);
    host.foreground();
    JSONArray again = host.waitInvoke("deviceconnected");
    assertEquals("", again.getString(3));
    assertEquals("False", again.getString(4));
    assertEquals(2, count("CONNECTED "));

    // Network lost: the error shows; the first broadcast back runs OnResume (the guest button is asked
    // for again), a later one reconnects the hub.
    int asked = count("REQUEST POST /ExternalApps/ShowButtonInvertedAndroid ");
    host.network(false);
    assertEquals(text(R.string.error_no_internet_connection), host.toast());
    host.network(true);
    until("OnResume asks for the guest button", () -> count("REQUEST POST /ExternalApps/ShowButtonInvertedAndroid ") == asked + 1);
    host.network(false);
    host.network(true);
    host.waitInvoke("deviceconnected");
    assertEquals(3, count("CONNECTED "));

    // The system rebuilds the screen: the old one says goodbye, the new one connects, and nothing of the
    // old one stays on the bus or among the receivers.
    int subscribers = subscribers();
    int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    main = host.recreate();
    host.waitInvoke("devicedisconnected");
    host.waitInvoke("deviceconnected");
    assertEquals(subscribers, subscribers());
    assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

    host.back();
    assertTrue(dialog(), dialog().contains(text(R.string.sureToQuit)));
    host.dialogButton("negative");
    host.run(300);
    assertNull(host.dialog());
    assertFalse(main.isFinishing());
    assertNull(host.invoked("devicedisconnected"));
  }

  /** How many objects the event bus holds as subscribers. */
  private static int subscribers() throws Exception {
    Field bySubscriber = EventBus.class.getDeclaredField("typesBySubscriber");
    bySubscriber.setAccessible(true);
    return ((Map<?, ?>) bySubscriber.get(EventBus.getDefault())).size();
  }

  /** The hub's keep-alive: a "hola" every 20 s; the server's reply keeps the link, 60 s without one reconnects. */
  @Test
  public void keepAliveReconnectsWithoutServerReply() throws Exception {
    start(null);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
    host.idle();
    assertEquals(Host.DEVICE_ID, host.waitInvoke("hola").getString(0));
    host.run(500);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
    host.idle();
    host.waitInvoke("hola");
    host.run(500);
    assertEquals(1, count("CONNECTED "));

    ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
    host.idle();
    host.waitInvoke("deviceconnected");
    assertEquals(2, count("CONNECTED "));
  }
}
