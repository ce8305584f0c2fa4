/*
 * Launches MainActivity with empty preferences. It checks the application theme, that a trial
 * start time above zero is written to the licence preferences, that the WebView carries the
 * AndroidTTS interface and loads index.html from assets, and that this asset opens.
 */
package com.teldezo.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void firstLaunchStampsTrialAndLoadsThePage() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(R.style.AppTheme, a.getApplicationInfo().theme);
    assertTrue(a.getSharedPreferences("nooki_license", 0).getLong("trial_started_at", 0) > 0);
    ShadowWebView web = shadowOf((WebView) shadowOf(a).getContentView());
    assertNotNull(web.getJavascriptInterface("AndroidTTS"));
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    a.getAssets().open("index.html").close();
  }
}
