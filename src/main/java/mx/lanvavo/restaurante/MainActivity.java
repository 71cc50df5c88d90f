/*
 * Turns a scanned role QR link into a saved session, then shows that role's web page and controls
 * the alert service. A VIEW intent that carries a link goes to activate(), and any other start
 * goes to open(). activate() checks the link with LinkPolicy and redeems it on a worker thread
 * through session(). Only an HTTP 200 answer with a Set-Cookie header and JSON saying ok for
 * BuildConfig.ROLE stores base and cookie. open() then loads the page in a WebView. The menu and
 * the resume and pause callbacks share the "restaurant" preferences and AlertService's static
 * flags.
 */
package mx.lanvavo.restaurante;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Shell of the role's web page: activation by the QR link, the page in a WebView and the alerts menu. */
public class MainActivity extends Activity {
  /**
   * The index of each key is also its menu item id and order, and index 0 is the one that starts
   * or stops the service, so the titles in onCreateOptionsMenu must stay in this order.
   */
  private static final String[] SWITCHES = {"alerts", "voice", "vibrate"};

  /**
   * The tests open the same file name and read "base", "cookie" and "alerts" from it.
   */
  private SharedPreferences prefs() { return getSharedPreferences("restaurant", MODE_PRIVATE); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The whole link, query included, goes to activate(); a launcher start has no data and opens
    // whatever was saved.
    if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) activate(getIntent().getDataString());
    else open();
  }

  private void message(String text) {
    // Replaces the whole screen with one padded text, used for the QR prompt and for every
    // activation error.
    TextView view = new TextView(this); view.setText(text); view.setPadding(48, 48, 48, 48); setContentView(view);
  }

  private void open() {
    // An empty base means no activation has succeeded yet, as on a first launch.
    String base = prefs().getString("base", "");
    if (base.isEmpty()) { message("Escanea el QR de este rol desde Administración."); return; }
    WebView web = new WebView(this); web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      // Only pages of this installation load here; any other link goes to another app.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the page itself; true means the link was handed to
        // another app.
        if (LinkPolicy.sameInstallation(base, url)) return false;
        // If no app can take the link, it is dropped and the current page stays.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) {}
        return true;
      }

      // The cookie of a new web login is saved so that AlertService uses it.
      @Override public void onPageFinished(WebView view, String url) {
        // The value is whatever CookieManager holds for base, possibly several name=value pairs.
        // It is stored only when the finished page belongs to the installation.
        String cookie = CookieManager.getInstance().getCookie(base);
        if (cookie != null && LinkPolicy.sameInstallation(base, url)) prefs().edit().putString("cookie", cookie).apply();
      }
    });
    setContentView(web); web.loadUrl(base + LinkPolicy.entry(BuildConfig.ROLE));
  }

  /** Checks the QR link, then redeems it off the main thread; nothing is saved unless the server accepts it. */
  private void activate(String link) {
    String base;
    // A rejected link shows the exception's own message, and no request is made.
    try { base = LinkPolicy.activationBase(link, BuildConfig.ROLE); } catch (Exception e) { message(e.getMessage()); return; }
    // The request runs off the main thread because Android refuses network calls there; the result
    // comes back through runOnUiThread.
    new Thread(() -> {
      String cookie = session(link);
      runOnUiThread(() -> {
        // null covers every failure of session(): network error, non-200 answer, no cookie, bad
        // JSON or wrong role.
        if (cookie == null) { message("No se pudo activar. Escanea de nuevo el QR."); return; }
        prefs().edit().putString("base", base).putString("cookie", cookie).apply();
        // The cookie is put into the WebView's store before open(), so the first page load already
        // carries the session.
        CookieManager.getInstance().setCookie(base, cookie); open();
      });
    }).start();
  }

  /** Returns the name=value of the session cookie that the activation link answers with, or null. */
  private static String session(String link) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(link).openConnection();
      // Redirects are not followed, so a 3xx answer fails the 200 check and the cookie can only
      // come from the link's own host.
      c.setInstanceFollowRedirects(false);
      // Connect timeout 10 s, read timeout 15 s; going over either throws and session() returns
      // null.
      c.setConnectTimeout(10000); c.setReadTimeout(15000);
      c.setRequestProperty("User-Agent", "RestauranteBeNative/" + BuildConfig.ROLE + "/" + BuildConfig.VERSION_NAME);
      // Reading a header sends the request. If the answer repeats Set-Cookie, only the last value
      // is returned.
      String cookie = c.getHeaderField("Set-Cookie");
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK || cookie == null) return null;
      // The body is capped at 65536 bytes; anything larger throws inside readLimited and yields
      // null.
      JSONObject answer = new JSONObject(new String(readLimited(c.getInputStream(), 65536), StandardCharsets.UTF_8));
      // optBoolean gives false and optString gives "" when a field is missing, so both must be
      // present. For example "RESTSESSID=ab; Path=/app/; Secure" becomes "RESTSESSID=ab"; element
      // 0 exists even without a semicolon.
      return answer.optBoolean("ok") && BuildConfig.ROLE.equals(answer.optString("role")) ? cookie.split(";", 2)[0].trim() : null;
    } catch (Exception e) { return null; } finally { if (c != null) c.disconnect(); }
  }

  /** Reads the whole stream, throwing once it holds more than max bytes. */
  static byte[] readLimited(InputStream in, int max) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
      // The check follows each write, so exactly max bytes pass while max+1 throw, and the buffer
      // may briefly hold up to 8191 bytes over max.
      if (out.size() > max) throw new IOException("Respuesta demasiado grande.");
    }
    return out.toByteArray();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    String[] titles = {"Avisos", "Voz", "Vibración"};
    // Alerts default to off (i == 0), voice and vibration to on.
    for (int i = 0; i < SWITCHES.length; i++) menu.add(Menu.NONE, i, i, titles[i]).setCheckable(true).setChecked(prefs().getBoolean(SWITCHES[i], i > 0));
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The new state is the opposite of the item's current check mark, and the same value is stored
    // under SWITCHES[id].
    int id = item.getItemId(); boolean on = !item.isChecked();
    item.setChecked(on); prefs().edit().putBoolean(SWITCHES[id], on).apply();
    if (id == 0 && on) {
      // On Android 13 and later the notification permission is requested, but the service starts
      // at once without waiting for the answer.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
      startAlerts();
    } else if (id == 0) stopService(new Intent(this, AlertService.class));
    return true;
  }

  private void startAlerts() {
    Intent service = new Intent(this, AlertService.class);
    // From Android 8 the start goes through NotificationApi.foregroundService instead of a plain
    // startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationApi.foregroundService(this, service); else startService(service);
  }

  @Override protected void onResume() {
    // The visible flag is set before the restart check; the tests show the service stays silent
    // while it is true.
    super.onResume(); AlertService.activityVisible = true;
    // Restarts the service when Avisos is stored as on but AlertService.active is false.
    if (prefs().getBoolean("alerts", false) && !AlertService.active) startAlerts();
  }

  @Override protected void onPause() { AlertService.activityVisible = false; super.onPause(); }
}
