/*
 * Plain stand-in for the USB UVC camera library's UVCCamera: a camera opened on a USBMonitor control
 * block that offers 320x240, 640x480 and 1280x720 and, while previewing, calls the frame callback on
 * a background thread at about 15 fps with a generated test pattern (moving colour bars) of the
 * chosen size in NV21 (YUV 4:2:0, V before U: the format the app reads), until the preview stops,
 * the camera closes or its device is detached.
 */
package com.serenegiant.usb;

import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
  private static final List<Size> SIZES = Arrays.asList(new Size(320, 240), new Size(640, 480), new Size(1280, 720));
  private static final int[][] BARS_RGB = { { 255, 255, 255 }, { 255, 255, 0 }, { 0, 255, 255 }, { 0, 255, 0 },
      { 255, 0, 255 }, { 255, 0, 0 }, { 0, 0, 255 }, { 0, 0, 0 } };

  private USBMonitor.UsbControlBlock ctrlBlock;
  private volatile int width = 640;
  private volatile int height = 480;
  private volatile IFrameCallback frameCallback;
  private Surface previewSurface;
  private Surface captureSurface;
  private Thread frameThread;

  public void open(USBMonitor.UsbControlBlock ctrlBlock) {
    this.ctrlBlock = ctrlBlock;
  }

  public List<Size> getSupportedSizeList() {
    return SIZES;
  }

  public void setPreviewSize(int width, int height, int frameFormat) {
    for (Size size : SIZES) {
      if (size.width == width && size.height == height) {
        this.width = width;
        this.height = height;
        return;
      }
    }
    throw new IllegalArgumentException("Unsupported preview size " + width + "x" + height);
  }

  public void setPreviewDisplay(Surface surface) {
    previewSurface = surface;
  }

  public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    frameCallback = callback;
  }

  public synchronized void startPreview() {
    if (frameThread != null) {
      return;
    }
    final USBMonitor.UsbControlBlock block = ctrlBlock;
    frameThread = new Thread(() -> {
      int frameNumber = 0;
      while (!Thread.currentThread().isInterrupted() && !block.isClosed()) {
        IFrameCallback callback = frameCallback;
        if (callback != null) {
          callback.onFrame(ByteBuffer.wrap(testPattern(width, height, frameNumber++)));
        }
        try {
          Thread.sleep(66);
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "uvc-camera-frames");
    frameThread.setDaemon(true);
    frameThread.start();
  }

  public void startCapture(Surface surface) {
    captureSurface = surface;
  }

  public void stopCapture() {
    captureSurface = null;
  }

  public synchronized void stopPreview() {
    if (frameThread != null) {
      frameThread.interrupt();
      frameThread = null;
    }
  }

  public void close() {
    stopPreview();
    frameCallback = null;
    ctrlBlock = null;
  }

  /** NV21 colour bars moving left by 4 pixels a frame: one luma row and one chroma row, repeated. */
  private static byte[] testPattern(int width, int height, int frameNumber) {
    byte[] frame = new byte[width * height * 3 / 2];
    int shift = frameNumber * 4;
    for (int x = 0; x < width; x++) {
      int[] rgb = BARS_RGB[((x + shift) % width) * BARS_RGB.length / width];
      frame[x] = (byte) ((66 * rgb[0] + 129 * rgb[1] + 25 * rgb[2] + 128 >> 8) + 16);
      if ((x & 1) == 0) {
        frame[width * height + x] = (byte) ((112 * rgb[0] - 94 * rgb[1] - 18 * rgb[2] + 128 >> 8) + 128);
        frame[width * height + x + 1] = (byte) ((-38 * rgb[0] - 74 * rgb[1] + 112 * rgb[2] + 128 >> 8) + 128);
      }
    }
    for (int y = 1; y < height; y++) {
      System.arraycopy(frame, 0, frame, y * width, width);
    }
    for (int y = 1; y < height / 2; y++) {
      System.arraycopy(frame, width * height, frame, width * height + y * width, width);
    }
    return frame;
  }
}
