package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location and the OTG camera, each from the app's start through a call. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private final Host host = new Host();

  @After
  public void stop() throws Exception {
    host.stop();
  }

  /** The size of the JPEG a "pictureResponse" carries (Base64 with line breaks), as "WxH". */
  static String pictureSize(JSONArray args) throws Exception {
    byte[] jpeg = Base64.getMimeDecoder().decode(args.getString(1));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
    return image.getWidth() + "x" + image.getHeight();
  }

  /** Starts a call (session id "s1") and returns the args of "callAccepted". */
  static JSONArray call(Host host, String resolution) throws Exception {
    host.push("{\"M\":\"getCallOT\",\"A\":[\"key\",\"s1\",\"token\",\"" + resolution + "\",\"{}\",\"NONE\"]}");
    return host.waitInvoke("callAccepted");
  }

  @Test
  public void gpsLocationDuringCallAnswersFixOrRefusal() throws Exception {
    host.startServer(data.getRoot());
    MainActivity main = host.start(null, null, null);
    host.waitInvoke("deviceconnected");
    host.grant();
    call(host, "MEDIUM");

    // Outside location settings: the settings screen opens and the server hears locationNotActive.
    host.gpsOff();
    host.push("{\"M\":\"gpsLocation\",\"A\":[]}");
    assertEquals(Host.DEVICE_ID, host.waitInvoke("locationNotActive").getString(0));
    host.result(Activity.RESULT_CANCELED, null);

    // GPS on with a fix: the app's own question, yes, then the system prompt denied.
    host.gps(43.26, -2.93);
    host.push("{\"M\":\"gpsLocation\",\"A\":[]}");
    host.run(800);
    assertEquals(main.getString(R.string.gps_permissions_pop_up), host.dialogText().split(" \\| ")[0]);
    host.dialogButton("positive");
    host.deny();
    assertEquals(Host.DEVICE_ID, host.waitInvoke("locationPermissionRejected").getString(0));

    // Asked again and granted: the fix goes out as longitude, latitude.
    host.push("{\"M\":\"gpsLocation\",\"A\":[]}");
    host.run(800);
    host.dialogButton("positive");
    host.grant();
    JSONArray fix = host.waitInvoke("locationInfo");
    assertEquals(Host.DEVICE_ID, fix.getString(0));
    assertEquals(-2.93, fix.getDouble(1), 1e-9);
    assertEquals(43.26, fix.getDouble(2), 1e-9);
    assertNull(host.invoked("locationNotActive"));
  }

  @Test
  public void usbCameraFeedsCallAndItsDetachEndsIt() throws Exception {
    host.startServer(data.getRoot());
    Host.granted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    host.usb(true);
    MainActivity main = host.start(null, null, null);
    assertEquals(main.getString(R.string.otgCameraAttached), host.toast());
    assertEquals("12", host.waitInvoke("deviceconnected").getString(1));

    // An HD call captures from the USB camera (its 1280x720 frames; it offers no zoom levels).
    assertEquals(0, call(host, "HD").getInt(1));
    host.run(1000);
    assertNull("the built-in camera stays closed", host.camera());
    host.push("{\"M\":\"takeRegularPicture\",\"A\":[]}");
    assertEquals("1280x720", pictureSize(host.waitInvoke("pictureResponse")));

    // Pulled out mid-call: the call ends and the main screen comes back.
    host.usb(false);
    host.run(800);
    assertEquals(main.getString(R.string.otgCameraDetached), host.toast());
    assertFalse(main.isStreaming());
    assertEquals(View.VISIBLE, main.findViewById(R.id.logoStatusContainer).getVisibility());
    assertTrue(host.dialogText().contains(main.getString(R.string.otgCameraDetached)));
  }
}
