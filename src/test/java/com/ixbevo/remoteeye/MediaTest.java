package com.ixbevo.remoteeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.core.content.FileProvider;

import com.ixbevo.remoteeye.image.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Image sharing and documents, driven through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
  /**
   * Base of the links in pushed messages; each file name after it matches a file the test writes
   * into the temporary "files" folder before the server starts.
   */
  private static final String URL = "https://app.vendor.example/";
  /**
   * Fields shared by every canvas object. The canvas is 640x480 against the 320x240 test image, so
   * the expert's coordinates land at half their values: a rect at left 100, top 80 lands at (50,
   * 40).
   */
  private static final String STROKE = "\"strokeWidth\":6,\"strokeLineCap\":\"butt\",\"strokeLineJoin\":\"miter\","
      + "\"strokeMiterLimit\":10,\"canvasWidth\":640,\"canvasHeight\":480";
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private final Host host = new Host();

  @After
  public void stop() throws Exception {
    host.stop();
  }

  /**
   * "showImage" shows the served image full screen and takes no strokes; back closes it with
   * "hideImageFromDevice". "showImageRealtimeEdit" sends the worker's stroke as "SendPathObject"; the
   * expert's rect, path and text are drawn (an action other than ADD draws nothing), cleared by
   * "removeAllObjectsOnCanvas"; "hideImage" closes it without telling the server; a failed download
   * sends "errorDownloadingImage".
   */
  @Test
  public void sharesImageWithStrokesAndExpertShapes() throws Exception {
    // A solid blue 320x240 PNG, so any pixel with no shape drawn over it must still read as blue.
    File img = new File(data.newFolder("files"), "img.png");
    int[] blue = new int[320 * 240];
    java.util.Arrays.fill(blue, Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(img)) {
      Bitmap.createBitmap(blue, 320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    host.startServer(data.getRoot());
    host.start(null, null, null);
    host.waitInvoke("deviceconnected");

    host.push("{\"M\":\"showImage\",\"A\":[\"" + URL + "img.png\"]}");
    until(() -> drawingView() != null, "the image shows");
    Bitmap shown = ((BitmapDrawable) drawingView().getDrawable()).getBitmap();
    assertEquals(320, shown.getWidth());
    assertEquals(240, shown.getHeight());
    // A horizontal drag from 25% to 75% of the width; outside edit mode it must not produce a
    // SendPathObject.
    host.drag("DrawingView", 0.25f, 0.5f, 0.75f, 0.5f);
    host.back();
    assertEquals(Host.DEVICE_ID, host.waitInvoke("hideImageFromDevice").getString(0));
    assertNull("not in edit mode: no stroke is sent", host.invoked("SendPathObject"));
    assertNull(drawingView());

    host.push("{\"M\":\"showImageRealtimeEdit\",\"A\":[\"" + URL + "img.png\"]}");
    until(() -> drawingView() != null, "the image shows for editing");
    View v = drawingView();
    // The test assumes the image fills the view's width and is centred vertically. For a 480x800
    // view the image is 360 high, so top = (800 - 360) / 2 = 220, and a touch at half height sits
    // 180 below the image's top.
    float top = (v.getHeight() - v.getWidth() * 240f / 320) / 2;
    host.drag("DrawingView", 0.25f, 0.5f, 0.75f, 0.5f);
    JSONArray sent = host.waitInvoke("SendPathObject");
    assertEquals(Host.DEVICE_ID, sent.getString(0));
    JSONObject stroke = new JSONObject(sent.getString(1));
    // The stroke reports the view's width, within half a pixel, as the width its path coordinates
    // refer to.
    assertEquals(v.getWidth(), stroke.getDouble("width"), 0.5);
    JSONArray path = stroke.getJSONArray("path");
    // The path opens with M at the drag start, smooths with Q segments and closes with L at the
    // drag end, so the first and last points match the drag to within a pixel.
    assertEquals("M", path.getJSONArray(0).getString(0));
    assertEquals(v.getWidth() * 0.25, path.getJSONArray(0).getDouble(1), 1);
    assertEquals(v.getHeight() * 0.5 - top, path.getJSONArray(0).getDouble(2), 1);
    assertEquals("Q", path.getJSONArray(1).getString(0));
    JSONArray end = path.getJSONArray(path.length() - 1);
    assertEquals("L", end.getString(0));
    assertEquals(v.getWidth() * 0.75, end.getDouble(1), 1);

    // Canvas 640x480 on a 320x240 image: shapes land at half their coordinates.
    canvas("{\"action\":\"MODIFY\",\"id\":9,\"type\":\"rect\",\"left\":400,\"top\":300,\"width\":100,\"height\":100,"
        + "\"stroke\":\"#ff0000\"," + STROKE + "}");
    // The MODIFY rect pushed just before, with id 9, would land at 200..250 by 150..200; pixel
    // (200, 175) on its left edge staying blue shows that it was not drawn.
    canvas("{\"action\":\"ADD\",\"id\":1,\"type\":\"rect\",\"left\":100,\"top\":80,\"width\":200,\"height\":120,"
        + "\"stroke\":\"#ff0000\"," + STROKE + "}");
    canvas("{\"action\":\"ADD\",\"id\":2,\"type\":\"path\",\"stroke\":\"#00ff00\"," + STROKE
        + ",\"pathOffset\":{\"x\":0,\"y\":0},\"path\":[[\"M\",50,300],[\"Q\",150,200,250,300],[\"L\",400,420]]}");
    canvas("{\"action\":\"ADD\",\"id\":3,\"type\":\"i-text\",\"text\":\"Check\",\"left\":20,\"top\":230,"
        + "\"fill\":\"#ffff00\",\"fontSize\":40," + STROKE + "}");
    // Waits on the pixels of the text, the last object pushed. The text lands at (10, 115) at font
    // size 20 and needs more than 30 yellow pixels.
    until(() -> yellow(canvasBitmap()) > 30, "the text is drawn");
    Bitmap drawn = canvasBitmap();
    assertTrue("rect", isColor(drawn.getPixel(50, 70), Color.RED));
    assertTrue("rect", isColor(drawn.getPixel(100, 100), Color.RED));
    // The path's last segment runs from (125, 150) to (200, 210) on the image; at x 162 it passes
    // y 179.6, so pixel (162, 180) lies under its 3-pixel stroke.
    assertTrue("path", isColor(drawn.getPixel(162, 180), Color.GREEN));
    assertTrue("an action other than ADD draws nothing", isColor(drawn.getPixel(200, 175), Color.BLUE));

    host.push("{\"M\":\"removeAllObjectsOnCanvas\",\"A\":[]}");
    // Clearing is seen as no yellow pixel left; the spots of the rect and the path must read blue
    // again.
    until(() -> yellow(canvasBitmap()) == 0, "the shapes are cleared");
    assertTrue(isColor(canvasBitmap().getPixel(50, 70), Color.BLUE));
    assertTrue(isColor(canvasBitmap().getPixel(162, 180), Color.BLUE));

    host.push("{\"M\":\"hideImage\",\"A\":[]}");
    until(() -> drawingView() == null, "hideImage closes the image");

    // No file named missing.png is written, so the download fails and the image never opens.
    host.push("{\"M\":\"showImage\",\"A\":[\"" + URL + "missing.png\"]}");
    assertEquals(Host.DEVICE_ID, host.waitInvoke("errorDownloadingImage").getString(0));
    assertNull(drawingView());
    assertNull("hideImage from the expert is not echoed", host.invoked("hideImageFromDevice"));
    assertNull("one stroke in all: the one drawn in edit mode", host.invoked("SendPathObject"));
  }

  /**
   * A PDF left from an earlier run is deleted at start; "showDocument" saves the served PDF under
   * the PDF folder, sends "deviceLoadsDocument" and starts the viewer on its FileProvider URI. Without
   * the right to write settings, the write-settings question comes first; "not now" shows the
   * auto-rotate hint, whose OK opens the viewer.
   */
  @Test
  public void showsDocumentAndDeletesItAtNextStart() throws Exception {
    // A one-byte old.pdf is placed in the PDF folder before the app starts; the check after start
    // expects it gone.
    Context app = RuntimeEnvironment.getApplication();
    File folder = new File(Directories.getPDFFilePath(app));
    folder.mkdirs();
    File old = new File(folder, "old.pdf");
    Files.write(old.toPath(), new byte[] {1});
    // A minimal PDF, compared byte for byte with the file saved under the PDF folder.
    byte[] pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    Files.write(new File(data.newFolder("files"), "doc.pdf").toPath(), pdf);
    host.startServer(data.getRoot());
    MainActivity main = host.start(null, null, null);
    assertFalse("documents are deleted at start", old.exists());
    host.waitInvoke("deviceconnected");

    host.push("{\"M\":\"showDocument\",\"A\":[\"" + URL + "doc.pdf\"]}");
    JSONArray loads = host.waitInvoke("deviceLoadsDocument");
    assertEquals(Host.DEVICE_ID, loads.getString(0));
    assertFalse(loads.getBoolean(1));
    File saved = new File(folder, "doc.pdf");
    assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
    IntentForResult viewer = host.started();
    assertNotNull("the viewer is started", viewer);
    assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
    assertEquals("application/pdf", viewer.intent.getType());
    // The URI must be built with the same FileProvider authority the app uses; any other authority
    // gives a different URI and fails the check.
    assertEquals(FileProvider.getUriForFile(main, "com.ixbevo.danobat.provider", saved), viewer.intent.getData());
    assertTrue((viewer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals(main.getString(R.string.download_document) + "doc.pdf", host.toast());

    // Denies the right to write settings, so the next document raises the write-settings question
    // before any viewer.
    Host.writeSettings(false);
    host.push("{\"M\":\"showDocument\",\"A\":[\"" + URL + "doc.pdf\"]}");
    host.waitInvoke("deviceLoadsDocument");
    assertTrue(host.dialogText().contains(main.getString(R.string.write_settings_explaining)));
    // Compared by identity: host.started() still returns the intent from the first document, so no
    // new activity has started.
    assertTrue("no viewer before the answer", host.started() == viewer);
    host.dialogButton("negative");
    assertTrue(host.dialogText().contains(main.getString(R.string.auto_rotate_explaining)));
    host.dialogButton("positive");
    assertTrue("the viewer is started after the hint", host.started() != viewer && host.started() != null);
    assertEquals(Intent.ACTION_VIEW, host.started().intent.getAction());

    // A document that cannot be downloaded says so, and nothing opens.
    host.push("{\"M\":\"showDocument\",\"A\":[\"" + URL + "missing.pdf\"]}");
    // No missing.pdf is written, so the download fails; the check waits for the failure toast and
    // expects no deviceLoadsDocument.
    until(() -> main.getString(R.string.error_unable_open_document).equals(host.toast()), "the failure is shown");
    assertNull(host.invoked("deviceLoadsDocument"));

    // While a slow server holds a document back, the screen goes on running.
    try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CountDownLatch release = new CountDownLatch(1);
      AtomicBoolean answered = new AtomicBoolean();
      Thread server = new Thread(() -> {
        try (Socket client = slow.accept()) {
          release.await(10, TimeUnit.SECONDS);
          answered.set(true);
          // HTTP/1.0 with a Content-Length, so the client knows where the body ends and the socket
          // closes after it.
          client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + pdf.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
          client.getOutputStream().write(pdf);
        } catch (Exception ignored) {
        }
      });
      server.start();
      host.push("{\"M\":\"showDocument\",\"A\":[\"http://" + slow.getInetAddress().getHostAddress() + ":" + slow.getLocalPort() + "/slow.pdf\"]}");
      // Runs the screen for 1.5 seconds while the server still holds the answer; answered staying
      // false shows the screen kept running before any byte arrived.
      host.run(1500);
      assertFalse("the screen ran while the server held the document", answered.get());
      release.countDown();
      host.waitInvoke("deviceLoadsDocument");
      assertArrayEquals(pdf, Files.readAllBytes(new File(folder, "slow.pdf").toPath()));
    }
  }

  /**
   * The object goes in as a JSON string, so the message carries it as one escaped string argument,
   * not as a nested object.
   */
  private void canvas(String json) throws Exception {
    host.push(new JSONObject().put("M", "sendCanvasObject").put("A", new JSONArray().put(json)).toString());
  }

  /**
   * host.view throws IllegalArgumentException when no DrawingView is shown; null lets until wait
   * for the image both to appear and to close.
   */
  private DrawingView drawingView() {
    try {
      return (DrawingView) host.view("DrawingView");
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** The DrawingManager's layer: the bitmap the DrawingView shows. */
  private Bitmap canvasBitmap() {
    return ((BitmapDrawable) drawingView().getDrawable()).getBitmap();
  }

  /**
   * Each channel must be within 39 of the target, which absorbs edge blending. For example (230,
   * 20, 20) counts as red: the differences are 25, 20 and 20.
   */
  private static boolean isColor(int pixel, int color) {
    return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
  }

  /**
   * Scans every pixel, 76,800 for the 320x240 image, counting those close to yellow.
   */
  private static int yellow(Bitmap b) {
    int n = 0;
    for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) if (isColor(b.getPixel(x, y), Color.YELLOW)) n++;
    return n;
  }

  /**
   * Takes the condition first and the description second, the reverse of Host.until, and waits up
   * to 15 seconds.
   */
  private void until(BooleanSupplier condition, String what) throws Exception {
    host.until(what, 15000, condition);
  }
}
