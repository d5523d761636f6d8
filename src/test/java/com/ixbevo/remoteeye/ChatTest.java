package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat (phone, glasses, chat button in a call), see-through mode, the start's refused permission. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private final Host host = new Host();

  @After
  public void stop() throws Exception {
    // Pauses, stops and destroys the app's activities, then stops the server even when closing
    // throws, so the next test's server can take the ports.
    host.stop();
  }

  /**
   * The assertions expect the tags dropped and the entity shown, giving "Hello there & you".
   */
  private static final String MESSAGE = "{\"M\":\"showMessage\",\"A\":[\"<b>Hello</b> there &amp; <i>you</i>\"]}";

  @Test
  public void phoneShowsMessageAsSnackbarWhoseCloseTellsTheServer() throws Exception {
    host.startServer(data.getRoot());
    host.start(null, null, null);
    host.waitInvoke("deviceconnected");
    // Answers the permission request the start made; answerPermissions throws when none is
    // pending.
    host.grant();
    host.push(MESSAGE);
    host.run(1000);
    // On a phone no dialog shows; the message lands in the snackbar instead.
    assertNull(host.dialog());
    assertEquals("Hello there & you", host.text("snackbar_text"));
    host.tap("snackbar_action");
    // The device id is the first argument; waitInvoke keeps running the app until the line appears
    // or 20 s pass.
    assertEquals(Host.DEVICE_ID, host.waitInvoke("hideMessageFromDevice").getString(0));
  }

  @Test
  public void glassesShowMessageFullScreenAndDeniedCameraShowsExitDialog() throws Exception {
    host.startServer(data.getRoot());
    MainActivity main = host.start("vuzix", "Vuzix M400", null);
    host.waitInvoke("deviceconnected");
    host.push(MESSAGE);
    host.run(1000);
    assertEquals("Hello there & you", host.dialogText());
    host.push("{\"M\":\"hideMessage\",\"A\":[]}");
    host.run(1000);
    assertNull(host.dialog());
    // A close the server asked for is not reported back; invoked gives null when no untaken line
    // matches.
    assertNull(host.invoked("hideMessageFromDevice"));

    // The start's camera/microphone/storage request refused: the exit dialog.
    host.deny();
    host.run(300);
    // dialogText joins the dialog's texts with " | ", so the first part is the message.
    assertEquals(main.getString(R.string.permissions_error), host.dialogText().split(" \\| ")[0]);
  }

  @Test
  public void moverioSeeThroughTogglesAndLocksOnRedDotAndChatButtonSendsText() throws Exception {
    host.startServer(data.getRoot());
    MainActivity main = host.start("EPSON", "EMBT4", null);
    host.waitInvoke("deviceconnected");
    host.grant();
    // The button shows one of these two strings, which tell the current mode.
    String transparent = main.getString(R.string.ic_seeThroughMode_transparent);
    String normal = main.getString(R.string.ic_seeThroughMode_default);

    host.tap("btnSeeThroughModePreference");
    assertEquals(main.getString(R.string.see_through_mode_transparent), host.toast());
    assertEquals(transparent, host.text("btnSeeThroughModePreference"));
    host.tap("btnSeeThroughModePreference");
    assertEquals(main.getString(R.string.see_through_mode_default), host.toast());
    assertEquals(normal, host.text("btnSeeThroughModePreference"));

    // Pushes "getCallOT" for session "s1" and waits for "callAccepted".
    DevicesTest.call(host, "MEDIUM");
    host.run(500);

    // The chat button's dialog: empty text sends nothing, typed text is sent and acknowledged, and the
    // connection goes on serving later calls.
    host.tap("btnChatLayout");
    Dialog chat = host.dialog();
    assertNotNull(chat.findViewById(R.id.etChat));
    host.tap("btnSendChat");
    host.run(500);
    // Half a second after a send with empty text, still no line and the same dialog.
    assertNull(host.invoked("sendTextMessage"));
    assertSame(chat, host.dialog());
    host.type("etChat", "hello expert");
    host.tap("btnSendChat");
    JSONArray sent = host.waitInvoke("sendTextMessage", 5000);
    // The typed text is the second argument.
    assertEquals("hello expert", sent.getString(1));
    host.run(500);
    assertEquals(main.getString(R.string.messageSentOk), host.toast());
    assertNull(host.dialog());
    host.push("{\"M\":\"takeRegularPicture\",\"A\":[]}");
    host.waitInvoke("pictureResponse", 5000);

    // In the call the mode also hides and shows the video.
    host.tap("btnSeeThroughModePreference");
    // The surface view's first child is the call's video.
    assertEquals(View.INVISIBLE, main.getSurfaceView().getChildAt(0).getVisibility());
    assertEquals(transparent, host.text("btnSeeThroughModePreference"));
    host.tap("btnSeeThroughModePreference");
    assertEquals(View.VISIBLE, main.getSurfaceView().getChildAt(0).getVisibility());

    // A red dot freezes the frame: the button refuses and the mode stays.
    host.push("{\"M\":\"pointer\",\"A\":[\"0.5\",\"0.5\"]}");
    // A pointer at the middle shows the red dot.
    host.run(500);
    assertEquals(View.VISIBLE, main.findViewById(R.id.redDot).getVisibility());
    host.tap("btnSeeThroughModePreference");
    assertEquals(main.getString(R.string.button_locked_reddot), host.toast());
    assertEquals(normal, host.text("btnSeeThroughModePreference"));
    assertEquals(View.VISIBLE, main.getSurfaceView().getChildAt(0).getVisibility());
    // The refused toggle leaves the call streaming.
    assertTrue(main.isStreaming());
  }
}
