// The start: does the phone's part under Robolectric and no more. It pairs one stand-in meter,
// launches MainActivity (which connects by itself to the one matching device), gives the meter
// the readings of -Dreadings=... one per second of the app's clock, then prints the window title
// and the log file's lines and saves the screen as target/screen.png.
// Run: mvn -B test -Dtest=Start -Dreadings=0412,2600,3900
package hdop.btmm_5x;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Phone {
  @Test
  public void start() throws Exception {
    bluetooth(true);
    Meter meter = new Meter("Meter", "00:11:22:33:44:55");
    launch();
    settle();
    // the first second starts the readings
    tick(1);
    for (String r : System.getProperty("readings", "").split(",")) {
      if (!r.trim().isEmpty()) {
        meter.set(Integer.parseInt(r.trim()));
        tick(1);
      }
    }
    System.out.println("title: " + a.getTitle());
    View v = a.getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream f = new FileOutputStream("target/screen.png")) {
      b.compress(Bitmap.CompressFormat.PNG, 100, f);
    }
    exit();
    if (a.log != null) {
      System.out.println("log: " + a.log);
      for (String l : Files.readAllLines(a.log.toPath())) {
        System.out.println(l);
      }
    }
  }
}
