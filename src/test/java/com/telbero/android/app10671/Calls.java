/*
 * Drives the app in Robolectric. nfc sets up the NFC shadow, and launch builds the manifest's
 * launcher activity. run parses each line with CALL, turns its JSON arguments into plain Java
 * values, and passes them either to a local action (wait, screenshot, firebase, card, Cardlink) or
 * to the React bridge. The main looper is idled after launch, after each run and after close, so
 * posted work finishes. Errors and Cardlink reports go to BridgeLog, where the tests read them.
 */
package com.telbero.android.app10671;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.BridgeLog;
import com.google.firebase.messaging.RemoteMessage;

import de.dranovia.ti.cardreader.provider.nfc.entities.FolderCard;
import de.sellero.health.service.cardlink.sdk.Cardlink;
import de.sellero.health.service.cardlink.sdk.CardlinkAction;
import de.sellero.health.service.cardlink.sdk.CardlinkError;
import de.sellero.health.service.cardlink.sdk.CardlinkState;
import de.sellero.health.service.cardlink.sdk.ICardlinkCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Starts the app as a device would and runs call-file lines against it (AppHost and the tests). */
final class Calls {
  /**
   * Matches "target.method(args)" or "method(args)". "SplashScreenModule.hide()" gives target
   * SplashScreenModule, method hide and empty args; "wait(500)" has no target. The args group is
   * greedy up to the last ")", so the arguments may contain parentheses.
   */
  private static final Pattern CALL = Pattern.compile("(?:(\\w+)\\.)?(\\w+)\\((.*)\\)");

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by launch. close, activity and the tests use it, so they need launch first.
   */
  ActivityController<? extends Activity> controller;
  /**
   * Created by service() on the first Firebase line and reused after that.
   */
  private SGFirebaseMessagingService service;

  /** nfc: "on", "off" (hardware, switched off) or "absent" (no hardware). */
  Calls nfc(String nfc) {
    // Any value other than "absent" means the hardware is present, and any present value other
    // than "off" turns it on, so "on" and "yes" both enable NFC.
    boolean present = !"absent".equals(nfc);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
    ShadowNfcAdapter.setNfcHardwareExists(present);
    if (present) {
      shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(!"off".equals(nfc));
    }
    return this;
  }

  /** Launches the manifest's launcher activity; the stand-in bridge then creates the modules. */
  @SuppressWarnings("unchecked")
  Calls launch() throws Exception {
    // Null when the manifest has no launcher activity; getComponent below would then throw
    // NullPointerException.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup takes the activity through create, start, resume and visible; idle then runs the work
    // those steps posted to the main looper.
    controller = Robolectric.buildActivity(launcher, intent).setup();
    idle();
    return this;
  }

  /** Destroys the activity, as the system does; MainActivity then drops its splash dialog. */
  void close() {
    controller.pause().stop().destroy();
    idle();
  }

  Activity activity() {
    return controller.get();
  }

  ReactInstanceManager bridge() {
    return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
  }

  /** Runs one line of a call file; failures are printed, not thrown. */
  @SuppressWarnings("unchecked")
  void run(String line) {
    line = line.trim();
    // Blank lines and lines starting with # are skipped, so call files can hold comments.
    if (line.isEmpty() || line.startsWith("#")) return;
    System.out.println("> " + line);
    try {
      Matcher m = CALL.matcher(line);
      if (!m.matches()) throw new IllegalArgumentException("not a call");
      // The argument text is wrapped in [ ] and parsed as a JSON array, so "\"a\", 5, {\"k\": 1}"
      // becomes a String, a number and a Map.
      List<Object> args = (List<Object>) plain(new JSONArray("[" + m.group(3) + "]"));
      // A missing target becomes "", so a bare method reaches the ".method" cases in call.
      call(m.group(1) == null ? "" : m.group(1), m.group(2), args);
    } catch (Throwable t) {
      // Any Throwable is logged as an [error] line and the file goes on with its next line.
      BridgeLog.print("[error] " + line + ": " + t);
    }
    // The looper is idled even after a failure, so work posted before it still runs.
    idle();
  }

