/*
 * Checks the guided camera flow under Robolectric: a MainActivity is launched, its bridge is given
 * a photo aspect, and the intent it starts for a capture file request is fed to
 * GuidedCameraActivity. ShadowCamera supplies the camera. The preview TextureView is driven by
 * hand through the SurfaceTextureListener the activity installed, and dialogs are read back after
 * idling the main looper. The saved JPEG is checked in the app cache, and MainActivity's handling
 * of the result is checked through the answers list. A last test queries the file provider
 * directly through the ContentResolver.
 */
package com.teldezo.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** Jobs 12 to 14: GuidedCameraActivity started with MainActivity's own intent, and ShareFileProvider. */
@RunWith(RobolectricTestRunner.class)
public class GuidedCameraTest {
  /**
   * Set by captureIntent and later given the camera's result, so captureIntent must run before any
   * receiveResult on it.
   */
  private MainActivity main;
  /**
   * Each Uri[] the page callback receives, in arrival order; index 0 is the first answer.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  /** The intent that MainActivity starts when the page asks for a photo with capture. */
  private Intent captureIntent(double aspect) {
    // setup runs create, start and resume, so the WebView content view and its JavaScript
    // interface exist before the bridge is looked up.
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The WebView is the activity's content view, and the aspect is set on its AndroidTTS bridge
    // before the chooser is asked, so it travels in the started intent.
    WebView web = (WebView) shadowOf(main).getContentView();
    ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidTTS")).setPhotoAspect(aspect);
    // Uses PageBridgeTest's chooser helper with capture on and returns the intent MainActivity
    // started for result.
    return PageBridgeTest.choose(main, answers::add, true);
  }

  /**
   * Registers camera id 0 with the given facing and a 90 degree orientation; each test calls this
   * before starting an activity that needs a camera.
   */
  private static void camera(int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
  }

  /**
   * The camera permission is granted only when asked, so a false value leaves the activity to
   * request it; idling after setup runs whatever the activity posted to the main looper before it
   * is returned.
   */
  private static GuidedCameraActivity start(Intent intent, boolean granted) {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ActivityController<GuidedCameraActivity> c = Robolectric.buildActivity(GuidedCameraActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return c.get();
  }

  /**
   * Depth-first search for the first view of the given type. The text is compared only when
   * non-null, and the view is then cast to Button, so text is passed only with Button.class.
   * Returns null when nothing matches.
   */
  private static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) return type.cast(v);
    // The condition rechecks instanceof on every pass, so leaf views end the loop without a
    // separate branch.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T found = find(((ViewGroup) v).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }

