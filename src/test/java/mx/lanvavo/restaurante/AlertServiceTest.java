/*
 * Runs AlertService under Robolectric against a local RestaurantServer whose session is activated
 * for the valet role. Each test starts the service through poll(), which readies the speech
 * engine, and checks what gets spoken, vibrated and shown in notification 1. The tests cover at
 * most three announcements per poll, a limit of 500 remembered event keys across restarts, silence
 * while the activity is visible, and the stop that follows a rejected session or licence.
 */
package mx.lanvavo.restaurante;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("restaurant", Context.MODE_PRIVATE);
  private RestaurantServer server;
  /**
   * Created only inside poll() and destroyed in stop(), so every test must call poll() at least
   * once.
   */
  private ServiceController<AlertService> service;

  @Before public void start() throws Exception {
    // The scan stores a valet base and session cookie, so the service has a valid login unless a
    // test replaces it.
    server = new RestaurantServer(); MainActivityTest.scan(server.activationLink("valet"));
    // commit() writes synchronously, so the service sees alerts on. A visible activity would
    // silence the speech.
    prefs.edit().putBoolean("alerts", true).commit(); AlertService.activityVisible = false;
  }

  @After public void stop() { service.destroy(); server.close(); }

  static String notice(Context context) {
    NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Alerts are read from notification id 1, as its EXTRA_TEXT.
    return shadowOf(notices).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
  }

  /** Starts the service with its speech engine ready, waits until its notice reads text and returns what it spoke. */
  private List<String> poll(String text) throws InterruptedException {
    service = Robolectric.buildService(AlertService.class).create();
    TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The service is created first so that its TextToSpeech instance exists. Reporting SUCCESS
    // before startCommand makes the engine ready for the first poll.
    shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS); service.startCommand(0, 1);
    // Waits up to 10 s; the assertEquals that follows fails if the text never appeared.
    MainActivityTest.await(() -> text.equals(notice(app)));
    assertEquals(text, notice(app));
    return shadowOf(voice).getSpokenTextList();
  }

  @Test public void announcesAtMostThreeNewEventsAPoll() throws Exception {
    // The "caja" event belongs to another role, so a valet session never receives it. Of four
    // valet events only the first three are spoken, and the notice shows the third.
    server.markLicenceCurrent(); server.event("caja", "Corte de caja");
    for (String text : new String[] {"Auto 1", "Auto 2", "Auto 3", "Auto 4"}) server.event("valet", text);
    assertEquals(asList("Auto 1", "Auto 2", "Auto 3"), poll("Auto 3"));
    // One announcement round must vibrate for 200 ms.
    assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
  }

  @Test public void remembersAtMost500KeysAcrossRestarts() throws Exception {
    server.markLicenceCurrent(); Set<String> old = new HashSet<>();
    for (int i = 0; i < 500; i++) old.add("viejo-" + i);
    prefs.edit().putStringSet("seen", old).commit();
    // The server still lists "Auto 1" after the restart, so hearing only "Auto 2" proves its key
    // survived in "seen".
    server.event("valet", "Auto 1"); poll("Auto 1"); service.destroy();
    server.event("valet", "Auto 2");
    assertEquals(asList("Auto 2"), poll("Auto 2"));
    // 500 old keys plus two new ones must be trimmed back to 500.
    assertEquals(500, prefs.getStringSet("seen", null).size());
  }

  @Test public void staysSilentWhileTheAppIsOnScreen() throws Exception {
    // The poll still updates the notice while visible, but nothing may be spoken.
    server.markLicenceCurrent(); AlertService.activityVisible = true; server.event("valet", "Auto 1");
    assertTrue(poll("Auto 1").isEmpty());
  }

  @Test public void unknownSessionAndNoLicenceAreNoticed() throws Exception {
    String cookie = prefs.getString("cookie", "");
    // An unknown session id makes the server answer 401.
    prefs.edit().putString("cookie", "RESTSESSID=desconocida").commit();
    poll("Inicia sesión para recibir avisos"); service.destroy();
    prefs.edit().putString("cookie", cookie).commit();
    // The real cookie is back, but the licence was never marked current, so the server answers
    // 402.
    poll("Licencia no vigente. Revisa Administración web.");
    assertFalse(prefs.getBoolean("alerts", true));
    NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The final notice must no longer be ongoing, so the user can dismiss it.
    assertEquals(0, shadowOf(notices).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