  @SuppressWarnings("unchecked")
  private void call(String target, String method, List<Object> args) throws Exception {
    // Every key not listed below goes to the bridge as a module method call.
    switch (target + "." + method) {
      case ".wait":
        // Waits in 10 ms steps of real time and moves the main looper's clock by the same step, so
        // delayed posts run at about their real pace.
        for (long end = System.currentTimeMillis() + ((Number) args.get(0)).longValue();
            System.currentTimeMillis() < end; ) {
          Thread.sleep(10);
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        break;
      case ".screenshot":
        screenshot((String) args.get(0));
        break;
      case "firebase.token":
        service().onNewToken((String) args.get(0));
        break;
      case "firebase.message":
        // The JSON object becomes the message's data map; an argument that is not an object fails
        // the cast, and run logs the error.
        service().onMessageReceived(new RemoteMessage((Map<String, String>) args.get(0)));
        break;
      case "card.hold":
        shadowOf(NfcAdapter.getDefaultAdapter(app))
            .dispatchTagDiscovered(FolderCard.hold(new File((String) args.get(0))));
        break;
      case "card.remove":
        FolderCard.remove();
        break;
      case "Cardlink.initialize":
        // The second argument is a file path, and its trimmed contents are passed as the keystore
        // string. The first argument is the server URL and the third is the password; reports go
        // to REPORTS.
        String keystore = new String(Files.readAllBytes(new File((String) args.get(1)).toPath())).trim();
        Cardlink.initialize((String) args.get(0), REPORTS, keystore, (String) args.get(2));
        break;
      default:
        // The target is the module name and method its method, with the parsed arguments.
        bridge().call(target, method, args);
    }
  }

  private SGFirebaseMessagingService service() {
    // Built lazily, so files without Firebase lines never create the service; create() runs its
    // onCreate.
    if (service == null) {
      service = Robolectric.buildService(SGFirebaseMessagingService.class).create().get();
    }
    return service;
  }

  void idle() {
    // Runs only the tasks already due, without moving the looper's clock; only the wait line
    // advances time.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The activity's window with the splash dialog (when showing) drawn over it. */
  void screenshot(String path) throws Exception {
    View root = activity().getWindow().getDecorView();
    // Sized to the laid-out decor view. A width or height of 0 makes createBitmap throw
    // IllegalArgumentException.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The dialog's decor view is drawn on the same canvas from its origin, so a showing splash
    // covers the activity in the picture.
    if (dialog != null && dialog.isShowing()) {
      dialog.getWindow().getDecorView().draw(canvas);
    }
    File file = new File(path);
    // getParentFile is null for a bare file name, which needs no folders.
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value 100 does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("[screenshot] " + file.getAbsolutePath());
  }

  /** JSON values as JavaScript hands them over: maps, lists, strings, numbers, booleans, null. */
  private static Object plain(Object json) throws Exception {
    // Recursive: nested objects and arrays become HashMap and ArrayList at every depth, and
    // JSONObject.NULL becomes null. Object key order is not kept.
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }

  /** The integrator's callback for Cardlink.initialize: prints each report. */
  static final ICardlinkCallback REPORTS = new ICardlinkCallback() {
    // Each report becomes one "[cardlink] ..." line in BridgeLog, so Cardlink output is read the
    // same way as bridge output.
    @Override public void onStateChanged(CardlinkState s) { report("onStateChanged " + s); }
    @Override public void onPrescriptionTokens(String t) { report("onPrescriptionTokens " + t); }
    @Override public void onPrescriptionBundles(List<String> b) { report("onPrescriptionBundles " + b); }
    @Override public void onProgressUpdate(int p) { report("onProgressUpdate " + p); }
    @Override public void onError(CardlinkError e, String m, CardlinkAction a) { report("onError " + e + " " + m + " " + a); }

    private void report(String line) {
      BridgeLog.print("[cardlink] " + line);
    }
  };
}
