/*
 * Checks what MainActivity offers right after launch: the device list built from paired Bluetooth
 * devices filtered by the name_contains setting plus a Demo entry, the request to switch Bluetooth
 * on when it is off and switching it off again at exit, the toast when there is no adapter, and
 * the help screen on the sixth launch. Each test sets adapter state and preferences through
 * Phone's helpers before launch(), because the list and the checks are already done when launch()
 * returns.
 */
package hdop.btmm_5x;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends Phone {
  @Test
  public void lists_matching_paired_devices_and_demo() throws Exception {
    bluetooth(true);
    // Set before launch(), since the list is already filled when launch() returns.
    prefs().edit().putString("name_contains", "Meter").commit();
    Meter.pair("Meter A", "00:11:22:33:44:01");
    Meter.pair("Meter B", "00:11:22:33:44:02");
    Meter.pair("Headset", "00:11:22:33:44:03");
    launch();
    // Worked count: two of the three paired names contain "Meter", plus the Demo entry, gives 3;
    // Headset is left out.
    assertEquals(3, a.lvd.getCount());
    // Each device entry reads as name, newline, address.
    assertTrue(items(a.lvd).containsAll(Arrays.asList(
        "Meter A\n00:11:22:33:44:01", "Meter B\n00:11:22:33:44:02", "Demo")));
    // two matches: nothing is connected without a tap
    assertNull(a.temp);
  }

  @Test
  public void bluetooth_off_is_switched_on_and_off_again() throws Exception {
    bluetooth(false);
    new Meter("Meter", "00:11:22:33:44:55");
    launch();
    // With the adapter off, the activity asks for it to be enabled through startActivityForResult
    // and lists only Demo until the answer comes.
    Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, i.getAction());
    assertEquals(Arrays.asList("Demo"), items(a.lvd));
    // the person says OK
    bluetooth(true);
    // The adapter is enabled before the result is delivered, so on RESULT_OK the activity finds
    // Bluetooth on and connects to the one paired meter.
    shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
    settle();
    assertEquals("00:11:22:33:44:55", a.addr);
    exit();
    // The activity switched Bluetooth on itself, so exit() must leave it off again.
    assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
  }

  @Test
  public void no_bluetooth_gives_a_toast_and_demo() {
    // With Bluetooth marked unsupported, the activity must fall back to a toast and the Demo entry
    // alone.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    launch();
    assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList("Demo"), items(a.lvd));
  }

  @Test
  public void sixth_launch_shows_help_and_back_exits() {
    // Launches one to five leave menu at 0; the sixth shows help (menu -1), so the launch count is
    // kept somewhere that survives exit() and clearing the MainActivity preferences.
    for (int i = 0; i < 5; i++) {
      launch();
      assertEquals(0, a.menu);
    }
    launch();
    assertEquals(-1, a.menu);
    // Back on that help screen finishes the activity.
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(a.isFinishing());
    // clearing the settings does not lift it
    prefs().edit().clear().commit();
    launch();
    assertEquals(-1, a.menu);
  }
}
