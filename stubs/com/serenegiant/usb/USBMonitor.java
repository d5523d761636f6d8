/*
 * Plain stand-in for the USB UVC camera library's USBMonitor, handing on to Android's UsbManager: it
 * listens for the USB attach/detach broadcasts and the permission result, asks UsbManager for
 * permission with a PendingIntent broadcast, and reports onAttach, onConnect (with a control block
 * for UVCCamera.open), onCancel, onDisconnect and onDettach. Devices already plugged in when it is
 * registered are reported as attached.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks USB devices through Android's UsbManager broadcasts and keeps one control block per
 * device name; unlike the library's control block, which opens a UsbDeviceConnection through
 * UsbManager when it is created, these blocks open nothing and only carry the device and a closed
 * flag that a detach sets.
 */
public class USBMonitor {
  public static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.USB_PERMISSION";

  public interface OnDeviceConnectListener {
    void onAttach(UsbDevice device);

    void onDettach(UsbDevice device);

    void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

    void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

    void onCancel(UsbDevice device);
  }

  /** The opened device; closed when it is detached, which ends a camera's frames. */
  public static final class UsbControlBlock {
    private final UsbDevice device;
    private volatile boolean closed;

    UsbControlBlock(UsbDevice device) {
      this.device = device;
    }

    public UsbDevice getDevice() {
      return device;
    }

    boolean isClosed() {
      return closed;
    }

    void close() {
      closed = true;
    }
  }

  private final Context context;
  private final OnDeviceConnectListener listener;
  private final UsbManager usbManager;
  private final Map<String, UsbControlBlock> controlBlocks = new HashMap<>();

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      String action = intent.getAction();
      if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
        listener.onAttach(device);
      } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        UsbControlBlock ctrlBlock = controlBlocks.remove(device.getDeviceName());
        if (ctrlBlock != null) {
          ctrlBlock.close();
          listener.onDisconnect(device, ctrlBlock);
        }
        listener.onDettach(device);
      } else if (ACTION_USB_PERMISSION.equals(action)) {
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
          connect(device);
        } else {
          listener.onCancel(device);
        }
      }
    }
  };

  public USBMonitor(Context context, OnDeviceConnectListener listener) {
    this.context = context;
    this.listener = listener;
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  public void register() {
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
    Handler main = new Handler(Looper.getMainLooper());
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      main.post(() -> listener.onAttach(device));
    }
  }

  public void unregister() {
    context.unregisterReceiver(receiver);
  }

  public void requestPermission(UsbDevice device) {
    if (usbManager.hasPermission(device)) {
      connect(device);
    } else {
      Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
      usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }
  }

  private void connect(UsbDevice device) {
    UsbControlBlock ctrlBlock = controlBlocks.get(device.getDeviceName());
    boolean createNew = ctrlBlock == null;
    if (createNew) {
      ctrlBlock = new UsbControlBlock(device);
      controlBlocks.put(device.getDeviceName(), ctrlBlock);
    }
    listener.onConnect(device, ctrlBlock, createNew);
  }
}
