package com.ixbevo.remoteeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevo.remoteeye.ui.SendFilesActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowEnvironment;

/** Linked experts and send files, with the server stand-in answering the REST calls. */
@RunWith(RobolectricTestRunner.class)
public class ExpertsTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private final Host host = new Host();

  @After
  public void stop() throws Exception {
    host.stop();
  }

  /** Connected first, then offline experts reachable by SMS or e-mail, then the rest. */
  private void startWithExperts() throws Exception {
    File answers = data.newFolder("responses", "ExternalApps");
    write(new File(answers, "GetLinkedExperts"),
        "[\"Bob Offline:false:7:false:false\",\"Alice Expert:true:12:false:true\",\"Carol Mail:false:9:true:false\"]");
    write(new File(answers, "SendFileToServer"), "OK");
    write(new File(answers, "SendVideoToServer"), "OK");
    host.startServer(data.getRoot());
    // As on a device, the shared Pictures folder lies in the external storage (Robolectric keeps them apart).
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    host.start(null, null, null);
    host.waitInvoke("deviceconnected");
  }

  /**
   * The call button lists the experts (connected first); picking one sends
   * "askForCallFromExpert" with its id and closes the list; "rejectDeviceCall" tells the worker; back
   * closes an open list instead of asking to quit.
   */
  @Test
  public void callsLinkedExpert() throws Exception {
    startWithExperts();
    MainActivity main = host.main();
    host.tap("btnMakeCall");
    ListView list = rows();
    assertEquals("Alice Expert", rowText(list, 0, R.id.linked_expert_name));
    assertEquals(main.getString(R.string.linked_expert_connected), rowText(list, 0, R.id.linked_expert_status));
    assertEquals("Carol Mail", rowText(list, 1, R.id.linked_expert_name));
    assertEquals("Bob Offline", rowText(list, 2, R.id.linked_expert_name));
    assertEquals(main.getString(R.string.linked_expert_offline), rowText(list, 2, R.id.linked_expert_status));

    host.item("linked_experts_list", 0);
    JSONArray call = host.waitInvoke("askForCallFromExpert");
    assertEquals(Host.DEVICE_ID, call.getString(0));
    assertEquals(12, call.getInt(1));
    assertFalse(list.isShown());

    host.push("{\"M\":\"rejectDeviceCall\",\"A\":[\"Alice Expert\"]}");
    String rejected = "Alice Expert: " + main.getString(R.string.expert_rejected_call);
    until(() -> rejected.equals(host.toast()), "the rejection is shown");

    host.tap("btnMakeCall");
    list = rows();
    host.back();
    assertFalse("back closes the list", list.isShown());
    assertNull("without asking to quit", host.dialog());
  }

  /**
   * The send-files button offers photo, video and file. Photo starts the camera app on a file
   * of the app's FileProvider. File opens SendFilesActivity with the experts: an image from the
   * gallery is posted as Base64 JPEG to SendFileToServer and the server's OK is shown; a video is
   * uploaded to SendVideoToServer with the expert's id; one over 250 MB is refused.
   */
  @Test
  public void sendsFilesToLinkedExpert() throws Exception {
    startWithExperts();
    MainActivity main = host.main();
    host.tap("btnSendFiles");
    assertTrue(host.dialogText().endsWith(main.getString(R.string.photo) + " | " + main.getString(R.string.video)
        + " | " + main.getString(R.string.upload_file)));
    host.item("dialog", 0);
    Intent camera = host.started().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.ixbevo.danobat.provider", output.getAuthority());
    host.result(Activity.RESULT_OK, null);
    Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null);
    assertEquals("the photo is given to the media scanner", new File(Directories.savePhotoPath(),
        output.getLastPathSegment()).getPath(), scan == null ? null : scan.getData().getPath());

    SendFilesActivity files = openSendFiles(0);
    File photo = data.newFile("pic.jpg");
    photo.delete();
    host.gallery(photo);
    String sent = request("SendFileToServer");
    assertTrue(sent, sent.startsWith("200 {\"uidApi\":\"" + Host.DEVICE_ID + "\",\"file\":\"\\/9j\\/"));
    String ok = main.getString(R.string.image_was_send_ok) + "Alice Expert.";
    until(() -> ok.equals(host.toast()) && host.activity() == main, "the image is sent");
    assertFalse("the closed screen lets go of the bus", EventBus.getDefault().isRegistered(files));

    openSendFiles(1);
    File clip = data.newFile("clip.mp4");
    Files.write(clip.toPath(), new byte[200000]);
    host.gallery(clip);
    String upload = request("SendVideoToServer");
    assertTrue(upload, upload.contains("name=\"uidApi\" " + Host.DEVICE_ID + " "));
    assertTrue(upload, upload.contains("name=\"userId\" 9 "));
    assertTrue(upload, upload.contains("filename=\"clip.mp4\""));
    String videoOk = main.getString(R.string.video_was_send_ok) + "Carol Mail.";
    until(() -> videoOk.equals(host.toast()) && host.activity() == main, "the video is sent");

    openSendFiles(2);
    File big = data.newFile("big.mp4");
    try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
      f.setLength(251L * 1024 * 1024);
    }
    host.gallery(big);
    String refused = main.getString(R.string.error_upload_video_exceed_limit);
    until(() -> refused.equals(host.toast()), "the big video is refused");
    host.run(500);
    assertTrue(host.activity() instanceof SendFilesActivity);
    assertEquals("nothing more is uploaded", 1, count("REQUEST POST /ExternalApps/SendVideoToServer "));
  }

  private SendFilesActivity openSendFiles(int expert) throws Exception {
    host.tap("btnSendFiles");
    host.item("dialog", 2);
    until(() -> host.activity() instanceof SendFilesActivity, "SendFilesActivity opens");
    SendFilesActivity files = (SendFilesActivity) host.activity();
    ListView list = rows();
    assertEquals(3, list.getCount());
    host.item("linked_experts_list", expert);
    return files;
  }

  /** The shown list of experts, once its three rows are laid out. */
  private ListView rows() throws Exception {
    until(() -> {
      try {
        return ((ListView) host.view("linked_experts_list")).getChildCount() == 3;
      } catch (IllegalArgumentException e) {
        return false;
      }
    }, "the experts are listed");
    return (ListView) host.view("linked_experts_list");
  }

  private static String rowText(ListView list, int row, int id) {
    return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
  }

  /** Status and body of the first REQUEST POST line for that ExternalApps path. */
  private String request(String path) throws Exception {
    String prefix = "REQUEST POST /ExternalApps/" + path + " ";
    until(() -> count(prefix) > 0, "a request to " + path);
    synchronized (host.serverLines) {
      return host.serverLines.stream().filter(l -> l.startsWith(prefix)).findFirst().get().substring(prefix.length());
    }
  }

  private long count(String prefix) {
    synchronized (host.serverLines) {
      return host.serverLines.stream().filter(l -> l.startsWith(prefix)).count();
    }
  }

  private static void write(File f, String s) throws Exception {
    Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
  }

  private void until(BooleanSupplier condition, String what) throws Exception {
    host.until(what, 15000, condition);
  }
}
