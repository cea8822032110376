/*
 * Ties the camera preview to the lifetime of the TextureView's surface.
 */
package com.google.appinventor.components.runtime;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {

  final CameraViewer.CameraController controller;

  PreviewSurfaceListener(CameraViewer.CameraController controller) {
    this.controller = controller;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    controller.surfaceTexture = surface;
    // A preview started before the surface existed waits on the started flag and begins here.
    if (controller.started) {
      controller.startPreview();
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // The camera is released before the surface reference is cleared. Returning true lets the
    // TextureView release the SurfaceTexture itself.
    controller.releaseCamera();
    controller.surfaceTexture = null;
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }
}
