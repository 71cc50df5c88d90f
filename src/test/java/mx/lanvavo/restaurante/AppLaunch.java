/*
 * Runs the app from an activation link for the build's role and prints what the screen shows: the
 * loaded URL, or the message if activation failed. It then turns Avisos on and builds the service
 * from the intent the activity started. Once the service's first notice text changes it prints
 * that text. The licence is never marked current, so the server answers 402 to the service.
 */
package mx.lanvavo.restaurante;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The README's start: the app opened with the stand-in's QR link, then Avisos on; prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
  @Test public void launch() throws Exception {
    try (RestaurantServer server = new RestaurantServer()) {
      Activity activity = MainActivityTest.scan(server.activationLink(BuildConfig.ROLE));
      View shown = shadowOf(activity).getContentView();
      System.out.println(shown instanceof WebView ? shadowOf((WebView) shown).getLastLoadedUrl() : ((TextView) shown).getText());
      activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(0));
      // Menu item 0 is Avisos; Robolectric records the service start instead of running it, so it
      // is built from that intent.
      ServiceController<AlertService> service = Robolectric.buildService(AlertService.class, shadowOf(activity).getNextStartedService());
      String waiting = AlertServiceTest.notice(service.create().startCommand(0, 1).get());
      // The first notice is stored so that the wait ends on the next change, or after 10 s.
      MainActivityTest.await(() -> !waiting.equals(AlertServiceTest.notice(activity)));
      System.out.println(AlertServiceTest.notice(activity)); service.destroy();
    }
  }
}
