/*
 * Camera callback that writes the JPEG bytes from takePicture to a new file and reports the file's
 * path.
 */
package com.google.appinventor.components.runtime;

import com.google.appinventor.components.runtime.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;

class PictureTakenCallback implements android.hardware.Camera.PictureCallback {

  final CameraViewer.CameraController controller;

  PictureTakenCallback(CameraViewer.CameraController controller) {
    this.controller = controller;
  }

  /** Saves the JPEG under PictureStoreDirectory, fires AfterPicture and restarts the preview. */
  @Override
  public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
    CameraViewer viewer = controller.owner;
    // The directory comes from the viewer's pictureStoreDirectory through FileUtil.toAbsolutePath,
    // so a relative name lands in the screen's files folder.
    String path = CameraViewer.CameraController.CameraUtil.createOutputPath(
        FileUtil.toAbsolutePath(viewer.container.$form(), viewer.pictureStoreDirectory), true);
    try (FileOutputStream out = new FileOutputStream(path)) {
      out.write(data);
    } catch (IOException e) {
      // On failure, OnError gets code -4 and the exception text. The method then returns before
      // AfterPicture runs and before the preview restarts.
      viewer.OnError("TakePicture", -4, "保存照片失败：" + e.getMessage());
      return;
    }
    viewer.AfterPicture(path);
    // The camera stops its preview to take a picture, so the preview is restarted here after the
    // event.
    camera.startPreview();
  }
}
