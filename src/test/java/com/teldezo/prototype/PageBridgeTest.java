/*
 * Tests MainActivity's JavaScript bridge and WebChromeClient, taken from a launch whose trial
 * started ten hours earlier with installation id iid-7. It covers speech queueing and the
 * completion call evaluated in the page, the licence info JSON and the request link, the chooser's
 * camera and gallery intents and the answers fed back, and the alert, confirm and prompt dialogs.
 * The static choose helper is shared with GuidedCameraTest.
 */
package com.teldezo.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 6 to 11: the page's bridge, file chooser and dialogs, taken from the WebView that a launch inside the trial sets up. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
  private static final long HOUR = 60L * 60 * 1000;
  private long started;
  private MainActivity activity;
  private WebView web;
  private MainActivity.Bridge bridge;
  private WebChromeClient chrome;
  private final List<Uri[]> answers = new ArrayList<>();

  @Before public void launch() {
    // Ten hours into the trial, so the page loads without a prompt; with the 48-hour trial checked
    // below, about 38 hours remain.
    started = System.currentTimeMillis() - 10 * HOUR;
    RuntimeEnvironment.getApplication().getSharedPreferences("nooki_license", 0).edit()
        .putLong("trial_started_at", started).putString("installation_id", "iid-7").commit();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) shadowOf(activity).getContentView();
    bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidTTS");
    chrome = shadowOf(web).getWebChromeClient();
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private Intent choose(boolean capture) { return choose(activity, answers::add, capture); }

  /** Asks the WebView's own chrome client for a file, with the FileChooserParams the WebView would hand over. */
  static Intent choose(MainActivity a, ValueCallback<Uri[]> callback, boolean capture) {
    WebView web = (WebView) shadowOf(a).getContentView();
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    });
    return shadowOf(a).getNextStartedActivityForResult().intent;
  }

  /**
   * Before onInit, speak answers empty. After a successful init with es-ES available, it answers
   * an id, queues with QUEUE_ADD, and once the looper idles it calls the page's finish hook with
   * that id and true.
   */
  @Test public void speakQueuesTheTextAndTellsThePageWhenItEnds() {
    assertEquals("", bridge.speak("Hola", "es"));
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Availability must be registered before onInit, so Spanish resolves to es-ES.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertTrue(bridge.isReady());
    String id = bridge.speak("Hola", "es");
    assertFalse(id.isEmpty());
    assertEquals("Hola", tts.getLastSpokenText());
    assertEquals(new Locale("es", "ES"), tts.getCurrentLanguage());
    assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
    idle();
    assertEquals("window.nativeSpeechFinished&&window.nativeSpeechFinished('" + id + "',true)", shadowOf(web).getLastEvaluatedJavascript());
    assertEquals("", bridge.speak("  ", "es"));
    assertEquals("", bridge.speak("Hello", "en"));
    assertEquals(Locale.US, tts.getCurrentLanguage());
  }

  @Test public void licenceDetailsInsideTheTrial() throws Exception {
    JSONObject info = new JSONObject(bridge.getLicenseInfo());
    assertEquals("3.0.2", info.getString("version"));
    assertEquals("prueba gratuita", info.getString("status"));
    assertEquals("no activada", info.getString("activation"));
    // The expected remaining time is 48 hours minus elapsed time; ten hours elapsed gives 38
    // hours, and a one-minute tolerance covers the time taken by the test.
    long expected = 48 * HOUR - (System.currentTimeMillis() - started);
    assertTrue(Math.abs(expected - info.getLong("trialRemainingMs")) < 60_000);
  }

  @Test public void requestLicenseOpensTheMessageLink() {
    bridge.requestLicense();
    // A view intent whose text query carries the version, the trial status and the installation
    // id.
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("wa.me", i.getData().getHost());
    String text = i.getData().getQueryParameter("text");
    assertTrue(text, text.contains("Versión: 3.0.2") && text.contains("Estado: prueba gratuita") && text.contains("Instalación: iid-7"));
  }

  @Test public void captureStartsTheGuidedCameraAndReturnsItsUri() {
    bridge.setPhotoAspect(0.75);
    // The extra below still reads 0.75, so an aspect of 20 is ignored and the earlier value stays.
    bridge.setPhotoAspect(20);
    Intent i = choose(true);
    assertEquals(GuidedCameraActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(0.75, i.getDoubleExtra("photo_aspect", 0), 0);
    String out = i.getStringExtra("output_uri");
    // The output is a provider URI named photo_ followed by digits and .jpg.
    assertTrue(out, out.matches("content://com\\.teldezo\\.prototype\\.files/photo_\\d+\\.jpg"));
    // RESULT_OK with null data still answers the output URI.
    shadowOf(activity).receiveResult(i, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {Uri.parse(out)}, answers.get(0));
  }

  @Test public void galleryHandsThePickedUriOrNull() {
    Intent i = choose(false);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
    assertEquals("image/*", i.getType());
    Uri picked = Uri.parse("content://media/picked/1");
    shadowOf(activity).receiveResult(i, Activity.RESULT_OK, new Intent().setData(picked));
    // A second request canceled with no data answers null, as the second entry shows.
    shadowOf(activity).receiveResult(choose(false), Activity.RESULT_CANCELED, null);
    assertArrayEquals(new Uri[] {picked}, answers.get(0));
    assertNull(answers.get(1));
  }

  private static AlertDialog shownDialog() {
    idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void pageDialogsConfirmOrCancel() {
    // A JsResult with a no-op receiver; the positive button marks it confirmed.
    JsResult alert = new JsResult(r -> { });
    chrome.onJsAlert(web, "file:///android_asset/index.html", "Escribe un texto", alert);
    assertEquals("Escribe un texto", shadowOf(shownDialog()).getMessage().toString());
    shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(alert.getResult());

    JsResult confirm = new JsResult(r -> { });
    chrome.onJsConfirm(web, "", "¿Seguro?", confirm);
    shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    // The negative button cancels the confirm instead of confirming it.
    assertTrue(shadowOf(confirm).wasCancelled());

    JsPromptResult prompt = new JsPromptResult(r -> { });
    chrome.onJsPrompt(web, "", "Nombre", "Ana", prompt);
    AlertDialog d = shownDialog();
    // The prompt's EditText starts with the page's default value, and the positive button returns
    // the edited text.
    assertEquals("Ana", ((EditText) shadowOf(d).getView()).getText().toString());
    ((EditText) shadowOf(d).getView()).setText("Luis");
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("Luis", prompt.getStringResult());
  }
}
