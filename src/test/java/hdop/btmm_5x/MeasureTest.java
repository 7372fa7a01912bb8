/*
 * Drives MainActivity through a connected Meter, or through the Demo entry, to check reading,
 * logging, display, alarms and error handling. connect() pairs one Meter, launches, waits with
 * settle() for the automatic connect, reports the text-to-speech engine ready and moves the clock
 * one second; read() then sets each value on the Meter and moves one more second so the activity
 * handles it. Assertions look at the activity's fields, the log file once exit() has run, the
 * texts captured by Phone.draw(), and the latest toast or dialog. Meter answers on its own thread,
 * so set() and fault() wait with bounded sleeps instead of assuming the activity has already read.
 */
package hdop.btmm_5x;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MeasureTest extends Phone {
  /**
   * Set by connect() and used by read() and fault(); every connect() replaces it.
   */
  Meter m;

  void connect() throws Exception {
    connect(0);
  }

  // The first reading seeds min and peak, so it is set before the readings start.
  void connect(int first) throws Exception {
    bluetooth(true);
    m = new Meter("Meter", "00:11:22:33:44:55");
    m.reading = first;
    launch();
    settle();
    // the TextToSpeech engine is ready
    shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // the first second starts the readings
    tick(1);
  }

  void read(int... readings) throws Exception {
    for (int r : readings) {
      // Meter.set returns only after the activity has asked twice more, then a second of the main
      // looper's clock runs what the new value queued.
      m.set(r);
      tick(1);
    }
  }

  String dialog() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Null means no error dialog: either none was shown or the latest is a ProgressDialog.
    return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getTitle().toString();
  }

  @Test
  public void connects_and_logs_each_reading_in_its_band() throws Exception {
    // the one matching device connects by itself
    connect();
    // Once connected, the title is "BTMM@" followed by the device name.
    assertEquals("BTMM@Meter", a.getTitle().toString());
    read(412, 2600, 3900);
    assertEquals(2, a.cc);
    exit();
    // One log line per reading, padded to four characters, so 412 becomes " 412"; the file is read
    // after exit() so the activity has stopped writing.
    assertEquals(Arrays.asList(" 412", "2600", "3900"), Files.readAllLines(a.log.toPath()));
  }

  @Test
  public void tap_while_connecting_and_failed_connect() throws Exception {
    bluetooth(true);
    m = new Meter("Meter", "00:11:22:33:44:55");
    // blockConnect holds the connect attempt open, so the tap on Demo arrives while connecting and
    // must be refused.
    shadowOf(m.socket).blockConnect();
    launch();
    tap(a.lvd, "Demo");
    assertEquals("Please wait…", ShadowToast.getTextOfLatestToast());
    shadowOf(m.socket).unblockConnect();
    settle();
    assertEquals("BTMM@Meter", a.getTitle().toString());
    // A new Meter gets a fresh socket; closing it before launch makes the connect fail.
    m = new Meter("Meter", "00:11:22:33:44:55");
    // the meter is out of reach
    m.socket.close();
    launch();
    settle();
    assertEquals("Connecting failed", ShadowToast.getTextOfLatestToast());
    // the list stays usable
    tap(a.lvd, "Demo");
    assertEquals("BTMM Demo", a.getTitle().toString());
  }

  @Test
  public void demo_shows_the_gauge_and_logs() throws Exception {
    launch();
    tap(a.lvd, "Demo");
    assertEquals("BTMM Demo", a.getTitle().toString());
    assertSame(a.xv, shadowOf(a).getContentView());
    tick(2);
    exit();
    // Two seconds of demo give exactly two log lines, each a zero padded to four characters.
    assertEquals(Arrays.asList("   0", "   0"), Files.readAllLines(a.log.toPath()));
  }

  @Test
  public void log_named_by_date_and_time() throws Exception {
    prefs().edit().putBoolean("date_time", true).commit();
    launch();
    tap(a.lvd, "Demo");
    assertTrue(a.log.getName().matches("\\d{8}-\\d{4}\\.csv"));
  }

  @Test
  public void face_follows_the_band_with_statistics() throws Exception {
    connect();
    read(2499);
    // Band limits with default settings: 2499 is still green, 2500 through 3499 yellow, 3500 and
    // above red, as seen on pnt4's colour.
    assertEquals(0xff00dd00, a.pnt4.getColor());
    read(2500, 3499);
    assertEquals(0xffdddd00, a.pnt4.getColor());
    read(3500);
    assertEquals(0xffdd0000, a.pnt4.getColor());
    read(100);
    assertEquals(1, a.ty);
    assertEquals(1, a.tr);
    assertEquals(2, a.cy);
    assertEquals(1, a.cr);
    // An ACTION_UP on the gauge toggles the statistics view; the landscape test shows a second
    // touch toggling it back.
    a.xv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    assertTrue(a.stats);
    List<String> t = draw();
    assertTrue(t.toString(), t.contains("Peak: 3500 (85%)"));
    assertTrue(t.toString(), t.contains("1x"));
  }

  // The process's open file handles on f, from Linux's /proc.
  static int handles(File f) throws IOException {
    int n = 0;
    // Each entry in /proc/self/fd is a link to a file the process holds open, so comparing
    // canonical paths counts the handles on f.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      n += fd.getCanonicalPath().equals(f.getCanonicalPath()) ? 1 : 0;
    }
    return n;
  }

  @Test
  @Config(qualifiers = "land")
  public void landscape_value_min_max_and_read_out() throws Exception {
    prefs().edit().putFloat("factor", 2f).putFloat("offset", 1.5f)
        .putInt("decimal_places", 1).putString("unit", "V").commit();
    // Seeding 412 keeps the minimum from starting at 0, which would show as 0 × 2 + 1.5 = 1.5.
    connect(412);
    // In landscape the activity starts in graph mode.
    assertTrue(a.graph);
    read(412);
    // statistics while the log holds one line: no plot, and only the writer keeps the log open
    a.xv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    assertFalse(draw().contains("line"));
    assertEquals(1, handles(a.log));
    // The second touch toggles statistics off again before the next reading.
    a.xv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    read(200);
    List<String> t = draw();
    // Worked scaling with factor 2, offset 1.5 and one decimal: 200 shows as 200 × 2 + 1.5 = 401.5
    // and the earlier 412 as 825.5.
    assertTrue(t.toString(), t.containsAll(Arrays.asList("401.5", "V", "min", "825.5")));
    // The newest value is read out with its unit.
    assertEquals("401.5 V", shadowOf(a.tts).getLastSpokenText());
    // statistics with the log plot
    a.xv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    t = draw();
    assertTrue(t.toString(), t.contains("line"));
    // The statistics show raw readings, 200 and 412, not the scaled values.
    assertTrue(t.toString(), t.contains("min/max: 200 (4%)/412 (10%)"));
    // a rotation toggles to the face
    Configuration p = new Configuration(RuntimeEnvironment.getApplication().getResources()
        .getConfiguration());
    p.orientation = Configuration.ORIENTATION_PORTRAIT;
    // Turning to portrait must clear graph on the same activity object.
    c.configurationChange(p);
    assertFalse(a.graph);
  }

  @Test
  public void siren_on_entering_red_and_silence_on_return() throws Exception {
    prefs().edit().putInt("alarm_duration", 3).commit();
    connect();
    read(3600);
    // Entering red at 3600 starts the AudioTrack siren.
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, a.at.getPlayState());
    // Vibration lasts alarm_duration seconds: 3 × 1000 = 3000 ms.
    assertEquals(3000, shadowOf(a.vib).getMilliseconds());
    AudioTrack at = a.at;
    read(3700);
    // A further red reading keeps the same AudioTrack instead of starting another.
    assertSame(at, a.at);
    read(1000);
    // Leaving red releases the track to null and stops vibration.
    assertNull(a.at);
    assertFalse(shadowOf(a.vib).isVibrating());
  }

  @Test
  public void voice_and_file_alarms() throws Exception {
    prefs().edit().putInt("alarm_type", R.id.voice_output).putString("alarm_text", "Too high")
        .commit();
    connect();
    read(3600);
    // With voice_output, entering red speaks alarm_text, and the next reading below red stops
    // speech.
    assertEquals("Too high", shadowOf(a.tts).getLastSpokenText());
    read(100);
    assertTrue(shadowOf(a.tts).isStopped());
    // Fields are changed directly on the activity, not through preferences, so the next red
    // reading uses the file alarm without a relaunch.
    a.alarm_type = R.id.file;
    a.alarm_file = "/sdcard/a.mp3";
    // ShadowMediaPlayer needs media info for a data source before it can be prepared: 1000 ms
    // long, no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.alarm_file),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    read(3600);
    assertTrue(a.mp.isPlaying());
    read(100);
    assertNull(a.mp);
    // a file that can't load
    a.alarm_file = "/sdcard/b.mp3";
    // Setting this data source now throws IOException, which the activity must turn into a toast.
    ShadowMediaPlayer.addException(DataSource.toDataSource(a.alarm_file), new IOException());
    read(3600);
    assertEquals("Cannot load the alarm file", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Makes the Meter answer every '?' with the given bytes, then polls up to 600 × 10 ms = 6 s for
   * fatal_error to become nonzero; it changes without the main looper running, so it is set off
   * the main thread. Only after that do tick and draw bring up the error dialog, whose neutral
   * button must finish the activity.
   */
  void fault(String answer, String title) throws Exception {
    connect();
    m.answer(answer);
    for (int i = 0; i < 600 && a.fatal_error == 0; i++) {
      Thread.sleep(10);
    }
    tick(1);
    draw();
    assertEquals(title, dialog());
    assertEquals("Terminating.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    tick(0);
    assertTrue(a.isFinishing());
  }

  @Test
  public void faults_give_the_error_dialog_and_ok_exits() throws Exception {
    // A non-digit in the answer, the number 5000 and no bytes at all each end with their own
    // title.
    fault("1x34", "Invalid response");
    fault("5000", "Invalid value");
    // fault() calls connect() again, so each case starts from a fresh launch.
    fault("", "No response");
  }

  @Test
  public void connection_lost() throws Exception {
    connect();
    BluetoothDevice other = Meter.pair("Other", "00:11:22:33:44:66");
    // A disconnect of some other device must be ignored; only the connected meter's address gives
    // Connection lost.
    a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
    tick(0);
    assertNull(dialog());
    a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, Meter.pair("Meter", "00:11:22:33:44:55")));
    tick(0);
    assertEquals("Connection lost", dialog());
    connect();
    // An adapter state change, with no device extra at all, also counts as a lost connection.
    a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    tick(0);
    assertEquals("Connection lost", dialog());
  }
}
