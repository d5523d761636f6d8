/*
 * Runs the device's single screen for video calls. onCreate builds the hub connection, the video
 * session manager and the screen helpers, then this activity reacts to EventBus events posted
 * elsewhere: calls, cancellations, invitations, picture and mute requests, GPS requests, and the
 * app going to background or foreground. The Branch deep-link session starts first, and its
 * callback opens the websocket hub connection whether Branch succeeded or not. The TokboxManager
 * session, the hub manager and three flags are shared state; the flags decide whether the network
 * receiver is registered, whether the hub reconnects, and whether going to background tears
 * everything down. Location is fetched only on request: settings check, then permission, then the
 * last known fix or one fresh update, which is sent to the hub.
 */
package com.ixbevo.remoteeye;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ixbevo.remoteeye.events.CallEvent;
import com.ixbevo.remoteeye.events.CancelCallEvent;
import com.ixbevo.remoteeye.events.ErrorOnDevice;
import com.ixbevo.remoteeye.events.GpsLocationEvent;
import com.ixbevo.remoteeye.events.InvitationEvent;
import com.ixbevo.remoteeye.events.MuteButtonClickedEvent;
import com.ixbevo.remoteeye.events.MuteMicrophoneEvent;
import com.ixbevo.remoteeye.events.SetStatusEvent;
import com.ixbevo.remoteeye.events.ShowMainScreenEvent;
import com.ixbevo.remoteeye.events.TakeHDPictureEvent;
import com.ixbevo.remoteeye.events.TakeRegularPictureEvent;
import com.ixbevo.remoteeye.events.ValidationEvent;
import com.ixbevo.remoteeye.events.android.OnAppBackground;
import com.ixbevo.remoteeye.events.android.OnAppForeground;
import com.ixbevo.remoteeye.events.android.OnDestroy;
import com.ixbevo.remoteeye.events.android.OnPause;
import com.ixbevo.remoteeye.events.android.OnResume;
import com.ixbevo.remoteeye.image.ImageDownloadManager;
import com.ixbevo.remoteeye.integrations.PartnerIntegrator;
import com.ixbevo.remoteeye.timers.ConnectionStateLogo;
import com.ixbevo.remoteeye.ui.MainScreenUI;
import com.ixbevo.remoteeye.updsystem.UpdateSystem;
import com.ixbevo.remoteeye.video.VideoCapturerManager;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.text.DateFormat;
import java.util.List;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements PermissionCallbacks so EasyPermissions can report grants and denials, which reach it
 * through onRequestPermissionsResult below.
 */
public class MainActivity extends Activity implements EasyPermissions.PermissionCallbacks {

  /**
   * Passed to startResolutionForResult; onActivityResult matches it to retry the permission step
   * once the user has turned location on.
   */
  private static final int REQUEST_CHECK_SETTINGS = 1;
  public static final String TAG = "MainActivity";
  private VideoCapturerManager videoCapturerManager;
  private RelativeLayout mSurfaceView;
  private TokboxManager tokBoxManager;
  private Activity mContext;
  private ConnectionStateLogo connectionStateLogo;
  private RelativeLayout statusLayout;
  private Handler changeLogoPositionHandler;
  private HubManager hubManager;
  /**
   * Bound to the main looper so showMainScreen can post its view changes from whichever thread
   * calls it.
   */
  Handler runOnMain;
  DateFormat mDateFormat;
  private ImageView redPointer;
  private ImageView greenPointer;
  private MainScreenUI mainScreenUI;
  private DevicePreferences devicePreferences;
  private Dialog invitationDialog;
  public BluePointer bluePointerManager;
  /**
   * Set when the app went to background while idle, which unregisters the network receiver and
   * stops the hub; onDestroy then skips a second unregister, and OnAppForeground uses it to know a
   * reconnect is needed.
   */
  private Boolean exitAppUsingHomeButton = false;
  /**
   * While true, OnAppBackground returns early so picking or capturing files does not drop the hub
   * connection; onActivityResult clears it for request codes 3 and 4.
   */
  public Boolean isSendFilesActivityOpen = false;
  private ChatManager chatManager;
  public DownloadDocument downloadDocument;
  /**
   * True until the first connected broadcast that finds the hub connected; onPause sets it back,
   * so the next such broadcast runs the update check and posts OnResume instead of reconnecting.
   */
  private Boolean connectingForTheFirstTime = true;
  private FusedLocationProviderClient fusedLocationClient;
  private LocationCallback locationCallback;
  /**
   * Holds the fix about to be reported; sendLocation clears it after each send, so every report
   * needs a fresh value.
   */
  private Location currentLocation;
  private static final int RC_LOCATION = 125;
  private static final int RC_VIDEO_APP_PERM = 124;
  /**
   * Built once in onCreate and used both for the settings check and for requestLocationUpdates.
   */
  private LocationRequest locationRequest;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before anything reads getUidParams, starting with the log line below.
    DeviceInformation.INSTANCE.init(this);
    devicePreferences = new DevicePreferences(this, this);

