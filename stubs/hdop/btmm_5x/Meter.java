// Stand-in for the Bluetooth multimeter, which is not rebuilt: it pairs itself under a name and
// an address with Robolectric's shadow Bluetooth adapter and answers each '?' written to its
// socket with its present reading as four ASCII digits, or with the bytes it is told to send.
package hdop.btmm_5x;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class Meter extends Thread {
  final BluetoothSocket socket;
  volatile int reading, asked;
  volatile String answer;  // null: the reading; "": silence

  public Meter(String name, String address) throws Exception {
    // Robolectric's devices share one socket, so this is the one the app connects to; a new
    // meter gets a fresh one.
    ShadowBluetoothDevice.reset();
    socket = pair(name, address).createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
    setDaemon(true);
    start();
  }

  // Adds a device to the adapter's paired devices.
  public static BluetoothDevice pair(String name, String address) {
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice d = bta.getRemoteDevice(address);
    shadowOf(d).setName(name);
    Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>(bta.getBondedDevices());
    paired.add(d);
    shadowOf(bta).setBondedDevices(paired);
    return d;
  }

  // Sets the reading and returns once the app has asked twice more, so it has read it.
  public void set(int r) throws InterruptedException {
    reading = r;
    int n = asked;
    for (int i = 0; i < 500 && asked < n + 2; i++) {
      Thread.sleep(10);
    }
  }

  // Answers each '?' with these bytes instead of the reading; "" stays silent, null goes back.
  public void answer(String bytes) {
    answer = bytes;
  }

  public void run() {
    try {
      InputStream in = shadowOf(socket).getOutputStreamSink();
      OutputStream out = shadowOf(socket).getInputStreamFeeder();
      int c;
      while ((c = in.read()) != -1) {
        if (c == '?') {
          asked++;
          String a = answer;
          out.write((a != null ? a : String.format("%04d", reading)).getBytes());
          out.flush();
        }
      }
    } catch (Exception e) {
      // the app closed its end
    }
  }
}
