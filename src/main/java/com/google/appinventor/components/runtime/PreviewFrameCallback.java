/*
 * When the viewer wants OnPreviewing events, converts each buffered preview frame to JPEG, then
 * always hands the buffer back to the camera.
 */
package com.google.appinventor.components.runtime;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

class PreviewFrameCallback implements android.hardware.Camera.PreviewCallback {

  final CameraViewer.CameraController controller;
  final int cameraId;

  PreviewFrameCallback(CameraViewer.CameraController controller, int cameraId) {
    this.controller = controller;
    this.cameraId = cameraId;
  }

  /** OnPreviewing gets the NV21 frame as a Base64 JPEG; the buffer is queued again. */
  @Override
  public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
    if (controller.owner.previewEventEnabled) {
      int width = controller.previewWidth;
      int height = controller.previewHeight;
      int[] argb = new int[width * height];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // NV21: the luma plane, then V and U for each 2x2 block.
          int lum = data[y * width + x] & 0xff;
          // Example: with width 4 and height 2, pixel (3, 1) has luma at 7 and chroma at 8 + 0 * 4
          // + 2 = 10, so V is data[10] and U is data[11]. Two neighbouring pixels across two rows
          // share the same chroma pair.
          int uv = width * height + (y >> 1) * width + (x & ~1);
          int v = (data[uv] & 0xff) - 128;
          int u = (data[uv + 1] & 0xff) - 128;
          // Standard YUV-to-RGB coefficients. Each channel is clamped to 0..255 and shifted into
          // place under an opaque alpha byte.
          argb[y * width + x] = 0xff000000 | clamp(lum + 1.402f * v) << 16
              | clamp(lum - 0.344f * u - 0.714f * v) << 8 | clamp(lum + 1.772f * u);
        }
      }
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      // The frame is compressed to JPEG at quality 80 and sent as Base64 without line breaks.
      Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
      controller.owner.OnPreviewing(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    }
    // This runs even when the event is off: a buffer that is not returned is not reused, and the
    // camera stops delivering frames once no buffers are left.
    camera.addCallbackBuffer(data);
  }

  private static int clamp(float value) {
    // The cast truncates toward zero, so 255.9 gives 255, and -3.5 gives -3, which clamps to 0.
    return Math.max(0, Math.min(255, (int) value));
  }
}