  /** The host makes the preview's SurfaceTexture available, then delivers a frame. */
  private static void surfaceAndFrame(Activity a) {
    TextureView preview = find(a.getWindow().getDecorView(), TextureView.class, null);
    // Setting the surface on the view lets frame read the same SurfaceTexture back through
    // getSurfaceTexture.
    SurfaceTexture surface = new SurfaceTexture(0);
    preview.setSurfaceTexture(surface);
    // Calls the activity's own listener the way the framework would once the preview surface
    // exists, using the view's current size.
    preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());
    frame(a);
  }

  private static void frame(Activity a) {
    TextureView preview = find(a.getWindow().getDecorView(), TextureView.class, null);
    // Reports a new preview frame; the tests show the capture button stays disabled until this
    // arrives.
    preview.getSurfaceTextureListener().onSurfaceTextureUpdated(preview.getSurfaceTexture());
  }

  private static Button button(Activity a, String text) { return find(a.getWindow().getDecorView(), Button.class, text); }

  /**
   * Idles first, so a dialog shown from posted work exists. If no new dialog appeared, this
   * returns the previous one.
   */
  private static AlertDialog dialog() {
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * After the click, idling lets work the button handler posted, such as finishing, take effect.
   */
  private static void press(AlertDialog d, int which) {
    d.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * With a back camera and aspect 0.75, confirming the preview dialog finishes with RESULT_OK and
   * leaves a JPEG in the file named by the output URI.
   */
  @Test public void captureSavesTheFramedJpegAndHandsItToThePage() throws Exception {
    camera(Camera.CameraInfo.CAMERA_FACING_BACK);
    Intent intent = captureIntent(0.75);
    GuidedCameraActivity a = start(intent, true);
    assertFalse(button(a, "Capturar").isEnabled());
    surfaceAndFrame(a);
    assertTrue(button(a, "Capturar").isEnabled());
    button(a, "Capturar").performClick();
    AlertDialog result = dialog();
    assertEquals("Así quedará tu foto", shadowOf(result).getTitle().toString());
    press(result, AlertDialog.BUTTON_POSITIVE);
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    Uri out = Uri.parse(intent.getStringExtra("output_uri"));
    // The file is found by taking the content URI's last segment under the cache directory, where
    // the provider serves photos from.
    File saved = new File(a.getCacheDir(), out.getLastPathSegment());
    BitmapFactory.Options size = new BitmapFactory.Options();
    // A bounds-only decode fills outWidth and outHeight without loading pixels.
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(saved.getPath(), size);
    byte[] jpeg = java.nio.file.Files.readAllBytes(saved.toPath());
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
    // Width over height must be within 0.02 of 0.75; for example, 720 by 960 gives exactly 0.75
    // and also meets the 960 limit on the longer side.
    assertEquals(0.75, (double) size.outWidth / size.outHeight, 0.02);
    assertTrue(Math.max(size.outWidth, size.outHeight) <= 960);
    // The result carries no data, yet the page receives the output URI, so MainActivity answers
    // with the URI it put in the intent.
    shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {out}, answers.get(0));
  }

  /**
   * Every exit here ends in RESULT_CANCELED: no intent, a denied permission, a front-only camera,
   * a retake followed by cancel, and back.
   */
  @Test public void cameraErrorsAndCancelPathsReturnCanceled() {
    // Only created, with no intent and no output URI, and the activity finishes at once.
    GuidedCameraActivity noOutput = Robolectric.buildActivity(GuidedCameraActivity.class).create().get();
    assertTrue(noOutput.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noOutput).getResultCode());

    // This aspect-1 intent is reused by every later activity in the test.
    Intent intent = captureIntent(1);
    GuidedCameraActivity denied = start(intent, false);
    // The request the activity made on start; the denial is delivered by hand with the same
    // request code.
    ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
    denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    AlertDialog d = dialog();
    assertEquals("La cámara necesita permiso. También puedes usar Galería.", shadowOf(d).getMessage().toString());
    press(d, AlertDialog.BUTTON_POSITIVE);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
    assertTrue(denied.isFinishing());

    // With only a front-facing camera at id 0, the activity shows an error once the surface is
    // available.
    camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    GuidedCameraActivity front = start(intent, true);
    surfaceAndFrame(front);
    assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("No se pudo abrir la cámara."));

    // Registering id 0 again as back-facing lets the next activity open the camera.
    camera(Camera.CameraInfo.CAMERA_FACING_BACK);
    GuidedCameraActivity retried = start(intent, true);
    surfaceAndFrame(retried);
    button(retried, "Capturar").performClick();
    AlertDialog first = dialog();
    // The negative button returns to the live preview instead of finishing; a new frame is needed
    // before capture produces a new dialog.
    press(first, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(retried.isFinishing());
    frame(retried);
    button(retried, "Capturar").performClick();
    assertNotSame(first, dialog());
    button(retried, "Cancelar").performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(retried).getResultCode());

    GuidedCameraActivity back = start(intent, true);
    back.onBackPressed();
    assertTrue(back.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
  }

  /**
   * A 3-byte photo_123.jpg in the cache is served as image/jpeg, with its display name and size 3
   * in the cursor and its bytes in the stream.
   */
  @Test public void providerServesOnlyCachePhotos() throws Exception {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    try (FileOutputStream f = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo_123.jpg"))) { f.write(new byte[] {1, 2, 3}); }
    Uri photo = Uri.parse("content://com.teldezo.prototype.files/photo_123.jpg");
    assertEquals("image/jpeg", resolver.getType(photo));
    try (Cursor c = resolver.query(photo, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("photo_123.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (InputStream in = resolver.openInputStream(photo)) { assertEquals(3, in.readAllBytes().length); }
    // One name reaches outside the cache directory through an encoded slash, and the other is not
    // a .jpg photo; each is refused with a null type, a null cursor and FileNotFoundException.
    for (String name : new String[] {"..%2Fx.jpg", "notes.txt"}) {
      Uri bad = Uri.parse("content://com.teldezo.prototype.files/" + name);
      assertNull(resolver.getType(bad));
      assertNull(resolver.query(bad, null, null, null, null));
      // The AssertionError is not caught by the FileNotFoundException handler, so a successful
      // open fails the test with the name.
      try { resolver.openInputStream(bad); throw new AssertionError(name); } catch (FileNotFoundException expected) { }
    }
  }
}
