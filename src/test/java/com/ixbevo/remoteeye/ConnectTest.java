package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Started from the launcher with a deep link, the app announces itself to the server and shows its version. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private final Host host = new Host();

  @After
  public void stop() throws Exception {
    host.stop();
  }

  @Test
  public void announcesDeviceWithDeepLinkAndShowsVersion() throws Exception {
    host.startServer(data.getRoot());
    MainActivity main = host.start(null, null, "https://remoteeye.app.link/x?referrer=acme&isVolatile=True");

    JSONArray args = host.waitInvoke("deviceconnected");
    assertEquals(Host.DEVICE_ID, args.getString(0));
    assertEquals("2", args.getString(1));
    assertEquals("", args.getString(2));
    assertEquals("acme", args.getString(3));
    assertEquals("True", args.getString(4));
    assertEquals("v" + main.getString(R.string.version), host.text("versionInfo"));

    // The server restarts: the app connects again, and a server call reaches the activity once.
    host.stopServer();
    host.startServer(data.getRoot());
    host.waitInvoke("deviceconnected");
    host.gps(43.26, -2.93);
    host.push("{\"M\":\"getLocation\",\"A\":[]}");
    host.waitInvoke("locationInfo");
    host.run(1000);
    assertNull("called once", host.invoked("locationInfo"));
  }
}
