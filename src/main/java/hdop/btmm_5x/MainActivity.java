/*
 * Polls a Bluetooth serial device for four-digit readings in 0–4095, smooths them, and each second
 * sorts the level into green, yellow or red ranges, sounding an alarm on entering red and showing
 * the value as a coloured face or a scaled number, with statistics and a graph drawn from a CSV
 * log. A worker thread (btrw) reads through get4d and getbyte and writes the filtered level. The
 * main-thread timer Runnable ticks once a second, updates statistics, logs, raises alarms and
 * redraws xView. The connection is opened by connect on its own thread and finished by
 * check_connection on the UI thread. The int field menu records which screen is shown and drives
 * onKeyUp. Settings move between SharedPreferences, fields and the settings form through
 * read_settings, settings_screen, get_settings and save_settings.
 */
package hdop.btmm_5x;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener, TextToSpeech.OnInitListener
{
  /**
   * Screen ids stored in menu; onKeyUp also uses 0 for the live or device screen and -1 for help
   * shown at start.
   */
  static final int MENU_ID = 1;
  static final int ALARM_TEST_ID = 2;
  static final int RESET_SETTINGS_ID = 3;
  static final int SETTINGS_ID = 4;
  static final int HELP_ID = 5;
  static final int FILE_ID = 6;

  /**
   * 2000 samples of unsigned 8-bit PCM, filled in onCreate and played at 8000 Hz by alarm(), so
   * one pass lasts a quarter second.
   */
  byte[] siren = new byte[2000];
  ListView lvd, lvs, lvf, lvm;                          //listviews
  AlertDialog.Builder adr, ade;                         //reset/errors
  ArrayAdapter<String> aad, aas, aaf, aam;              //adapters
  BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
  BluetoothSocket bts;                                  //data channel
  BroadcastReceiver bcr;
  BufferedInputStream bis;
  BufferedOutputStream bos;
  BufferedWriter bw;
  File dir, log;
  InputMethodManager imm;
  Paint pnt1 = new Paint(), pnt2 = new Paint(), pnt3 = new Paint();
  Paint pnt4 = new Paint(), pnt5 = new Paint(), pnt6 = new Paint();
  Paint pnt7 = new Paint(), pnt8 = new Paint(), pnt9 = new Paint();
  Paint pnt10 = new Paint(), pnt11 = new Paint(), pnt12 = new Paint();
  /**
   * Saved scroll states of the file list: one is pushed per folder entered and popped when going
   * up with "../".
   */
  Stack<Parcelable> stack = new Stack<Parcelable>();
  /**
   * addr is the connected device address, or "Demo", once a connection succeeds. temp holds the
   * address being connected and stays set afterwards. info is the text of the last tapped list
   * row, and path is the folder shown in the file browser.
   */
  String addr, temp, info, path, alarm_text, alarm_file, unit;
  String name_contains, smiley = "";
  TextToSpeech tts;
  Vibrator vib;
  xView xv;
  AudioManager am;
  MediaPlayer mp;
  AudioTrack at;

  //reader thread
  volatile boolean once, daemon, kill;

  //state
  boolean ready, hang, graph, cfull, clog, btoff;
  /**
   * cc is the zone of the previous tick (0 green, 1 yellow, 2 red). mini and peak are the lowest
   * and highest level seen, level is the filtered reading, and svol is the music volume to restore
   * on exit.
   */
  int cc, menu, mini, peak, level, svol;

  //settings
  boolean browse, fullscreen, auto_rotate, log_file, date_time, show_min_max;
  EditText AlarmVolume, AlarmDuration, ResponseTime, GreenLevel, GreenLength;
  EditText YellowLevel, YellowLength, DigitSize, DecimalPlaces, ReadOutInterval;
  EditText Factor, Offset, AlarmText, AlarmFile, Unit, NameContains;
  RadioGroup AlarmType;
  CheckBox Fullscreen, AutoRotate, LogFile, DateTime, ShowMinMax;
  /**
   * _5x counts remaining launches: read_settings defaults it to 5 and onCreate decrements and
   * stores it.
   */
  int alarm_type, alarm_volume, alarm_duration, response_time, _5x;
  int green_level, green_length, yellow_level, yellow_length;
  /**
   * countdown counts timer ticks until the next spoken read-out; below zero means one is due.
   */
  int digit_size, decimal_places, read_out_interval, countdown;
  /**
   * corr scales the glyph descent when centring the mouth character: 0.8 for ")" and "(", 1.0 for
   * "|".
   */
  float factor, offset, corr;

  //statistics
  boolean stats;
  /**
   * cr and cy are seconds in red and yellow, and cs is seconds since the first reading. tr and ty
   * count entries into red and yellow; trl and tyl count those entries where the level lay below
   * the lower range's start, shown as "lo". pcr and pcy are the shares of cs in percent.
   */
  int cr, cy, cs, tr, ty, trl, tyl, pcr, pcy;

  ///alarm
  boolean done1, done2, done3;

  //file list sorting
  Comparator<String> cmp = new Comparator<String>() {
    public int compare(String s1, String s2) {
      return s1.compareToIgnoreCase(s2);
    }
  };

  /**
   * Rebuilds the menu each time, so Alarm test appears only when an alarm type other than none is
   * selected; taps return to onItemClick with av == lvm.
   */
  void show_menu() {
    menu = MENU_ID;
    setContentView(R.layout.menu);
    lvm = (ListView) findViewById(R.id.menu);
    aam.clear();
    if(alarm_type != R.id.no_alarm) {
      aam.add(getString(R.string.alarm_test));
    }
    aam.add(getString(R.string.reset_settings));
    aam.add(getString(R.string.settings));
    aam.add(getString(R.string.help));
    aam.add(getString(R.string.exit));
    lvm.setAdapter(aam);
    lvm.setOnItemClickListener(this);
  }

  /**
   * Matches the tapped row text in info against the menu strings. Exit, and anything unmatched,
   * gives 0, which onItemClick treats as finish().
   */
  int check_menu() {
    if (info.equals(getString(R.string.alarm_test))) {
      return ALARM_TEST_ID;
    } else if (info.equals(getString(R.string.reset_settings))) {
      return RESET_SETTINGS_ID;
    } else if (info.equals(getString(R.string.settings))) {
      return SETTINGS_ID;
    } else if (info.equals(getString(R.string.help))) {
      return HELP_ID;
    }
    return 0;
  }

  /**
   * Binds each form widget and fills it from its field; this must run before get_settings reads
   * the widgets. otl lets a touch on the alarm-file field open the file browser.
   */
  void settings_screen() {
    menu = SETTINGS_ID;
    setContentView(R.layout.settings);
    AlarmType = (RadioGroup) findViewById(R.id.alarm_type);
    AlarmType.check(alarm_type);
    AlarmVolume = (EditText) findViewById(R.id.alarm_volume);
    AlarmVolume.setText(String.valueOf(alarm_volume));
    AlarmDuration = (EditText) findViewById(R.id.alarm_duration);
    AlarmDuration.setText(String.valueOf(alarm_duration));
    ResponseTime = (EditText) findViewById(R.id.response_time);
    ResponseTime.setText(String.valueOf(response_time));
    GreenLevel = (EditText) findViewById(R.id.green_level);
    GreenLevel.setText(String.valueOf(green_level));
    GreenLength = (EditText) findViewById(R.id.green_length);
    GreenLength.setText(String.valueOf(green_length));
    YellowLevel = (EditText) findViewById(R.id.yellow_level);
    YellowLevel.setText(String.valueOf(yellow_level));
    YellowLength = (EditText) findViewById(R.id.yellow_length);
    YellowLength.setText(String.valueOf(yellow_length));
    DigitSize = (EditText) findViewById(R.id.digit_size);
    DigitSize.setText(String.valueOf(digit_size));
    DecimalPlaces = (EditText) findViewById(R.id.decimal_places);
    DecimalPlaces.setText(String.valueOf(decimal_places));
    ReadOutInterval = (EditText) findViewById(R.id.read_out_interval);
    ReadOutInterval.setText(String.valueOf(read_out_interval));
    Factor = (EditText) findViewById(R.id.factor);
    Factor.setText(String.valueOf(factor));
    Offset = (EditText) findViewById(R.id.offset);
    Offset.setText(String.valueOf(offset));
    AlarmText = (EditText) findViewById(R.id.alarm_text);
    AlarmText.setText(alarm_text);
    AlarmFile = (EditText) findViewById(R.id.alarm_file);
    AlarmFile.setText(alarm_file);
    Unit = (EditText) findViewById(R.id.unit);
    Unit.setText(unit);
    NameContains = (EditText) findViewById(R.id.name_contains);
    NameContains.setText(name_contains);
    Fullscreen = (CheckBox) findViewById(R.id.fullscreen);
    Fullscreen.setChecked(fullscreen);
    AutoRotate = (CheckBox) findViewById(R.id.auto_rotate);
    AutoRotate.setChecked(auto_rotate);
    LogFile = (CheckBox) findViewById(R.id.log_file);
    LogFile.setChecked(log_file);
    DateTime = (CheckBox) findViewById(R.id.date_time);
    DateTime.setChecked(date_time);
    ShowMinMax = (CheckBox) findViewById(R.id.show_min_max);
    ShowMinMax.setChecked(show_min_max);
    AlarmFile.setOnTouchListener(otl);
  }

  //getting settings
  void get_settings() {
    // A non-numeric entry throws at its field, so that field and every field after it keep their
    // previous values; the clamps below still run.
    try {
      alarm_type = AlarmType.getCheckedRadioButtonId();
      alarm_volume = Integer.valueOf(AlarmVolume.getText().toString());
      alarm_duration = Integer.valueOf(AlarmDuration.getText().toString());
      response_time = Integer.valueOf(ResponseTime.getText().toString());
      green_level = Integer.valueOf(GreenLevel.getText().toString());
      green_length = Integer.valueOf(GreenLength.getText().toString());
      yellow_level = Integer.valueOf(YellowLevel.getText().toString());
      yellow_length= Integer.valueOf(YellowLength.getText().toString());
      digit_size = Integer.valueOf(DigitSize.getText().toString());
      decimal_places = Integer.valueOf(DecimalPlaces.getText().toString());
      read_out_interval= Integer.valueOf(ReadOutInterval.getText().toString());
      factor = Float.valueOf(Factor.getText().toString());
      offset = Float.valueOf(Offset.getText().toString());
      alarm_text = AlarmText.getText().toString();
      alarm_file = AlarmFile.getText().toString();
      unit = Unit.getText().toString();
      name_contains = NameContains.getText().toString();
      fullscreen = Fullscreen.isChecked();
      auto_rotate = AutoRotate.isChecked();
      log_file = LogFile.isChecked();
      date_time = DateTime.isChecked();
      show_min_max = ShowMinMax.isChecked();
    } catch (Exception e) {
      // bad value
    }
    // Volume is in percent and durations run 1–60. Levels are 0–4095 to match the 12-bit reading,
    // and lengths go up to 4096, so a range starting at 0 can cover every value.
    if (alarm_volume < 0) {
      alarm_volume = 0;
    } else if (alarm_volume > 100) {
      alarm_volume = 100;
    }
    if (alarm_duration < 1) {
      alarm_duration = 1;
    } else if (alarm_duration > 60) {
      alarm_duration = 60;
    }
    if (response_time < 1) {
      response_time = 1;
    } else if (response_time > 60) {
      response_time = 60;
    }
    if (green_level < 0) {
      green_level = 0;
    } else if (green_level > 4095) {
      green_level = 4095;
    }
    if (green_length < 0) {
      green_length = 0;
    } else if (green_length > 4096) {
      green_length = 4096;
    }
    if (yellow_level < 0) {
      yellow_level = 0;
    } else if (yellow_level > 4095) {
      yellow_level = 4095;
    }
    if (yellow_length < 0) {
      yellow_length = 0;
    } else if (yellow_length > 4096) {
      yellow_length = 4096;
    }
    // Digit size 30–300 scales the number's text in onDraw. Decimal places run 0–4. The read-out
    // interval is 0–100 ticks, where 0 turns spoken read-outs off.
    if (digit_size < 30) {
      digit_size = 30;
    } else if (digit_size > 300) {
      digit_size = 300;
    }
    if (decimal_places < 0) {
      decimal_places = 0;
    } else if (decimal_places > 4) {
      decimal_places = 4;
    }
    if (read_out_interval < 0) {
      read_out_interval = 0;
    } else if (read_out_interval > 100) {
      read_out_interval = 100;
    }
  }

  //settings preferences
  void read_settings() {
    // These defaults apply on first run, or after Reset settings clears the preferences.
    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    alarm_type = sp.getInt("alarm_type", R.id.siren);
    alarm_volume = sp.getInt("alarm_volume", 50);
    alarm_duration = sp.getInt("alarm_duration", 1);
    response_time = sp.getInt("response_time", 1);
    green_level = sp.getInt("green_level", 0);
    green_length = sp.getInt("green_length", 2500);
    yellow_level = sp.getInt("yellow_level", 0);
    yellow_length= sp.getInt("yellow_length", 3500);
    digit_size = sp.getInt("digit_size", 150);
    decimal_places = sp.getInt("decimal_places", 0);
    read_out_interval = sp.getInt("read_out_interval", 30);
    factor = sp.getFloat("factor", 1.0f);
    offset = sp.getFloat("offset", 0.0f);
    alarm_text = sp.getString("alarm_text", "");
    alarm_file = sp.getString("alarm_file", "");
    unit = sp.getString("unit", "");
    name_contains = sp.getString("name_contains", "");
    fullscreen = sp.getBoolean("fullscreen", true);
    auto_rotate = sp.getBoolean("auto_rotate", true);
    log_file = sp.getBoolean("log_file", true);
    date_time = sp.getBoolean("date_time", false);
    show_min_max = sp.getBoolean("show_min_max", true);
    _5x = sp.getInt("_5x", 5);
    // Snapshots, so the running session keeps its logging and ten-hour stop until restart.
    clog = log_file;
    // cfull takes the value of fullscreen inside the condition. requestFeature only works before
    // setContentView, which is why onCreate calls this method first.
    if(cfull = fullscreen) {
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    if(!auto_rotate) {
      setRequestedOrientation(
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // A start in landscape opens the number view; onConfigurationChanged then flips graph on each
    // change.
    if(getResources().getConfiguration().orientation != 
        Configuration.ORIENTATION_PORTRAIT) {
      graph = true;
    }
    // Sets the music stream to alarm_volume percent of its maximum, rounded to nearest and never
    // below 1; for example max 15 at 50% gives (750 + 50) / 100 = 8. The old volume goes to svol
    // for onDestroy.
    if(alarm_type != R.id.no_alarm && alarm_volume != 0) {
      am = (AudioManager) getSystemService(AUDIO_SERVICE);
      int nv = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 
        alarm_volume + 50) / 100;
      svol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
      am.setStreamVolume(AudioManager.STREAM_MUSIC, 
                                   nv > 0? nv : 1, 0);
    }
  }

  /**
   * _5x is not written here; onCreate stores it separately. commit writes synchronously.
   */
  void save_settings() {
    SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
    spe.putInt("alarm_type", alarm_type);
    spe.putInt("alarm_volume", alarm_volume);
    spe.putInt("alarm_duration", alarm_duration);
    spe.putInt("response_time", response_time);
    spe.putInt("green_level", green_level);
    spe.putInt("green_length", green_length);
    spe.putInt("yellow_level", yellow_level);
    spe.putInt("yellow_length", yellow_length);
    spe.putInt("digit_size", digit_size);
    spe.putInt("decimal_places", decimal_places);
    spe.putInt("read_out_interval", read_out_interval);
    spe.putFloat("factor", factor);
    spe.putFloat("offset", offset);
    spe.putString("alarm_text", alarm_text);
    spe.putString("alarm_file", alarm_file);
    spe.putString("unit", unit);
    spe.putString("name_contains", name_contains);
    spe.putBoolean("fullscreen", fullscreen);
    spe.putBoolean("auto_rotate", auto_rotate);
    spe.putBoolean("log_file", log_file);
    spe.putBoolean("date_time", date_time);
    spe.putBoolean("show_min_max", show_min_max);
    spe.commit();
  }

  /**
   * Lists folder d in the file browser. The local dir shadows the log-folder field, which stays
   * unchanged. A missing folder, including the empty string, falls back to "/".
   */
  void show_dir(String d) {
    File dir = new File(d);
    lvs = (ListView) findViewById(R.id.sticky);
    lvf = (ListView) findViewById(R.id.files);
    if (dir == null || !dir.exists()) {
      dir = new File("/");
    }
    File[] fl = dir.listFiles();
    aaf.clear();
    // listFiles gives null for an unreadable folder, leaving the list empty. Folders get a
    // trailing "/" so onItemClick can tell them apart.
    if (fl != null && fl.length > 0) {
      for (File f : fl) {
        aaf.add(f.getName() + (f.isDirectory()? "/" : ""));
      }
    }
    aaf.sort(cmp);
    lvs.setAdapter(aas);
    lvf.setAdapter(aaf);
    lvs.setOnItemClickListener(this);
    // path receives File's normalised form without a trailing slash, e.g. "/sdcard/Music/" becomes
    // "/sdcard/Music"; the parent and child steps in onItemClick rely on this.
    lvf.setOnItemClickListener(this);
    ((TextView) findViewById(R.id.path)).setText(path = dir.getPath());
  }

  /**
   * Opens the CSV log only when logging was on at start. With date_time the name is the start time
   * as yyyyMMdd-HHmm, otherwise log.csv, which FileWriter truncates each run. On failure bw stays
   * null, so timer and onDraw skip logging and the graph.
   */
  void logfile() {
    if (clog) {
      dir.mkdirs();
      log = new File(dir, (date_time ? 
        (new SimpleDateFormat("yyyyMMdd-HHmm")).format(new Date()) :
        "log") + ".csv");
      try {
        bw = new BufferedWriter(new FileWriter(log));
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), 
          R.string.cannot_write_log_file, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Ends the session on any adapter state change, or on an ACL disconnect of the connected
   * address: && binds tighter than ||, so the address test applies only to the disconnect action.
   * The dialog's OK finishes the activity; kill stops the reader thread.
   */
  void install_bcr() {
    bcr = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_STATE_CHANGED) || 
            intent.getAction().equals(
                    BluetoothDevice.ACTION_ACL_DISCONNECTED) && 
            ((BluetoothDevice) intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE)).getAddress().equals(addr)) {
          ade.setTitle(getString(R.string.connection_lost));
          ade.show();
          hnd.removeCallbacks(timer);
          xv.setKeepScreenOn(false);
          kill = true;
        }
      }
    };
    // Registered on each successful connection from check_connection and unregistered in
    // onDestroy.
    registerReceiver(bcr, new IntentFilter(
      BluetoothAdapter.ACTION_STATE_CHANGED));
    registerReceiver(bcr, new IntentFilter(
      BluetoothDevice.ACTION_ACL_DISCONNECTED));
  }

  /**
   * 0 while healthy; 1 for a non-digit byte, 2 for a read timeout, 3 for a value over 4095. onDraw
   * shows the matching error dialog once.
   */
  int fatal_error;
  /**
   * Main-thread handler; the timer runs on it, so statistics, logging and drawing share that
   * thread.
   */
  Handler hnd = new Handler();

  /**
   * Waits for one byte, checking about every millisecond up to 3000 times, and returns its digit
   * value. Once fatal_error is set it returns 0 at once, so the rest of a failed reading costs
   * nothing; a failure found here also sets kill.
   */
  int getbyte() {
    int n = 3000;  //timeout about 3 seconds
    int avail = 0;
    int c = 0;
    if (fatal_error == 0) {
      while (n-- != 0) {
        try {
          if((avail = bis.available()) > 0) {
            c = bis.read();
          }
        } catch (Exception e) {
          //nothing
        }
        if (avail > 0) {
          if (Character.isDigit(c)) {
            // ASCII digit to value, e.g. '7' gives 7.
            return c - '0';
          } else { //invalid response
            fatal_error = 1;
            break;
          }
        } else {
          try {
            Thread.sleep(1);
          } catch(Exception e) {
            //nothing
          }
        }
      }
      if (fatal_error == 0) {
        fatal_error = 2;   //timeout
      }
      kill = true;
    }
    return 0;
  }

  int get4d() {
    try {
      // Write errors are ignored; a missing reply then surfaces as a timeout in getbyte.
      bos.write('?');
      bos.flush();
    } catch (Exception e) {
      //nothing
    }
    // Builds the four reply digits most significant first, e.g. "2048" gives 2000 + 0 + 40 + 8.
    // Four digits reach 9999, so values over 4095 are rejected below.
    int res = getbyte() * 1000;
    res += getbyte() * 100;
    res += getbyte() * 10;
    res += getbyte();
    if(res < 0 || res > 4095) {
      if(fatal_error == 0) {
        fatal_error = 3;  //invalid value
      }
      kill = true;
      res = 0;
    }
    return res;
  }

  /**
   * Loops until kill and reads only after the timer has set once for a real device. daemon tells
   * onDestroy the loop is still running.
   */
  Runnable btrw = new Runnable() {
    public void run() {
      daemon = true;
      while (!kill) {
        // fout holds about response_time times the smoothed value: each reading adds itself and
        // removes one share. With response_time 4 and steady readings of 1000, fout goes 0, 1000,
        // 1750, 2313 toward 4000 and level toward 1000; with 1, level equals each reading.
        if (once) {
          //low-pass filter over response_time readings
          level = (fout += (get4d() - fout / response_time)) / response_time;
          // The first reading seeds min and peak and restarts the seconds counter, so statistics
          // cover only measured time. This runs under the timer's lock, so a tick never sees done1
          // without the reset cs.
          if(!done1) {
            synchronized (timer) {
              done1 = true;
              mini = peak = level;
              cs = 0;
            }
          }
        }
      }
      // Cleared after the loop so onDestroy's wait ends.
      daemon = false;
    }
  };

  /**
   * Runs once per second on the main thread, synchronized with btrw's first-reading reset.
   */
  Runnable timer = new Runnable() {
    public synchronized void run() {
      // Removing before reposting keeps a single pending tick even when run() is also called
      // directly, as onCreate does.
      hnd.removeCallbacks(timer);
      // With logging, ticks stop after ten hours (36000 seconds) and onDraw shows "Stop!"; without
      // logging the timer runs on.
      if(++cs < 10 * 3600 || !clog) { //ten hours
        hnd.postDelayed(timer, 1000);
      }
      // Only a real connection starts reading; the Demo entry never feeds level through the
      // reader.
      if(addr != null && !addr.equals("Demo")) {
        once = true;
      }
      if(done1) {
        int c = level;
        if(c > peak) {
          peak = c;
        } else if (c < mini) {
          mini = c; 
        }
        // Ranges are half-open and green is checked first. With defaults (green 0 + 2500, yellow 0
        // + 3500), 2499 is green, 2500 to 3499 yellow, and 3500 and above red.
        if (c >= green_level && c < green_level + green_length) {
          // Leaving red silences whatever alarm() started: vibration, speech, media player or
          // siren track.
          if(done3) {
            done3 = false;
            vib.cancel();
            if(tts != null) {
              tts.stop();
            }
            if(mp != null) {
              mp.release();
              mp = null;
            }
            if(at != null) {
              at.release();
              at = null;
            }
          }
          pnt4.setColor(0xff00dd00);
          pnt5.setColor(0xff00ff00);
          smiley = ")";
          corr = 0.8f;
          cc = 0;
        } else if (c >= yellow_level && c < yellow_level + yellow_length) {
          if(done3) {
            done3 = false;
            vib.cancel();
            if(tts != null) {
              tts.stop();
            }
            if(mp != null) {
              mp.release();
              mp = null;
            }
            if(at != null) {
              at.release();
              at = null;
            }
          }
          pnt4.setColor(0xffdddd00);
          pnt5.setColor(0xffffff00);
          smiley = "|";
          corr = 1.0f;
          // Counts an entry into yellow only when the previous tick was green; tyl counts those
          // with the level below green_level.
          if(cc < 1) { //from "green" to "yellow"
            ++ty;
            if (c < green_level) {
              ++tyl;
            }
          }
          cc = 1;
          cy++;
        } else {
          pnt4.setColor(0xffdd0000);
          pnt5.setColor(0xffff0000);
          smiley = "(";
          corr = 0.8f;
          // The alarm fires once per entry into red, not on every red tick; trl counts entries
          // with the level below yellow_level.
          if(cc < 2) { //from "green"/"yellow" to "red"
            ++tr;
            if (c < yellow_level) {
              ++trl;
            }
            done3 = true;
            alarm();
          }
          cc = 2;
          cr++;
        }
        // Each reading is written as a right-aligned 4-wide number plus a newline, five bytes per
        // line; onDraw counts lines from the file length this way.
        if(bw != null) {
          String s = String.format("%4d", c);
          try {
            bw.write(s, 0, s.length());
            bw.newLine(); 
          } catch (Exception e) {
            // nothing
          }
        }
        // Whole-number percentages of elapsed seconds, e.g. 90 red seconds of 600 give 15.
        pcr = cr * 100 / cs;
        pcy = cy * 100 / cs;
        // Counts down only while read-outs are on, TTS is ready and not speaking; it stops at -1
        // until onDraw speaks and resets it.
        if(read_out_interval != 0 && ready && 
            !tts.isSpeaking() && countdown >= 0) {
          --countdown;
        }
        xv.invalidate();
      }
    }
  };

  /**
   * Runs on the UI thread after connect and dismisses the progress dialog opened in onItemClick.
   * On success it commits temp to addr and starts the receiver, log and reader thread; on failure,
   * clearing temp allows another device tap.
   */
  Runnable check_connection = new Runnable() {
    public void run() {
      pd.cancel();
      if(bts != null) {
        addr = temp;
        // The connected device's name; info may hold a later tap's entry by now.
        setTitle("BTMM@" + bta.getRemoteDevice(addr).getName());
        install_bcr();
        logfile();
        new Thread(btrw).start();
        // Switches to the live view only if no menu screen was opened while connecting.
        if(menu == 0) {
          setContentView(xv);
        }
      } else {
        temp = null;
        Toast.makeText(getApplicationContext(), R.string.connecting_failed,
          Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Runs on a worker thread because connect() blocks. hang stays true across that call so
   * onDestroy can force the process to exit.
   */
  Runnable connect = new Runnable() {
    public void run() {
      BluetoothDevice btd = bta.getRemoteDevice(temp);
      try {
        bts = btd.createRfcommSocketToServiceRecord(SPP_UUID);
      } catch (Exception e) {
        //nothing
      }
      if (bts != null) {
        try {
          hang = true;
          bts.connect();
          bis = new BufferedInputStream(bts.getInputStream());
          bos = new BufferedOutputStream(bts.getOutputStream());
        } catch (Exception e) {
          try {
            bts.close();
          } catch (Exception ee) {
            //nothing
          }
          bts = null;
        }
      }
      hang = false;
      runOnUiThread(check_connection);
    }
  };

  /**
   * Opens the file browser when the alarm-file field is touched on a settings screen opened from
   * the menu. get_settings first keeps the edits made so far, since the form is rebuilt on return.
   */
  View.OnTouchListener otl = new View.OnTouchListener() {
    public boolean onTouch(View v, MotionEvent me) {
      if (me.getAction() == MotionEvent.ACTION_UP && browse) {
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        get_settings();
        setContentView(R.layout.files);
        // Starts in the current file's folder: "/sdcard/a.mp3" gives "/sdcard/", and an empty
        // alarm_file gives "", which show_dir turns into "/".
        show_dir(alarm_file.substring(0, alarm_file.lastIndexOf("/") + 1));
        lvf.setSelection(aaf.getPosition(
          alarm_file.substring(alarm_file.lastIndexOf("/") + 1)));
        // A fresh stack, so "../" above the starting folder has no saved scroll state.
        stack = new Stack<Parcelable>();
        menu = FILE_ID;
        return true;
      }
      return false;
    }
  };

  /**
   * A touch toggles statistics; onDraw lays out the portrait face or the landscape number
   * depending on graph.
   */
  class xView extends View {
    public xView(Context context) {
      super(context);
      setFocusable(true);
    }

    public boolean onTouchEvent(MotionEvent me) {
      if (me.getAction() == MotionEvent.ACTION_UP) {
        stats = !stats;
        // Zeroing countdown makes the next tick push it to -1, so a read-out follows soon after.
        countdown = 0;
        invalidate();
      }
      return true;
    }

    /**
     * Draws nothing until done1. pcg and cg are the green share: what remains after red and
     * yellow.
     */
    public void onDraw(Canvas c) {
      int DW = getWidth();
      int DH = getHeight();
      float x, y1, y2, y3, y4, y5;
      int pcg = 100 - pcr - pcy;
      int cg = cs - cr - cy;
      if (done1) {
        if (graph) {
          x = 0.014f * DW;
          y1 = 0.832f * DH;
          y2 = 0.892f * DH;
          y3 = 0.952f * DH;
          y4 = 0.85f * DH;
          y5 = 0.91f * DH;
          pnt3.setTextSize(0.037f * DW);
          pnt9.setTextSize(0.026f * DW);
          // Plots the whole log as a line graph over the upper screen, flushing bw first so the
          // file holds every reading so far.
          if (stats && bw != null) {
            BufferedReader br = null;
            String s = null;
            int i = 0;
            float gx = -1;
            float gy = 0.70f * DH;
            float nx, ny;
            try {
              bw.flush();
            } catch (Exception e) {
              // nothing
            }
            // Lines are five bytes, so l is the line count minus one and the last reading lands at
            // the right edge; 101 lines give l = 100 and x = i * (DW - 1) / 100 in integer steps.
            int l = (int) log.length() / 5 - 1;
            int mx = DW - 1;
            float my = 0.70f * DH;
            try {
              // With fewer than two lines there is nothing to plot, so the log is not opened.
              if (l > 0) {
                br = new BufferedReader(new FileReader(log));
              }
            } catch (Exception e) {
              // nothing
            }
            if (br != null && l > 0) {
              while (true) {
                try {
                  s = br.readLine();
                } catch (Exception e) {
                  // nothing
                }
                if (s == null) {
                  try {
                    br .close();
                  } catch (Exception e) {
                    // nothing
                  }
                  break;
                }
                nx = i++ * mx / l;
                // A reading of 4095 rises half the screen height above the baseline at 70%; with
                // DH 1000, 4095 lands at y 200 and 0 at y 700. The first segment starts from x =
                // -1 on the baseline.
                ny = my - (Integer.valueOf(s.trim()) * DH / 2 / 4095);
                c.drawLine(gx, gy, nx, ny, pnt12);
                gx = nx;
                gy = ny;
              }
            }
          }
        } else {
          // Portrait: a circle in the zone colour, two degree signs as eyes, and the mood
          // character drawn a quarter turn around the centre as the mouth.
          x = 0.022f * DW;
          y1 = 0.90f * DH;
          y2 = 0.93f * DH;
          y3 = 0.96f * DH;
          y4 = 0.91f * DH;
          y5 = 0.94f * DH;
          pnt3.setTextSize(0.062f * DW);
          pnt5.setTextSize(0.50f * DW);
          pnt9.setTextSize(0.042f * DW);
          c.drawCircle(DW / 2, DH / 2, DW / 2, pnt4);
          c.drawText("\u00b0 \u00b0", DW / 2, 0.65f * DH, pnt5);
          c.save();
          c.rotate(90f, DW / 2, DH / 2);
          c.drawText(smiley, 0.75f * DW, 
            DH / 2 - (corr * pnt5.descent() + 
              0.8f * pnt5.ascent()) / 2, pnt5);
          c.restore();
        }
        // The raw ADC line shows with statistics or in a windowed portrait view; after a ten-hour
        // logging run it shows "Stop!" instead.
        if(stats || !cfull && !graph ||
            cs >= 10 * 3600 && clog) { //ten hours
          c.drawText(cs >= 10 * 3600 && clog? "Stop!" :
            "ADC: " + level +
            (stats? 
              " (" + (level * 100 / 4095) + "%)": ""), 0, DH / 10, pnt3);
        }
        if (stats) {
          c.drawCircle(0.05f * DW, y1, x, pnt6);
          c.drawCircle(0.05f * DW, y2, x, pnt7);
          c.drawCircle(0.05f * DW, y3, x, pnt8);

          // Seconds split into hours, minutes and seconds, e.g. 3725 gives "1h2min5s".
          c.drawText((cr / 3600) + "h" +
            cr % 3600 / 60 + "min" + cr % 3600 % 60 + "s",
            DW * 0.10f, y4, pnt9);
          c.drawText((cy / 3600) + "h" +
            cy % 3600 / 60 + "min" + cy % 3600 % 60 + "s", 
            DW * 0.10f, y5, pnt9);
          c.drawText((cg / 3600) + "h" +
            cg % 3600 / 60 + "min" + cg % 3600 % 60 + "s",
            DW * 0.10f, 0.97f * DH, pnt9);

          c.drawText(pcr + "%", DW * 0.40f, y4, pnt9);
          c.drawText(pcy + "%", DW * 0.40f, y5, pnt9);
          c.drawText(pcg + "%", DW * 0.40f, 0.97f * DH, pnt9);

          if (graph) {
            c.drawText("lo/hi: " + trl + "x/" + (tr - trl) + "x",
              DW / 2, y4, pnt9);
            c.drawText("lo/hi: " + tyl + "x/" + (ty - tyl) + "x",
              DW / 2, y5, pnt9);
            c.drawText("min/max: " + mini + " (" + mini * 100 / 4095 + "%)" +
              "/" + peak + " (" + peak * 100 / 4095 + "%)", 
              DW/2, 0.97f * DH, pnt9);
          } else {
            c.drawText(tr + "x", DW*0.60f, y4, pnt9);
            c.drawText(ty + "x", DW*0.60f, y5, pnt9);
            c.drawText("Peak: " + peak + " (" + peak * 100 / 4095 + "%)",
              DW*0.60f, 0.97f * DH, pnt9);
          }
        } else if (graph) {
          // Scales the level linearly by factor and offset with a fixed number of decimals. A null
          // Locale applies no localisation, so the separator is a dot; level 2048, factor 0.01,
          // offset 0 and two places give "20.48".
          String s = String.format((Locale) null, "%." + decimal_places + "f",
            level * factor + offset);
          // With the default digit size 150 and a 1000 px wide view, the text size is 225 px.
          pnt10.setTextSize(digit_size * DW * 0.0015f);
          pnt11.setTextSize(0.060f * DW);
          c.drawText(s, DW / 2, 0.60f * DH, pnt10);
          c.drawText(unit, DW / 2, 0.95f * DH, pnt11);
          if (show_min_max) {
            String t = String.format((Locale) null, "%." + decimal_places + "f", 
              mini * factor + offset);
            String u = String.format((Locale) null, "%." + decimal_places + "f",
              peak * factor + offset);
            pnt1.setTextSize(0.026f * DW);
            pnt2.setTextSize(0.075f * DW);
            c.drawText("min", 0.167f * DW, y1, pnt1);
            c.drawText("max", 0.833f * DW, y1, pnt1);
            c.drawText(t, 0.167f * DW, 0.97f * DH, pnt2);
            c.drawText(u, 0.833f * DW, 0.97f * DH, pnt2);
          }
          // Speaks the value when the countdown has run out and resets it; only this landscape
          // number view speaks read-outs.
          if (countdown < 0) {
            countdown = read_out_interval;
            tts.speak(s + " " + unit, TextToSpeech.QUEUE_FLUSH, null);
          }
        }
        // The first fatal error stops the timer, lets the screen sleep and shows the matching
        // dialog once; its OK finishes the activity.
        if (fatal_error != 0 && !done2) {
          done2 = true;
          hnd.removeCallbacks(timer);
          xv.setKeepScreenOn(false);
          switch(fatal_error) {
            case 1:
              ade.setTitle(getString(R.string.error1));
            break;
            case 2:
              ade.setTitle(getString(R.string.error2));
            break;
            case 3:
              ade.setTitle(getString(R.string.error3));
            break;
          }
          ade.show();
        }
      }
    }
  }

  /**
   * Accumulator of the low-pass filter in btrw, holding about response_time times level.
   */
  int fout;

  //alarm
  void alarm() {
    // Starts the configured alarm; the timer and the back key stop it.
    switch(alarm_type) {
    case R.id.no_alarm:
    break;
    case R.id.siren:
      if(at != null) {
        at.release();
      } 
      // Static track of the siren buffer. A loop count of alarm_duration * 4 - 1, plus the first
      // pass, gives alarm_duration * 4 quarter-second passes; 3 s plays 12. Vibration lasts the
      // same time in milliseconds.
      at = new AudioTrack(
        AudioManager.STREAM_MUSIC, 8000, 
        AudioFormat.CHANNEL_CONFIGURATION_MONO, 
        AudioFormat.ENCODING_PCM_8BIT, 
        siren.length, AudioTrack.MODE_STATIC);
      at.write(siren, 0, siren.length);
      at.setLoopPoints(0, siren.length, alarm_duration * 4 - 1);
      try {
        at.play();
      } catch (Exception e) {
        // nothing
      }
      vib.cancel();
      vib.vibrate(alarm_duration * 1000);
    break;
    // Spoken only once TTS has initialised.
    case R.id.voice_output:
      if (ready) {
        tts.speak(alarm_text, TextToSpeech.QUEUE_FLUSH, null);
      }
    break;
    // The file is loaded and started synchronously; a path that cannot be played only shows a
    // short toast.
    case R.id.file:
      if(mp != null) {
        mp.release();
      }
      mp = new MediaPlayer();
      try {
        mp.setDataSource(alarm_file);
        mp.prepare();
        mp.start();
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.cannot_load_alarm_file,
          Toast.LENGTH_SHORT).show();
      }
    break;
    }
  }

  /**
   * Callback for the TextToSpeech created in onCreate; ready gates speech in alarm() and in
   * read-outs.
   */
  @Override
  public void onInit(int status) {
    if (status == TextToSpeech.SUCCESS) {
      ready = true;
    }
  }

  /**
   * The menu key acts like back only from the live or device screen or the menu itself, so it
   * opens or closes the menu; other screens swallow it.
   */
  public boolean onKeyUp(int keycode, KeyEvent msg) {
    switch(keycode) {
    case KeyEvent.KEYCODE_MENU:
      if(menu != 0 && menu != MENU_ID) {
        return true;
      }
    // On the live screen, back silences any running alarm and opens the menu instead of leaving.
    case KeyEvent.KEYCODE_BACK:
      switch(menu) {
      case -1: //help shown at start
        finish();
      break;
      case 0:
        done3 = false;
        vib.cancel();
        if(tts != null) {
          tts.stop();
        }
        if(mp != null) {
          mp.release();
          mp = null;
        }
        if(at != null) {
          at.release();
          at = null;
        }
        show_menu();
      break;
      // Settings are read back and stored, then control falls through to leave the screen.
      case SETTINGS_ID:
        get_settings();
        save_settings();
      default:
        // Returns to the live view after a connection or Demo, otherwise to the device list.
        if(addr != null) {
          setContentView(xv);
        } else {
          setContentView(R.layout.devices);
          lvd = (ListView) findViewById(R.id.devices);
          lvd.setAdapter(aad);
          lvd.setOnItemClickListener(this);
        }
        menu = 0;
      break;
      // Back from the browser returns to settings with browse off, so the alarm-file field no
      // longer opens the browser until Settings is chosen from the menu again.
      case FILE_ID:
        browse = false;
        settings_screen();
      break;
      }
      return true;
    default:
      return false;
    }
  }

  /**
   * One handler serves four lists, told apart by av: the menu, the "../" row, the file list, and
   * otherwise the device list. info keeps the tapped text for check_menu and the later steps.
   */
  public void onItemClick(AdapterView<?> av, View v, int p, long a) {
    info = ((TextView) v).getText().toString();
    if (av == lvm) {
      switch(check_menu()) {
      case ALARM_TEST_ID:
        alarm();
        if(addr != null) {
          setContentView(xv);
        } else {
          setContentView(R.layout.devices);
          lvd = (ListView) findViewById(R.id.devices);
          lvd.setAdapter(aad);
          lvd.setOnItemClickListener(this);
        }
        menu = 0;
      break;
      case RESET_SETTINGS_ID:
        // The reset dialog shows over whichever screen comes next; its OK clears preferences and
        // finishes.
        adr.show();
        if(addr != null) {
          setContentView(xv);
        } else {
          setContentView(R.layout.devices);
          lvd = (ListView) findViewById(R.id.devices);
          lvd.setAdapter(aad);
          lvd.setOnItemClickListener(this);
        }
        menu = 0;
      break;
      case SETTINGS_ID:
        browse = true;
        settings_screen();
      break;
      case HELP_ID:
        menu = HELP_ID;
        setContentView(R.layout.help);
      break;
      default:
        finish();
      break;
      }
    } else if (av == lvs) {
      // Goes to the parent folder: path "/sdcard/Music" gives "/sdcard/". The scroll position
      // saved on entering it is restored if present.
      show_dir(path.substring(0, path.lastIndexOf("/") + 1));
      if (!stack.empty()) {
        lvf.onRestoreInstanceState(stack.pop());
      }
    } else if (av == lvf) {
      // Folders end with "/". At the root the join gives "//Music/", which File normalises in
      // show_dir.
      if (info.charAt(info.length() - 1) == '/') {
        stack.push(lvf.onSaveInstanceState());
        show_dir(path + "/" + info);
      } else {
        // A file becomes the alarm file; the separator is skipped at the root, so "/" and "a.mp3"
        // give "/a.mp3".
        alarm_file = path + (path.equals("/")? "" : "/") + info;
        settings_screen();
      }
    } else {
      // temp is set from the first device tap and cleared only by a failed connection, so later
      // taps just ask to wait.
      if (temp != null) {
        Toast.makeText(getApplicationContext(), R.string.please_wait,
          Toast.LENGTH_SHORT).show();
      } else if (info.equals("Demo")) {
        // Demo sets addr so the live view and menu return there, but no socket or reader thread
        // starts.
        temp = addr = info;
        setTitle("BTMM Demo");
        logfile();
        cs = 0;
        done1 = true;
        setContentView(xv);
      } else {
        // Device rows are "name\naddress"; the last 17 characters are the colon-separated MAC
        // address.
        temp = info.substring(info.length() - 17);
        pd = ProgressDialog.show(this, getString(R.string.connecting), 
          getString(R.string.please_wait), true, true);
        // Discovery is cancelled before connecting; check_connection dismisses pd.
        bta.cancelDiscovery();
        new Thread(connect).start();
      }
    }
  }

  ProgressDialog pd;

  /**
   * Called after the Bluetooth enable request from onCreate. The device list is rebuilt from the
   * bonded devices, and btoff makes onDestroy switch Bluetooth off again.
   */
  public void onActivityResult(int req, int r, Intent i) {
    if (r == Activity.RESULT_OK) {
      Set<BluetoothDevice> sbd = bta.getBondedDevices();
      btoff = true;
      aad.clear();
      if (sbd != null && sbd.size() > 0) {
        for (BluetoothDevice d : sbd) {
          if(d.getName().contains(name_contains.trim())) {
            aad.add(d.getName() + "\n" + d.getAddress());
          }
        }
      }
      aad.add("Demo");
      // With one matching device besides Demo, it is connected at once.
      if (aad.getCount() == 2) {
        lvd.performItemClick(
          aad.getView(0, null, null), 0, 0);
      }
    }
  }

  /**
   * Flips graph so onDraw switches between the face and number layouts.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    graph = !graph;
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Standard Serial Port Profile UUID used to open the RFCOMM socket.
   */
  static final UUID SPP_UUID = UUID.fromString(
    "00001101-0000-1000-8000-00805F9B34FB");

  /**
   * read_settings runs before the first setContentView because it may request a window feature.
   * The device list is filled here only when Bluetooth is already on; otherwise onActivityResult
   * fills it.
   */
  public void onCreate(Bundle savedInstanceState) {
    Set<BluetoothDevice> sbd = null;
    dir = new File(Environment.getExternalStorageDirectory(),
      getString(R.string.app_name));
    // Marker file in the app's storage folder; with _5x it decides below whether the live path or
    // the help screen starts.
    File f_0x = new File(dir, ".0x");
    super.onCreate(savedInstanceState);
    if (bta == null) {
      Toast.makeText(getApplicationContext(), R.string.bluetooth_not_available,
        Toast.LENGTH_LONG).show();
    } else if (!bta.isEnabled()) {
      startActivityForResult(new Intent(
        BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
    } else {
      sbd = bta.getBondedDevices();
    }
    read_settings();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.devices);
    lvd = (ListView) findViewById(R.id.devices);
    vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    //xView
    xv = new xView(this);
    // Stays on during measurement; cleared on connection loss or a fatal error.
    xv.setKeepScreenOn(true);

    //tts
    tts = new TextToSpeech(this, this);

    //dialogs
    adr = new AlertDialog.Builder(this);
    ade = new AlertDialog.Builder(this);

    aam = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    aas = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    aaf = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    aad = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    if (sbd != null && sbd.size() > 0) {
      for (BluetoothDevice d : sbd) {
        // An empty or blank filter matches every name, since contains("") is true.
        if(d.getName().contains(name_contains.trim())) {
          aad.add(d.getName() + "\n" + d.getAddress());
        }
      }
    }
    aas.add("../");
    aad.add("Demo");
    lvd.setAdapter(aad);
    lvd.setOnItemClickListener(this);
    
    //adr
    adr.setMessage(getString(R.string.set_defaults_and_exit));
    adr.setNeutralButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int arg1) {
        getPreferences(MODE_PRIVATE).edit().clear().commit();
        finish();
      }
    });

    //ade
    ade.setCancelable(false);
    ade.setIcon(android.R.drawable.ic_dialog_alert);
    ade.setMessage(getString(R.string.terminating));
    ade.setNeutralButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int arg1) {
        finish();
      }
    });

    //siren
    for (int i = 0; i < siren.length; i++) {
      siren[i] = (byte) (127 * Math.sin(2 * Math.PI * i / 
        (8000 / (i + 500))) + 128);
    }

    //paints
    pnt1.setAntiAlias(true);
    pnt1.setColor(0xffffffff);
    pnt1.setTextAlign(Paint.Align.CENTER);
    pnt2.setAntiAlias(true);
    pnt2.setColor(0xffffffff);
    pnt2.setTextAlign(Paint.Align.CENTER);
    pnt3.setAntiAlias(true);
    pnt3.setColor(0xffffffff);
    pnt4.setAntiAlias(true);
    pnt5.setAntiAlias(true);
    pnt5.setTextAlign(Paint.Align.CENTER);
    pnt6.setAntiAlias(true);
    pnt6.setColor(0xffff0000);
    pnt7.setAntiAlias(true);
    pnt7.setColor(0xffffff00);
    pnt8.setAntiAlias(true);
    pnt8.setColor(0xff00ff00);
    pnt9.setAntiAlias(true);
    pnt9.setColor(0xffffffff);
    pnt10.setAntiAlias(true);
    pnt10.setColor(0xffffffff);
    pnt10.setTextAlign(Paint.Align.CENTER);
    pnt11.setAntiAlias(true);
    pnt11.setColor(0xffffffff);
    pnt11.setTextAlign(Paint.Align.CENTER);
    pnt12.setColor(0xffffffff);
    // While launches remain and .0x is absent, the timer starts and a single listed device is
    // auto-connected. Otherwise help shows with menu -1, where back finishes the activity, and the
    // timer is not started.
    if(_5x > 0 && !f_0x.exists()) {
      timer.run();
      if (aad.getCount() == 2) {
        lvd.performItemClick(
          aad.getView(0, null, null), 0, 0);
      }
    } else {
      setContentView(R.layout.help);
      menu = -1;
    }
    // _5x drops by one per launch and stops at 0.
    if(_5x > 0) {
      getPreferences(MODE_PRIVATE).edit().putInt("_5x", --_5x).commit();
    }
    // Until .0x exists, each launch renames the lowest-numbered marker present one step down, or
    // creates .4x when there is none; starting from none, .0x exists after five launches.
    if(!f_0x.exists()) {
      File f_1x = new File(dir, ".1x");
      if(f_1x.exists()) {
        f_1x.renameTo(f_0x);
      } else {
        File f_2x = new File(dir, ".2x");
        if(f_2x.exists()) {
          f_2x.renameTo(f_1x);
        } else {
          File f_3x = new File(dir, ".3x");
          if(f_3x.exists()) {
            f_3x.renameTo(f_2x);
          } else {
            File f_4x = new File(dir, ".4x");
            if(f_4x.exists()) {
              f_4x.renameTo(f_3x);
            } else {
              try {
                dir.mkdirs();
                f_4x.createNewFile();
              } catch (Exception e) {
                // nothing
              }
            }
          }
        }
      }
    }
  }

  /**
   * kill ends the reader loop, and the wait spins until btrw clears daemon.
   */
  public void onDestroy() {
    kill = true;
    while(daemon); //Wait until thread is killed.
    hnd.removeCallbacks(timer);
    vib.cancel();
    if (bcr != null) {
      unregisterReceiver(bcr);
    }
    if (tts != null) {
      tts.shutdown();
    }
    if (mp != null) {
      mp.release();
    }
    if (at != null) {
      at.release();
    }
    // Restores the music volume saved by read_settings.
    if(am != null) {
      am.setStreamVolume(AudioManager.STREAM_MUSIC, svol, 0);
    }
    if (bis != null) {
      try {
        bis.close();
      } catch (Exception e) {
        // nothing
      }
    }
    if (bos != null) {
      try {
        bos.close();
      } catch (Exception e) {
        // nothing
      }
    }
    if (bw != null) {
      try {
        bw.close();
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.cannot_write_log_file,
          Toast.LENGTH_LONG).show();
      }
    }
    if (bts != null) {
      try {
        bts.close();
      } catch (Exception e) {
        // nothing
      }
    }
    // Bluetooth is switched off only if this app's request turned it on.
    if (btoff) {
      bta.disable();
    }
    // Exits the process at once when connect() is still blocking on its worker thread.
    if (hang) { //Enforce exit!
      System.exit(0);
    }
    super.onDestroy();
  }
}
