package com.ixbevo.remoteeye;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example (not a test: surefire's name patterns skip it). Starts the server stand-in (or
 * uses one already running), starts the app as the device given by -Ddevice.manufacturer and
 * -Ddevice.model (a phone when not given) from the launch intent with the -Dlink deep link, keeps it
 * running at real speed and obeys host commands read from standard input, one per line, printing one
 * result line each. The commands are listed in README.md and in {@link #command}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  private static final String EOF = "\u0000eof";

  @Test
  public void run() throws Exception {
    if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.err;
    Host host = new Host();
    host.echo = true;
    if (Host.serverRunning()) System.out.println("host: a server stand-in is already running: using it");
    else host.startServer(new File(System.getProperty("server.data", "server-data")));
    // As on a device, the shared Pictures folder lies in the external storage (Robolectric keeps them apart).
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    host.start(System.getProperty("device.manufacturer"), System.getProperty("device.model"), System.getProperty("link"));
    System.out.println("ready: " + host.activity().getClass().getSimpleName());

    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
      }
      lines.add(EOF);
    }, "host-commands");
    reader.setDaemon(true);
    reader.start();

    while (true) {
      String line = lines.poll(16, TimeUnit.MILLISECONDS);
      try {
        host.idle();
        if (line == null || line.trim().isEmpty()) continue;
        if (line.equals(EOF) || line.trim().equals("quit")) break;
        String result = command(host, line.trim());
        System.out.println(result.length() > 1000 ? result.substring(0, 1000) + "... (" + result.length() + " chars)" : result);
      } catch (Throwable t) {
        System.out.println("error: " + t);
        trace(t);
      }
    }
    host.stop();
    System.out.println("quit");
  }

  /** The stack trace down to the host's loop (the frames of JUnit and the sandbox say nothing). */
  private static void trace(Throwable t) {
    for (Throwable first = t; t != null; t = t.getCause()) {
      if (t != first) System.out.println("  caused by " + t);
      for (StackTraceElement e : t.getStackTrace()) {
        if (e.getClassName().equals(StartApp.class.getName())) break;
        System.out.println("    at " + e);
      }
    }
  }

  /** Runs one host command and returns its result line. */
  static String command(Host host, String line) throws Exception {
    String[] w = line.split("\\s+");
    String rest = line.substring(w[0].length()).trim();
    switch (w[0]) {
      case "tap": host.tap(w[1]); return "ok";
      case "type": host.type(w[1], rest.substring(w[1].length()).trim()); return "ok";
      case "text": return "text: " + host.text(w[1]);
      case "touch": host.touch(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3])); return "ok";
      case "drag": host.drag(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]), Float.parseFloat(w[5])); return "ok";
      case "item": host.item(w[1], Integer.parseInt(w[2])); return "ok";
      case "dialog":
        if (w.length > 1) {
          host.dialogButton(w[1]);
          return "ok";
        }
        return "dialog: " + host.dialogText();
      case "back": host.back(); return "ok";
      case "background": host.background(); return "ok";
      case "foreground": host.foreground(); return "ok";
      case "recreate": host.recreate(); return "ok";
      case "grant": host.grant(); return "ok";
      case "deny": host.deny(); return "ok";
      case "toast": return "toast: " + host.toast();
      case "png": return "png: " + host.png(new File(rest));
      case "push": return "pushed: " + host.push(rest);
      case "wait": host.run(Long.parseLong(w[1])); return "ok";
      case "waitfor": return "invoked: " + w[1] + " " + host.waitInvoke(w[1], w.length > 2 ? Long.parseLong(w[2]) : 20000);
      case "activity": return "activity: " + host.activity().getClass().getName();
      case "frame":
        int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
        for (int i = 0; i < n; i++) if (!host.frame()) return "error: the camera is not previewing";
        return "ok";
      case "camera": host.cameraFps = Integer.parseInt(w[1]); return "ok";
      case "usb": host.usb(w[1].equals("attach")); return "ok";
      case "headset": host.headset(w[1].equals("attach")); return "ok";
      case "network": host.network(w[1].equals("on")); return "ok";
      case "writesettings": Host.writeSettings(w[1].equals("on")); return "ok";
      case "stream": host.stream(w[1]); return "ok";
      case "drop": host.drop(w[1]); return "ok";
      case "say": return host.say(rest) ? "heard" : "not recognised";
      case "gallery": host.gallery(new File(rest)); return "ok";
      case "result": host.result(w[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null); return "ok";
      case "gps":
        if (w[1].equals("off")) host.gpsOff();
        else host.gps(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
        return "ok";
      default: return "error: unknown command " + w[0];
    }
  }
}
