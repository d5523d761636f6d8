/* Plain stand-in for the USB UVC camera library's IFrameCallback: receives each camera frame. */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
  void onFrame(ByteBuffer frame);
}
