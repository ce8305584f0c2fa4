/*
 * Runs MainActivity's licence gate against a real HTTP server process started from
 * stubs/LicenseServer.java, which refuses every key and prints one line per request. A daemon
 * thread copies those lines into requests, so tests can see which calls were made. Each launch
 * sets the API URL through a system property and writes the trial start and key before the
 * activity is built. A trial started 49 hours ago brings up the gate, and one started 47 hours ago
 * does not. The gate's requests run off the main thread, so awaitPrompt polls the looper for the
 * dialog.
 */
package com.teldezo.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 5: the licence gate after the trial, against the stand-in in stubs/ really running. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {
  /**
   * One hour in milliseconds.
   */
  private static final long HOUR = 60L * 60 * 1000;
  /**
   * Copy-on-write, because the reader thread appends while tests read.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();
  private static Process server;
  private static String api;

  @BeforeClass public static void startStandIn() throws Exception {
    int port = freePort();
    // The JDK launcher runs the source file directly. Error output is merged into the same stream,
    // so the reader also sees failures.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenseServer.java", "" + port)
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
    // Reading the first line blocks until the server prints it, so no test starts before the port
    // is listening.
    assertEquals("listening on 127.0.0.1:" + port, out.readLine());
    // Every later line, one per request or "malformed request", is appended until the stream ends
    // when the process is destroyed.
    Thread reader = new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) requests.add(l); } catch (Exception e) { } });
    reader.setDaemon(true);
    reader.start();
    api = "http://127.0.0.1:" + port + "/api/license.php";
  }

  @AfterClass public static void stopStandIn() { server.destroy(); }

  /**
   * Cleared after each test, so one test's URL never reaches the next.
   */
  @After public void clearSetting() { System.clearProperty("nooki.license.api"); }

  /**
   * Binding port 0 gets a free port; the socket closes on return, so nothing listens there. The
   * same helper serves the server's port and the server-down URLs.
   */
  private static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

  /**
   * For example, 49 hours gives now minus 176,400,000 ms. commit writes synchronously, so the
   * values are stored before the activity reads them.
   */
  private static MainActivity launch(long hoursAgo, String key, String url) {
    System.setProperty("nooki.license.api", url);
    RuntimeEnvironment.getApplication().getSharedPreferences("nooki_license", Context.MODE_PRIVATE).edit()
        .putLong("trial_started_at", System.currentTimeMillis() - hoursAgo * HOUR).putString("license_key", key).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Runs the main looper until a dialog other than previous is showing; the gate's requests run on their own thread. */
  private static AlertDialog awaitPrompt(AlertDialog previous) throws InterruptedException {
    // Up to 300 rounds of 50 ms, about 15 seconds, before failing.
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      // Skipping previous means a re-prompt is seen only once a new dialog is showing, not the one
      // just answered.
      if (d != null && d != previous && d.isShowing()) return d;
      Thread.sleep(50);
    }
    throw new AssertionError("no licence prompt");
  }

  private static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

  /**
   * Types into the dialog's EditText and presses the positive button, then returns the same dialog
   * for chaining.
   */
  private static AlertDialog activate(AlertDialog d, String key) {
    ((EditText) shadowOf(d).getView()).setText(key);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return d;
  }

  /**
   * A short key is refused in the dialog itself: an error is set on the field, the dialog stays
   * open, and the negative button finishes the activity.
   */
  @Test public void afterTheTrialAShortKeyIsRefusedAndSalirFinishes() throws Exception {
    MainActivity a = launch(49, "", api);
    AlertDialog d = awaitPrompt(null);
    assertEquals("Licencia nooki", shadowOf(d).getTitle().toString());
    activate(d, "ab-12");
    assertEquals("Clave no válida", ((EditText) shadowOf(d).getView()).getError().toString());
    assertTrue(d.isShowing());
    d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(a.isFinishing());
  }

  @Test public void activationIsPostedAndTheRefusalPromptsAgain() throws Exception {
    MainActivity a = launch(49, "", api);
    // The logged request reads "activate ABCD-1234", so the key is trimmed and uppercased before
    // posting. The dialog closes while the request runs.
    AlertDialog d = activate(awaitPrompt(null), " abcd-1234 ");
    assertFalse(d.isShowing());
    AlertDialog again = awaitPrompt(d);
    assertTrue(requests.contains("activate ABCD-1234"));
    // The text after the colon is the server's error field, and the refused key is not stored.
    assertEquals("No fue posible activar esta licencia: la clave ABCD-1234 no está registrada", message(again));
    assertEquals("", a.getSharedPreferences("nooki_license", 0).getString("license_key", ""));
  }

  @Test public void activationWithTheServerDown() throws Exception {
    // A port from freePort has nothing listening on it, so the connection fails.
    launch(49, "", "http://127.0.0.1:" + freePort() + "/api/license.php");
    AlertDialog d = activate(awaitPrompt(null), "ABCD-1234");
    assertEquals("No se pudo conectar con el servidor de licencias.", message(awaitPrompt(d)));
  }

  @Test public void aStoredKeyIsRevalidatedAfterTheTrial() throws Exception {
    // A stored key after the trial is posted with the validate action, and the server's refusal
    // leads to the invalid-or-expired prompt.
    launch(49, "NOOKI-0000-0001", api);
    assertEquals("La licencia no es válida o está vencida.", message(awaitPrompt(null)));
    assertTrue(requests.contains("validate NOOKI-0000-0001"));
  }

  @Test public void revalidationWithTheServerDown() throws Exception {
    launch(49, "NOOKI-0000-0001", "http://127.0.0.1:" + freePort() + "/api/license.php");
    assertEquals("No se pudo validar la licencia. Se requiere conexión a Internet.", message(awaitPrompt(null)));
  }

  @Test public void insideTheTrialThePageLoadsWithoutAsking() throws Exception {
    int before = requests.size();
    MainActivity a = launch(47, "NOOKI-0000-0001", api);
    // The pause gives any background request time to reach the server log before the count is
    // compared.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(a).getContentView() instanceof WebView);
    assertEquals(before, requests.size());
  }
}
