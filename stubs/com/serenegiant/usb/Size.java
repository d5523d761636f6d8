/* Plain stand-in for the USB UVC camera library's Size: one frame size the camera offers. */
package com.serenegiant.usb;

public class Size {
  public final int width;
  public final int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
