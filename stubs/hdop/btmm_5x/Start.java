// The start: does the phone's part under Robolectric and no more. It pairs one stand-in meter,
// launches MainActivity (which connects by itself to the one matching device), gives the meter
// the readings of -Dreadings=... one per second of the app's clock, then prints the window title
// and the log file's lines and saves the screen as target/screen.png.
// Run: mvn -B test -Dtest=Start -Dreadings=0412,2600,3900
package hdop.btmm_5x;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Meter meter = new Meter("Meter", "00:11:22:33:44:55");
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    for (int i = 0; i < 500 && a.addr == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // the first second starts the readings
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    for (String r : System.getProperty("readings", "").split(",")) {
      if (!r.trim().isEmpty()) {
        meter.set(Integer.parseInt(r.trim()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      }
    }
    System.out.println("title: " + a.getTitle());
    View v = a.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream f = new FileOutputStream("target/screen.png")) {
      b.compress(Bitmap.CompressFormat.PNG, 100, f);
    }
    c.pause().stop().destroy();
    if (a.log != null) {
      System.out.println("log: " + a.log);
      for (String l : Files.readAllLines(a.log.toPath())) {
        System.out.println(l);
      }
    }
  }
}
