/*
 * Gates a landscape WebView app behind a time-limited trial and a server-checked license key, then
 * hosts a local HTML page that reaches native speech, license details and photo picking through a
 * JavaScript bridge. Control runs from onCreate to verifyAccess, which either calls loadApp at
 * once or goes through checkServer or promptLicense; those only call loadApp on the UI thread
 * after a valid server reply. The preferences hold the trial start, key, installation id and
 * license fields across launches. The ready flag links text-to-speech setup to the bridge, and
 * upload with captureUri links the file chooser to onActivityResult.
 */
package com.teldezo.prototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String APP_VERSION = "3.0.2";
  // Length of the free trial: 48 hours.
  private static final long TRIAL = 48L * 60 * 60 * 1000;
  private static final String API = "https://license-server.example/api/license.php";
  /**
   * Authority placed in the content URI built for camera captures in onShowFileChooser.
   */
  private static final String AUTH = "com.teldezo.prototype.files";
  /**
   * Request code that onActivityResult matches to recognise the chooser's result.
   */
  private static final int PICK = 0x29;
  private WebView web;
  private TextToSpeech tts;
  private boolean ready;
  /**
   * Volatile because the bridge writes it from the JavaScript bridge thread while
   * onShowFileChooser reads it on the UI thread; the default is 1.
   */
  private volatile double photoAspect = 1d;
  /**
   * Non-null while the page waits for a chosen file; WebView expects each such callback to be
   * answered exactly once.
   */
  private ValueCallback<Uri[]> upload;
  /**
   * Non-null only while a camera capture is pending, which tells onActivityResult which result
   * shape to expect.
   */
  private Uri captureUri;
  private SharedPreferences prefs;
  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    prefs=getSharedPreferences("nooki_license",MODE_PRIVATE);
    verifyAccess();
  }
  private void verifyAccess(){
    long now=System.currentTimeMillis();
    long started=prefs.getLong("trial_started_at",0);
    // Zero means no trial was ever recorded, so the first launch stamps the current time and later
    // launches measure from it.
    if(started==0){started=now;prefs.edit().putLong("trial_started_at",started).apply();}
    String key=prefs.getString("license_key","");
    // Inside the trial no network call is made; for example a trial started 47 hours ago still
    // loads directly.
    if(now-started<TRIAL){loadApp();return;}
    // After the trial a stored key is revalidated online on every launch, while having no key goes
    // straight to the prompt.
    if(!key.isEmpty()){checkServer("validate",key);return;}
    promptLicense("Tu prueba gratuita de 48 horas terminó. Ingresa una licencia para continuar.");
  }
  private void checkServer(final String action,final String key){
    // Network work runs off the UI thread, and every outcome hops back with runOnUiThread because
    // dialogs and the WebView must be touched there. A valid reply stores status, type and expiry
    // with defaults "active" and "", but leaves the stored key as it was. Any exception, including
    // a non-JSON body, shows the offline message.
    new Thread((Runnable)()->{try{JSONObject r=post(action,key);if(r.optBoolean("valid",false)){prefs.edit().putString("license_status",r.optString("status","active")).putString("license_type",r.optString("license_type","")).putString("license_expires_at",r.optString("expires_at","")).apply();runOnUiThread((Runnable)this::loadApp);}else runOnUiThread((Runnable)()->promptLicense("La licencia no es válida o está vencida."));}catch(Exception e){runOnUiThread((Runnable)()->promptLicense("No se pudo validar la licencia. Se requiere conexión a Internet."));}}).start();
  }
  private JSONObject post(String action,String key)throws Exception{
    // The installation id is generated once, persisted and then reused on every request.
    String iid=prefs.getString("installation_id","");if(iid.isEmpty()){iid=java.util.UUID.randomUUID().toString();prefs.edit().putString("installation_id",iid).apply();}
    // Sends a JSON body with action, key, installation id and app version, using 12-second
    // timeouts. Status codes of 400 and above read the error stream, so the server's JSON error
    // reply can still be parsed. Lines are joined without separators before parsing.
    HttpURLConnection c=(HttpURLConnection)new URL(System.getProperty("nooki.license.api",API)).openConnection();c.setRequestMethod("POST");c.setConnectTimeout(12000);c.setReadTimeout(12000);c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");JSONObject b=new JSONObject();b.put("action",action);b.put("license_key",key);b.put("installation_id",iid);b.put("app_version",APP_VERSION);try(OutputStream o=c.getOutputStream()){o.write(b.toString().getBytes("UTF-8"));}java.io.InputStream in=c.getResponseCode()<400?c.getInputStream():c.getErrorStream();StringBuilder sb=new StringBuilder();try(BufferedReader r=new BufferedReader(new InputStreamReader(in))){String l;while((l=r.readLine())!=null)sb.append(l);}return new JSONObject(sb.toString());
  }
  private void promptLicense(String message){
    // The positive button is wired in the show listener instead of the builder so an invalid key
    // keeps the dialog open. Input is trimmed and upper-cased, then must be 8 to 64 of A-Z, 0-9 or
    // hyphen: " abcd-1234 " becomes "ABCD-1234" and passes, while "ab-12" fails. The key is saved
    // only when activation succeeds, and each failure opens a fresh prompt.
    EditText input=new EditText(this);input.setHint("NOOKI-XXXX-XXXX");input.setSingleLine(true);input.setPadding(28,12,28,12);AlertDialog d=new AlertDialog.Builder(this).setTitle("Licencia nooki").setMessage(message).setView(input).setCancelable(false).setPositiveButton("Activar",null).setNegativeButton("Salir",(x,y)->finish()).create();d.setOnShowListener(ignored->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String k=input.getText().toString().trim().toUpperCase(Locale.US);if(!k.matches("[A-Z0-9-]{8,64}")){input.setError("Clave no válida");return;}d.dismiss();new Thread((Runnable)()->{try{JSONObject r=post("activate",k);if(r.optBoolean("valid",false)){prefs.edit().putString("license_key",k).putString("license_status",r.optString("status","active")).putString("license_type",r.optString("license_type","")).putString("license_expires_at",r.optString("expires_at","")).apply();runOnUiThread((Runnable)this::loadApp);}else runOnUiThread((Runnable)()->promptLicense("No fue posible activar esta licencia: "+r.optString("error","error desconocido")));}catch(Exception e){runOnUiThread((Runnable)()->promptLicense("No se pudo conectar con el servidor de licencias."));}}).start();}));d.show();
  }
  private void loadApp(){
    // The early return keeps the first WebView if loadApp is reached more than once; JavaScript
    // and DOM storage are enabled for the local page.
    if(web!=null)return;web=new WebView(this);WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);
    // A plain WebViewClient keeps link navigation inside this WebView.
    web.setWebViewClient(new WebViewClient());
    web.setWebChromeClient(new Chrome());
    // The name "AndroidTTS" exposes every Bridge method, including the license and photo ones.
    web.addJavascriptInterface(new Bridge(),"AndroidTTS");
    // ready becomes true only on SUCCESS; the rate of 0.85 is slower than the normal 1.0.
    // Completion and error are both forwarded to the page.
    tts=new TextToSpeech(this,st->{ready=st==TextToSpeech.SUCCESS;if(ready){tts.setSpeechRate(.85f);tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){public void onStart(String id){}public void onDone(String id){finishSpeech(id,true);}public void onError(String id){finishSpeech(id,false);}});}});
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }
  /**
   * Utterance callbacks arrive off the UI thread, so web.post moves evaluateJavascript onto it;
   * the && guard skips the call if the page defines no handler.
   */
  private void finishSpeech(String id,boolean ok){if(web!=null)web.post(()->web.evaluateJavascript("window.nativeSpeechFinished&&window.nativeSpeechFinished('"+id+"',"+ok+")",null));}
  class Bridge {
    @JavascriptInterface public boolean isReady(){return ready;}
    /**
     * Remaining time is clamped at zero; for example a trial started 10 hours ago leaves 38 hours,
     * 136,800,000 ms. With no key the status reflects the trial, otherwise the stored status with
     * default "activa". Any failure returns "{}".
     */
    @JavascriptInterface public String getLicenseInfo(){try{long now=System.currentTimeMillis();long started=prefs.getLong("trial_started_at",0);long remaining=Math.max(0,TRIAL-(now-started));String key=prefs.getString("license_key","");String status=key.isEmpty()?(remaining>0?"prueba gratuita":"licencia requerida"):prefs.getString("license_status","activa");JSONObject j=new JSONObject();j.put("version",APP_VERSION);j.put("status",status);j.put("trialStartedAt",started);j.put("trialRemainingMs",remaining);j.put("activation",key.isEmpty()?"no activada":"activada");j.put("installationId",prefs.getString("installation_id",""));j.put("expiresAt",prefs.getString("license_expires_at",""));return j.toString();}catch(Exception e){return "{}";}}
    /**
     * Builds a message from getLicenseInfo, URL-encodes it and opens it with ACTION_VIEW; any
     * failure, such as having no app to handle it, is silently ignored.
     */
    @JavascriptInterface public void requestLicense(){try{String info=getLicenseInfo();JSONObject j=new JSONObject(info);String msg="Hola, quiero adquirir o activar una licencia de nooki.\nAplicación: nooki\nVersión: "+j.optString("version")+"\nEstado: "+j.optString("status")+"\nInstalación: "+j.optString("installationId","no disponible")+"\nSolicito información para adquirir o activar una licencia.";Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/15550100000?text="+java.net.URLEncoder.encode(msg,"UTF-8")));startActivity(i);}catch(Exception e){}}
    /**
     * Only finite ratios from 0.1 to 10 are accepted; any other value keeps the previous ratio.
     */
    @JavascriptInterface public void setPhotoAspect(double a){if(Double.isFinite(a)&&a>=.1&&a<=10)photoAspect=a;}
    /**
     * Returns "" when the engine is not ready, the text is blank or the language is unavailable;
     * "en" selects US English and anything else Spain Spanish. QUEUE_ADD queues after speech
     * already playing, and the returned id is the one later passed to nativeSpeechFinished.
     */
    @JavascriptInterface public String speak(String t,String l){if(!ready||t==null||t.trim().isEmpty())return "";int r=tts.setLanguage("en".equals(l)?Locale.US:new Locale("es","ES"));if(r==TextToSpeech.LANG_MISSING_DATA||r==TextToSpeech.LANG_NOT_SUPPORTED)return "";String id=UUID.randomUUID().toString();HashMap<String,String>m=new HashMap<>();m.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,id);tts.speak(t,TextToSpeech.QUEUE_ADD,m);return id;}
  }
  /**
   * Answering null releases the page's pending file request so it can ask again.
   */
  private void clearUpload(){if(upload!=null){upload.onReceiveValue(null);upload=null;}captureUri=null;}
  class Chrome extends WebChromeClient {
    /**
     * A still-pending callback is answered with null before being replaced. With capture enabled
     * it opens GuidedCameraActivity with a cache URI named photo_<millis>.jpg and the current
     * aspect; otherwise it opens the document picker for images. A failed launch clears the state,
     * and returning true marks the request as handled.
     */
    @Override public boolean onShowFileChooser(WebView w,ValueCallback<Uri[]> cb,FileChooserParams p){if(upload!=null)upload.onReceiveValue(null);upload=cb;boolean photo=p!=null&&p.isCaptureEnabled();try{Intent i;if(photo){File f=new File(getCacheDir(),"photo_"+System.currentTimeMillis()+".jpg");captureUri=Uri.parse("content://"+AUTH+"/"+f.getName());i=new Intent(MainActivity.this,GuidedCameraActivity.class).putExtra(GuidedCameraActivity.EXTRA_OUTPUT,captureUri.toString()).putExtra(GuidedCameraActivity.EXTRA_ASPECT,photoAspect);}else{captureUri=null;i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");}startActivityForResult(i,PICK);}catch(Exception e){clearUpload();}return true;}
    /**
     * Replaces the default JavaScript dialogs; every path confirms or cancels the JsResult, and
     * dismissing with back counts as cancel.
     */
    @Override public boolean onJsAlert(WebView w,String u,String m,JsResult r){new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("OK",(d,i)->r.confirm()).setOnCancelListener(d->r.cancel()).show();return true;}
    @Override public boolean onJsConfirm(WebView w,String u,String m,JsResult r){new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("OK",(d,i)->r.confirm()).setNegativeButton("Cancelar",(d,i)->r.cancel()).setOnCancelListener(d->r.cancel()).show();return true;}
    /**
     * The prompt field is prefilled with the page's default value and its text is returned on OK.
     */
    @Override public boolean onJsPrompt(WebView w,String u,String m,String v,JsPromptResult r){EditText e=new EditText(MainActivity.this);e.setSingleLine();e.setText(v);new AlertDialog.Builder(MainActivity.this).setMessage(m).setView(e).setPositiveButton("OK",(d,i)->r.confirm(e.getText().toString())).setNegativeButton("Cancelar",(d,i)->r.cancel()).setOnCancelListener(d->r.cancel()).show();return true;}
  }
  /**
   * Other request codes, or a result with no pending request, are ignored. A capture returns the
   * prebuilt captureUri on RESULT_OK without reading the intent, while the picker uses the
   * intent's data; a cancel yields null. Both fields are cleared afterwards.
   */
  @Override protected void onActivityResult(int c,int r,Intent d){super.onActivityResult(c,r,d);if(c!=PICK||upload==null)return;Uri u=captureUri!=null?(r==RESULT_OK?captureUri:null):(r==RESULT_OK&&d!=null?d.getData():null);upload.onReceiveValue(u==null?null:new Uri[]{u});upload=null;captureUri=null;}
  /**
   * The pending chooser is answered, speech is stopped and released, and the WebView is destroyed
   * before the superclass teardown.
   */
  @Override protected void onDestroy(){clearUpload();if(tts!=null){tts.stop();tts.shutdown();}if(web!=null)web.destroy();super.onDestroy();}
}