    Log.i("UID",
        DeviceInformation.INSTANCE.getUidParams() == null ? "null" : DeviceInformation.INSTANCE.getUidParams());
    // The hub is not connected here; the Branch callback calls initWebSocketConnection after
    // saving the deep-link data, so the referrer and volatile values are stored before the
    // connection opens.
    Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(
        this.getIntent() != null ? this.getIntent().getData() : null).init();

    hubManager = new HubManager(devicePreferences);
    Directories.createDirectories(this);

    mDateFormat = DateFormat.getTimeInstance();
    // Posted before this activity registers on the bus further down, so only other subscribers
    // receive it.
    EventBus.getDefault().post(new SetStatusEvent(SetStatusEvent.Status.CONNECTED));

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Must come before setContentView, since Android rejects window features requested after
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.main);
    setImmersiveMode();

    // Loaded during onCreate, before the Branch callback can reach hubManager.initConnection.
    Platform.loadPlatformComponent(new AndroidPlatformComponent());

    statusLayout = findViewById(R.id.logoStatusContainer);

    redPointer = findViewById(R.id.redDot);
    redPointer.setVisibility(View.INVISIBLE);
    greenPointer = findViewById(R.id.greenDot);
    greenPointer.setVisibility(View.INVISIBLE);
    bluePointerManager = new BluePointer(this, hubManager);
    mSurfaceView = findViewById(R.id.smallcameraview);

    mContext = this;
    runOnMain = new Handler(Looper.getMainLooper());
    // Created on the main thread inside onCreate, so it also runs on the main looper; it drives
    // the logo runnable.
    changeLogoPositionHandler = new Handler();
    connectionStateLogo =
        new ConnectionStateLogo(findViewById(R.id.statusText), findViewById(R.id.rootView), statusLayout,
            changeLogoPositionHandler);
    // Starts the logo runnable; stopTimers removes and resumeTimers re-posts this same instance.
    changeLogoPositionHandler.post(connectionStateLogo);

    hubManager.setConnectionStateLogo(connectionStateLogo);

    new EasterEgg(findViewById(R.id.smallcameraview), mContext);

    PartnerIntegrator.INSTANCE.initialize(this, this, hubManager);
    mainScreenUI = new MainScreenUI(this, this, hubManager, devicePreferences);
    // Built before TokboxManager and PointersManager, which both receive it, so the same capturer
    // serves the call and the pointers.
    videoCapturerManager = new VideoCapturerManager(hubManager, devicePreferences);

    // Setup Tokbox
    tokBoxManager = new TokboxManager(this, videoCapturerManager, devicePreferences);

    new ImageDownloadManager(this, hubManager, tokBoxManager);

    new PointersManager(this, mSurfaceView, videoCapturerManager);

    // Asks for camera, audio and storage; if they are refused, onPermissionsDenied shows a dialog
    // that exits the app.
    requestPermissions();

    downloadDocument = new DownloadDocument(this, hubManager);
    // Removes documents left by an earlier run; closeApp deletes them again on exit.
    downloadDocument.deleteDocuments();

    chatManager = new ChatManager(this, hubManager);

    //Register network state receiver
    registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // Registered last so that every handler finds its fields already built.
    EventBus.getDefault().register(this);

    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    // The request and callback are only prepared here; no updates run until getLocation finds no
    // last known fix.
    createLocationRequest();

    buildLocationCallback();
  }

  /**
   * Hides the status and navigation bars; the sticky flag lets a swipe show them briefly before
   * they hide again.
   */
  protected void setImmersiveMode() {
    int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    getWindow().getDecorView().setSystemUiVisibility(visibility);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Re-applied when focus returns, since dialogs and system bars can clear the visibility flags.
    if (hasFocus) {
      setImmersiveMode();
    }
  }

  public void initWebSocketConnection() {
    hubManager.initConnection(this);
  }

  /**
   * Both branches end in initWebSocketConnection, so the hub connects even when Branch fails or
   * the link data lacks fields.
   */
  private final Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
    @Override
    public void onInitFinished(JSONObject linkProperties, BranchError error) {
      if (error != null) {
        Log.e("#####", "ERROR INITIALIZING BRANCH --> " + error.getMessage());

        initWebSocketConnection();
      } else {
        try {
          // getString throws when the key is absent; the catch then skips the rest, so a missing
          // referrer also leaves the volatile value unsaved.
          String referrer = linkProperties.getString("referrer");
          devicePreferences.saveDeepLinkReferrer(referrer);

          String volatileValue = linkProperties.getString("isVolatile");
          devicePreferences.saveDeepLinkVolatile(volatileValue);
        } catch (Exception e) {
          Log.e("#####", "EXCEPTION GETTING REFERRER INFO: " + e.getMessage());
        }

        initWebSocketConnection();
      }

    }
  };

  private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // On a connected broadcast this only acts when the hub reports connected. The first such
      // broadcast after create or pause deletes old downloads, checks for updates and posts
      // OnResume; later ones call initWebSocketConnection. When the hub is not connected, a
      // connected broadcast does nothing.
      if (NetworkUtils.isConnected(context, intent)) {
        if (hubManager.isConnected) {
          if (connectingForTheFirstTime) {
            connectingForTheFirstTime = false;
            new UpdateSystem(context).deleteDownloadedFiles().checkForUpdates();
            EventBus.getDefault().post(new OnResume(mContext));
          } else {
            initWebSocketConnection();
          }
        }
      } else {
        // Losing the network shows a message and marks the hub disconnected without closing
        // anything else.
        ErrorMessages.noInternetConnection(mContext);
        hubManager.changeStateToDisconnected();
      }
    }
  };

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Forward results to EasyPermissions
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    // Without camera, audio or storage the app cannot work, so the dialog shown leads to exit.
    if (requestCode == RC_VIDEO_APP_PERM) {
      Utils.showAlertDialogExitApk(this, getResources().getString(R.string.permissions_error));
    }
    if (requestCode == RC_LOCATION) {
      Log.d("LOCATION", "DENIED!!!");
      // The hub is told the user refused location, so the remote side stops waiting for a
      // position.
      hubManager.invoke("locationPermissionRejected", DeviceInformation.INSTANCE.getUidParams());
    }
  }

  /**
   * EasyPermissions calls this again once every permission in the set is granted; the check then
   * passes and it does nothing more.
   */
  @AfterPermissionGranted(RC_VIDEO_APP_PERM)
  private void requestPermissions() {
    String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
    if (!EasyPermissions.hasPermissions(this, perms)) {
      // Do not have permissions, request them now
      EasyPermissions.requestPermissions(this, getResources().getString(R.string.permissions_ask),
          RC_VIDEO_APP_PERM, perms);
    }
  }

  private void createLocationRequest() {
    locationRequest = LocationRequest.create();
    // Updates every 10 s at most and no faster than every 5 s; only the first result is reported,
    // because sendLocation removes the updates after one send.
    locationRequest.setInterval(10000);
    locationRequest.setFastestInterval(5000);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  private void buildLocationCallback() {
    locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        // A null result tells the hub no location is available and keeps the updates running.
        if (locationResult == null) {
          Log.d("TAG", "Location result NUL");
          hubManager.invoke("locationNotAvailable", DeviceInformation.INSTANCE.getUidParams());
          return;
        }
        // Only the last entry remains, and the list runs oldest first, so the newest fix is the
        // one sent.
        for (Location location : locationResult.getLocations()) {
          currentLocation = location;
        }
        Log.d("TAG", "SEND LOCATION from callback");
        sendLocation();
      }
    };
  }

  /**
   * Checks that device location settings satisfy locationRequest; on success the user is asked
   * about permission, and on a resolvable failure the system dialog for enabling location is
   * shown.
   */
  private void checkLocationSettings() {
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
    SettingsClient client = LocationServices.getSettingsClient(this);

    Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

    task.addOnFailureListener(this, new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        // Only a resolvable failure is handled; its outcome returns through onActivityResult with
        // REQUEST_CHECK_SETTINGS.
        if (e instanceof ResolvableApiException) {
          Log.d("TAG", "onFailure: settingsCheck");
          ResolvableApiException resolvable = (ResolvableApiException) e;
          try {
            resolvable.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
            hubManager.invoke("locationNotActive", DeviceInformation.INSTANCE.getUidParams());
          } catch (IntentSender.SendIntentException sendEx) {
            // Ignore the error.
          }
        }
      }
    });
    task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
      @Override
      public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
        Log.d("TAG", "onSuccess: settingsCheck");
        final String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        // When both fine and coarse location report denied, the hub is told at once with no
        // prompt; otherwise the user is asked first, and No reports the same rejection.
        if (EasyPermissions.somePermissionDenied(mContext, perms[0])
            && EasyPermissions.somePermissionDenied(mContext, perms[1])) {
          hubManager.invoke("locationPermissionRejected", DeviceInformation.INSTANCE.getUidParams());
        } else {
          new AlertDialog.Builder(mContext).setMessage(R.string.gps_permissions_pop_up)
              .setPositiveButton(R.string.yes, (dialog, which) -> {
                requestLocationPermissions();
              })
              .setNegativeButton(R.string.no, (dialog, which) -> {
                hubManager.invoke("locationPermissionRejected", DeviceInformation.INSTANCE.getUidParams());
              }).show();
        }
      }
    });
  }

  /**
   * Runs again automatically after a grant for RC_LOCATION; a denial goes to onPermissionsDenied,
   * which reports locationPermissionRejected.
   */
  @AfterPermissionGranted(RC_LOCATION)
  private void requestLocationPermissions() {
    String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    if (EasyPermissions.hasPermissions(this, perms)) {
      // Already have permission, do the thing
      Log.d("LOCATION", "Has permission");
      getLocation();
    } else {
      // Do not have permissions, request them now
      Log.d("LOCATION", "ASK permission");
      EasyPermissions.requestPermissions(this, getResources().getString(R.string.gps_permissions_ask), RC_LOCATION,
          perms);
    }
  }

  /**
   * Reached here through requestLocationPermissions only after both location permissions are
   * confirmed.
   */
  @SuppressLint("MissingPermission")
  public void getLocation() {
    // getLastLocation can succeed with null when no recent fix exists; in that case updates are
    // started and the callback sends the first fix.
    fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
      @Override
      public void onSuccess(Location location) {
        Log.d("TAG", "onSuccess: getLastLocation");
        currentLocation = location;
        if (currentLocation != null) {
          Log.d("TAG", "SEND LOCATION");
          sendLocation();
        } else {
          Log.d("TAG", "location is null");
          // The success listener is tied to this activity and runs on the main thread, so updates
          // are delivered on the main looper.
          fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
      }
    }).addOnFailureListener(this, new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        // Failure to read the last location is reported to the hub as a rejection, the same
        // message sent for refused permission.
        Log.e("LOCATION failure", e.getMessage());
        hubManager.invoke("locationPermissionRejected", DeviceInformation.INSTANCE.getUidParams());
      }
    });
  }

  private void sendLocation() {
    // Sends longitude before latitude, after the device id.
    hubManager.invoke("locationInfo", DeviceInformation.INSTANCE.getUidParams(), currentLocation.getLongitude(),
        currentLocation.getLatitude());
    // Stops updates so that one GPS request produces one locationInfo message.
    fusedLocationClient.removeLocationUpdates(locationCallback);
    currentLocation = null;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(CancelCallEvent event) {
    ErrorMessages.remoteUserCancelledCall(this);
    chatManager.dismissChatDialogs();
    disconnect();

    // The hub learns the call ended only after the local session and chat dialogs are gone.
    hubManager.invoke("callRejected", DeviceInformation.INSTANCE.getUidParams());
  }

  /**
   * A call arriving while streaming is rejected, and disconnect() also tears down the current
   * session. A call whose session cannot be set up is rejected as well.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(CallEvent event) {
    Log.e("EVENT", "CALL EVENT");

    if (isStreaming()) {
      Log.i(TAG, "Still streaming accepted call: ");

      hubManager.invoke("callRejected", DeviceInformation.INSTANCE.getUidParams());
      disconnect();

      ErrorMessages.receivedTwoCalls(mContext);
      return;
    } else {
      try {
        tokBoxManager.setup(event);
        // disconnect empties mSurfaceView, so the session view added here becomes child 0, the
        // view the see-through check below hides or shows.
        mSurfaceView.addView(tokBoxManager.getView());
        bluePointerManager.setCurrentView(tokBoxManager.getView());

        if (devicePreferences.isSeeThroughModeTransparent()) {
          mSurfaceView.getChildAt(0).setVisibility(View.INVISIBLE);
        } else {
          mSurfaceView.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Hides the idle screen while the call view is shown.
        showMainScreen(false);
      } catch (Exception e) {
        Log.e(TAG, "Error accepting incoming call");
        e.printStackTrace();
        hubManager.invoke("callRejected", DeviceInformation.INSTANCE.getUidParams());
        disconnect();
        return;
      }
    }

    // Reached only when setup succeeded; reports the zoom levels for the requested resolution and
    // the device config.
    hubManager.invoke("callAccepted", DeviceInformation.INSTANCE.getUidParams(),
        DeviceInformation.INSTANCE.getZoomNumberOfLevels(event.getCallResolution()),
        DeviceInformation.INSTANCE.getDeviceConfig());
  }

  public boolean isStreaming() {
    // False before onCreate has built the manager.
    return tokBoxManager != null && tokBoxManager.isStreaming();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(InvitationEvent event) {
    createInvitationDialog(event);

    invitationDialog.show();
    // Cancelling the invitation dialog, for example with back, exits the app.
    invitationDialog.setOnCancelListener(dialog -> Utils.exit());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ErrorOnDevice event) {
    // Error id 1 force-stops the publisher before the usual teardown; other ids go straight to
    // disconnect.
    if (event.getErrorId() == 1) {
      tokBoxManager.forceStopPublisher();
    }

    disconnect();

    if (event.hasErrorMessage()) {
      Utils.showSimpleMessage(this, "", event.getErrorMessage(), true);
    }

  }

  private void createInvitationDialog(InvitationEvent event) {
    // Any invitation already showing is dismissed, so only the newest code is on screen and the
    // field holds only that dialog.
    if (invitationDialog != null && invitationDialog.isShowing()) {
      invitationDialog.dismiss();
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.invitation_code);
    LayoutInflater inflater = this.getLayoutInflater();
    View layout = inflater.inflate(R.layout.invitation, null);
    builder.setView(layout);
    TextView invitationCode = layout.findViewById(R.id.invitationCode);
    invitationCode.setText(event.getInvitationCode());
    invitationDialog = builder.create();
    // Sets the icon only when the company_name string resource matches the fixed name, ignoring
    // case.
    if (getString(R.string.company_name).equalsIgnoreCase("ixbevo")) {
      ((AlertDialog) invitationDialog).setIcon(R.drawable.remote_72x37_isotipo);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ValidationEvent event) {
    // A successful validation closes the invitation dialog without the cancel listener that exits
    // the app.
    if (invitationDialog != null && invitationDialog.isShowing()) {
      invitationDialog.dismiss();
    }
  }

  public RelativeLayout getSurfaceView() {
    return mSurfaceView;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(TakeRegularPictureEvent event) {
    videoCapturerManager.takeRegularPicture(this, hubManager);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(TakeHDPictureEvent event) {
    videoCapturerManager.takeHdPicture(this, hubManager);
  }

  public void hideTakingHDPictureIcon() {
    mainScreenUI.hideTakingHDPictureIcon();
  }

  /**
   * The hub connection is stopped only after devicedisconnected completes, so the server gets that
   * notice first. The video session, the timers, the network receiver (unless a background already
   * took it) and what the screen's parts hold (through OnDestroy) are released at once.
   */
  @Override
  public void onDestroy() {
    EventBus.getDefault().post(new OnDestroy(this));
    stopTimers();
    if (!exitAppUsingHomeButton) {
      unregisterReceiver(networkStateReceiver);
    }

    hubManager.invoke("devicedisconnected", DeviceInformation.INSTANCE.getUidParams()).done(v -> {
      Log.i("onDestroy", "Done deviceDisconnected. Calling connection.disconnect()");

      hubManager.stopConnection();
    });

    tokBoxManager.nullifySession();

    PartnerIntegrator.INSTANCE.destroy();
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back first closes the linked-experts panel; only when it is closed does back ask to quit.
    if (mainScreenUI.linkedExpertsActive()) {
      mainScreenUI.closeLinkedExperts();
    } else {
      Log.w("##########", "onBackPressed!");
      new AlertDialog.Builder(this).setMessage(R.string.sureToQuit)
          .setPositiveButton(R.string.yes, (dialog, which) -> {
            Log.w("##########", "onBackPressed! --> GO!");
            // closeApp waits until the hub confirms devicedisconnected, so the server is told
            // before the process ends.
            hubManager.invoke("devicedisconnected", DeviceInformation.INSTANCE.getUidParams()).done(v -> {
              Log.w("##########", "onBackPressed DONE");
              closeApp();
            });
          })
          .setNegativeButton(R.string.no, (dialog, which) -> Log.w("##########", "onBackPressed! --> Ignored!"))
          .show();
    }
  }

  private void closeApp() {
    // System.exit ends the process, so the document cleanup and activity finishing must come
    // before it.
    downloadDocument.deleteDocuments();
    closeAllActivities();
    finish();
    System.exit(0);
  }

  private void closeAllActivities() {
    ActivityCompat.finishAffinity(this);
  }

  @Override
  public void onPause() {
    EventBus.getDefault().post(new OnPause(this));
    // Makes the next connected broadcast run the update check and post OnResume rather than
    // reconnect.
    connectingForTheFirstTime = true;
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    EventBus.getDefault().post(new OnResume(this));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(OnAppBackground event) {
    // An active call or an open file picker keeps the hub connection alive in background.
    if (isStreaming()) {
      return;
    }

    if (isSendFilesActivityOpen) {
      return;
    }

    // Set before the teardown so onDestroy and OnAppForeground know the receiver is already
    // unregistered.
    exitAppUsingHomeButton = true;
    stopTimers();
    // The connection is stopped only after the devicedisconnected call completes, as in onDestroy.
    hubManager.invoke("devicedisconnected", DeviceInformation.INSTANCE.getUidParams()).done(v -> {
      Log.i("onPause", "Done deviceDisconnected. Calling connection.disconnect()");

      hubManager.stopConnection();
    });
    unregisterReceiver(networkStateReceiver);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(OnAppForeground event) {
    // Only undoes a background teardown; a foreground event after a skipped teardown does nothing.
    if (exitAppUsingHomeButton) {
      exitAppUsingHomeButton = false;
      registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      initWebSocketConnection();
      resumeTimers();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(MuteMicrophoneEvent event) {
    // The value arrives as text: "false" turns the microphone off and shows the mute icon, and any
    // other value turns it on.
    if (event.getMuteMicrophone().equals("false")) {
      tokBoxManager.setMicrophone(false);
      mainScreenUI.showMuteMicPictureIcon();
    } else {
      tokBoxManager.setMicrophone(true);
      mainScreenUI.hideMuteMicPictureIcon();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(MuteButtonClickedEvent event) {
    String deviceSessionId = tokBoxManager.getSessionId();

    // A null session id means no call is active, so nothing is sent to the hub.
    if (deviceSessionId != null) {
      hubManager.invoke("activateDeviceMicrophone", deviceSessionId, event.isMicActive());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(GpsLocationEvent event) {

    // Location is gathered only during an active session.
    if (tokBoxManager.getSessionId() != null) {
      checkLocationSettings();
    }
  }

  private void stopTimers() {
    // Pairs with resumeTimers; both act on the same logo runnable and the hub's timers.
    changeLogoPositionHandler.removeCallbacks(connectionStateLogo);
    hubManager.removeCallBacks();
  }

  private void resumeTimers() {
    changeLogoPositionHandler.post(connectionStateLogo);
    hubManager.resumeTimers();
  }

  public void showMainScreen(boolean showMainScreen) {
    if (showMainScreen) {
      // The view changes are posted to the main thread, while moveSeeThroughModeIcon and the event
      // below run at once on the caller's thread, so they can happen before the views change.
      runOnMain.post(() -> {
        statusLayout.setVisibility(View.VISIBLE);
        redPointer.setVisibility(View.INVISIBLE);
        greenPointer.setVisibility(View.INVISIBLE);
        mainScreenUI.showRemoteRecordingButton();

        // On the device type that DeviceInformation flags, the contact notice stays hidden even on
        // the main screen.
        if (DeviceInformation.INSTANCE.isVuzixBlade()) {
          findViewById(R.id.expert_will_contact_you).setVisibility(View.INVISIBLE);
        } else {
          findViewById(R.id.expert_will_contact_you).setVisibility(View.VISIBLE);
        }
      });
    } else {
      runOnMain.post(() -> {
        statusLayout.setVisibility(View.INVISIBLE);
        mainScreenUI.hideRemoteRecordingButton();
        findViewById(R.id.expert_will_contact_you).setVisibility(View.INVISIBLE);
      });
    }

    mainScreenUI.moveSeeThroughModeIcon(showMainScreen);

    try {
      // Subscribers receive a JSON object whose only key, active, carries the same boolean.
      EventBus.getDefault().post(new ShowMainScreenEvent(new JSONObject().put("active", showMainScreen)));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void disconnect() {
    Log.i("RemoteEye", "disconnect()");
    // Clearing the session and the surface views together keeps child 0 free for the next call's
    // view.
    tokBoxManager.nullifySession(); // Closes TokBox connection
    mSurfaceView.removeAllViews();
    hidePopUps();
    showMainScreen(true);
    // When the app is in background, it also notifies the hub and closes without waiting for the
    // hub call to finish, unlike onBackPressed.
    if (BaseApplication.getInstance().appIsOnBackground()) {
      hubManager.invoke("devicedisconnected", DeviceInformation.INSTANCE.getUidParams());
      closeApp();
    }
  }

  private void hidePopUps() {
    ImageDownloadManager.Companion.destroyLoadImageTask();
    chatManager.dismissChatDialogs();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 3: photo taken with the camera
    if (requestCode == 3) {
      if (resultCode == Activity.RESULT_OK) {
        if (!mainScreenUI.getSendFiles().getMCurrentPhotoPath().equals("")) {
          Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          File f = new File(mainScreenUI.getSendFiles().getMCurrentPhotoPath());
          Uri contentUri = Uri.fromFile(f);
          mediaScanIntent.setData(contentUri);
          // The broadcast makes the new photo visible to other apps that read the media store.
          this.sendBroadcast(mediaScanIntent);
        } else {
          // With no photo path, the media scanner is asked to scan the whole external storage.
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
              Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
      }
      if (resultCode == Activity.RESULT_CANCELED) {
        Log.i("#####", "GET CAM PHOTO ACTIVITY returned result code 'CANCELED'");
      }
      // Cleared for every result code, so a cancelled capture also lets background teardown happen
      // again.
      isSendFilesActivityOpen = false;
    }

    // 4: video recorded or files picked to send
    if (requestCode == 4) {
      isSendFilesActivityOpen = false;
    }

    if (requestCode == REQUEST_CHECK_SETTINGS) {
      // A cancelled resolution dialog does nothing, and the hub was already sent
      // locationNotActive.
      if (resultCode == Activity.RESULT_OK) {
        requestLocationPermissions();
      }
    }
  }
}
