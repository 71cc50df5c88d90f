/*
 * Robolectric tests of MainActivity backed by a local RestaurantServer that issues the activation
 * links. They cover the QR prompt before activation, a successful activation that saves base and
 * cookie and loads the role page, refused or reused links that save nothing, link routing and
 * cookie capture in the WebViewClient, and the Avisos toggle. The helpers await and scan are also
 * used by the alert service tests.
 */
package mx.lanvavo.restaurante;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String BASE = "https://restaurante.example/app/";
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("restaurant", Context.MODE_PRIVATE);
  private RestaurantServer server;

  @Before public void start() throws Exception { server = new RestaurantServer(); }
  @After public void stop() { server.close(); }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 400 rounds of 25 ms, so 10 s. Idling the main looper runs the runOnUiThread posts from
    // the activation thread. On timeout it returns quietly and the caller's own assertion fails.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
  }

  /** Opens the app as the camera app hands on a scanned QR link, once it shows something. */
  static Activity scan(String link) throws InterruptedException {
    // setup() runs create, start and resume; the content view stays null until activate() shows a
    // message or the page.
    Activity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    await(() -> shadowOf(activity).getContentView() != null); return activity;
  }

  private static String text(Activity activity) { return ((TextView) shadowOf(activity).getContentView()).getText().toString(); }

  @Test public void unactivatedAsksForTheQr() {
    // No VIEW intent and empty preferences lead open() to the QR prompt.
    assertEquals("Escanea el QR de este rol desde Administración.", text(Robolectric.setupActivity(MainActivity.class)));
  }

  @Test public void activationOpensTheRolePage() throws Exception {
    WebView web = (WebView) shadowOf(scan(server.activationLink("valet"))).getContentView();
    assertEquals(BASE + "valet-equipo.php", shadowOf(web).getLastLoadedUrl());
    assertEquals(BASE, prefs.getString("base", ""));
    // The stored cookie is name=value only, with the server's attributes stripped.
    assertTrue(prefs.getString("cookie", "").matches("RESTSESSID=[0-9a-f-]+"));
    assertEquals(prefs.getString("cookie", ""), CookieManager.getInstance().getCookie(BASE));
  }

  @Test public void refusedActivationSavesNothing() throws Exception {
    // The app here is built for valet, so a caja link is refused before any request, and the
    // prompt text is shown.
    assertEquals("Escanea el QR de este rol desde Administración.", text(scan(server.activationLink("caja"))));
    String link = server.activationLink("valet");
    // The first scan uses up the token. After the preferences are cleared, the same link is
    // refused by the server and nothing is saved.
    scan(link); prefs.edit().clear().commit();
    assertEquals("No se pudo activar. Escanea de nuevo el QR.", text(scan(link)));
    assertTrue(prefs.getAll().isEmpty());
  }

  @Test public void otherLinksLeaveTheAppAndLoginsAreSaved() throws Exception {
    Activity activity = scan(server.activationLink("valet"));
    WebView web = (WebView) shadowOf(activity).getContentView(); WebViewClient client = shadowOf(web).getWebViewClient();
    // A page of the installation stays in the WebView, while the outside link is handed to another
    // app with its URL intact.
    assertFalse(client.shouldOverrideUrlLoading(web, BASE + "valet-historial.php"));
    assertTrue(client.shouldOverrideUrlLoading(web, "https://maps.example/ruta"));
    assertEquals("https://maps.example/ruta", shadowOf(activity).getNextStartedActivity().getDataString());
    CookieManager.getInstance().setCookie(BASE, "RESTSESSID=nueva");
    // Finishing an installation page copies CookieManager's value for BASE into the preferences.
    client.onPageFinished(web, BASE + "valet-equipo.php");
    assertTrue(prefs.getString("cookie", "").contains("RESTSESSID=nueva"));
  }

  @Test public void avisosStartsAndStopsTheService() {
    // No link is needed, since the menu works without activation. Item 0 is Avisos, and two
    // selections turn it on and then off.
    Activity activity = Robolectric.setupActivity(MainActivity.class);
    MenuItem avisos = shadowOf(activity).getOptionsMenu().findItem(0);
    activity.onOptionsItemSelected(avisos);
    assertTrue(prefs.getBoolean("alerts", false));
    assertEquals(AlertService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    activity.onOptionsItemSelected(avisos);
    assertFalse(prefs.getBoolean("alerts", true));
    assertNotNull(shadowOf(activity).getNextStoppedService());
  }
}
