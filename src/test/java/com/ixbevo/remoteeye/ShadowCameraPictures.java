package com.ixbevo.remoteeye;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part of the device's camera (registered for every run in src/test/resources/robolectric.properties):
 * takePicture hands the JPEG callback a real JPEG of the parameters' picture size, where Robolectric's
 * camera hands it no bytes.
 */
@Implements(Camera.class)
public class ShadowCameraPictures extends ShadowCamera {
  @RealObject private Camera camera;

  @Implementation
  @Override
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    if (shutter != null) shutter.onShutter();
    if (raw != null) raw.onPictureTaken(null, camera);
    if (jpeg != null) {
      Camera.Size size = camera.getParameters().getPictureSize();
      int[] pixels = new int[size.width * size.height];
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = Color.rgb(i % size.width * 255 / size.width, i / size.width * 255 / size.height, 128);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      jpeg.onPictureTaken(out.toByteArray(), camera);
    }
  }
}
