/*
 * Drives a CameraViewer on a Robolectric Form through permission prompts, preview, still capture,
 * video recording, microphone and speaker, and checks the events the component fires. setUp clears
 * the static permission flags and shadow state so every test meets a fresh permission request,
 * then registers one recorder for each event so all events land in `events` in the order they were
 * fired. await(n) waits for the nth event and returns its first argument. StoppedTooSoon replaces
 * the MediaRecorder shadow for the whole class, so a test can make stop() throw and then check
 * that the recorder is still released. Each call that asks for a permission is followed by
 * OwnersTest.answerPermission.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraViewerTest.StoppedTooSoon.class)
public class CameraViewerTest {
  ActivityController<Form> screen;
  Form form;
  CameraViewer viewer;
  /**
   * Every registered viewer event appends its argument array here, so order is kept across event
   * kinds and await can index into one list.
   */
  List<Object[]> events = new ArrayList<Object[]>();

  @Before
  public void setUp() {
    // These grant flags are static and outlive a test, so clearing them makes each test see the
    // permission request again; answerPermission relies on finding that request.
    CameraViewer.cameraPermissionGranted = false;
    CameraViewer.audioPermissionGranted = false;
    CameraViewer.storagePermissionGranted = false;
    // Reset so a throwing stop set by an earlier test cannot leak into this one.
    StoppedTooSoon.throwing = false;
    // Registers camera 0 so that opening the default camera finds one under Robolectric.
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    screen = Robolectric.buildActivity(Form.class).setup();
    form = screen.get();
    viewer = new CameraViewer(form);
    for (String event : new String[]{"OnPreviewing", "AfterPicture", "AfterRecording",
        "OnAudioRecording"}) {
      EventDispatcher.registerEvent(viewer, event, CoreTest.recorder(events));
    }
  }

  /**
   * Reads the camera held by the viewer's private controller; null means no camera is open.
   */
  Camera camera() {
    return ((CameraViewer.CameraController) ReflectionHelpers.getField(viewer,
        "cameraController")).camera;
  }

  /**
   * Blocks until at least count events have arrived, then returns the first argument of event
   * number count, counted from 1; await(2) gives the second event's first argument.
   */
  Object await(int count) throws Exception {
    ReplFormTest.await(() -> events.size() >= count);
    return events.get(count - 1)[0];
  }

  @Test
  public void previewPictureAndVideo() throws Exception {
    // Taking a picture before preview first asks for storage, and after the grant it only shows
    // this toast because nothing is previewing yet.
    viewer.TakePicture();
    OwnersTest.answerPermission(form, true);
    assertTrue(ShadowToast.showedToast("开始预览后才能拍照"));

    viewer.EnableOnPreviewingEvent(true);
    viewer.StartCamera();
    OwnersTest.answerPermission(form, true);
    // The camera opens only once the texture surface exists, so it is still null right after the
    // permission grant.
    assertNull(camera());
    TextureView view = (TextureView) viewer.getView();
    // Robolectric never creates the surface, so the listener is called by hand with one; 120 by
    // 160 is the size passed along.
    view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 120, 160);
    assertTrue(viewer.Previewing());
    Camera.Size size = camera().getParameters().getPreviewSize();
    // An NV21 frame needs width*height*3/2 bytes: one full luma plane plus chroma at a quarter of
    // the pixels, two bytes each.
    shadowOf(camera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    // The OnPreviewing argument is the frame as Base64 JPEG; matching its decoded size to the
    // preview size shows the frame is converted whole.
    byte[] jpeg = Base64.decode((String) await(1), Base64.DEFAULT);
    Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(size.width, frame.getWidth());
    assertEquals(size.height, frame.getHeight());
    // Turned off so later frames add no OnPreviewing events and event numbers 2 and 3 stay free
    // for the picture and the video.
    viewer.EnableOnPreviewingEvent(false);

    viewer.TakePicture();
    String picture = (String) await(2);
    // The picture's directory must end in Pictures; the full path is the assertion message if the
    // check fails.
    assertTrue(picture, new File(picture).getParentFile().getPath().endsWith("Pictures"));
    assertTrue(new File(picture).exists());

    // Registers a 480P profile for camera 0 so recording has a camcorder profile to read under
    // Robolectric.
    ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
        ShadowCamcorderProfile.createProfile(0, 4, 2, 2, 2, 30, 640, 480, 3, 64000, 44100, 1));
    viewer.StartRecordVideo();
    OwnersTest.answerPermission(form, true);
    assertTrue(viewer.RecordingVideo());
    viewer.StopRecordVideo();
    assertFalse(viewer.RecordingVideo());
    assertTrue(((String) await(3)).endsWith(".mp4"));
    // From here on stop throws; the viewer must still leave the recorder released, which is
    // checked on the last shadow whose stop ran.
    StoppedTooSoon.throwing = true;
    viewer.StartRecordVideo();
    viewer.StopRecordVideo();
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, StoppedTooSoon.last.getState());

    // Pausing the activity releases the camera and resuming reopens it; clearing the form releases
    // it again once the main looper runs.
    screen.pause();
    assertNull(camera());
    screen.resume();
    assertNotNull(camera());
    form.clear();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(camera());
  }

  @Test
  public void microphoneAndSpeaker() throws Exception {
    // The audio source hands out two bytes once and then reports nothing read, so exactly one
    // OnAudioRecording event carrying {5, 6} is expected.
    AtomicBoolean given = new AtomicBoolean();
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        if (given.getAndSet(true)) {
          return 0;
        }
        data[offset] = 5;
        data[offset + 1] = 6;
        return 2;
      }
    });
    viewer.EnableOnAudioRecordingEvent(true);
    viewer.StartMicrophone();
    OwnersTest.answerPermission(form, true);
    assertTrue(viewer.RecordingAudio());
    assertArrayEquals(new byte[]{5, 6}, Base64.decode((String) await(1), Base64.DEFAULT));
    viewer.StopMicrophone();
    assertFalse(viewer.RecordingAudio());

    // Collects every buffer the AudioTrack writes; the four bytes given in Base64 to UpdateSpeaker
    // must come out unchanged as a single write.
    List<byte[]> played = new ArrayList<byte[]>();
    ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));
    viewer.StartSpeaker();
    viewer.UpdateSpeaker(Base64.encodeToString(new byte[]{1, 2, 3, 4}, Base64.DEFAULT));
    ReplFormTest.await(() -> played.size() == 1);
    assertArrayEquals(new byte[]{1, 2, 3, 4}, played.get(0));
    viewer.StopSpeaker();

    // Starts the microphone and then destroys the screen, to show that destruction stops the
    // recording.
    viewer.StartMicrophone();
    screen.destroy();
    assertFalse(viewer.RecordingAudio());
  }

  @Test
  public void storageDenialIsReported() {
    // Denying the storage request made for TakePicture reports PermissionDenied with the viewer,
    // the method name and the storage permission.
    List<Object[]> denied = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(form, "PermissionDenied", CoreTest.recorder(denied));
    viewer.TakePicture();
    OwnersTest.answerPermission(form, false);
    assertArrayEquals(new Object[]{viewer, "TakePicture",
        Manifest.permission.WRITE_EXTERNAL_STORAGE}, denied.get(0));
  }

  /** Like a device's recorder stopped before any frame arrived, stop throws when asked to. */
  @Implements(MediaRecorder.class)
  public static class StoppedTooSoon extends ShadowMediaRecorder {
    /**
     * A test sets this to make stop fail; it is static because Robolectric creates the shadow
     * instances itself.
     */
    static boolean throwing;
    /**
     * The shadow whose stop ran most recently, read afterwards to check the recorder's state after
     * a failed stop.
     */
    static StoppedTooSoon last;

    @Implementation
    protected void stop() {
      // Recorded before the throw so the test can inspect this recorder even when stop fails.
      last = this;
      if (throwing) {
        throw new IllegalStateException("stop failed");
      }
      super.stop();
    }
  }
}
