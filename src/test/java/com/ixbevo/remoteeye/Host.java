package com.ixbevo.remoteeye;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.tellatec.smartglass.service.HeadsetService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's side of a run, shared by the start example (StartApp) and the tests: the server stand-in
 * as its own process, the app under Robolectric started from its launch intent as a chosen device, a
 * main looper kept running at real speed, and the acts of the person holding the device (tap, type,
 * dialogs, back, background, permissions, settings) and of the device itself (camera frames, gallery,
 * GPS, USB camera, headset, network), and the video service's remote streams. Every method runs on
 * the test's (main) thread.
 */
public class Host {
  public static final int PORT = 443;
  public static final int CONTROL = 8099;
  /** The device's ANDROID_ID, the app's uid (override with -Ddevice.id). */
  public static final String DEVICE_ID = System.getProperty("device.id", "5e1f0a7c3b9d2e48");
  public static final String PERMISSIONS_ACTION = PackageManager.ACTION_REQUEST_PERMISSIONS;

  /** Every line the server stand-in printed (INVOKE, CONNECTED, REQUEST, ...), in order. */
  public final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());
  /** The outside activity (camera app, gallery, viewer, settings) the app last started, waiting for its result. */
  public IntentForResult started() {
    return pending;
  }

  /** Print the server's lines and the host's notes on stdout as they come (the start example does). */
  public boolean echo;

  private final Set<Integer> taken = new HashSet<>();
  private Process server;
  private final List<Open> stack = new ArrayList<>();
  private IntentForResult pending;
  private Activity pendingFrom;
  private IntentForResult permissionRequest;
  private Activity permissionFrom;
  private long lastIdle = System.nanoTime();

  /** An activity the host runs, with the intent that started it (null for the launcher activity). */
  private static class Open {
    final ActivityController<? extends Activity> controller;
    final IntentForResult started;
    boolean stopped;

    Open(ActivityController<? extends Activity> controller, IntentForResult started) {
      this.controller = controller;
      this.started = started;
    }
  }

  // ---------------------------------------------------------------- server stand-in

  /** The build folder: the one holding the trust store this JVM was given, else -Dbuild.dir, else target. */
  public static File buildDir() {
    String trust = System.getProperty("javax.net.ssl.trustStore");
    if (trust != null) return new File(trust).getAbsoluteFile().getParentFile();
    return new File(System.getProperty("build.dir", "target")).getAbsoluteFile();
  }

  /** True when something answers on the control port (a server stand-in is already running). */
  public static boolean serverRunning() {
    try (java.net.Socket socket = new java.net.Socket()) {
      socket.connect(new java.net.InetSocketAddress("127.0.0.1", CONTROL), 300);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Starts the server stand-in as its own process with the given data folder (its responses/ and
   * files/) and waits for its LISTENING line. Port 443 takes one server at a time: while another run's
   * server holds the ports, this waits (up to 5 minutes) for them to come free.
   */
  public void startServer(File data) throws Exception {
    long giveUpAt = System.currentTimeMillis() + 300000;
    while (serverRunning() && System.currentTimeMillis() < giveUpAt) Thread.sleep(500);
    File build = buildDir();
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    server = new ProcessBuilder(java, "-cp", new File(build, "classes").getPath(), "server.ServerStandIn",
        "--port", "" + PORT, "--control", "" + CONTROL, "--data", data.getPath(),
        "--keystore", new File(build, "hub-tls.p12").getPath()).redirectErrorStream(true).start();
    Process process = server;
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          serverLines.add(line);
          if (echo) System.out.println("server: " + line);
        }
      } catch (Exception ignored) {
      }
    }, "server-stand-in-output");
    reader.setDaemon(true);
    reader.start();
    long end = System.currentTimeMillis() + 20000;
    while (serverLines.stream().noneMatch(l -> l.startsWith("LISTENING"))) {
      if (!process.isAlive() || System.currentTimeMillis() > end) {
        throw new IllegalStateException("server stand-in did not start: " + serverLines);
      }
      Thread.sleep(50);
    }
  }

  public void stopServer() throws Exception {
    if (server != null) {
      server.destroy();
      server.waitFor();
      server = null;
    }
  }

  /** Sends a hub message {"M":..,"A":[..]} to the connected app through the server's control port. */
  public String push(String json) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CONTROL + "/push").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    try (java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      if (status >= 400) throw new IllegalStateException("push answered " + status + " " + answer);
      return answer;
    }
  }

  /** The args of the first not yet taken "INVOKE method [...]" line, or null if there is none yet. */
  public JSONArray invoked(String method) throws Exception {
    String prefix = "INVOKE " + method + " ";
    synchronized (serverLines) {
      for (int i = 0; i < serverLines.size(); i++) {
        if (!taken.contains(i) && serverLines.get(i).startsWith(prefix)) {
          taken.add(i);
          return new JSONArray(serverLines.get(i).substring(prefix.length()));
        }
      }
    }
    return null;
  }

  /** Runs the app until the server prints an invocation of the method; returns its args. */
  public JSONArray waitInvoke(String method, long timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      JSONArray args = invoked(method);
      if (args != null) return args;
      if (System.currentTimeMillis() > end) {
        List<String> invokes = new ArrayList<>();
        synchronized (serverLines) {
          for (String l : serverLines) if (l.startsWith("INVOKE ")) invokes.add(l.split(" ")[1]);
        }
        throw new AssertionError("no INVOKE " + method + " within " + timeoutMs + " ms; invoked so far: " + invokes);
      }
      run(16);
    }
  }

  public JSONArray waitInvoke(String method) throws Exception {
    return waitInvoke(method, 20000);
  }

  // ---------------------------------------------------------------- the app

  /**
   * Starts the app as the given device (null manufacturer: a phone) from the launch intent, with the
   * deep link as its data when given (e.g. https://link.example/x?referrer=r&isVolatile=True).
   */
  public MainActivity start(String manufacturer, String model, String link) throws Exception {
    ShadowBuild.setManufacturer(manufacturer != null ? manufacturer : "samsung");
    ShadowBuild.setModel(model != null ? model : "SM-G991B");
    // Epson's Moverio glasses have the 1280x720 screen at density 1.5 that the app's code names (853x480 dp).
    RuntimeEnvironment.setQualifiers(System.getProperty("device.qualifiers", manufacturer == null ? "w360dp-h640dp-port-xhdpi"
        : manufacturer.contains("EPSON") ? "w853dp-h480dp-land-hdpi" : "w640dp-h360dp-land-xhdpi"));
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, back);
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(1, front);
    // The device's sounds (the notification ringtone) play for half a second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    // The headset's service app is installed: binding it reaches the stand-in (no headset attached yet).
    headsetService = Robolectric.buildService(HeadsetService.class).create();
    ComponentName headsetComponent = new ComponentName(HeadsetService.PACKAGE_NAME, HeadsetService.class.getName());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(headsetComponent),
        headsetComponent, headsetService.get().onBind(null));

    // Singletons of earlier runs in this JVM (tests) would keep old subscribers and skip initialisers.
    setStatic("org.greenrobot.eventbus.EventBus", "defaultInstance", null);
    setStatic("androidx.startup.AppInitializer", "sInstance", null);
    setStatic("com.tellatec.smartglass.support.app.TellatecApp", "mInstance", null);
    Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
        app.getPackageName() + ".androidx-startup");

    // A device always holds its battery state as a sticky broadcast.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
        .putExtra(BatteryManager.EXTRA_SCALE, 100));
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, MainActivity.class.getName());
    if (link != null && !link.isEmpty()) intent.setData(Uri.parse(link));
    lastIdle = System.nanoTime();
    stack.add(new Open(Robolectric.buildActivity(MainActivity.class, intent).setup(), null));
    idle();
    return main();
  }

  /** Closes the app the way the system would (pause, stop, destroy) and stops the server stand-in. */
  public void stop() throws Exception {
    try {
      for (int i = stack.size() - 1; i >= 0; i--) if (!stack.get(i).stopped) stack.get(i).controller.pause().stop();
      run(1000);
      for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).controller.destroy();
      run(500);
      ProcessLifecycleOwner.get().getLifecycle().removeObserver((BaseApplication) RuntimeEnvironment.getApplication());
    } finally {
      if (headsetService != null) headsetService.destroy();
      headsetService = null;
      stack.clear();
      stopServer();
    }
  }

  public MainActivity main() {
    return (MainActivity) stack.get(0).controller.get();
  }

  /** The activity on top (MainActivity, or SendFilesActivity while it is open). */
  public Activity activity() {
    return stack.get(stack.size() - 1).controller.get();
  }

  /** Runs what is due on the main looper, advancing its clock by the real time since the last call. */
  public void idle() {
    long now = System.nanoTime();
    long ms = (now - lastIdle) / 1000000;
    lastIdle += ms * 1000000;
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    if (!stack.isEmpty()) {
      followActivities();
      feedCamera();
    }
  }

  /** Runs the app until the condition holds; fails after timeoutMs. */
  public void until(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("not within " + timeoutMs + " ms: " + what);
      run(16);
    }
  }

  /** Lets the app run for ms of real time. */
  public void run(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    do {
      idle();
      Thread.sleep(Math.max(0, Math.min(16, end - System.currentTimeMillis())));
    } while (System.currentTimeMillis() < end);
    idle();
  }

  /**
   * Does the system's part for activities the app starts: its own activities are created on top;
   * the permission prompt waits for grant/deny; other intents (gallery, camera app, viewer, settings)
   * are noted and wait for a result from the host. A finished activity of the app returns its result.
   */
  private void followActivities() {
    List<IntentForResult> started = new ArrayList<>();
    for (IntentForResult r; (r = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) started.add(0, r);
    for (IntentForResult r : started) {
      Intent intent = r.intent;
      String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
      if (PERMISSIONS_ACTION.equals(intent.getAction())) {
        permissionRequest = r;
        permissionFrom = activity();
        note("permission request: " + String.join(" ",
            intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
      } else if (cls != null && cls.startsWith("com.ixbevo.")) {
        Open parent = stack.get(stack.size() - 1);
        parent.controller.pause();
        stack.add(new Open(Robolectric.buildActivity(activityClass(cls), intent).setup(), r));
        parent.controller.stop();
        parent.stopped = true;
        note("activity started: " + cls);
      } else {
        pending = r;
        pendingFrom = activity();
        note("activity started: " + intent + (r.requestCode >= 0 ? " (waits for a result)" : ""));
      }
    }
    Open top = stack.get(stack.size() - 1);
    if (stack.size() > 1 && top.controller.get().isFinishing()) {
      Activity child = top.controller.get();
      Open parent = stack.get(stack.size() - 2);
      top.controller.pause();
      parent.controller.restart();
      if (top.started.requestCode >= 0) {
        shadowOf(parent.controller.get()).receiveResult(top.started.intent, shadowOf(child).getResultCode(),
            shadowOf(child).getResultIntent());
      }
      parent.controller.resume();
      parent.stopped = false;
      top.controller.stop().destroy();
      stack.remove(stack.size() - 1);
      note("activity finished: " + child.getClass().getName());
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> activityClass(String name) {
    try {
      return (Class<? extends Activity>) Class.forName(name, true, Host.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------- views, windows

  /** The window root views on screen, bottom to top, starting at the top activity's window. */
  public List<View> windows() {
    List<?> all = rootsAndParams(true);
    View decor = activity().getWindow().getDecorView();
    int at = all.indexOf(decor);
    List<View> result = new ArrayList<>();
    result.add(decor);
    if (at >= 0) {
      for (Object o : all.subList(at + 1, all.size())) if (((View) o).isAttachedToWindow() && ((View) o).getVisibility() == View.VISIBLE) result.add((View) o);
    } else {
      for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) result.add(d.getWindow().getDecorView());
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static List<?> rootsAndParams(boolean views) {
    try {
      Class<?> c = Class.forName("android.view.WindowManagerGlobal");
      Object global = c.getMethod("getInstance").invoke(null);
      Field f = c.getDeclaredField(views ? "mViews" : "mParams");
      f.setAccessible(true);
      return new ArrayList<>((List<Object>) f.get(global));
    } catch (Exception e) {
      return new ArrayList<>();
    }
  }

  /** An id of the app's R (e.g. "btnUnlink", "snackbar_action"), or "android:id/button1" style names. */
  public static int id(String name) {
    try {
      if (name.startsWith("android:")) return android.R.id.class.getField(name.substring(name.lastIndexOf('/') + 1)).getInt(null);
      return R.id.class.getField(name).getInt(null);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * The shown view named by its id, searched from the top window down to the top activity; or, if no
   * id has that name, the first shown view of that class simple name (e.g. "DrawingView"). A "/n"
   * suffix picks the view's n-th child (e.g. "smallcameraview/0", the call's video view).
   */
  public View view(String name) {
    int slash = name.indexOf('/', name.startsWith("android:") ? name.indexOf("id/") + 3 : 0);
    String base = slash > 0 ? name.substring(0, slash) : name;
    int id = id(base);
    List<View> windows = windows();
    for (int i = windows.size() - 1; i >= 0; i--) {
      View v = find(windows.get(i), id, base);
      if (v != null) return slash > 0 ? ((ViewGroup) v).getChildAt(Integer.parseInt(name.substring(slash + 1))) : v;
    }
    throw new IllegalArgumentException("no view shown named " + name);
  }

  private static View find(View v, int id, String cls) {
    if (!v.isShown()) return null;
    if (id != 0 ? v.getId() == id : v.getClass().getSimpleName().equals(cls)) return v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View found = find(g.getChildAt(i), id, cls);
        if (found != null) return found;
      }
    }
    return null;
  }

  public void tap(String name) {
    View v = view(name);
    if (!v.performClick()) touch(name, 0.5f, 0.5f);
    idle();
  }

  public void type(String name, String text) {
    ((TextView) view(name)).setText(text);
    idle();
  }

  public String text(String name) {
    return String.valueOf(((TextView) view(name)).getText());
  }

  /** A finger down and up at a place given as fractions of the view's width and height. */
  public void touch(String name, float fx, float fy) {
    drag(name, fx, fy, fx, fy);
  }

  /** A finger down, moved in steps and lifted, from one place to another (fractions of the view). */
  public void drag(String name, float fx1, float fy1, float fx2, float fy2) {
    View v = view(name);
    long t = SystemClock.uptimeMillis();
    float w = v.getWidth(), h = v.getHeight();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx1 * w, fy1 * h, 0));
    if (fx1 != fx2 || fy1 != fy2) {
      for (int i = 1; i <= 10; i++) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
            (fx1 + (fx2 - fx1) * i / 10) * w, (fy1 + (fy2 - fy1) * i / 10) * h, 0));
      }
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, fx2 * w, fy2 * h, 0));
    idle();
  }

  /** Picks the n-th row (from 0) of a list view; "dialog" names the list of the dialog on top. */
  public void item(String name, int n) throws Exception {
    AdapterView<?> list = (AdapterView<?>) (name.equals("dialog")
        ? dialog().getClass().getMethod("getListView").invoke(dialog()) : view(name));
    View row = list.getChildAt(n - list.getFirstVisiblePosition());
    if (row != null && row.hasOnClickListeners()) row.performClick();
    else list.performItemClick(row, n, list.getItemIdAtPosition(n));
    idle();
  }

  /** The dialog on top that is showing, or null. */
  public Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
    return null;
  }

  /** All texts of the dialog on top (title, message, views), joined by " | ". */
  public String dialogText() {
    Dialog d = dialog();
    if (d == null) return null;
    List<String> texts = new ArrayList<>();
    texts(d.getWindow().getDecorView(), texts);
    return String.join(" | ", texts);
  }

  private static void texts(View v, List<String> out) {
    if (!v.isShown()) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  /** Presses the dialog's button: "positive", "negative" or "neutral". */
  public void dialogButton(String which) throws Exception {
    Dialog d = dialog();
    if (d == null) throw new IllegalStateException("no dialog is showing");
    int button = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
        : which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
    View b = (View) d.getClass().getMethod("getButton", int.class).invoke(d, button);
    if (b == null || !b.isShown()) throw new IllegalStateException("the dialog has no " + which + " button");
    b.performClick();
    idle();
  }

  /** The back key: to the dialog on top if one shows, else to the top activity. */
  public void back() {
    Dialog d = dialog();
    if (d != null) d.onBackPressed();
    else activity().onBackPressed();
    idle();
  }

  /** Home: the activity is paused and stopped (the app goes to the background). */
  public void background() throws InterruptedException {
    Open top = stack.get(stack.size() - 1);
    if (top.stopped) return;
    top.controller.pause().stop();
    top.stopped = true;
    run(800);
  }

  /** Back to the app from the launcher. */
  public void foreground() throws InterruptedException {
    Open top = stack.get(stack.size() - 1);
    if (!top.stopped) return;
    top.controller.restart().resume();
    top.stopped = false;
    run(100);
  }

  /** The system rebuilds the app's screen, as on a configuration change the activity does not handle itself. */
  public MainActivity recreate() throws InterruptedException {
    stack.get(0).controller.recreate();
    run(100);
    return main();
  }

  /** The person grants (true) or denies (false) the pending permission request. */
  public void answerPermissions(boolean grant) {
    String[] perms;
    int code;
    if (permissionRequest != null) {
      perms = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      code = permissionRequest.requestCode;
    } else if (shadowOf(activity()).getLastRequestedPermission() != null) {
      perms = shadowOf(activity()).getLastRequestedPermission().requestedPermissions;
      code = shadowOf(activity()).getLastRequestedPermission().requestCode;
    } else {
      throw new IllegalStateException("no permission request is pending");
    }
    int[] results = new int[perms.length];
    for (int i = 0; i < perms.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
    else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perms);
    if (permissionRequest != null) {
      Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
      shadowOf(permissionFrom).receiveResult(permissionRequest.intent, Activity.RESULT_OK, data);
    } else {
      activity().onRequestPermissionsResult(code, perms, results);
    }
    permissionRequest = null;
    idle();
  }

  public void grant() {
    answerPermissions(true);
  }

  public void deny() {
    answerPermissions(false);
  }

  /** Grants permissions up front, as if the person had granted them before. */
  public static void granted(String... perms) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
  }

  /** The text of the latest toast, or null. */
  public String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** A PNG of the screen: the top activity's window and the windows (dialogs) above it. */
  public String png(File file) throws Exception {
    idle();
    View decor = activity().getWindow().getDecorView();
    int w = decor.getWidth(), h = decor.getHeight();
    if (w == 0 || h == 0) {
      w = activity().getResources().getDisplayMetrics().widthPixels;
      h = activity().getResources().getDisplayMetrics().heightPixels;
    }
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);
    List<?> roots = rootsAndParams(true);
    List<?> params = rootsAndParams(false);
    for (View v : windows()) {
      int at = roots.indexOf(v);
      WindowManager.LayoutParams lp = at >= 0 && at < params.size() ? (WindowManager.LayoutParams) params.get(at) : null;
      int x = 0, y = 0;
      if (v != decor) {
        if (lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
          canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
        }
        int gravity = lp != null ? lp.gravity : Gravity.CENTER;
        x = (w - v.getWidth()) / 2;
        y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? h - v.getHeight()
            : (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 0 : (h - v.getHeight()) / 2;
      }
      canvas.save();
      canvas.translate(x, y);
      v.draw(canvas);
      canvas.restore();
    }
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath() + " " + w + "x" + h;
  }

  // ---------------------------------------------------------------- device acts

  /**
   * The gallery (or another app started for a result) answers with the file chosen. A file that does
   * not exist yet is first written as a photo of the device's camera (640x480 JPEG with EXIF orientation).
   */
  public void gallery(File file) throws Exception {
    if (!file.exists()) photo(file);
    result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
  }

  /** Writes a 640x480 JPEG photo with its EXIF orientation, as a camera app does. */
  public static void photo(File file) throws Exception {
    int w = 640, h = 480;
    int[] pixels = new int[w * h];
    for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(i % w * 255 / w, 96, i / w * 255 / h);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_NORMAL);
    exif.saveAttributes();
  }

  /** The app started for a result (gallery, camera app, location settings) returns OK or cancelled. */
  public void result(int resultCode, Intent data) {
    if (pending == null) throw new IllegalStateException("no activity waits for a result");
    IntentForResult r = pending;
    pending = null;
    shadowOf(pendingFrom).receiveResult(r.intent, resultCode, data);
    idle();
  }

  /** A GPS fix: GPS on, the fix becomes the last known location and reaches the listeners. */
  public void gps(double lat, double lon) {
    LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(lm).simulateLocation(fix);
    idle();
  }

  /** GPS switched off in the device's settings. */
  public void gpsOff() {
    LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    idle();
  }

  /** The built-in camera the call's capturer opened (null when none is open). */
  public Camera camera() {
    Object manager = field(main(), "videoCapturerManager");
    Object capturer = manager == null ? null : field(manager, "customVideoCapturer");
    return capturer == null ? null : (Camera) field(capturer, "camera");
  }

  /**
   * One preview frame of the open built-in camera, at its preview size, into its preview callback
   * (NV21: a grey ramp across, colour bands down, shifted by the frame count so frames differ).
   */
  public boolean frame() {
    Camera camera = camera();
    if (camera == null || !shadowOf(camera).isPreviewing()) return false;
    Camera.Size size = camera.getParameters().getPreviewSize();
    int w = size.width, h = size.height;
    byte[] nv21 = new byte[w * h * 3 / 2];
    frames++;
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (32 + (x + frames * 4) % w * 192 / w);
    for (int y = 0; y < h / 2; y++) {
      for (int x = 0; x < w; x += 2) {
        int band = y * 8 / (h / 2);
        nv21[w * h + y * w + x] = (byte) (band * 32);
        nv21[w * h + y * w + x + 1] = (byte) (255 - band * 32);
      }
    }
    shadowOf(camera).invokePreviewCallback(nv21);
    return true;
  }

  private int frames;

  /** Frames per second the built-in camera gives by itself while previewing (0: only frame()). */
  public int cameraFps = 5;
  private long lastFrame;

  private void feedCamera() {
    long now = System.currentTimeMillis();
    if (cameraFps > 0 && now - lastFrame >= 1000 / cameraFps) {
      lastFrame = now;
      frame();
    }
  }

  private ServiceController<HeadsetService> headsetService;

  /** The Tellatec headset plugged into the phone, or unplugged. */
  public void headset(boolean attach) {
    if (attach) headsetService.get().attachHeadset();
    else headsetService.get().detachHeadset();
    idle();
  }

  /** The headset's wearer says a phrase; true if a registered voice grammar recognised it. */
  public boolean say(String phrase) {
    boolean heard = headsetService.get().say(phrase);
    idle();
    return heard;
  }

  private NetworkInfo network;

  /** The device's network goes (off) or comes back (on): the active network changes and Android broadcasts it. */
  public void network(boolean on) {
    Application app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (network == null) network = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
    idle();
  }

  /** Whether the app may write system settings, as the person sets it in Android's settings. */
  public static void writeSettings(boolean allowed) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private final Map<String, Stream> streams = new HashMap<>();

  /**
   * The video service hands the running call a remote party's stream: "SHARESCREENSTREAMING" is a
   * screen share (video), a name holding "GUESTAUDIO" a guest's audio, any other name a camera stream
   * with audio and video (the expert's webcam "SHARECAMSTREAMING", the expert's own stream).
   */
  public void stream(String name) {
    boolean screen = name.equals("SHARESCREENSTREAMING");
    Stream stream = new Stream(name, screen ? Stream.StreamVideoType.StreamVideoTypeScreen
        : Stream.StreamVideoType.StreamVideoTypeCamera, !screen, !name.contains("GUESTAUDIO"));
    streams.put(name, stream);
    Session.remoteStreamReceived(stream);
    idle();
  }

  /** The remote stream of that name leaves the call. */
  public void drop(String name) {
    Stream stream = streams.remove(name);
    if (stream == null) throw new IllegalStateException("no stream " + name + " was handed to the call");
    Session.remoteStreamDropped(stream);
    idle();
  }

  private UsbDevice usbCamera;

  /** A USB (UVC) camera plugged in (the person allows the app to use it) or pulled out. */
  public void usb(boolean attach) {
    Application app = RuntimeEnvironment.getApplication();
    UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    if (usbCamera == null) {
      usbCamera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1, "Generic", "USB Camera",
          "1.00", new UsbConfiguration[0], "0001", false, false, false, false, true).build(new IUsbSerialReader.Default());
    }
    if (attach) shadowOf(usb).addOrUpdateUsbDevice(usbCamera, true);
    else shadowOf(usb).removeUsbDevice(usbCamera);
    app.sendBroadcast(new Intent(attach ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, usbCamera));
    idle();
  }

  // ---------------------------------------------------------------- helpers

  private static Object field(Object o, String name) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("no field " + name + " in " + o.getClass());
  }

  private void note(String s) {
    if (echo) System.out.println("host: " + s);
  }

  private static void setStatic(String cls, String field, Object value) {
    try {
      Field f = Class.forName(cls, true, Host.class.getClassLoader()).getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
