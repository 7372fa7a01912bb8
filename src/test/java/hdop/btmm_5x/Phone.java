/*
 * Shared helpers for the tests: launch() ends any earlier activity and builds and sets up a new
 * MainActivity in c and a, and exit() pauses, stops and destroys it, both between launches and
 * after every test. Time moves only when a helper idles Robolectric's main looper: tick() advances
 * its clock, settle() waits out a connect, and press(), tap() and draw() run whatever the input or
 * drawing queued. prefs() is the preferences file named MainActivity that tests seed before
 * launch().
 */
package hdop.btmm_5x;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Base of the tests: plays the phone's part around MainActivity under Robolectric.
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
  ActivityController<MainActivity> c;
  MainActivity a;

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
      .getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
  }

  static void bluetooth(boolean on) {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
  }

  MainActivity launch() {
    // Only one activity is alive at a time, and the old one's stop and destroy run before the new
    // one starts.
    exit();
    c = Robolectric.buildActivity(MainActivity.class).setup();
    return a = c.get();
  }

  // Waits until a connect started by a tap has ended, one way or the other.
  void settle() throws InterruptedException {
    // At most 500 × 10 ms = 5 s; the real sleep gives the connecting thread time, and idling
    // delivers what it posted to the main thread. Ends at once when no progress dialog is showing.
    for (int i = 0; i < 500 && a.pd != null && a.pd.isShowing(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static void tick(int seconds) {
    // Runs everything due by the new clock time; 0 runs only what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  void press(int key) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    shadowOf(Looper.getMainLooper()).idle();
  }

  static List<String> items(ListView lv) {
    List<String> l = new ArrayList<String>();
    for (int i = 0; i < lv.getCount(); i++) {
      l.add((String) lv.getItemAtPosition(i));
    }
    return l;
  }

  static void tap(ListView lv, String label) {
    int p = items(lv).indexOf(label);
    // The label must be listed, since indexOf gives -1 otherwise; the position also serves as the
    // item id.
    lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Draws the gauge as the screen would and returns the texts drawn.
  List<String> draw() {
    final List<String> texts = new ArrayList<String>();
    // This Canvas records texts and lines instead of pixels; each line drawn adds the marker
    // "line".
    a.xv.draw(new Canvas() {
      public void drawText(String s, float x, float y, Paint p) {
        texts.add(s);
      }
      public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
        texts.add("line");
      }
    });
    shadowOf(Looper.getMainLooper()).idle();
    return texts;
  }

  @After
  public void exit() {
    // The isDestroyed check lets a test call exit() itself, after which the @After call does
    // nothing.
    if (c != null && !a.isDestroyed()) {
      c.pause().stop().destroy();
    }
  }
}
