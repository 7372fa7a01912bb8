/*
 * Checks the activity's own screens: the menu reached by Back or the Menu key, the settings form
 * with its limits and saving, the alarm file browser, resetting all settings, help and exit.
 * Screens are told apart by a.menu and by which view is the content view. settings() opens the
 * form from the menu; Back saves it, and a later launch reads the values back.
 */
package hdop.btmm_5x;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends Phone {
  ListView menu() {
    return (ListView) a.findViewById(R.id.menu);
  }

  EditText field(int id) {
    return (EditText) a.findViewById(id);
  }

  void settings() {
    press(KeyEvent.KEYCODE_BACK);
    tap(menu(), "Settings");
  }

  void touch(int id) {
    // An ACTION_UP at (1, 1) alone, with no ACTION_DOWN, is enough to open the file browser from
    // that field.
    a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
  }

  @Test
  public void menu_from_back_and_menu_key_with_alarm_test() {
    launch();
    press(KeyEvent.KEYCODE_BACK);
    // Alarm test is listed first while an alarm type is set; with no_alarm it is left out.
    assertEquals(Arrays.asList("Alarm test", "Reset settings", "Settings", "Help", "Exit"),
        items(menu()));
    tap(menu(), "Alarm test");
    // Alarm test starts the siren but stays on the device list.
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, a.at.getPlayState());
    assertSame(a.lvd, shadowOf(a).getContentView());
    // on the gauge
    tap(a.lvd, "Demo");
    // On the gauge, Menu opens the menu and a second Menu returns to the gauge.
    press(KeyEvent.KEYCODE_MENU);
    assertEquals(MainActivity.MENU_ID, a.menu);
    press(KeyEvent.KEYCODE_MENU);
    assertSame(a.xv, shadowOf(a).getContentView());
    // no alarm, no alarm test
    prefs().edit().putInt("alarm_type", R.id.no_alarm).commit();
    launch();
    press(KeyEvent.KEYCODE_BACK);
    assertEquals(Arrays.asList("Reset settings", "Settings", "Help", "Exit"), items(menu()));
  }

  @Test
  public void settings_show_clamp_save_and_hold() {
    prefs().edit().putInt("alarm_volume", 70).putString("unit", "V").commit();
    launch();
    settings();
    assertEquals("70", field(R.id.alarm_volume).getText().toString());
    assertEquals("V", field(R.id.unit).getText().toString());
    // Worked limits: volume 150 is stored as 100, response time 0 as 1, and the negative factor is
    // kept as is.
    field(R.id.alarm_volume).setText("150");
    field(R.id.response_time).setText("0");
    field(R.id.factor).setText("-2.5");
    field(R.id.name_contains).setText("Meter");
    press(KeyEvent.KEYCODE_BACK);
    // Back from settings saves them and returns to menu 0, as after a plain launch.
    assertEquals(0, a.menu);
    launch();
    assertEquals(100, a.alarm_volume);
    assertEquals(1, a.response_time);
    assertEquals(-2.5f, a.factor, 0);
    assertEquals("Meter", a.name_contains);
    // an unparsable number keeps that field and those after it
    settings();
    field(R.id.alarm_volume).setText("20");
    // Worked case: alarm_volume comes before green_level, so 20 is saved; "x" stops saving there,
    // so green_level and yellow_level stay 0 though 7 was typed.
    field(R.id.green_level).setText("x");
    field(R.id.yellow_level).setText("7");
    press(KeyEvent.KEYCODE_BACK);
    assertEquals(20, a.alarm_volume);
    assertEquals(0, a.green_level);
    assertEquals(0, a.yellow_level);
  }

  @Test
  public void alarm_file_browser() throws Exception {
    File music = new File(Environment.getExternalStorageDirectory(), "Music");
    new File(music, "sub").mkdirs();
    new File(music, "a.mp3").createNewFile();
    new File(music, "sub/b.mp3").createNewFile();
    // The saved alarm file decides where the browser opens: its folder, Music.
    prefs().edit().putString("alarm_file", music + "/a.mp3").commit();
    launch();
    settings();
    touch(R.id.alarm_file);
    assertEquals(music.getPath(), ((TextView) a.findViewById(R.id.path)).getText().toString());
    // Folders are listed with a trailing slash.
    assertEquals(Arrays.asList("a.mp3", "sub/"), items(a.lvf));
    tap(a.lvf, "sub/");
    assertEquals(Arrays.asList("b.mp3"), items(a.lvf));
    // Going up is through a.lvs, not through the file list.
    tap(a.lvs, "../");
    assertEquals(music.getPath(), a.path);
    tap(a.lvf, "sub/");
    // Picking a file writes its full path into the field.
    tap(a.lvf, "b.mp3");
    assertEquals(music + "/sub/b.mp3", field(R.id.alarm_file).getText().toString());
    // a missing folder falls back to the root; Back returns to settings
    field(R.id.alarm_file).setText("/missing/c.mp3");
    touch(R.id.alarm_file);
    // A path whose folder doesn't exist opens at the root.
    assertEquals("/", a.path);
    press(KeyEvent.KEYCODE_BACK);
    assertEquals(MainActivity.SETTINGS_ID, a.menu);
    // Back leaves the browser for settings and keeps the typed path.
    assertEquals("/missing/c.mp3", field(R.id.alarm_file).getText().toString());
  }

  @Test
  public void reset_settings_clears_and_exits() {
    prefs().edit().putInt("alarm_volume", 70).commit();
    launch();
    press(KeyEvent.KEYCODE_BACK);
    tap(menu(), "Reset settings");
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Reset all settings to their defaults and exit?", shadowOf(d).getMessage());
    // The neutral button confirms; tick(0) runs the queued work that clears preferences and
    // finishes.
    d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    tick(0);
    assertFalse(prefs().contains("alarm_volume"));
    assertTrue(a.isFinishing());
  }

  @Test
  public void help_and_exit() {
    launch();
    press(KeyEvent.KEYCODE_BACK);
    tap(menu(), "Help");
    assertEquals(MainActivity.HELP_ID, a.menu);
    // The help text is the first child of the content view.
    TextView help = (TextView) ((ViewGroup) shadowOf(a).getContentView()).getChildAt(0);
    assertTrue(help.getText().toString().startsWith("Pair the multimeter"));
    press(KeyEvent.KEYCODE_BACK);
    // Back from help returns to the device list.
    assertSame(a.lvd, shadowOf(a).getContentView());
    press(KeyEvent.KEYCODE_BACK);
    tap(menu(), "Exit");
    assertTrue(a.isFinishing());
  }
}
