/*
 * Runs as a foreground service that polls the server every 14 seconds for events for this build's
 * role and announces new ones. Announcements appear as a notification, and may also be spoken
 * aloud and trigger a vibration. onCreate restores the keys already announced and starts
 * text-to-speech. onStartCommand enters the foreground and schedules poll on a single worker
 * thread. poll posts each new event to the main thread, where announce shows it. onDestroy clears
 * the shared flags, stops the worker and drops pending posts.
 */
package mx.lanvavo.restaurante;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertService extends Service {
  private static final String CHANNEL = "restaurant-turn";
  /**
   * Set true on every start command and false in onDestroy; static and volatile so it can be read
   * from other threads.
   */
  static volatile boolean active;
  /**
   * When true, announce only updates the notification and skips speech and vibration.
   */
  static volatile boolean activityVisible;
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keys already announced, in insertion order, so the trim in poll drops the oldest first;
   * persisted under "seen".
   */
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();
  private TextToSpeech voice;
  /**
   * Written by the text-to-speech init callback; speech is skipped until init reports success.
   */
  private boolean ready;
  // Indicador interno del ciclo de polling. Se pone en false en onDestroy para
  // que ningún poll corra después de parar.
  private volatile boolean running;

  private SharedPreferences prefs() { return getSharedPreferences("restaurant", MODE_PRIVATE); }

  @Override
  public void onCreate() {
    super.onCreate();
    // Restored keys stop events announced before a restart from repeating; they come back in the
    // stored set's iteration order, not their original announcement order.
    seen.addAll(prefs().getStringSet("seen", Collections.emptySet()));
    voice = new TextToSpeech(this, status -> {
      ready = status == TextToSpeech.SUCCESS;
      if (ready) voice.setLanguage(new Locale("es", "MX"));
    });
    // Notification channels exist only from API 26, and NotificationApi holds the calls that need
    // that level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = NotificationApi.channel(CHANNEL, "Avisos del turno", NotificationManager.IMPORTANCE_DEFAULT);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  /**
   * Every caller posts the result under id 1, so each notice replaces the previous one;
   * setOnlyAlertOnce keeps those updates from alerting again.
   */
  private Notification notice(String text) {
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationApi.builder(this, CHANNEL) : new Notification.Builder(this);
    return b.setContentTitle(getString(R.string.app_name)).setContentText(text).setSmallIcon(R.drawable.ic_notification)
      .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    active = true;
    // Enters the foreground before reading the alerts preference, so even a start that stops at
    // once has called startForeground.
    startForeground(1, notice("Turno activo · esperando avisos"));
    if (!prefs().getBoolean("alerts", false)) { stopSelf(); return START_NOT_STICKY; }
    // The running flag keeps repeated start commands from adding a second schedule; the first poll
    // runs immediately, and each later one starts 14 s after the previous one ends.
    if (!running) { running = true; worker.scheduleWithFixedDelay(this::poll, 0, 14, TimeUnit.SECONDS); }
    return START_NOT_STICKY;
  }

  private void poll() {
    if (!running) return;
    String base = prefs().getString("base", ""), cookie = prefs().getString("cookie", "");
    // A missing base or cookie, or alerts switched off, skips only this round; the schedule keeps
    // running.
    if (base.isEmpty() || cookie.isEmpty() || !prefs().getBoolean("alerts", false)) return;
    HttpURLConnection c = null;
    try {
      // Throws for a base that fails the HTTPS policy; the catch below then skips the round.
      LinkPolicy.checked(base);
      c = (HttpURLConnection) new URL(base + "native-alerts.php?role=" + BuildConfig.ROLE).openConnection();
      // A redirect to login therefore surfaces as 302 and is treated below like a missing session.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(10000); c.setReadTimeout(15000);
      c.setRequestProperty("Cookie", cookie);
      c.setRequestProperty("User-Agent", "RestauranteBeNative/" + BuildConfig.ROLE + "/" + BuildConfig.VERSION_NAME);
      int code = c.getResponseCode();
      // On 401, 403 or 302 the notification becomes a sign-in prompt while polling continues, so
      // alerts resume once the cookie is accepted again.
      if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_MOVED_TEMP) {
        main.post(() -> ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notice("Inicia sesión para recibir avisos")));
        return;
      }
      // On 402 alerts are switched off persistently and the service stops. The notice has its
      // ongoing flag cleared, and stopForeground(false) leaves it on screen.
      if (code == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
        prefs().edit().putBoolean("alerts", false).apply();
        main.post(() -> { Notification n = notice("Licencia no vigente. Revisa Administración web."); n.flags &= ~Notification.FLAG_ONGOING_EVENT;
          ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, n); stopForeground(false); stopSelf(); });
        return;
      }
      if (code != HttpURLConnection.HTTP_OK) return;
      // The body is read with a cap of 1048576 bytes (1 MiB) before being parsed as UTF-8 JSON.
      JSONObject payload = new JSONObject(new String(MainActivity.readLimited(c.getInputStream(), 1048576), StandardCharsets.UTF_8));
      if (!payload.optBoolean("ok") || !BuildConfig.ROLE.equals(payload.optString("role"))) return;
      // A payload without an "events" array throws here and the round ends in the catch.
      JSONArray events = payload.getJSONArray("events"); int shown = 0;
      for (int i = 0; i < events.length(); i++) {
        JSONObject e = events.getJSONObject(i); String key = e.optString("key"), text = e.optString("text");
        if (key.isEmpty() || text.isEmpty() || seen.contains(key)) continue;
        // At most 3 new events are announced per round, each cut to 500 characters. With 5 new
        // events, the first 3 are marked seen and the loop breaks on the 4th, so events 4 and 5
        // are shown 14 s later.
        if (shown < 3) { seen.add(key); shown++; final String speak = text.substring(0, Math.min(500, text.length())); main.post(() -> announce(speak)); }
        else break;
      }
      // Caps the history at 500 keys: with 503 keys, the three inserted first are removed.
      while (seen.size() > 500) { Iterator<String> it = seen.iterator(); it.next(); it.remove(); }
      prefs().edit().putStringSet("seen", new HashSet<>(seen)).apply();
    } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
  }

  private void announce(String text) {
    // Returns early if the service was already stopped by the time this post runs.
    if (!running) return;
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notice(text));
    if (activityVisible) return;
    // QUEUE_ADD lets several announcements from one round be spoken in turn instead of cutting
    // each other off.
    if (prefs().getBoolean("voice", true) && ready && voice != null) voice.speak(text, TextToSpeech.QUEUE_ADD, null, "event");
    if (prefs().getBoolean("vibrate", true)) {
      Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (v != null) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)); else v.vibrate(200); }
    }
  }

  @Override public void onDestroy() {
    // Flags are cleared first so an in-flight poll or announce bails out; then the worker is
    // interrupted and queued main-thread posts are removed.
    active = false; running = false; worker.shutdownNow(); main.removeCallbacksAndMessages(null);
    if (voice != null) voice.shutdown(); super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }
}
