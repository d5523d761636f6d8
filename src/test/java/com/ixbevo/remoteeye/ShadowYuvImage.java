package com.ixbevo.remoteeye;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of the device's JPEG encoder: Robolectric's YuvImage writes no bytes, so an NV21
 * frame is turned into a Bitmap here and compressed as a device would.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
  @RealObject YuvImage real;

  @Implementation
  protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
    byte[] d = real.getYuvData();
    int w = real.getWidth(), h = real.getHeight();
    int[] px = new int[r.width() * r.height()];
    for (int y = r.top; y < r.bottom; y++) {
      for (int x = r.left; x < r.right; x++) {
        int luma = (d[y * w + x] & 0xff) - 16, uv = w * h + (y / 2) * w + (x & ~1);
        int v = (d[uv] & 0xff) - 128, u = (d[uv + 1] & 0xff) - 128;
        int red = clamp((298 * luma + 409 * v + 128) >> 8);
        int green = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
        int blue = clamp((298 * luma + 516 * u + 128) >> 8);
        px[(y - r.top) * r.width() + (x - r.left)] = 0xff000000 | red << 16 | green << 8 | blue;
      }
    }
    return Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, quality, out);
  }

  private static int clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
  }
}
